package solvedex.gctraffic.segmentcomp;

/**
 * Represents the vehicle class data found on an annual traffic segment record.
 * 
 */
public interface GCTrafficClassData
{
  public boolean hasClassData();

  /**
   * Vehicle class scheme of the data.
   */
  public GCTrafficClassDataScheme getScheme();

  /**
   * Percent part of the annual value, not peak, where 100% = 100.0.
   */
  public double getPctTrucks();

  /**
   * Percent part of the annual value, not peak, where 100% = 100.0.
   */
  public double getClassPct(int classID);

  /**
   * Percent part of the maximum class value, if peak class data exists, where 100% = 100.0.
   */
  public double getClassPeakPct(int classID);
}
