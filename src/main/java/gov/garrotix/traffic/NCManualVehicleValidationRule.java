/*
 * Defines fourteen manual-count checks, each with a description and an inclusive min-max range,
 * that judge a ManualVehicleValidationData. Three compare one vehicle class's share of the total
 * against the range, one compares the axle factor directly, and the rest accept any input.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum NCManualVehicleValidationRule implements NameDescriptionInterface {

  c01("Total Directional Volume Comparison", -0.2, 0.2) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c02("Directional Dual Percentage Comparison", -0.2, 0.2) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c03("Total Dual Percentage Check", 0.0, 0.08) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      // Class 2 is the duals bin of the four-bin scheme; 5 duals out of 100 gives 0.05, inside
      // 0.0–0.08, while 10 out of 100 gives 0.1 and fails.
      return super.isFractionInsideMinMax(counts.getTotalVehicleClass(2), counts.getTotal());
    }
  },
  c04("Directional TTST Percentage Comparison", -0.2, 0.2) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c05("Total TTST Percentage Check", 0.0, 0.2) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return super.isFractionInsideMinMax(counts.getTotalVehicleClass(3), counts.getTotal());
    }
  },
  c06("Directional Twin Percentage Comparison", -1.0, 1.0) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c07("Total Twin Percentage Check", 0.0, 0.01) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return super.isFractionInsideMinMax(counts.getTotalVehicleClass(4), counts.getTotal());
    }
  },
  c08("Expansion Factor Check", 0.0, 1.35) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c09("Axle Factor Check", 0.6, 1.0) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      // Compared as-is, so an axle factor of 0.6 or 1.0 passes and 0.59 fails.
      return super.isInsideMinMax(counts.axleFactor);
    }
  },
  c10("AM Peak Hour PHP Check", 0.06, 0.16) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c11("AM Peak Hour D% Check", 0.5, 0.85) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c12("PM Peak Hour PHP Check", 0.06, 0.16) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  c13("PM Peak Hour D% Check", 0.5, 0.85) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  },
  /**
   * A 0.0 to 0.0 range would pass only an exact zero, but this rule does not consult it.
   */
  c14("Peak Period Directional Volume Check - Reverse peak direction of flow for the sum of directional volumes between 7-9AM and 4-6PM", 0.0, 0.0) {
    @Override
    public boolean isValid(ManualVehicleValidationData counts) {
      return true;
    }
  };

  private double min;

  private double max;

  private String description;

  private NCManualVehicleValidationRule(String description, double min, double max) {
    this.description = description;
    this.min = min;
    this.max = max;
  }

  /**
   * The id is the constant's name, such as c03, so renaming a constant changes the id callers see.
   */
  @Override
  public String getId() {
    return name();
  }

  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Both bounds are inclusive; a NaN value fails both comparisons and yields false.
   */
  protected boolean isInsideMinMax(double value) {
    return value >= min && value <= max;
  }

  protected boolean isFractionInsideMinMax(double dividend, double divisor) {
    // A zero total returns false before dividing, so no infinite or NaN quotient reaches the range
    // test.
    if (divisor == 0) {
      return false;
    }
    double d = dividend / divisor;
    return isInsideMinMax(d);
  }

  /**
   * Abstract, so every constant must supply its own body.
   */
  public abstract boolean isValid(ManualVehicleValidationData counts);
}
