package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * UDVC based on number of axles and group number
 */
public class UDVClassRule_ByAxle extends UDVClassRule {

  /**
   * Lower bound on the group count. The five-argument constructor uses 1.
   */
  private int mingroups = 0;

  private int numaxles;

  /**
   * @param description
   * @param unclassified
   * @param classificationid
   * @param tp
   * @param numAxles
   * @param minGroups
   */
  public UDVClassRule_ByAxle(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, int numAxles, int minGroups) {
    super(description, classificationid, tp, unclassified);
    this.numaxles = numAxles;
    this.mingroups = minGroups;
  }

  /**
   * @param description
   * @param unclassified
   * @param classificationid
   * @param tp
   * @param numAxles
   */
  public UDVClassRule_ByAxle(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, int numAxles) {
    this(description, unclassified, classificationid, tp, numAxles, 1);
  }

  /**
   * init extra axle space info array.
   * 
   * @param minLength
   * @param maxLength
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    // Both arrays need one entry per axle spacing, i.e. numaxles - 1; 5 axles need 4 entries.
    if (minLength.length != (this.numaxles - 1)) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    if (maxLength.length != (this.numaxles - 1)) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    // Replaces any earlier extra info. No groups are recorded, only spacings.
    UDVClassRule_ExtraAxleInfo info = createExtraAxleInfo(this.numaxles - 1, 0);
    for (int i = 0; i < minLength.length; i++) {
      info.minLength[i] = minLength[i];
      info.maxLength[i] = maxLength[i];
    }
  }

  /**
   * Matches vehicle
   * 
   * @param vehicle
   * @return
   */
  public boolean matches(Vehicle vehicle) throws Exception {
    // The axle count must match exactly, but the group count is only a minimum.
    if (vehicle.numberOfAxles() != this.numaxles) {
      return false;
    }
    if (vehicle.numberOfGroups() < this.mingroups) {
      return false;
    }
    // additional length specific information check
    if (hasExtraAxleInfo()) {
      // With extra info, the spacing ranges alone decide the result.
      return getExtraAxleInfo().fits(vehicle);
    }
    return true;
  }

  /**
   * @return number of axles
   */
  public int getNumAxles() {
    return this.numaxles;
  }

  /**
   * @return minimum groups that belongs to this rule
   */
  public int getMinGroups() {
    return mingroups;
  }

}
