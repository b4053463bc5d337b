/*
 * Selects segments by passing a receiver to GCSegmentFileIO.listSegments, which feeds it every
 * stored segment, and collecting the segments that receiver accepts. The base receiver keeps
 * accepted segments in a list and always tells the listing to continue. The count-data receiver
 * reads each segment's count file by client segment ID and decides from the per-year map whether
 * to accept. When it accepts, it copies that year's volume and class data into the listed segment
 * itself. Returned segments are therefore the listed objects, changed in place. Segments reaching
 * a count-data receiver must be GCTrafficSegmentImplDefault, otherwise the failed cast is caught
 * and the segment is dropped.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;
import solvedex.gctraffic.segmentcomp.GCTrafficVolumeData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectDataFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * functionality defined by interface
 */
public class SegmentPubComputerSelectDataDefaultImpl implements SegmentPubComputerSelectData
{
	/**
	 * Shared by every query and handed to the count-data receivers so they can read count files.
	 */
	private final GCSegmentFileIO io;

	public SegmentPubComputerSelectDataDefaultImpl(GCSegmentFileIO fileio)
	{
		this.io = fileio;
	}

	@Override
	public List<GCTrafficSegment> getSegments(SegmentPubComputerSelectDataFilter filter) throws Exception
	{
		GCTrafficSegmentFilteredReceiverImpl rec = new GCTrafficSegmentFilteredReceiverImpl();
		// The filter must be assigned before listing starts, because accept dereferences it for
		// every segment.
		rec.filter = filter;
		io.listSegments(rec);
		return rec.result;
	}
	
	// ********* CUSTOM CLASS IMPL
	
	static class GCTrafficSegmentReceiverImpl implements Function<GCTrafficSegment,Boolean>
	{
		/**
		 * Filled during listSegments and read directly by the enclosing class once listing
		 * returns.
		 */
		protected final ArrayList<GCTrafficSegment> result = new ArrayList<>();

		@Override
		final public Boolean apply(GCTrafficSegment segment)
		{
			// Final, so subclasses change selection only through accept; true is returned whether
			// or not the segment was kept.
			if(accept(segment))
				result.add(segment);
			return true;
		}
		
		public boolean accept(GCTrafficSegment s)
		{
			return true;
		}
	}
	
	abstract static class GCTrafficSegmentReceiverWithCountDataImpl extends GCTrafficSegmentReceiverImpl
	{
		private final GCSegmentFileIO io;
		protected GCTrafficSegmentReceiverWithCountDataImpl(GCSegmentFileIO io)
		{
			this.io = io;
		}
		
		@Override
		public boolean accept(GCTrafficSegment s)
		{
			// Any exception from reading the file, the two hooks or the cast rejects just this
			// segment instead of aborting the whole listing.
			try
			{
				Map<Integer, GCTrafficSegmentImplDefault> counts = io.readCountFile(s.getReferencing().getClientSegmentID());
				boolean result = acceptCountData(counts);
				// applyCountData runs only after acceptCountData returned true, so implementations
				// may rely on what that check verified, such as the year entry existing.
				if(result)
					applyCountData(counts, (GCTrafficSegmentImplDefault)s);
				return result;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		protected abstract boolean acceptCountData(Map<Integer, ? extends GCTrafficSegment> counts);
		
		protected abstract void applyCountData(Map<Integer, ? extends GCTrafficSegment> counts, GCTrafficSegmentImplDefault result);
	}
	
	static class GCTrafficSegmentFilteredReceiverImpl extends GCTrafficSegmentReceiverImpl
	{
		/**
		 * Public and set right after construction; left null, the first accepted call throws
		 * NullPointerException, which listSegments then receives.
		 */
		public SegmentPubComputerSelectDataFilter filter;

		@Override
		public boolean accept(GCTrafficSegment s)
		{
			return filter.accept(s);
		}
	}
	
	// ********* DIRECT MEASURED SEGMENTS
	
	@Override
	public List<GCTrafficSegment> getSegmentsWithDirectClass(boolean useTemporaryCounters) throws Exception
	{
		ArrayList<GCTrafficSegment> result = new ArrayList<>();
		
		return result;
	}
	
	@Override
	public List<GCTrafficSegment> getSegmentsWithDirectVolume(boolean allOrCompleted) throws Exception
	{
		// Only years[1] is used, as the year whose count entry decides acceptance.
		int[] years = getHistoryYears();
		
		GCTrafficSegmentReceiverImpl receiver = null;

		// true selects the any-volume receiver, false the completed-direct-volume receiver.
		if(allOrCompleted)
			receiver = new GCTrafficSegmentSegmentsWithAnyDirectVolumeReceiverImpl(years[1], io);
		else
			receiver = new GCTrafficSegmentSegmentsWithCompletedDirectVolumeReceiverImpl(years[1], io);

		io.listSegments(receiver);
		
		return receiver.result;
	}
	
	// any direct volume; currently accepts no segments
	static class GCTrafficSegmentSegmentsWithAnyDirectVolumeReceiverImpl extends GCTrafficSegmentReceiverWithCountDataImpl
	{
		private final int currentYear;

		protected GCTrafficSegmentSegmentsWithAnyDirectVolumeReceiverImpl(int currentYear, GCSegmentFileIO io)
		{
			super(io);
			this.currentYear = currentYear;
		}
		
		@Override
		protected boolean acceptCountData(Map<Integer, ? extends GCTrafficSegment> counts)
		{
			return false;
		}
		
		@Override
		protected void applyCountData(Map<Integer, ? extends GCTrafficSegment> counts, GCTrafficSegmentImplDefault result)
		{
		}
	}
	
	// completed volume
	static class GCTrafficSegmentSegmentsWithCompletedDirectVolumeReceiverImpl extends GCTrafficSegmentReceiverWithCountDataImpl
	{
		private final int currentYear;

		protected GCTrafficSegmentSegmentsWithCompletedDirectVolumeReceiverImpl(int currentYear, GCSegmentFileIO io)
		{
			super(io);
			this.currentYear = currentYear;
		}
		
		@Override
		protected boolean acceptCountData(Map<Integer, ? extends GCTrafficSegment> counts)
		{
			// A missing entry for currentYear rejects; otherwise the entry is accepted only when
			// its process data reports the Direct volume method code.
			GCTrafficSegment s = counts.get(currentYear);
			if(s == null)
				return false;
			return s.getProcessData().getVolumeMethod() == GCAnalysisCode.Direct.code;
		}
		
		@Override
		protected void applyCountData(Map<Integer, ? extends GCTrafficSegment> counts, GCTrafficSegmentImplDefault result)
		{
			// Never null here, because acceptCountData already rejected segments without this
			// year.
			GCTrafficSegment src = counts.get(currentYear);
			result.getVolumeDataImpl().copyFrom(src.getVolumeData());
			result.getClassSystemDataImpl().copyFrom(src.getClassData());
		}
	}
	
	// completed class
	static class GCTrafficSegmentSegmentsWithCompletedDirectClassReceiverImpl extends GCTrafficSegmentReceiverWithCountDataImpl
	{
		private final int currentYear;

		protected GCTrafficSegmentSegmentsWithCompletedDirectClassReceiverImpl(int currentYear, GCSegmentFileIO io)
		{
			super(io);
			this.currentYear = currentYear;
		}
		
		@Override
		protected boolean acceptCountData(Map<Integer, ? extends GCTrafficSegment> counts)
		{
			GCTrafficSegment s = counts.get(currentYear);
			if(s == null)
				return false;
			// Same test as the completed-volume receiver, but on the class method code instead of
			// the volume method code.
			return s.getProcessData().getClassMethod() == GCAnalysisCode.Direct.code;
		}
		
		@Override
		protected void applyCountData(Map<Integer, ? extends GCTrafficSegment> counts, GCTrafficSegmentImplDefault result)
		{
			GCTrafficSegment src = counts.get(currentYear);
			result.getVolumeDataImpl().copyFrom(src.getVolumeData());
			result.getClassSystemDataImpl().copyFrom(src.getClassData());
		}
	}
	
	// ********* HISTORY
	
	@Override
	public int[] getHistoryYears() throws Exception 
	{
		// Index 0 stays 0 and index 1 holds a fixed year; the callers in this class read only
		// index 1.
		int[] result = new int[2];
		result[1]=2016;
		return result;
	}

	@Override
	public List<GCTrafficSegment> getHistory(int year) throws Exception
	{
		// Keeps segments whose count file has an entry for the year and copies that entry's volume
		// and class data into them.
		GCTrafficSegmentReceiverImpl receiver = new GCTrafficSegmentHistoryReceiverImpl(year, io);
		io.listSegments(receiver);
		return receiver.result;
	}
	
	// segments with count data for the given year
	static class GCTrafficSegmentHistoryReceiverImpl extends GCTrafficSegmentReceiverWithCountDataImpl
	{
		private final int year;
		
		protected GCTrafficSegmentHistoryReceiverImpl(int year, GCSegmentFileIO io)
		{
			super(io);
			this.year = year;
		}

		@Override
		protected boolean acceptCountData(Map<Integer, ? extends GCTrafficSegment> counts)
		{
			// The year key being present is enough to accept, whatever volume or class data that
			// entry holds.
			return counts.containsKey(year);
		}

		@Override
		protected void applyCountData(Map<Integer, ? extends GCTrafficSegment> counts, GCTrafficSegmentImplDefault result)
		{
			GCTrafficSegment src = counts.get(year);
			result.getVolumeDataImpl().copyFrom(src.getVolumeData());
			result.getClassSystemDataImpl().copyFrom(src.getClassData());
		}
	}

	@Override
	public List<GCTrafficSegment> getHistoryWithDirectClass(int year, List<String> segmentIDs) throws Exception 
	{		
		// Every listed segment is checked; only those with a requested ID are returned.
		GCTrafficSegmentReceiverImpl receiver = new GCTrafficSegmentSegmentsWithCompletedDirectClassReceiverImpl(year, io);
		
		io.listSegments(receiver);
		
		// A null list skips the ID filter and returns every match; List.contains scans the ID list
		// once for each kept segment.
		if(segmentIDs != null)
			receiver.result.removeIf(s -> !segmentIDs.contains(s.getReferencing().getClientSegmentID()));
		return receiver.result;
	}

	@Override
	public List<GCTrafficSegment> getHistoryWithClass(int year) throws Exception
	{
		ArrayList<GCTrafficSegment> result = new ArrayList<>();

		return result;
	}

	// ********* MISC
	
	@Override
	public Collection<? extends GCTrafficSegment> getMostRecentSegmentHistory(boolean applyCurrentReferences) throws Exception
	{
		int[] years = getHistoryYears();
		// A non-positive current year returns an empty list without listing any segments.
		if(years[1] <= 0)
			return new ArrayList<>();
		int lastYear = years[1] - 1; // year prior
		
		// With years[1] set to 2016, the receiver looks for volume data in 2015 or earlier.
		GCTrafficSegmentReceiverImpl receiver = new GCTrafficSegmentMostRecentSegmentHistoryReceiverImpl(lastYear,io);
		io.listSegments(receiver);
		
		return receiver.result;
	}
	
	// reads each segment's count file and applies the most recent year with volume data
	// on or before the given year; segments without such a year are skipped
	static class GCTrafficSegmentMostRecentSegmentHistoryReceiverImpl extends GCTrafficSegmentReceiverImpl
	{
		private final int onOrPriorToYear;
		private GCSegmentFileIO io;

		public GCTrafficSegmentMostRecentSegmentHistoryReceiverImpl(int onOrPriorToYear, GCSegmentFileIO io)
		{
			this.onOrPriorToYear = onOrPriorToYear;
			this.io = io;
		}

		@Override
		public boolean accept(GCTrafficSegment s)
		{
			try
			{
				// find the most recent year that has volume data
				Map<Integer, GCTrafficSegmentImplDefault> allhistory = io.readCountFile(s.getReferencing().getClientSegmentID());
				// A segment whose count file has no entries at all is rejected.
				if(allhistory.size() == 0)
					return false;
				
				// Starting at 0 means a year of 0 or less is never chosen. With volume data in
				// 2012, 2014 and 2016 and a limit of 2015, the loop ends at 2014.
				int latestYear = 0;
				for(GCTrafficSegment sg: allhistory.values())
					if(sg.getVolumeData().hasVolumeData() && sg.getYear() > latestYear && sg.getYear() <= onOrPriorToYear)
						latestYear = sg.getYear();
				
				if(latestYear == 0)
					return false;
				
				GCTrafficSegmentImplDefault segment = (GCTrafficSegmentImplDefault)s;
				GCTrafficSegment count = allhistory.get(latestYear);
				// The segment's own year is overwritten with the chosen year, so callers can see
				// which year the copied data comes from.
				segment.setYear(count.getYear());
				segment.getVolumeDataImpl().copyFrom(count.getVolumeData());
				segment.getClassSystemDataImpl().copyFrom(count.getClassData());
				
				return true;
			}
			catch(Exception e)
			{
				// A failed read or cast skips only this segment and does not stop the listing.
				return false;
			}
		}	
	}
	
	@Override
	public Map<String, List<GCTrafficVolumeData>> getHistoryOfVolumes(SegmentPubComputerSelectDataFilter filter, boolean addCurrent) throws Exception
	{
		HashMap<String,List<GCTrafficVolumeData>> result = new HashMap<>();

		return result;
	}
}
