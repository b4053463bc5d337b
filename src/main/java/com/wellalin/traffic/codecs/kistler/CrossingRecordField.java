/*
 * Maps a crossing-level column name or JSON key to a setter that parses the text into the matching
 * FullCrossingRecord field. fromString resolves exact constant names, also accepts "ID" and
 * "VehicleID" as CrossingID, and maps everything else to Unknown. getJSONID gives the key the JSON
 * reader looks up, which differs from the constant name only for CrossingID. Bad text surfaces
 * from set as NumberFormatException, or as IllegalArgumentException for the unit enums.
 */
package com.wellalin.traffic.codecs.kistler;

public enum CrossingRecordField {
  
  CrossingID {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      // This is the only setter that turns null into 0. The text is parsed as an int and widened
      // into the long field, so values outside int range throw NumberFormatException.
      veh.CrossingID = value != null ? Integer.parseInt(value) : 0;
    }
    @Override
    public String getJSONID() {
      return "ID";
    }
  },
  MetrologicalID {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.MetrologicalID = value;
    }
  },
  StartTime {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      // This is the value getTime returns; toVehicle parses StartTimeStr instead.
      veh.StartTime = Long.parseLong(value);
    }
  },
  StartTimeStr {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.StartTimeStr = value;
    }
  },
  LaneNo {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      // Stored as read; getFirstLaneNo later reduces values of 10 or more.
      veh.LaneNo = Integer.parseInt(value);
    }
  },
  ErrorFlag {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.ErrorFlag = value;
    }
  },
  WarningFlag {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.WarningFlag = value;
    }
  },
  ViolationFlag {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.ViolationFlag = value;
    }
  },
  Direction {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.Direction = Integer.parseInt(value);
    }
  },
  MoveStatus {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.MoveStatus = Integer.parseInt(value);
    }
  },
  FrontToFront {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.FrontToFront = Double.parseDouble(value);
    }
  },
  BackToFront {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.BackToFront = Double.parseDouble(value);
    }
  },
  Duration {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.Duration = Double.parseDouble(value);
    }
  },
  VehicleLength {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.VehicleLength = Double.parseDouble(value);
    }
  },
  GrossWeight {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.GrossWeight = Double.parseDouble(value);      
    }
  },
  LeftWeight {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.LeftWeight = Double.parseDouble(value);      
    }
  },
  RightWeight {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.RightWeight = Double.parseDouble(value);      
    }
  },
  Velocity {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.Velocity = Double.parseDouble(value);
    }
  },
  WheelBase {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.WheelBase = Double.parseDouble(value);
    }
  },
  AxlesCount {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.AxlesCount = Integer.parseInt(value);
    }
  },
  MassUnit {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      // valueOf needs the exact constant text, so "KG" throws IllegalArgumentException while "kg"
      // works.
      veh.MassUnit = KistlerWIMLoggerHeader.MassUnitEnum.valueOf(value);
    }
  },
  VelocityUnit {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.VelocityUnit = KistlerWIMLoggerHeader.VelocityUnitEnum.valueOf(value);
    }
  },
  DistanceUnit {
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.DistanceUnit = KistlerWIMLoggerHeader.DistanceUnitEnum.valueOf(value);
    }
  },
  ClassID {
    // The column is named ClassID but fills the vClass field.
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
      veh.vClass = Integer.parseInt(value);
    }
  },
  Unknown {
    // Its setter stores nothing, whatever the value.
    @Override
    public void set(String value, FullCrossingRecord veh) throws Exception {
    }
  };
  
  /**
   * Returns the constant name unless a constant overrides it.
   */
  public String getJSONID() {
    return name();
  }
  
  public abstract void set(String value, FullCrossingRecord veh) throws Exception;

  public static CrossingRecordField fromString(String name) {
    // The exact, case-sensitive match is tried first, and the aliases only when it fails. A null
    // name throws inside valueOf, is caught, and then throws NullPointerException at name.equals,
    // which escapes to the caller.
    try {
      return valueOf(name);
    }
    catch (Exception ex) {
      if (name.equals("ID") || name.equals("VehicleID")) {
        return CrossingID;
      }
      else {
        return Unknown;
      }
    }
  }

  public static boolean isValid(String value) {
    // False for unrecognised names and for the literal "Unknown".
    CrossingRecordField val = fromString(value);
    return val != Unknown;
  }
  
}
