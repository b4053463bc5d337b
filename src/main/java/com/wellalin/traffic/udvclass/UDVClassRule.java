package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * Base class for UDV classification by axle and group specifications
 */

public abstract class UDVClassRule extends VehicleClassification {

  /**
   * The value classify returns when this rule does not match.
   */
  private int UNCLASSIFIED;

  private int classification;

  private UDVClassRule_ExtraAxleInfo info;

  public UDVClassRule(String desc, int classification, VehicleClassificationSuperType tp, int unclassified) {
    super(desc);
    init(desc, classification, tp, unclassified);
  }

  /**
   * final, so the call from the constructor cannot dispatch to a subclass override before the
   * subclass fields are set.
   */
  public final void init(String desc, int classification, VehicleClassificationSuperType tp, int unclassified) {
    super.setDescription(desc);
    this.classification = classification;
    this.superType = tp;
    this.UNCLASSIFIED = unclassified;
  }

  public final Vehicle getTypicalVehicle() {
    return null;
  }

  public double getAverageAxlesPerVehicle() {
    return hasExtraAxleInfo() ? info.numLengths() : 1.0;
  }

  /**
   * Classify a vehicle into a UDV Class
   * 
   * @param vehicle
   * @return to which UDV Class the vehicle belongs to
   */
  public final int classify(Vehicle vehicle) {
    // Any exception from matches, e.g. from a compiled script, counts as no match and gives
    // UNCLASSIFIED.
    try {
      if (this.matches(vehicle)) {
        return getClassification();
      }
    } catch (Exception e) {
    }
    return UNCLASSIFIED;
  }

  public abstract void addExtraAxleInfo(double[] minLength, double[] maxLength) throws UDVClassException;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.wellalin.traffic.common.VehicleClassification#fromString(java.lang
   * .String)
   */
  public final void fromString(String value) throws Exception {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.wellalin.traffic.common.VehicleClassification#getCost()
   */
  public double getCost(Vehicle vehicle) {
    return 0;
  }

  /**
   * Get Class number
   * 
   * @return class number
   */
  public final int getClassification() {
    return classification;
  }

  /**
   * To test if a vehicle is commercial. "Commercial" is an individual
   * characteristic for each vehicle. It is determined during the classification
   * by the vehicle property inherited by the classification.
   * 
   * @return true if the vehicle is commercial.
   */
  public final boolean isCommercial() {
    // Only the Truck super type counts as commercial. fromST maps every non-commercial type to
    // Car.
    return getUDVCSuperType() == UDVClassRuleSuperType.Truck;
  }

  public final UDVClassRuleSuperType getUDVCSuperType() {
    return UDVClassRuleSuperType.fromST(this.superType);
  }

  /**
   * @return
   */
  public final int getUnclassified() {
    return UNCLASSIFIED;
  }

  /**
   * @return
   */
  public final int getIdAsInt() {
    // The code must be a decimal integer, otherwise NumberFormatException is thrown.
    return Integer.parseInt(super.getCode());
  }

  /**
   * @param value
   */
  public final void setIdAsInt(int value) {
    super.setCode(Integer.toString(value));
  }

  /**
   * Additional axle specific information like axle length, length group,
   * spacing
   * 
   * @return true if additional information available to define a more detailed
   *         configuration about spacing
   */
  public final boolean hasExtraAxleInfo() {
    return info != null;
  }

  /**
   * @param numspacings
   * @param numgroups
   * @return
   */
  protected final UDVClassRule_ExtraAxleInfo createExtraAxleInfo(int numspacings, int numgroups) {
    // Replaces any extra axle info set earlier.
    info = new UDVClassRule_ExtraAxleInfo(numspacings, numgroups);
    return info;
  }

  /**
   * @return
   */
  public final UDVClassRule_ExtraAxleInfo getExtraAxleInfo() {
    return info;
  }

}
