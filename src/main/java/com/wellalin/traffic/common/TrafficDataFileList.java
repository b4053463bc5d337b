/*
 * Keeps an ordered list of TrafficDataFile objects together with an index from file id to file. It
 * builds filtered sublists, totals and sorted orders from that list. Adding files resets a sort
 * marker to unsorted, and each sort method reorders the backing list in place and records its key,
 * so that sortBy and getCounts can skip a sort that is not needed. getCounts sorts by first time
 * and groups files into TrafficCount runs, and each run reports hour-weighted ADT and truck
 * fraction. Filter methods return new lists that share the same file objects.
 */
package com.wellalin.traffic.common;

import com.ixnovia.io.XMLWriter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class TrafficDataFileList
implements Iterable<TrafficDataFile> {

	/**
	 * A run of files treated as one count. startTime is fixed when the run is created, and
	 * lastTime follows the greatest last time of any member.
	 */
	public static class TrafficCount {

		public final int sequenceID; // 1-based
		public final long startTime;
		/**
		 * Starts at Long.MIN_VALUE so that the first added file's last time always replaces it.
		 */
		public long lastTime = Long.MIN_VALUE;

		public final TrafficDataFileList files = new TrafficDataFileList();

		/**
		 * Leaves the run empty. Because lastTime is still MIN_VALUE, the subtraction in addIfSame
		 * wraps negative for any non-negative first time, so the first such file is accepted.
		 */
		public TrafficCount(long start, int seqID) {
			this.startTime = start;
			this.sequenceID = seqID;
		}

		public TrafficCount(TrafficDataFile firstFile, int seqID) {
			this(firstFile.getFirstTime(), seqID);
			add(firstFile);
		}
		
		private void add(TrafficDataFile file) {
			files.addFile(file);
			if (file.getLastTime() > lastTime) {
				lastTime = file.getLastTime();
			}
		}
		
		/**
		 * The gap is measured from the run's latest end, not from the previous file. Example with
		 * separationDays 2: the run ends at day 10 12:00 and the file starts at day 12 10:00, so
		 * the gap is 46 hours, which is under 48 hours, and the file joins.
		 */
		public boolean addIfSame(TrafficDataFile file, int separationDays) {
			// if file start time less than lasttime+separation, add it.
			long gap = file.getFirstTime() - this.lastTime;
			if (gap < TimeUtils.MSEC_IN_DAY * separationDays) {
				add(file);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Hour-weighted mean. Example: ADT 100 over 24 hours and ADT 200 over 72 hours gives (2400
		 * + 14400) / 96 = 175. With no hours the result is 0.0 rather than a division by zero.
		 */
		public double getADT() {
			double hours = 0.0;
			double adt_hours = 0.0;
			for (TrafficDataFile tdf : files) {
				adt_hours += tdf.getADT() * tdf.getHoursInFile();
				hours += tdf.getHoursInFile();
			}
			if (hours == 0.0) {
				return 0.0;
			}
			
			return adt_hours / hours;
		}

		/**
		 * Files whose ADT for these locations is zero or negative are left out of both sums, so
		 * they do not pull the mean down.
		 */
		public double getADT(int[] locIDs) {
			if (locIDs.length == 0) {
				return 0.0;
			}
			
			double hours = 0.0;
			double adt_hours = 0.0;
			for(TrafficDataFile tdf : this.files) {
				double adt = tdf.getADT(locIDs);
				if(adt > 0.0) {
					adt_hours += tdf.getADT(locIDs) * tdf.getHoursInFile();
					hours += tdf.getHoursInFile();
				}
			}
			if (hours == 0.0) {
				return 0.0;
			} else {
				return adt_hours / hours;
			}
		}
		/**
		 * Weights each file's truck fraction by its hours, in the same way as getADT.
		 */
		public double getFractionTrucks() {
			double hours = 0.0;
			double adtt_hours = 0.0;
			for(TrafficDataFile tdf : this.files) {
				adtt_hours += tdf.getFractionTrucks() * tdf.getHoursInFile();
				hours += tdf.getHoursInFile();
			}
			if (hours == 0.0) {
				return 0.0;
			} else {
				return adtt_hours / hours;
			}
		}

	}

	public static String TAG_IMPORTFILE = "importfile";
	public static String TAG_IMPORTFILELIST = "importfilelist";
	public static String TAG_ADDRESS = "address";
	public static String TAG_LOCID = "locid";


	/**
	 * Null datasource names are skipped, so they never appear in the set.
	 */
	public Set<String> getDatasourceNames()  {
		HashSet<String> result = new HashSet<String>();							
		for(int i = 0; i < this.data.size(); i++) {
			String dsname = this.data.get(i).getDatasourceName();
			if (dsname != null) {
				result.add(dsname);
			}
		}
		return result;

	}

	/**
	 * dsName must not be null. Files with a null datasource name never match.
	 */
	public TrafficDataFileList getDatasourceFiles(String dsName) {
		TrafficDataFileList result = new TrafficDataFileList();

		for(int i =0; i < this.data.size(); i++) {
			TrafficDataFile tdf = this.data.get(i);
			String tdfDsName = tdf.getDatasourceName();
			if(dsName.equalsIgnoreCase(tdfDsName)) {
				result.addFile(tdf);
			}
		}

		return result;
	}

	/**
	 * One entry per file, in current list order.
	 */
	public String[] getOffsetAddresses() {
		String[] result = new String[this.data.size()];

		for(int i = 0; i < this.data.size(); i++) {
			result[i] = this.data.get(i).getOffsetAddress();
		}

		return result;
	}

	/**
	 * Sorts this list in place as a side effect. Example with separationDays 1: A runs from day 1
	 * to day 2, B starts at day 2 06:00, and C starts at day 5. A and B form count 1, and C forms
	 * count 2.
	 */
	public List<TrafficCount> getCounts(int separationDays) {
		ArrayList<TrafficCount> result = new ArrayList<TrafficCount>();
		if (this.data.size() == 0) {
			return result;
		}

		// Grouping relies on ascending start order. A list already marked SORTBY_DATE is trusted
		// as it stands; a descending sort by first time does not mark it so.
		if(this.currentSortKey != TrafficDataFileSortOrder.SORTBY_DATE) {
			this.sortByFirstTime(true);
		}

		TrafficDataFile tdf = this.data.get(0);
		int sequenceID = 1;
		TrafficCount currentCount = new TrafficCount(tdf, sequenceID);
		result.add(currentCount);
		sequenceID++;

		for(int i = 1; i < this.data.size(); i++) {
			tdf = this.data.get(i);
			// if file start time less than lasttime+separation, add it.
			if(!currentCount.addIfSame(tdf, separationDays)) {
				currentCount = new TrafficCount(tdf, sequenceID);
				result.add(currentCount);
				sequenceID++;
			}
		}

		return result;
	}


	public enum TrafficDataFileSortOrder {
		SORTBY_UNSORTED(0),
		SORTBY_DATE(1),
		SORTBY_STATIONID(2),
		SORTBY_FILENAME(3),
		SORTBY_STATUS(4),
		SORTBY_SIZE(5),
		SORTBY_IMPORTTIME(6),
		SORTBY_FILEID(7),
		SORTBY_VEHCOUNT(8),
		
		// double sorts
		SORT_STATUS_STATIONID_FILENAME(421),
		SORT_LOADERROR_STATIONID_FILENAME(621),
		SORT_LOADERROR_STATIONID_DATE(621)
		;
		

		private int sortId;

		TrafficDataFileSortOrder(int value) {
			this.sortId = value;
		}

		public boolean sortable() {
			return this.sortId > 0;
		}

	}


	/**
	 * List order is the order reported by iterator, getFile and the XML output.
	 */
	protected ArrayList<TrafficDataFile> data = new ArrayList<TrafficDataFile>();
	/**
	 * Holds one file per id. A later file with the same id replaces the earlier one here.
	 */
	private HashMap<Long, TrafficDataFile> indexByFileId = new HashMap<Long, TrafficDataFile>();
	protected TrafficDataFileSortOrder currentSortKey = TrafficDataFileSortOrder.SORTBY_UNSORTED;

	public int size() {
		return data.size();
	}

	/**
	 * Resets the sort marker so that the next sortBy or getCounts sorts again.
	 */
	public void addFile(TrafficDataFile value) {
		currentSortKey = TrafficDataFileSortOrder.SORTBY_UNSORTED;
		data.add(value);
		indexByFileId.put(value.getId(), value);
	}

	/**
	 * Appends the other list's files and index entries. The other list itself is not changed.
	 */
	public void add(TrafficDataFileList value) {
		currentSortKey = TrafficDataFileSortOrder.SORTBY_UNSORTED;
		data.addAll(value.data);
		indexByFileId.putAll(value.indexByFileId);
	}

	/**
	 * ArrayList.remove throws IndexOutOfBoundsException for an index outside the list.
	 */
	public void removeFile(int index) {
		TrafficDataFile removed = data.remove(index);
		if (removed != null) {
			indexByFileId.remove(removed.getId());
		}
	}

	/**
	 * Removing a file keeps the remaining order, so the sort marker stays valid. An unknown
	 * address does nothing.
	 */
	public void removeFile(String address) {
		TrafficDataFile file = getByAddress(address);
		if (file == null) {
			return;
		}
		data.remove(file);
		indexByFileId.remove(file.getId());
	}

	public TrafficDataFile getFile(int index) {
		return this.data.get(index);
	}

	/**
	 * Returns null when no file has this id.
	 */
	public TrafficDataFile getFileById(long fileId)  {
		return this.indexByFileId.get(fileId);
	}

	public long[] getIds() {
		long[] result = new long[this.data.size()];
		for(int i =0; i < this.data.size(); i++) {
			result[i] = this.data.get(i).getId();
		}
		return result;
	}

	/**
	 * Only positive survey ids are kept. Duplicates remain, in list order.
	 */
	public List<Integer> getSurveyIDs() {

		ArrayList<Integer> result = new ArrayList<Integer>();

		for(TrafficDataFile tdf : this.data) {
			if (tdf.getSurveyId() > 0) {
				result.add(tdf.getSurveyId());
			}
		}
		return result;
	}

	public TrafficDataFileList getBySurveyId(int surveyId) {
		TrafficDataFileList result = new TrafficDataFileList();

		for(TrafficDataFile tdf : this.data) {
			if (tdf.getSurveyId() == surveyId) {
				result.addFile(tdf);
			}
		}
		return result;
	}

	/**
	 * On an empty list the range is {0, 0}, so this gives the calendar fields for time 0.
	 * Calendar.MONTH is zero-based.
	 */
	public int[] getFirstTime_YMDH() {
		long[] span = getDateRange();

		GregorianCalendar start = TimeUtils.newCalendar(span[0]);

		int[] result = new int[4];
		result[0] = start.get(Calendar.YEAR);
		result[1] = start.get(Calendar.MONTH);
		result[2] = start.get(Calendar.DATE);
		result[3] = start.get(Calendar.HOUR_OF_DAY);

		return result;
	}

	/**
	 * Returns {0, 0} for an empty list. The end starts at 0, so it only rises for last times above
	 * zero.
	 */
	public long[] getDateRange() {
		long[] result = new long[2];

		if(data.size() == 0) {
			return result;
		}

		result[0] = Long.MAX_VALUE;

		for (int i = 0; i < this.data.size(); i++) {
			TrafficDataFile tdf = this.data.get(i);
			if (tdf.getFirstTime() < result[0]) {
				result[0] = tdf.getFirstTime();
			}
			if (tdf.getLastTime() > result[1]) {
				result[1] = tdf.getLastTime();
			}
		}	

		return result;
	}

	// searches using absolute path of the address file
	public TrafficDataFile getByAddress(String originalName) {

		if (originalName == null) {
			return null;
		}

		// The first match in list order wins, and case is ignored.
		for(TrafficDataFile fi : data) {
			if(fi.getAddress() != null && originalName.equalsIgnoreCase(fi.getAddress().getAbsolutePath())) {
				return fi;
			}
		}
		return null;

	}
	
	public TrafficDataFile getByNameFromSummary(String originalName) {

		if (originalName == null) {
			return null;
		}

		// Compares against getName, ignoring case. Files with a null name are passed over.
		for(TrafficDataFile fi : data) {
			String name = fi.getName();
			if(name != null && originalName.equalsIgnoreCase(name)) {
				return fi;
			}
		}
		return null;

	}

	@Override
	public Iterator<TrafficDataFile> iterator() {
		return this.data.iterator();
	}

	public long getVehiclesInFile() {
		long result = 0;
		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile f = it.next();
			result += f.getVehiclesInFile();
		}
		return result;
	}

	/**
	 * A file whose channel lookup throws or returns null adds nothing to the result.
	 */
	public ArrayList<ImportFile> getChannelFilesForLocId(int locId) {

		ArrayList<ImportFile> result = new ArrayList<ImportFile>();

		for (TrafficDataFile tdf : data) {
			ImportFile importFile;
			try {
				importFile = tdf.getChannelFile(locId);
				if (importFile != null) {
					result.add(importFile);
				}
			} catch (Exception ex) {

			}
		}

		return result;

	}

	public ArrayList<ImportFile> getChannelFilesForLocIds(int[] allLocIds) {
		// Collapses repeated ids, so each channel file is tested once per list entry.
		HashSet<Integer> hs = new HashSet<Integer>();
		for (int locid : allLocIds) {
			hs.add(locid);
		}

		ArrayList<ImportFile> result = new ArrayList<ImportFile>();
		for(TrafficDataFile tdf : data) {
			ImportFile[] channelFiles = tdf.getChannelFiles();
			for (ImportFile importFile : channelFiles) {
				if (hs.contains(importFile.getLocId())) {
					result.add(importFile);
				}
			}
		}
		return result;
	}

	/**
	 * The order of the result follows HashSet iteration and is not sorted.
	 */
	public int[] locationIds() {
		HashSet<Integer> distinctIds = new HashSet<Integer>();

		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			int[] fResult = it.next().getLocIds();
			for(int i = 0; i < fResult.length; i++) {
				distinctIds.add(fResult[i]);
			}
		}

		int count = 0;
		int[] result = new int[distinctIds.size()];
		Iterator<Integer> resIt = distinctIds.iterator();
		while(resIt.hasNext()) {
			result[count] = resIt.next();
			count++;
		}
		return result;
	}


	public Set<String> getStationIds() {
		HashSet<String> result = new HashSet<String>();

		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile fi = it.next();
			// A null station id is kept as a single null element.
			result.add(fi.getStationId());
		}
		return result;
	}

	public Set<Integer> getSiteIds() {
		HashSet<Integer> result = new HashSet<Integer>();

		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile fi = it.next();
			result.add(fi.getSiteId());
		}

		return result;
	}

	public TrafficDataFileList getBySiteId(int siteid) {
		TrafficDataFileList result = new TrafficDataFileList();
		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile fi = it.next();
			if(fi.getSiteId() == siteid) {
				result.addFile(fi);
			}
		}
		return result;
	}

	/**
	 * stationID must not be null.
	 */
	public TrafficDataFileList getByStationID(String stationID)	{
		TrafficDataFileList result = new TrafficDataFileList();

		for(TrafficDataFile fi :data)	{
			if (stationID.equalsIgnoreCase(fi.getStationId()))	{
				result.addFile(fi);
			}
		}
		return result;
	}

	public TrafficDataFileList getQCFailures() {
		TrafficDataFileList result = new TrafficDataFileList();
		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile fi = it.next();
			if (fi.hasQAIssue()) {
				result.addFile(fi);
			}
		}
		return result;
	}

	public TrafficDataFileList getLoadFailures() {
		return getState(TrafficDataFile.EnumLoadStatus.LOAD_ERROR);
	}

	public TrafficDataFileList getWaiting() {
		return getState(TrafficDataFile.EnumLoadStatus.WAITING);
	}
	public TrafficDataFileList getCompleted() {
		return getState(TrafficDataFile.EnumLoadStatus.COMPLETED);
	}


	/**
	 * Enum values are compared by identity.
	 */
	private TrafficDataFileList getState(TrafficDataFile.EnumLoadStatus state) {
		TrafficDataFileList result = new TrafficDataFileList();
		Iterator<TrafficDataFile> it = this.data.iterator();
		while (it.hasNext()) {
			TrafficDataFile f = it.next();
			if (f.getStatus() == state)
				result.addFile(f);
		}
		return result;
	}

	/**
	 * return list based on first time, sorted by first time
	 */
	public TrafficDataFileList getByDateRange(long from, long to) {
		Iterator<TrafficDataFile> it = iterator();
		TrafficDataFileList result = new TrafficDataFileList();
		while(it.hasNext()) {
			TrafficDataFile  fi  = it.next();
			// Half-open range on first time only. A file starting exactly at "to" is excluded, and
			// last time is never checked.
			if(fi.getFirstTime() >= from && fi.getFirstTime() < to) {
				result.addFile(fi);
			}
		}
		return result.sortByFirstTime(true);
	}

	public TrafficDataFileList getByDateRange(String siteOwnerId, long from, long to) {
		return getByDateRange(siteOwnerId, true, from, to);
	}
	
	public TrafficDataFileList getByDateRange(String siteOwnerId, boolean stationID_startsWithOrEquals, long from, long to) {
		Iterator<TrafficDataFile> it = iterator();
		TrafficDataFileList result = new TrafficDataFileList();
		while(it.hasNext()) {
			TrafficDataFile  fi  = it.next();
			if(fi.getFirstTime() >= from && fi.getFirstTime() < to) {
				if(stationID_startsWithOrEquals) {
					// The prefix test is case-sensitive, unlike the exact-match branch below,
					// which ignores case.
					if(fi.getStationId_Or_LoggerId().startsWith(siteOwnerId)) {
						result.addFile(fi);
					}
				} else {
					if(fi.getStationId_Or_LoggerId().equalsIgnoreCase(siteOwnerId)) {
						result.addFile(fi);
					}
				}
			}
		}
		// Returned sorted ascending and marked SORTBY_DATE.
		return result.sortByFirstTime(true);
	}


	public long getFilelength() {
		long result = 0;
		Iterator<TrafficDataFile> it = data.iterator();
		while(it.hasNext()) {
			TrafficDataFile f = it.next();
			result += f.getLength();
		}
		return result;
	}

	/**
	 * returns true if contained (address is same)
	 */
	public boolean containsFile(String address) {
		return getByAddress(address) != null;
	}

	public  void writeXML(OutputStream stream) {
		XMLWriter writer = new XMLWriter(stream, true);
		writeXML(writer);
	}

	public void writeXML(XMLWriter writer) {
		writer.writeOpenTag(TAG_IMPORTFILELIST, null, false);
		for(int i = 0; i < size(); i++) {
			printImportFile(getFile(i), writer);				
		}
		writer.writeCloseTag(TAG_IMPORTFILELIST);
	}

	private void printImportFile(TrafficDataFile file, XMLWriter writer) {
		Properties props = new Properties();
		// Properties is a Hashtable and rejects null values, so each file needs a non-null address
		// here.
		props.put(TAG_ADDRESS, file.getAddress());
		writer.writeOpenTag(TAG_IMPORTFILE, props, true);		
	}

	/**
	 * Sorts this list in place for the given key
	 *
	 */
	public TrafficDataFileList sortBy(TrafficDataFileSortOrder sortKey)	{
		// SORTBY_UNSORTED is the only key with a sortId that is not positive, so it leaves the
		// order untouched.
		if (! sortKey.sortable()) {
			return this;
		}

		// Skips the sort when the marker already matches. Any add clears the marker, so a stale
		// order is not kept.
		if (this.currentSortKey != sortKey) {
			Collections.sort(this.data, new TrafficDataFileListSort(sortKey));
		}
		this.currentSortKey = sortKey;
		return this;
	}

	/**
	 * Sort by time imported
	 */
	public TrafficDataFileList sortByImportTime(boolean direction) {
		Collections.sort(this.data, new _sortByImportTime(direction));
		this.currentSortKey = TrafficDataFileSortOrder.SORTBY_IMPORTTIME;
		return this;
	}
	/**
	 * Sort by start time
	 */
	public TrafficDataFileList sortByFirstTime(boolean direction)	{
		Collections.sort(this.data, new _sortByFirstTime(direction));
		// Only an ascending sort records SORTBY_DATE. A descending one leaves the marker unsorted,
		// so a later sortBy(SORTBY_DATE) sorts again.
		this.currentSortKey = direction ? TrafficDataFileSortOrder.SORTBY_DATE : TrafficDataFileSortOrder.SORTBY_UNSORTED;
		return this;
	}

	/**
	 * Sort by file ID
	 */
	public TrafficDataFileList sortById(boolean direction) {
		Collections.sort(this.data, new _sortByFileId(direction));
		this.currentSortKey = TrafficDataFileSortOrder.SORTBY_FILEID;
		return this;
	}

	/**
	 * Sort by QC error
	 */
	public TrafficDataFileList sortByQAError(boolean direction) {
		Collections.sort(this.data, new _sortByQCError(direction));
		this.currentSortKey = TrafficDataFileSortOrder.SORTBY_STATUS;
		return this;
	}

	public TrafficDataFileList sortByActualVehs(boolean direction) {
		Collections.sort(this.data, new _sortByActualVehs(direction));
		this.currentSortKey = TrafficDataFileSortOrder.SORTBY_VEHCOUNT;
		return this;
	}

}
