/*
 * Vehicle classes, each with a numeric ID and the names it may appear under. Lookup is by ID or by
 * a case-insensitive name, and falls back to CLASS_0 when nothing matches or the name is null. The
 * constants are not in ID order (14 comes second), so both lookups scan every value instead of
 * indexing.
 */
package com.wellalin.traffic.codecs.tirtl;

public enum TirtlIxdalinClasses {
  CLASS_0(0, "unknown"),
  CLASS_14(14, "motorcycle"),
  CLASS_1(1, "short", "Short Vehicle"), 
  CLASS_2(2, "short/towing", "Short Towing", "Short - Towing"),
  CLASS_3(3, "2-axle", "Two Axle Truck or Bus"),
  CLASS_4(4, "3-axle", "Three Axle Truck or Bus"),
  CLASS_5(5, "4-axle", "Four Axle Truck"), 
  CLASS_6(6, "3-axle articulated", "Three Axle Articulated"), 
  CLASS_7(7, "4-axle articulated", "Four Axle Articulated"), 
  CLASS_8(8, "5-axle articulated", "Five Axle Articulated"), 
  CLASS_9(9, "6-axle articulated", "Six Axle Articulated"), 
  CLASS_10(10, "B double"), CLASS_11(11, "double road train"), CLASS_12(12, "triple road train");

  public final int index;
  public final String[] names;

  private TirtlIxdalinClasses(int index, String... names) {
    this.index = index;
    this.names = names;
  }

  public static TirtlIxdalinClasses getVehClassFromClassID(int id) {
    for (TirtlIxdalinClasses ac : values()) {
      if (ac.index == id)
        return ac;
    }
    return CLASS_0;
  }

  // case insensitive
  public static TirtlIxdalinClasses getVehClassFromName(String recName) {
    if (recName == null)
      return TirtlIxdalinClasses.CLASS_0;

    for (TirtlIxdalinClasses ac : values()) {
      // The first match in declaration order wins, e.g. "SHORT VEHICLE" gives CLASS_1.
      for (String name : ac.names) {
        if (recName.equalsIgnoreCase(name))
          return ac;
      }
    }
    return CLASS_0;
  }
}
