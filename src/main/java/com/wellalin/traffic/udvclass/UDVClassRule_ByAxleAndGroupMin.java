package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * UDVC based on a minimum number of axles and a minimum number of groups
 */
public class UDVClassRule_ByAxleAndGroupMin extends UDVClassRule {

  private int minaxles;

  private int mingroups;

  public UDVClassRule_ByAxleAndGroupMin(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, int minAxles, int minGroups) {
    super(description, classificationid, tp, unclassified);
    this.minaxles = minAxles;
    this.mingroups = minGroups;
  }

  /**
   * init extra axle space info array; the number of spacings gives the number of axles.
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    // Both arrays give one bound per spacing, and n spacings mean n+1 axles. So a minimum of 5
    // axles needs at least 4 spacings, or no vehicle could match.
    if (minLength.length != maxLength.length || minLength.length + 1 < this.minaxles) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    UDVClassRule_ExtraAxleInfo info = createExtraAxleInfo(minLength.length, 0);
    for (int i = 0; i < minLength.length; i++) {
      info.minLength[i] = minLength[i];
      info.maxLength[i] = maxLength[i];
    }
  }

  public boolean matches(Vehicle vehicle) throws Exception {
    if (vehicle.numberOfAxles() < this.minaxles) {
      return false;
    }
    if (vehicle.numberOfGroups() < this.mingroups) {
      return false;
    }
    // The spacing bounds make the axle count exact, not a minimum: fits asks for one axle more
    // than there are spacings.
    if (hasExtraAxleInfo()) {
      return getExtraAxleInfo().fits(vehicle);
    }
    return true;
  }

  /**
   * @return minimum number of axles
   */
  public int getMinAxles() {
    return this.minaxles;
  }

  /**
   * @return minimum number of groups
   */
  public int getMinGroups() {
    return this.mingroups;
  }

}
