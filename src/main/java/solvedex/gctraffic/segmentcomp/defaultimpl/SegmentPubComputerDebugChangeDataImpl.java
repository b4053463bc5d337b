/*
 * Stands in for a real change-data store by printing what each call receives to standard output
 * and writing nothing. Each method passes its method name and input collection to debug.
 * Int-returning methods report the input size as the count handled, except the future-value method
 * and the value-based growth method, which return 0. The progress meter is never called.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.ComputationProgressMeter;
import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentProcessData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerChangeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Debug version of change data - no changes taking place other than debug print
 */
public class SegmentPubComputerDebugChangeDataImpl implements SegmentPubComputerChangeData 
{
	@Override
	public void storeSegmentProcessData(Map<String, GCTrafficSegmentProcessData> relationships, ComputationProgressMeter meter) throws Exception {
		// Only the map's values are printed; the String keys do not appear in the output.
		debug("storeSegmentProcessData", relationships.values());
	}
	
	@Override
	public int storeSegmentReferences(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception {
		debug("storeSegmentReferences", segments);
		return segments.size();
	}

	@Override
	public int updateSegmentAADT(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentAADT", segmentValues);
		return segmentValues.size();
	}

	@Override
	public int updateSegmentGrowth(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentGrowth", segmentValues);
		return segmentValues.size();
	}

	@Override
	public int updateSegmentAADT_Growth(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentAADT_Growth", segmentValues);
		return segmentValues.size();
	}

	@Override
	public int updateSegmentGrowth(double value, GCAnalysisCode[] codesIn, GCAnalysisCode[] codesOut, ComputationProgressMeter meter) throws Exception
	{
		// No segments come with this variant, so the output is just the title followed by "0
		// segments".
		debug("updateSegmentGrowth", new ArrayList<GCTrafficSegment>());
		return 0;
	}

	@Override
	public int updateSegmentFutureValue(Collection<FutureValueRec> values, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentFutureValue", values);
		return 0;
	}

	@Override
	public int updateSegmentKD(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentKD", segmentValues);
		return segmentValues.size();
	}

	@Override
	public int updateSegmentClass(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		debug("updateSegmentClass", segmentValues);
		return segmentValues.size();
	}

	@Override
	public int storeHistories(List<GCTrafficSegment> histories, ComputationProgressMeter meter) throws Exception {
		debug("storeHistories", histories);
		return histories.size();
	}
	
	/**
	 * Prints the title, then the element count, then one line per element with a 1-based index and
	 * its toString text; two elements a and b print "2 segments", "1 a", "2 b".
	 */
	private void debug(String title, Collection<? extends Object> segments)
	{
		System.out.println(title);
		int i = 1;
		System.out.println(segments.size()+" segments");

		for(Object segment: segments)
		{
			System.out.println(i + " " + segment);
			i++;
		}
	}
}
