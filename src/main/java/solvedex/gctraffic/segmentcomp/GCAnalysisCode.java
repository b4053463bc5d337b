package solvedex.gctraffic.segmentcomp;

/**
 * General code used for all computations involving GCTraffic segments.
 * 
 * These codes are returned from computations for anything related to traffic segments, such as determining
 * computational algorithms, and show how particular segments or RFCs or regions were calculated.
 * 
 */
public enum GCAnalysisCode
{
  /**
   * The numeric codes are what get stored and reported, so existing values must not be renumbered;
   * 8 and 9 are reserved gaps.
   */
  None(0), Direct(1), SegmentCopy(2), Systemwide(3), Region(4), RegionRFC(5), RFCAverageSegments(6), RFCAverageStations(
    7), UNASSIGNED8(8), UNASSIGNED9(9), SegmentHistory(10), RFCChange(11);

  /**
   * Internal code to be used in any result that must return it.
   */
  public final int code;

  GCAnalysisCode(int code)
  {
    this.code = code;
  }
}
