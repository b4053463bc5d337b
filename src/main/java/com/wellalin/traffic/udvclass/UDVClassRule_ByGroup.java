package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * UDVC based on the number of axle groups and a minimum number of axles
 */
public class UDVClassRule_ByGroup extends UDVClassRule {

  private int numgroups;

  private int minaxles;

  public UDVClassRule_ByGroup(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, int numGroups, int minAxles) {
    super(description, classificationid, tp, unclassified);
    this.numgroups = numGroups;
    this.minaxles = minAxles;
  }

  /**
   * init extra axle space info array; the number of spacings gives the number of axles.
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    // With n spacings a vehicle has n+1 axles, so e.g. minaxles 4 needs at least 3 spacings, or no
    // vehicle could match.
    if (minLength.length != maxLength.length || minLength.length + 1 < this.minaxles) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    UDVClassRule_ExtraAxleInfo info = createExtraAxleInfo(minLength.length, this.numgroups);
    for (int i = 0; i < minLength.length; i++) {
      info.minLength[i] = minLength[i];
      info.maxLength[i] = maxLength[i];
    }
  }

  public boolean matches(Vehicle vehicle) throws Exception {
    // The group count must match exactly, while the axle count is only a floor.
    if (vehicle.numberOfGroups() != this.numgroups) {
      return false;
    }
    if (vehicle.numberOfAxles() < this.minaxles) {
      return false;
    }
    if (hasExtraAxleInfo()) {
      return getExtraAxleInfo().fits(vehicle);
    }
    return true;
  }

  /**
   * @return number of groups
   */
  public int getNumGroups() {
    return this.numgroups;
  }

  /**
   * @return minimum number of axles
   */
  public int getMinAxles() {
    return this.minaxles;
  }

}
