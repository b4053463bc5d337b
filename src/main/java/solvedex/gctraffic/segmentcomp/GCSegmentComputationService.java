/*
 * Entry point for the segment computations. init loads a ComputationFactory by class name and must
 * run first. Each compute method then asks that factory for a named context, a select object and
 * math helpers, and hands them to one of three computer fields. applyChanges decides whether a
 * change object is created to store results. The export and copy methods read segments through the
 * same factory, and copyFrom also writes through the factory of a second service.
 */
package solvedex.gctraffic.segmentcomp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GCSegmentComputationService
{
  public void init(String factoryClassname, Object data) throws Exception
  {
    // The named class needs a public no-argument constructor, and the cast throws if it is not a
    // ComputationFactory.
    compFactory = (ComputationFactory)Class.forName(factoryClassname).newInstance();
    compFactory.init(data);
  }

  public ComputationFactory getFactory()
  {
    return compFactory;
  }

  /**
   * Update an entire region or RFC to a percent.
   * 
   * @param applyChanges if false, just simulates the growth
   */
  public SegmentPubVolumeComputer.ProcessVolumeResultInformation setSegmentGrowthForRFCAndRegion(int year, int rfc,
    String regionID, double growthToApply, boolean applyChanges, Object data) throws Exception
  {
    ComputationalContext context = compFactory.createContext("Compute Growth Region/RFC", data);

    SegmentPubComputerSelectData select = compFactory.createPsSelect(context);
    // When applyChanges is false, the computer receives null in place of a change object.
    SegmentPubComputerChangeData change = applyChanges ? compFactory.createPsChange(context) : null;
    MathAndCodes mathAndCodes = compFactory.createMathAndCodes();

    // do the calculation

    return volumeComputer.setSegmentGrowthForRFCAndRegion(year, rfc, regionID, growthToApply, select, change, mathAndCodes, context);
  }

  /**
   * Compute the volume growth of all segments.
   */
  public SegmentPubVolumeComputer.ProcessVolumeResultInformation computeSegmentsGrowth(GCSegmentComputationServiceInputs inputs, boolean applyChanges, Object data) throws Exception
  {
    ComputationalContext context = compFactory.createContext("Compute Growth All", data);

    SegmentPubComputerSelectData select = compFactory.createPsSelect(context);
    SegmentPubComputerChangeData change = applyChanges ? compFactory.createPsChange(context) : null;
    MathAndCodes mathAndCodes = compFactory.createMathAndCodes();

    return volumeComputer.setVolumeChangeFactors(inputs, select, change, mathAndCodes, context);
  }

  public ProcessClassResultInformation computeSegmentsClass(GCSegmentComputationServiceInputs inputs, boolean applyChanges, Object data) throws Exception
  {
    ComputationalContext context = compFactory.createContext("Compute Class", data);
    SegmentPubComputerSelectData select = compFactory.createPsSelect(context);
    SegmentPubComputerChangeData change = applyChanges ? compFactory.createPsChange(context) : null;
    MathAndCodes mathAndCodes = compFactory.createMathAndCodes();

    return classComputer.getClassChangeFactors(inputs, select, change, mathAndCodes, context);
  }

  /**
   * look at segment AADT values and compute future AADT values, storing them when applyChanges is set
   */
  public ComputeFutureValueResult computeSegmentsFutureValue(GCSegmentComputationServiceInputs inputs, boolean applyChanges, Object data) throws Exception
  {
    ComputationalContext context = compFactory.createContext("Compute Future Value", data);

    SegmentPubComputerSelectData select = compFactory.createPsSelect(context);
    MathAndCodes mathAndCodes = compFactory.createMathAndCodes();

    // The future values are computed before any change object exists, and are stored only
    // afterwards and only when applyChanges is set.
    ComputeFutureValueResult result = futureValueComputer.computeFutureAADT(inputs, select, mathAndCodes, context);
    if (applyChanges)
    {
      SegmentPubComputerChangeData change = compFactory.createPsChange(context);
      change.updateSegmentFutureValue(result.fvrecs, context.meter);
    }

    return result;
  }


  /**
   * Groups segments by region for Geo Json export.
   * 
   * @return number of segments in all non-empty regions
   */
  public int exportSegmentsToGEOJSON(File toDir, boolean addAnyWithZeroCoords, boolean addOffsystem, Object data) throws Exception
  {
    ComputationalContext context = compFactory.createContext("Export Segments", data);

    SegmentPubComputerSelectData select = compFactory.createPsSelect(context);

    // Only addOffsystem is set, so every other filter field keeps its default.
    SegmentPubComputerSelectDataFilter filter = new SegmentPubComputerSelectDataFilter();
    filter.addOffsystem = addOffsystem;
    List<GCTrafficSegment> segments = select.getSegments(filter);

    HashMap<String, List<GCTrafficSegment>> regions = new HashMap<String, List<GCTrafficSegment>>();
    for (GCTrafficSegment s : segments)
    {
      // Segments without a region ID are neither grouped nor counted.
      if (s.getReferencing().getRegionID() != null)
      {
        List<GCTrafficSegment> byregion = regions.get(s.getReferencing().getRegionID());
        if (byregion == null)
        {
          byregion = new ArrayList<GCTrafficSegment>();
          // The region list is created before the coordinate test, so a region whose segments all
          // fail that test keeps an empty list. The count loop skips such lists.
          regions.put(s.getReferencing().getRegionID(), byregion);
        }

        // With addAnyWithZeroCoords false, a segment whose center point is not set is left out.
        if (addAnyWithZeroCoords || s.getGeometry().center.isSet())
          byregion.add(s);
      }
    }

    // count segments by region

    int result = 0;
    for (Map.Entry<String, List<GCTrafficSegment>> e : regions.entrySet())
    {
      if (e.getValue().size() > 0)
      {
        new File(toDir, e.getKey() + ".json");
        // Region sizes of 3, 0 and 5 give a result of 8.
        result += e.getValue().size();
      }
    }

    return result;
  }

  private void formatSegmentsAsGEOJSON(File output, Collection<GCTrafficSegment> segments) throws Exception
  {
    
  }


  /**
   * Copies segment references and their history from another service.
   * 
   * @return number of segments copied
   */
  public int copyFrom(GCSegmentComputationService fromService, int fromYear, int toYear, Object data) throws Exception
  {
    // Reads go through the source service's factory and context, and writes go through this
    // service's factory.
    ComputationalContext fromContext = fromService.compFactory.createContext("Copy segment references", data);
    SegmentPubComputerSelectData psSelect = fromService.compFactory.createPsSelect(fromContext);

    fromContext.meter.action("Get all segments");
    List<GCTrafficSegment> segments = psSelect.getSegments(null);

    // The destination context is created with null data rather than the caller's data.
    ComputationalContext toContext = compFactory.createContext("Store segment references", null);
    toContext.meter.action("Store " + segments.size() + " segments");
    SegmentPubComputerChangeData psChange = compFactory.createPsChange(toContext);
    // All references are stored before any history year is loaded.
    psChange.storeSegmentReferences(segments, toContext.meter);

    // The loop treats history[1] as the last year that has history and stops earlier at toYear
    // when toYear is smaller.
    int[] history = psSelect.getHistoryYears();
    int countHistory = 0;

    // The range includes both ends, so fromYear 2010 with a last history year of 2012 loads three
    // years when toYear is 2012 or later.
    for (int year = fromYear; year <= Math.min(toYear, history[1]); ++year)
    {
      toContext.meter.action("Loading " + year);
      // Each year is read from the source and stored at once, so the loop holds one year's list at
      // a time.
      List<GCTrafficSegment> yearOfData = psSelect.getHistory(year);
      psChange.storeHistories(yearOfData, toContext.meter);
      countHistory += yearOfData.size();
    }

    // Returns the reference count only, and the number of history rows is not part of it.
    return segments.size();
  }

  /**
   * Set only by init, and every other method reads it.
   */
  private ComputationFactory compFactory;
  
  /**
   * Each computer is created once per service and reused by every call.
   */
  private SegmentPubVolumeComputer volumeComputer = new SegmentPubVolumeComputer();
  private SegmentPubClassComputer classComputer = new SegmentPubClassComputer();
  private SegmentFutureAADTComputer futureValueComputer = new SegmentFutureAADTComputer();

}
