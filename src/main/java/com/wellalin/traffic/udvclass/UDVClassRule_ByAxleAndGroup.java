package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * holds a UDVC based on axle and group number 
 */
public class UDVClassRule_ByAxleAndGroup extends UDVClassRule {

  private int numgroups;

  private int numaxles;

  /**
   * @param description
   * @param unclassified
   * @param classificationid
   * @param tp
   * @param numAxles
   * @param numGroups
   */
  public UDVClassRule_ByAxleAndGroup(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, int numAxles, int numGroups) {
    super(description, classificationid, tp, unclassified);
    this.numaxles = numAxles;
    this.numgroups = numGroups;
    // The group count is clamped to the axle count, e.g. 3 axles with 5 groups gives 3 groups.
    if (this.numgroups > this.numaxles) {
      this.numgroups = this.numaxles;
    }
  }

  /**
   * init extra axle space info array.
   * 
   * @param minLength
   * @param maxLength
   * @throws UDVClassException
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    // Both arrays need one entry per axle spacing, i.e. numaxles - 1; 4 axles need 3 entries.
    if (minLength.length != (this.numaxles - 1)) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    if (maxLength.length != (this.numaxles - 1)) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    // Replaces any earlier extra info.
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
   * @return true if this vehicle matches
   */
  public boolean matches(Vehicle vehicle) throws Exception {
    if (vehicle.numberOfAxles() != this.numaxles) {
      return false;
    }
    // Unlike UDVClassRule_ByAxle, the group count must match exactly.
    if (vehicle.numberOfGroups() != this.numgroups) {
      return false;
    }
    // additional length specific information check
    if (hasExtraAxleInfo()) {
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
   * @return number of groups
   */
  public int getNumGroups() {
    return this.numgroups;
  }

}
