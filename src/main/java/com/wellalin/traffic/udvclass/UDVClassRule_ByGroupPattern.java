package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * UDVC based on the number of axles in each axle group, front first, written as a pattern such
 * as "1-2-3" (a steer axle, a tandem and a tridem). An "x" in the pattern stands for a group of
 * any size.
 */
public class UDVClassRule_ByGroupPattern extends UDVClassRule {

  /** Axles in each group; 0 for a group of any size. */
  private int[] pattern;

  /**
   * @throws NumberFormatException if an item of the pattern is neither a number nor "x"
   */
  public UDVClassRule_ByGroupPattern(String description, int unclassified, int classificationid, VehicleClassificationSuperType tp, String groupPattern) {
    super(description, classificationid, tp, unclassified);
    // Spaces around the dashes are dropped, so " 1 - 2 - x " gives {1, 2, 0}. An empty pattern, or
    // an empty item as in "1--2", fails in parseInt.
    String[] items = groupPattern.trim().split("\\s*-\\s*");
    this.pattern = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      // A "0" item also reads as 0, so it matches a group of any size, and toString writes it as
      // "x".
      this.pattern[i] = items[i].equalsIgnoreCase("x") ? 0 : Integer.parseInt(items[i]);
    }
  }

  /**
   * init extra axle space info array; the number of spacings gives the number of axles.
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    if (minLength.length != maxLength.length) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    UDVClassRule_ExtraAxleInfo info = createExtraAxleInfo(minLength.length, this.pattern.length);
    for (int i = 0; i < minLength.length; i++) {
      info.minLength[i] = minLength[i];
      info.maxLength[i] = maxLength[i];
    }
  }

  public boolean matches(Vehicle vehicle) throws Exception {
    // This is checked first so that every g below is a group the vehicle has.
    if (vehicle.numberOfGroups() != this.pattern.length) {
      return false;
    }
    for (int g = 0; g < this.pattern.length; g++) {
      if (this.pattern[g] > 0 && vehicle.getGroup(g).numberOfAxles() != this.pattern[g]) {
        return false;
      }
    }
    if (hasExtraAxleInfo()) {
      return getExtraAxleInfo().fits(vehicle);
    }
    return true;
  }

  /**
   * @return axles in each group, front first; 0 for a group of any size
   */
  public int[] getPattern() {
    // This is the rule's own array, so changing it changes the rule.
    return this.pattern;
  }

  /**
   * @return the pattern, e.g. "1-2-x"
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < this.pattern.length; i++) {
      if (i > 0) {
        result.append('-');
      }
      result.append(this.pattern[i] > 0 ? Integer.toString(this.pattern[i]) : "x");
    }
    return result.toString();
  }

}
