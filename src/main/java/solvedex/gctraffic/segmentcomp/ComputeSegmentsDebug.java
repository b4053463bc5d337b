/*
 * Formats the results of the volume, class and future-value computations as tables for diagnosis,
 * leaving the output format to a subclass. Each public method writes one or more tables through
 * the four abstract hooks, always in the order header row, body rows, then close table.
 * printRouteRegionVolTable writes a subtitle before each table. Cells are strings, numbers or
 * null, and the two DecimalFormat fields are shared by every method that formats fractions.
 */
package solvedex.gctraffic.segmentcomp;

import java.text.DecimalFormat;

public abstract class ComputeSegmentsDebug
{
  /**
   * Prints the results of the future value calculations.
   * 
   */
  public void printFutureValues(ComputeFutureValueResult result)
  {
    // The future column is always labelled 20 years after result.year, so a result year of 2015
    // gives "AADT 2015" and "AADT 2035".
    String[] header =
      { "Segment ID", "Region", "AADT " + result.year, "AADT " + (result.year + 20), "Gradient", "Growth", "Recs" };
    printHeaderRow(header);

    for (FutureValueRec fvr : result.fvrecs)
    {
      Object[] row = new Object[7];
      row[0] = fvr.getClientID();
      // The region cell is always null, so the hooks must accept empty cells.
      row[1] = null;
      // The int casts truncate toward zero, so 1234.9 prints as 1234.
      row[2] = (int)fvr.value_currentyear;
      row[3] = (int)fvr.value_future;

      // Gradient and corrected growth are printed to three decimals, so 0.04567 becomes "0.046".
      row[4] = df3.format(fvr.grad);
      row[5] = df3.format(fvr.changepct_corrected);
      row[6] = fvr.records();
      printBodyRow(row);
    }

    printCloseTable();
  }
  /**
   * Prints a table of growth by region and RFC.
   */
  public final void printRFCRegionVolTable(SegmentPubVolumeComputer.ProcessVolumeResultInformation result)
  {
    // Two leading columns plus one column for each RFC from 0 to 19 give 22 header cells, and the
    // same count of 20 is passed to toRFCGrowthStrings so that body rows line up.
    String[] header = new String[20 + 2];
    header[0] = "RegID";
    header[1] = "Avg";
    for (int rfc = 0; rfc < 20; ++rfc)
      header[2 + rfc] = Integer.toString(rfc);

    printHeaderRow(header);

    for (String[] o : result.growthResult.toRFCGrowthStrings(20))
      printBodyRow(o);

    printCloseTable();
  }

  /**
   * Prints the volume change factors of all segments, for diagnosing our algorithms.
   */
  public final void printGrowthRFC(SegmentPubVolumeComputer.ProcessVolumeResultInformation result)
  {
    // Eight columns, which match the eight cells filled for each segment below.
    printHeaderRow(new String[] { "Segment Key", "Client Segment ID", "AADT", "% Growth", "Method", "K30 %", "D30 %",
      "Future 20" });
    for (GCTrafficSegment e : result.allSegmentValues)
    {
      String[] row = new String[8];
      row[0] = Long.toString(e.getReferencing().getSegmentKey());
      row[1] = e.getReferencing().getClientSegmentID();
      row[2] = Integer.toString(e.getVolumeData().getAADT());
      // The stored change is a fraction, so 0.0123 is printed as "1.230" percent.
      row[3] = df3.format(e.getVolumeData().getAADTChange() * 100);
      row[4] = Integer.toString(e.getProcessData().getVolumeMethod());
      // A K30 or D30 of exactly 0.0 is treated as absent and leaves the cell null instead of
      // printing "0.000".
      row[5] = e.getVolumeData().getK30() != 0.0 ? df3.format(100 * e.getVolumeData().getK30()) : null;
      row[6] = e.getVolumeData().getD30() != 0.0 ? df3.format(100 * e.getVolumeData().getD30()) : null;
      row[7] = Integer.toString(e.getVolumeData().getAADTFuture20());
      printBodyRow(row);
    }
    printCloseTable();
  }

  /**
   * Prints, for each region, a table of the growth of the routes in that region.
   */
  public final void printRouteRegionVolTable(SegmentPubVolumeComputer.ProcessVolumeResultInformation result)
  {
    // Each region gets its own subtitled table, which is closed before the next region starts.
    for (String regionID : result.growthResult.toRegionIDs())
    {
      printSubtitle(regionID);
      printHeaderRow(new String[] { "Route ID", "Avg" });
      for (String[] o : result.growthResult.toRoutesInRegionGrowthStrings(regionID))
        printBodyRow(o);
      printCloseTable();
    }
  }

  /**
   * Prints a table of all segments with history and their class info
   */
  public final void printClassTable(ProcessClassResultInformation result)
  {
    // Eleven columns, with class IDs 1 to 6 mapped in order onto MC, Car, L-Truck, Bus, SU and CU.
    printHeaderRow(new Object[] { "Segment ID", "Region ID", "RFC", "Class IDs", "AADT", "MC", "Car", "L-Truck", "Bus", "SU",
      "CU" });
    for (ComputeClassChangeResultItem item : result.classResult.withHistory())
    {
      // Each segment takes four rows: this identification row with only five cells, then current,
      // previous and change rows that leave the first three cells null.
      printBodyRow(new Object[] { item.referencing.getClientSegmentID(), item.referencing.getRegionID(),
        item.referencing.getRoadFC(), item.processing.c_sids.toString(), null });
      printBodyRow(new Object[] { null, null, null, "CURR", item.currentAADT,
        df2.format(item.current_vehicle_summaries.getClassPct(1)), df2.format(item.current_vehicle_summaries.getClassPct(2)),
        df2.format(item.current_vehicle_summaries.getClassPct(3)), df2.format(item.current_vehicle_summaries.getClassPct(4)),
        df2.format(item.current_vehicle_summaries.getClassPct(5)), df2.format(item.current_vehicle_summaries.getClassPct(6)) });
      printBodyRow(new Object[] { null, null, null, "PREV", item.historyAADT,
        df2.format(item.history_vehicle_summaries.getClassPct(1)), df2.format(item.history_vehicle_summaries.getClassPct(2)),
        df2.format(item.history_vehicle_summaries.getClassPct(3)), df2.format(item.history_vehicle_summaries.getClassPct(4)),
        df2.format(item.history_vehicle_summaries.getClassPct(5)), df2.format(item.history_vehicle_summaries.getClassPct(6)) });
      // Change fractions are scaled to percent, so a fraction of -0.025 prints as "-2.50".
      printBodyRow(new Object[] { null, null, null, "% CHANGE", null, df2.format(100 * item.getChangeFraction(1)),
        df2.format(100 * item.getChangeFraction(2)), df2.format(100 * item.getChangeFraction(3)),
        df2.format(100 * item.getChangeFraction(4)), df2.format(100 * item.getChangeFraction(5)),
        df2.format(100 * item.getChangeFraction(6)) });
    }
    printCloseTable();
  }

  /**
   * Prints a table of the average class change per RFC
   */
  public final void printClassTable_ByRFC(ProcessClassResultInformation result)
  {
    printHeaderRow(new Object[] { "RFC", "Segments", "MC", "Car", "L-Truck", "Bus", "SU", "CU" });
    // One row per RFC that has segments with history, holding the segment count and the average
    // change of each class as a percent.
    for (Integer rfc : result.classResult.getWithHistoryRFC())
    {
      ComputeClassChangeResultItemList item = result.classResult.getByRFC(rfc);

      printBodyRow(new Object[] { rfc, item.size(), df2.format(100 * item.getAvgChangeFraction(1)),
        df2.format(100 * item.getAvgChangeFraction(2)), df2.format(100 * item.getAvgChangeFraction(3)),
        df2.format(100 * item.getAvgChangeFraction(4)), df2.format(100 * item.getAvgChangeFraction(5)),
        df2.format(100 * item.getAvgChangeFraction(6)) });
    }
    printCloseTable();
  }

  /**
   * Called once before each region's table in printRouteRegionVolTable.
   */
  protected abstract void printSubtitle(String title);

  protected abstract void printHeaderRow(Object[] headerRow);

  protected abstract void printBodyRow(Object[] dataRow);

  /**
   * Ends the table begun by the last printHeaderRow call.
   */
  protected abstract void printCloseTable();

  /**
   * df2 gives two decimals for class percentages, and df3 gives three decimals for growth and
   * gradient values.
   */
  private final DecimalFormat df2 = new DecimalFormat("0.00");
  private final DecimalFormat df3 = new DecimalFormat("0.000");

}
