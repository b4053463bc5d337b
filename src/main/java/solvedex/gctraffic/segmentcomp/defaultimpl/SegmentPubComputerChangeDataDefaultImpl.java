/*
 * Writes segment data through a GCSegmentFileIO, one segment at a time, and reports a running
 * index to the progress meter after each segment. The count-updating methods share a
 * read-modify-write cycle. Each one reads the segment's count file by client segment ID, finds or
 * creates the entry for the segment's year, copies the new volume values into it, and saves every
 * entry back. Reference storage writes one form file per segment, and history storage adds each
 * segment to its count file. Methods that loop over segments return how many they visited.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.ComputationProgressMeter;
import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentProcessData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerChangeData;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Default implementation which simply stores into files.
 */
public class SegmentPubComputerChangeDataDefaultImpl implements SegmentPubComputerChangeData
{
	/**
	 * Set once in the constructor and shared by every store and update method.
	 */
	private GCSegmentFileIO fileio;
	
	public SegmentPubComputerChangeDataDefaultImpl(GCSegmentFileIO io) throws Exception
	{
		fileio = io;
	}

	@Override
	public void storeSegmentProcessData(Map<String, GCTrafficSegmentProcessData> relationships, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		Function<GCTrafficSegment,Boolean> receiver = new SegRec();
		for(Map.Entry<String, GCTrafficSegmentProcessData> e: relationships.entrySet())
		{
			fileio.listSegments(receiver);
			// The meter receives the zero-based index of the entry just handled, so three entries
			// report 0, 1 and 2.
			meter.progress(i++);
		}
	}

	/**
	 * Receiver handed to listSegments; it answers false for every segment it is given.
	 */
	static class SegRec implements Function<GCTrafficSegment,Boolean>
	{
		@Override
		public Boolean apply(GCTrafficSegment t) {
			return false;
		}
	}
	
	@Override
	public int storeSegmentReferences(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception
	{
		// Counts the segments written and is returned after the loop, so an empty collection
		// returns 0 and never touches the meter.
		int i=0;
		for(GCTrafficSegment segment: segments)
		{
			fileio.writeFormFile(segment);
			meter.progress(i++);
		}
		return i;
	}

	@Override
	public int updateSegmentAADT(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: segmentValues)
		{
			fileio.readCountFile(segment.getReferencing().getClientSegmentID());
			
			meter.progress(i++);
		}
		return i;
	}

	@Override
	public int updateSegmentGrowth(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: segmentValues)
		{
			meter.progress(i++);
		}
		return i;
	}

	@Override
	public int updateSegmentAADT_Growth(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: segmentValues)
		{
			Map<Integer,GCTrafficSegmentImplDefault> counts = fileio.readCountFile(segment.getReferencing().getClientSegmentID());
			// The count map is keyed by year; a missing year gets a fresh entry with NO_SCHEME
			// class data and the segment's year, so the save below always includes this year.
			GCTrafficSegmentImplDefault segmentYear = counts.get(segment.getYear());
			if(segmentYear == null)
			{
				segmentYear = new GCTrafficSegmentImplDefault(GCTrafficClassDataScheme.NO_SCHEME);
				segmentYear.setYear(segment.getYear());
				counts.put(segment.getYear(), segmentYear);
			}
			// Only AADT and AADT change are copied here; the entry's other values stay as they
			// were read.
			segmentYear.getVolumeDataImpl().setAADT(segment.getVolumeData().getAADT());
			segmentYear.getVolumeDataImpl().setAADTChange(segment.getVolumeData().getAADTChange());
			// All years in the map are passed back under the same client segment ID the file was
			// read with, not just the year that changed.
			fileio.saveCounts(counts.values(), segment.getReferencing().getClientSegmentID());
			meter.progress(i++);
		}
		return i;	}

	@Override
	public int updateSegmentGrowth(double value, GCAnalysisCode[] codesIn, GCAnalysisCode[] codesOut, ComputationProgressMeter meter) throws Exception
	{
		int i=0;
		return i;
	}

	@Override
	public int updateSegmentKD(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: segmentValues)
		{
			Map<Integer,GCTrafficSegmentImplDefault> counts = fileio.readCountFile(segment.getReferencing().getClientSegmentID());
			GCTrafficSegmentImplDefault segmentYear = counts.get(segment.getYear());
			if(segmentYear == null)
			{
				segmentYear = new GCTrafficSegmentImplDefault(GCTrafficClassDataScheme.NO_SCHEME);
				segmentYear.setYear(segment.getYear());
				counts.put(segment.getYear(), segmentYear);
			}
			// Fills the year entry with the segment's AADT, K30, D30 and AADTFuture20, in the
			// argument order that set expects.
			segmentYear.getVolumeDataImpl().set(segment.getVolumeData().getAADT(), 
					segment.getVolumeData().getK30(), 
					segment.getVolumeData().getD30(), 
					segment.getVolumeData().getAADTFuture20());
			fileio.saveCounts(counts.values(), segment.getReferencing().getClientSegmentID());
			meter.progress(i++);
		}
		return i;
	}
	
	@Override
	public int updateSegmentFutureValue(Collection<FutureValueRec> values, ComputationProgressMeter meter)
			throws Exception
	{
		return 0;
	}

	@Override
	public int updateSegmentClass(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter)
			throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: segmentValues)
		{
			meter.progress(i++);
		}
		return i;
	}

	@Override
	public int storeHistories(List<GCTrafficSegment> histories, ComputationProgressMeter meter) throws Exception
	{
		int i=0;
		for(GCTrafficSegment segment: histories)
		{
			// One addToCountFile call per history segment, followed by one meter update.
			fileio.addToCountFile(segment);
			meter.progress(i++);
		}
		return i;
	}


}
