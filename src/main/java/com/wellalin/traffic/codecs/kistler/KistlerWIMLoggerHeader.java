/*
 * Holds the column layout read from a log header, and the unit enums that records use to convert
 * values to tonnes, km/h and metres.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.USCustomaryUnitFormatter;

import java.util.ArrayList;
import java.util.List;

public class KistlerWIMLoggerHeader {
  /**
   * Both lists keep file order: vehFields for the vehicle columns, axleFields for the group
   * repeated once per axle.
   */
  public final List<CrossingRecordField> vehFields = new ArrayList<>();
  public final List<CrossingRecordAxleField> axleFields = new ArrayList<>();
  
  public enum MassUnitEnum {
    kg {
      @Override
      public double toTonnes(double value) {
        // e.g. 12500 kg gives 12.5 tonnes.
        return value / 1000.0;
      }
    },
    lb {
      @Override
      public double toTonnes(double value) {
        // Pounds are divided by 2.205 and then by 1000, e.g. 22050 lb gives 10 tonnes.
        return value / 2.205 / 1000.0;
      }
    };
    public abstract double toTonnes(double value);
  }
  public enum VelocityUnitEnum {
    kph {
      @Override
      public double toKph(double value) {
        return value;
      }
    },
    mph {
      @Override
      public double toKph(double value) {
        return USCustomaryUnitFormatter.convertMPHToKPH(value);
      }
    };
    public abstract double toKph(double value);
  }
  public enum DistanceUnitEnum {
    m {
      @Override
      public double toMeters(double value) {
        return value;
      }
    },
    in {
      @Override
      public double toMeters(double value) {
        return USCustomaryUnitFormatter.convertFeetToMeters(0, value);
      }
    };
    public abstract double toMeters(double value);
  }
}
