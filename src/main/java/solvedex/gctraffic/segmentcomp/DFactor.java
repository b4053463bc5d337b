package solvedex.gctraffic.segmentcomp;

/**
 * Represents a D-factor on a segment between 0.0 and 1.0, where 0.5 = 50%
 * 
 */
public class DFactor
{
  /**
   * Values below 0.5 are converted to 1-that amount
   * 
   * @param value [0, 1]
   */
  static public double adjusted(double value)
  {
    // Examples: 0.3 gives 0.7, 0.6 stays 0.6, and 0 or 1.2 give 1.
    return new DFactor(value).get();
  }

  public DFactor()
  {

  }

  public DFactor(double D)
  {
    D_raw = D;
  }

  /**
   * Gets the adjusted d-factor, or 1 when the raw value is outside (0, 1).
   */
  public double get()
  {
    // The bounds 0 and 1 themselves also give 1, so a 100% directional split reads the same as
    // unset.
    if (D_raw <= 0.0 || D_raw >= 1)
      return 1;
    else
      return D_raw < 0.5 ? 1 - D_raw : D_raw;
  }

  public double getRaw()
  {
    return D_raw;
  }

  public boolean isSet()
  {
    // Only positive values count as set; a negative raw value is not set, yet get() still returns
    // 1 for it.
    return D_raw > 0.0;
  }

  private double D_raw = 0.0;
}
