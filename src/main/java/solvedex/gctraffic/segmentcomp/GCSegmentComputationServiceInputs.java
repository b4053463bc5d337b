package solvedex.gctraffic.segmentcomp;

/**
 * Inputs for all segment computation routines.
 * 
 */
public class GCSegmentComputationServiceInputs
{
  public GCSegmentComputationServiceInputs(int year)
  {
    computationYear = year;
  }

  public int getPreviousComputationYear()
  {
    // Always the year directly before the computation year, for example 2023 for 2024.
    return computationYear - 1;
  }

  final public int computationYear;

  final public VolumeDataInputs volumeData = new VolumeDataInputs();

  /**
   * Holds a back-reference so the year getters follow computationYear, for example 2024 + 20 =
   * 2044 and 2024 − 10 = 2014.
   */
  final public FutureValueInputs futureValueData = new FutureValueInputs(this);

  final public ClassDataInputs classData = new ClassDataInputs();

  /**
   * Inputs for volume change computations.
   */
  public class VolumeDataInputs
  {
    public int minGrowthObservations;

    public double maxAvgGrowthFraction;

    public double maxIndividualGrowthFraction;

    public double[] defaultGrowthByRFC;

  }

  /**
   * Defines how observations should be used to draw a line through points for the purpose of determining
   * future values at a later calendar year.
   */
  public static class FutureValueInputs
  {
    protected FutureValueInputs(GCSegmentComputationServiceInputs p)
    {
      parent = p;
    }

    public FutureAlgorithm algorithm = FutureAlgorithm.linear;

    public int futureYears = 20;

    /**
     * Number of previous years to use when drawing line through points.
     */
    public int previousYears = 10;

    public double minAPR = 0;

    public double maxAPR = 5;


    /**
     * Clamps the APR change between minAPR and maxAPR.
     */
    public double getCorrectedAPR(double aprChange)
    {
      // Clamping with the defaults 0 and 5 turns −1 into 0 and 7 into 5; minAPR must not exceed
      // maxAPR, or values above maxAPR still come back as maxAPR.
      if (aprChange > maxAPR)
        return maxAPR;
      else if (aprChange < minAPR)
        return minAPR;
      else
        return aprChange;
    }

    public int getComputationYear()
    {
      return parent.computationYear;
    }
    
    public int getFutureYear()
    {
      return getComputationYear() + futureYears;
    }

    public int getFirstYear()
    {
      return getComputationYear() - previousYears;
    }

    private final GCSegmentComputationServiceInputs parent;
  }

  public class ClassDataInputs
  {
    /** Attempt to use the region-rfc average class change per segment. */
    public boolean use_region_rfc_average_change = true;
    /** Attempt to use the current data as the history data without a change (no data move). */
    public boolean use_roll_last_known_history = true;
    /** Attempt to use the RFC average class change. */
    public boolean use_rfc_average_change = true;
    /** Attempt to use the RFC class average as the class. */
    public boolean use_rfc_average = true;
  }

  /**
   * Algorithm for the future value data.
   */
  public static enum FutureAlgorithm
  {
    linear("Linear line of best fit, using an AADT on the line at the current year as the starting value")
    {

      @Override
      public double getCurrentYearValue(double lineAtCurrentYear, double actualAtCurrentYear)
      {
        return lineAtCurrentYear;
      }
    },
    linearfrompub("Linear line of best fit, using the published AADT as the starting value")
    {
      @Override
      public double getCurrentYearValue(double lineAtCurrentYear, double actualAtCurrentYear)
      {
        return actualAtCurrentYear;
      }
    };

    FutureAlgorithm(String desc)
    {
      this.description = desc;
    }

    public abstract double getCurrentYearValue(double lineAtCurrentYear, double actualAtCurrentYear);

    final public String description;
  }
}
