/*
 * Maps an axle column name or JSON key to a setter that parses the text and stores it on a
 * CrossingRecordAxle. fromString resolves names by exact constant name and maps anything else to
 * Unknown, and isAxleField uses that to tell axle columns apart from vehicle columns. Integer
 * fields are parsed with Integer.parseInt and the rest with Double.parseDouble, so malformed text
 * makes set throw NumberFormatException.
 */
package com.wellalin.traffic.codecs.kistler;

public enum CrossingRecordAxleField {
  
  AxleID {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      // Only whole numbers parse here; text such as "1.0" throws NumberFormatException.
      result.AxleID = Integer.parseInt(value);
    }
  },
  AxleGroupID {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleGroupID = Integer.parseInt(value);
    }
  },
  AxleVelocity {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleVelocity = Double.parseDouble(value);
    }
  },
  AxleWeight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleWeight = Double.parseDouble(value);
    }
  },
  AxleLeftWeight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleLeftWeight = Double.parseDouble(value);
    }
  },
  AxleRightWeight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleRightWeight = Double.parseDouble(value);
    }
  },
  AxleLRImbalance {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleLRImbalance = Double.parseDouble(value);
    }
  },
  AxleDistance {
    @Override
    public void set(String value, CrossingRecordAxle result) {
      result.AxleDistance = Double.parseDouble(value);
    }
  },
  
  //TODO: implement
  WheelTypeLeft {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  WheelTypeRight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  Track {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PatchLengthRight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PatchLengthLeft {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PatchWidthRight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PatchWidthLeft {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PositionRight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  PositionLeft {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  TireStatusRight {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  TireStatusLeft {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  },
  
  /**
   * Stands for any name that matches no constant; its setter stores nothing.
   */
  Unknown {
    @Override
    public void set(String value, CrossingRecordAxle result) {
    }
  };
  
  public abstract void set(String value, CrossingRecordAxle result);
  
  /**
   * The JSON key is the constant name itself, with no aliases.
   */
  public String getJSONID() {
    return name();
  }

  public static CrossingRecordAxleField fromString(String name) {
    // valueOf is case-sensitive and throws for an unmatched name. For a null name it throws
    // NullPointerException, which is also caught, so null also yields Unknown.
    try {
      return valueOf(name);
    }
    catch (Exception ex) {
      return Unknown;
    }
  }
  
  public static boolean isAxleField(String name) {
    // Gives false both for an empty name, which readHeader passes for a column without trailing
    // digits, and for the literal "Unknown".
    CrossingRecordAxleField value = fromString(name);
    return value != Unknown;
  }
  
}
