package com.wellalin.traffic.common;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.processor.AADT_Info;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.UplinkFileInfo;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Representation for a data-file which came the field.  This is a layer-1
 * object, used in various database and report settings.<br><br>
 * Note:  This had been variably the record in either the 'fieldimport' or
 * 'datasetheader' tables.  Currently, it is see to be this record.<br><br>
 * This file also tri-purposed: As an import_record for a failed load,
 * as a reference to a fully loaded file, as a UI input object
 */
public class TrafficDataFile implements Comparable<TrafficDataFile>, TimedObject  {

	// mandatory data

	private TDFSummaryRec summaryRec = new TDFSummaryRec();
	/**
	 * total length - all of the sub-files
	 */
	private long rawFileLength; 
	private FileInfo loadingInfo = null;
	private ImportFile[] channelData;
	
	
	//// creators
	
	protected TrafficDataFile() {
		
	}

	/**
	 * spawn a new file before an import is attempted. Note that the channel data
	 * hold no interim data.
	 */
	public static TrafficDataFile createAsImport(		
			final TrafficMonitoringStation station,
			List<ImportFile> laneFilesWithNoNulls,
			FileInfo loadingInfo
			) {
		
		final TrafficDataFile result = new TrafficDataFile();
		result.summaryRec.SiteId = station.getId();
		result.summaryRec.StationId = station.getClientID();
		result.summaryRec.EntryTime = TimeUtils.now(true);
		result.loadingInfo = loadingInfo;
		// The list is copied into a fresh array, so later changes to the list do not affect the
		// channels. Elements must be non-null because the per-channel getters dereference every
		// entry.
		result.channelData = new ImportFile[laneFilesWithNoNulls.size()];
		for(int ch = 0; ch < laneFilesWithNoNulls.size(); ch++) {
			result.channelData[ch] = laneFilesWithNoNulls.get(ch);
		}
		
		return result;
	}
	
	
	public static TrafficDataFile createAsLoaded(		
			TDFSummaryRec summary,
			List<ImportFile> laneFilesWithNoNulls
			) {
		
		final TrafficDataFile result = new TrafficDataFile();
		// The given summary record is used as is, not copied, so changes made through this file
		// are visible to the caller.
		result.summaryRec = summary;
		result.channelData = new ImportFile[laneFilesWithNoNulls.size()];
		for(int ch = 0; ch < laneFilesWithNoNulls.size(); ch++) {
			result.channelData[ch] = laneFilesWithNoNulls.get(ch);
		}
		
		return result;
	}
	
	
	
	
	
	public static TrafficDataFile.TDFSummaryRec createSummaryRec() {
		return new TrafficDataFile.TDFSummaryRec();
	}

	
	
	/**
	 * create a file or summary object from a file-to-process
	 */
	public static TrafficDataFile createFromDidFile(			
			final FileInfo loadingInfo
			                                   )  {
		final TrafficDataFile result = new TrafficDataFile();
		
		// can be null if we're reading from a database or UI
		result.loadingInfo = loadingInfo;
		// loadingInfo may be null here. In that case the summary keeps its defaults and there are
		// no channels.
		if (loadingInfo != null) {
			result.summaryRec.Status      = loadingInfo.getStatus();
			result.summaryRec.StationId      = loadingInfo.getLoggerId();
			result.summaryRec.OffsetAddress = loadingInfo.getOffsetAddress();
			result.rawFileLength = loadingInfo.getFileLength();
			// The date from the file name is preferred. A value of 0 means no date was parsed, so
			// the file's modified time is used instead.
			result.summaryRec.TimeSpan[0]   = loadingInfo.getDateInFileName();
			// fall back to the last modified date
			if (result.summaryRec.TimeSpan[0] == 0)
				result.summaryRec.TimeSpan[0] = loadingInfo.getFileModified();
		}
		// don't have the info to create the channel data.
		result.channelData = new ImportFile[0];
		return result;
	}
	public static TrafficDataFile createAsSpreadsheetImporter(
			final TrafficMonitoringStation station
	                                                   )  {
		final TrafficDataFile result = new TrafficDataFile();
		result.resetChannelDataFromSpreadsheetImporter(station,false);
		return result;
	}

	/**
	 * create a file or summary object from a file-to-process
	 */
	public static TrafficDataFile createAsFileInfoReceiver(
			final FileInfo loadingInfo
	                                   )  {
		/* TODO respect difference later*/
		return createFromDidFile(loadingInfo);
	}

	public static TrafficDataFile createAsDatasource(
				final FileInfo loadingInfo
                                        )  {
		final TrafficDataFile result = createFromDidFile(loadingInfo);
		// Unlike createFromDidFile, this dereferences loadingInfo, so it must not be null.
		result.summaryRec.LoggerId = loadingInfo.getLoggerId(); 
		return result;
	}

	///// simple getters

	
	/**
	 * this needs to be deleted TODO
	 */
	public TDFSummaryRec getDBSummary() {
		return summaryRec;
	}

	

	////// LANE INFO
	private void resetChannelData(int[] locids) {
		channelData = new ImportFile[locids.length];
		for(int ch = 0; ch < channelData.length;ch++) {
			channelData[ch] = new ImportFile();
			channelData[ch].setLocId(locids[ch]);
		}
	}
	private void resetChannelDataFromSpreadsheetImporter(
			final TrafficMonitoringStation station,
			final boolean useTMGForLaneInfo) {
		// A null station leaves the object without site fields or channel data being set here.
		if (station == null)
			return;
		setSiteIdFromSpreadsheetImporter(
				station.getId(),
				station.getClientID(),
				station.getLoggerSiteId(),
				station.getPostedRouteNumber(),
				station.getLoggingPositions().destinationDirections());
		final int[] locids;
		final LoggingPositionList lpList = station.getLoggingPositions();
			// use the custom list
		locids = lpList.toArray();
		resetChannelData(locids);
		for(int ch = 0; ch < locids.length;ch++) {
			final LoggingPosition lp = lpList.getPosition(ch);
			try {
				// simpledateimporter uses station directionID.  This
				// file format uses road direction.  In many cases, 
				// will be the same
				channelData[ch].setLaneDir(lp.getLaneAsInt(), lp.getDirection().code());
			} catch (Exception ex) {
				// If the direction lookup throws, the lane keeps its number but its direction
				// falls back to 1.
				channelData[ch].setLaneDir(lp.getLaneAsInt(), 1);
			}
		}
	}
	
	public int[] getLocIds() {
		int[] result = new int[channelData.length];
		for(int i = 0; i < channelData.length;i++)
			result[i] = channelData[i].getLocId();
		return result;
	}
	
	public FileTrafficInfo[] getRawTrafficInfo()  {
		FileTrafficInfo[] result = new FileTrafficInfo[channelData.length];
		for(int i = 0; i < channelData.length;i++)
				result[i] = new FileTrafficInfo(channelData[i]);
		return result;
	}
	
	public static class FileTrafficInfo {
		public FileTrafficInfo() {
			
		}

		public FileTrafficInfo(final ImportFile inf) {
			volume = inf.getVehiclesInFile();
			trucks = inf.getTrucksInFile();
			su = inf.getTrucks_SU();
			mu = inf.getTrucks_MU();
			unclass = inf.getUnclassified();
		}
		public int volume, trucks, su, mu, unclass;
		final public PeakHour.PeakHourSummary peakHour = new PeakHour.PeakHourSummary();
	}

	public int[] getHourInfo() {
		int[] result = new int[channelData.length];
		for(int i = 0; i < channelData.length;i++)
			result[i] = channelData[i].getHoursInFile();
		return result;
	}
	public int[] getADTInfo() {
		int[] result = new int[channelData.length];
		for(int i = 0; i < channelData.length;i++)
			result[i] = (int)channelData[i].getLaneADT();
		return result;
	}
	
	public Properties[] getQaDiagnosis() {
		final Properties[] result = new Properties[channelData.length];
		for(int i = 0; i < channelData.length;i++)
			result[i] = channelData[i]._getDiagnosisAsProperties();
		return result;
	}
	/**
	 * placeholder - always returns a single "WRONG" entry
	 */
	public 	String[] getQCSummaries(int index)  {
		return new String[] {"WRONG"};
	}
	
	public String[] getLaneDir(int index) {
		String[] result = new String[2];
		result[0] = Integer.toString(channelData[index].getLane());
		result[1] = Integer.toString(channelData[index].getDirTo());
		return result;
	}
	
	public int[] getDirectionsPerLane() {
		final int[] result = new int[channelData.length];
		for(int ch = 0; ch < channelData.length;ch++) {
			result[ch] = channelData[ch].getDirTo();
		}
		return result;
	}
	/////// UTILITIES

	public ImportFile[] getChannelFiles() {		
		return channelData;
	}
	public ImportFile getChannelFile(final int locid) throws Exception {
		for(int i = 0; i < channelData.length;i++) {
			if (channelData[i].getLocId() == locid)
				return channelData[i];
		}
		// The null return is reached only if locationNotFound returns normally. hasChannelFile
		// treats both a null result and an exception as false.
		ThrowWimnetException.locationNotFound(locid);
		return null;
	}
	/**
	 * has a channel with this lane address
	 */
	public boolean hasChannelFile(final int locid) {
		// Any exception from the lookup, not only a missing location, is reported as false.
		try {
			// this is incredibly lazy.
			return (getChannelFile(locid) != null);
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public long getTime() { return summaryRec.EntryTime; }
	public void setTime(long value) { summaryRec.EntryTime = value; }
	public long getId() { return summaryRec.wellalinFileId; }
	public void setId(final long value) { summaryRec.wellalinFileId = value; }
	public void setSurveyId(final int value) { summaryRec.SurveyId = value; }
	public int getSurveyId() { return summaryRec.SurveyId; }
	public String fieldTechComments() {return summaryRec.Message;}
	public void setComment(String value) { summaryRec.Message = value;}
	/**
	 * return either the station id, or failing that, 
	 * the logger id
	 */
	public String getStationId() {
		// The stored station id takes precedence, then the loader's logger id, then null.
		if (summaryRec.StationId != null)
			return summaryRec.StationId;
		if (loadingInfo != null)
			return loadingInfo.getLoggerId();
		return null;
	}
	public String getStationID_LwrCase() {
		final String result = getStationId();
		return result != null ? result.toLowerCase() : null;
	}
	public void setStationId(String value) {summaryRec.StationId = value;}
	
	/**
	 * site id, along with info that is sourced from the monitoring
	 * station
	 */
	public int getSiteId() { return summaryRec.SiteId; }
	/**
	 * set site id given a TMG, use the TMG as the basis for values.  TMG
	 * has precedence over file 
	 */
	public void
	 setSiteIdFromSpreadsheetImporter(
			 int siteId, 
			 String stationId,
			 final String loggerId,
			 final String routeId,
			 final int[] destDirs) {
		summaryRec.SiteId = siteId;
		summaryRec.StationId = stationId;
		summaryRec.LoggerId = loggerId;
		summaryRec.RouteId = routeId;
		// A null destination-direction array counts as zero station directions.
		summaryRec.numStationDirs = destDirs != null ? destDirs.length : 0;
	}
	
	public String getRouteId() {
		return summaryRec != null ? summaryRec.RouteId : null;
	}
	public int getNumberOfStationDirections_NeverSet() {
		return summaryRec != null ? summaryRec.numStationDirs : 0;
	}

	// this is from the DB, not the channel data
	public String getLoggerId() { return summaryRec.LoggerId; }
	// return either stationid or loggerid, with precedence given to stationid
	public String getStationId_Or_LoggerId() {
		final String s = getStationId();
		if (s != null)
			return s;
		return summaryRec.LoggerId;
	}
	/**
	 * appear in trafficdatafileinfo
	 */

	public long getImportTime() {
		// Import time is taken from the first channel only. With no channels it is 0.
		return hasNoChannelData() ? 0 : channelData[0].getTime();
	}
		/**
		* get number of channels
		*/
	public int size() { return channelData.length; }
	/**
	 * get the file length of all of the lanes combined.  
	 */
	public long getLength() { 
		// A length of 0 or less is reported as -1.
		return rawFileLength > 0 ? rawFileLength : -1;       // the java.io.File-compatible size
	}
	public void setStatus(EnumLoadStatus sts) {summaryRec.Status = sts;}
	public EnumLoadStatus getStatus() {return summaryRec.Status;}
	/**
	 * the base offset address of the file.  It can have  sufffixes to
	 * the lane address.  Path should be wispc:/path for raw files, and
	 * archive: for
	 * files loaded from archive
	 */
	public String getOffsetAddress() {
		return summaryRec.OffsetAddress;
	}
	public void setOffsetAddress(final String value) {summaryRec.OffsetAddress = value;}
	public String getName() {
		final String address = getOffsetAddress();
		if (address == null)
			return null;
		final File f = new File(address);
		return f.getName();
	}
	/**
	 *  Determines if the source of the file was from the WIMNET archive.
	 *  address: e.g  "archive://some/path"
	 */
	public boolean wasFromArchive() {
		try {
			// A null offset address throws inside the try and is reported as false.
			return getOffsetAddress().startsWith("archive:");
		} catch (Exception ex) { 
			return false;
		}
	}

	
	public void setAddressFromArchive(final String server) {
		// The resulting address begins with "archive:", which is the prefix wasFromArchive checks
		// for.
		setOffsetAddress("archive:" + server);
	}

	
	/**
	 * returns _earliest_ time
	 */
	public long getFirstTime() { 
		// With no channels the stored summary span is used. Otherwise the earliest non-zero
		// channel time wins.
		if (channelData.length == 0)
			return summaryRec.TimeSpan[0];
		// Long.MAX_VALUE means nothing has been found yet. Channel times of 0 are skipped as
		// unset, so if every channel reports 0 the method returns 0, and hasData then reports
		// false.
		long result = Long.MAX_VALUE;
		// An exception from a channel ends the scan, and the minimum found up to that point is
		// kept.
		try { 
			for(int i=0;i<channelData.length;i++) {
				final long compareTime = channelData[i].getFirstTime();
				if (compareTime != 0   
			            && compareTime < result)
					result = compareTime;
			}
		}catch (Exception ex) {
			
		}
		if (result != Long.MAX_VALUE)
			return result;
		return 0;
	}
	/**
	 * returns _latest_ time
	 */
	
	public long getLastTime() { 
		if (channelData.length == 0)
			return summaryRec.TimeSpan[1];
		// This mirrors getFirstTime. Zero times are ignored, an exception stops the scan, and if
		// nothing is found the result is 0.
		long result = Long.MIN_VALUE; // signifies not set
		try {
			for(int i=0;i<channelData.length;i++) {
				final long compareTime = channelData[i].getLastTime();
				if (compareTime != 0 && compareTime > result)
					 result = compareTime;
			}
		}catch (Exception ex) {
		}
		if (result != Long.MIN_VALUE)
			return result;
		return 0;
	}
	
	
	/**
	 * true, if the file has data
	 */
	public boolean hasData() {
		// Relies on getFirstTime returning 0 whenever no channel or summary time is set.
		return getFirstTime() != 0;
	}
	/**
	 *  File address in a local context - as opposed to an archive context
	 *  or a raw wispc context
	 */
	public File getAddress() {
		if (loadingInfo != null)
			return loadingInfo.getAddress();
		return null;
	}
	public int getVehiclesInDatabase() {
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getVehiclesInDatabase();
		return result;
	}
	/**
	 * With no channels the stored summary value is used. Otherwise the result is the largest
	 * per-lane hour count, not the sum across lanes.
	 */
	public int getHoursInFile() {
		if (channelData.length == 0)
			return summaryRec.HoursInFile;
		int hours = 0;
		for(int i=0;i<channelData.length;i++) {
			int hif = channelData[i].getHoursInFile();
			if (hif > hours)
				hours = hif;
		}
		return hours;
	}
	
	public int getTalliesInDatabase() {
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getTalliesInDatabase();
		return result;
	}
	public int getVehiclesInFile() {
		if (channelData.length == 0)
			return summaryRec.VehiclesInFile;
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getVehiclesInFile();
		return result;
	}
	public int getTrucksInFile() {
		if (channelData.length == 0)
			return summaryRec.TrucksInFile;
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getTrucksInFile();
		return result;
	}
	public int getTrucks_SU() {
		if (channelData.length == 0)
			return summaryRec.ClassesInFile[0];
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getTrucks_SU();
		return result;
	}
	public int getTrucks_MU() {
		if (channelData.length == 0)
			return summaryRec.ClassesInFile[1];
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getTrucks_MU();
		return result;
	}
	public int getUnclassified() {
		if (channelData.length == 0)
			return summaryRec.ClassesInFile[2];
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getUnclassified();
		return result;
	}
	public int getPeds() {
		if (channelData.length == 0)
			return summaryRec.ClassesInFile[3];
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getPeds();
		return result;
	}
	public int getBikes() {
		if (channelData.length == 0)
			return summaryRec.ClassesInFile[4];
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getBikes();
		return result;
	}
	/**
	 * get ADT for all lanes
	 */
	public int getADT() {
		// With no channels, ADT comes from the summary counts. Otherwise the per-lane ADT values
		// are summed as doubles and truncated once at the end.
		if (channelData.length == 0)
			return (int)summaryRec.getADT();
		double result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getLaneADT();
		return (int)result;
	}

	/*
	 * get the ADT sum for the list of lanes in input 
	 */
	public int getADT(int[] locIDs) {
		// The method walks every channel against every requested id. A locId listed twice in
		// locIDs is added twice, and an id that matches no channel adds nothing.
		if (locIDs.length == 0)
			return 0;
		double result = 0;
		int numberOfMatches = 0;
		for(int i=0;i<channelData.length;i++) {
			for(int locID : locIDs) {
				if (channelData[i].getLocId() == locID) {
					numberOfMatches++;
					result += channelData[i].getLaneADT();
				}
			}
		}
		return (int) result;
	}

	/**
	 * get ADTT for all lanes
	 */
	public double getADTT() {
		if (channelData.length == 0)
			return summaryRec.getADTT();
		double result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getLaneADTT();
		return result;
	}
	/**
	 * fraction of vehicles that are trucks for span of the all days in the 
	 * file
	 */
	public double getFractionTrucks() { 
		// ADT is truncated to an int before the division. A zero ADT returns 0.0 rather than
		// dividing by zero.
		final int adt = getADT();
		if (adt == 0)
			return 0.0;
		final double adtt = getADTT();
		return adtt / adt; 
	}
	
	/**
	 * vehicle file records only
	 */
	public int getVBVRecordsInFile() {
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getVBVRecordsInFile();
		return result;
	}
	/**
	 * tally file records only
	 */
	public int getTallyRecordsInFile() {
		int result = 0;
		for(int i=0;i<channelData.length;i++)
			result += channelData[i].getTallyRecordsInFile();
		return result;
	}
	public LatLongCoordinate getCoordinate() {
		return summaryRec.LatLng;
	}
	
	private boolean hasNoChannelData() {
		return (channelData.length == 0);
	}
	public String getEnteredBy() {
		return summaryRec.EnteredBy;
	}
	public void setEnteredBy(final String value) {
		summaryRec.EnteredBy = value;
	}
	/**
	 * a bit awkward here?  can have different datatypes
	 * eg 'micro & tally', 'bike', 'classification'
	 */
	public String getDataTypes() 
	{ 
		// Data types come from the first channel only. With no channels the result is null.
		if (hasNoChannelData())
			return null;
		return channelData[0].getDataTypes();
	}
	/**
	 * or a client id
	 */
	public String getDatasourceName() {
		return summaryRec.DatasourceName;
	}
	public void setDatasourceName(final String value) {
		summaryRec.DatasourceName = value;
	}
	/*
	 * loaded means it has a file id.
	 * TODO - import in progress
	 */
	public boolean isLoaded() {
		// Only a positive id counts as loaded; the unset default is -1.
		return summaryRec.wellalinFileId > 0;
	}
	public boolean hasQAIssue() {
		// Only the negative status ids, LOAD_ERROR and QC_ERROR, count as QA issues.
		return summaryRec.Status.getStatusId() < 0;
	}
	/*
	 * internal handy name
	 */
	@Override
	public String toString() {
		return 
				"trafficdatafile_" + summaryRec.SiteId + "_" + summaryRec.wellalinFileId;
	}
	@Override
	public int compareTo(TrafficDataFile obj) {
		// Compares obj against this, so sorting gives descending order of the toString text. The
		// comparison is textual, not numeric: "trafficdatafile_3_9" sorts before
		// "trafficdatafile_3_10" because '9' is greater than '1'.
		try { return obj.toString().compareTo(toString()); }
		catch(NullPointerException ex) {
			return 0;
		}
	}

	////////////////// I/O /////////////
	public void recordFailLoad(
			File  didFileAddress,
			final Throwable th		
		) throws Exception {
		// Requires loadingInfo to be set. The error is recorded on it before the DID file is
		// written from it.
		loadingInfo.setErrorInfo(th);
		writeDID(didFileAddress);
	}
	public boolean hasLoadingInfo() {
		return loadingInfo != null;
	}
	public FileInfo getLoadingInfo()  {
		return loadingInfo;
	}
	public void writeDID(File didFile)  throws Exception {
		DIDFile_IO io = new DIDFile_IO();
		io.storeToDID(didFile, loadingInfo, true);
	}
	/**
	 * statusId is the in-memory code used by hasQAIssue. dbStatusId is the value stored in the
	 * database. The two differ for COMPLETED (1 vs 17) and LOAD_ERROR (-2 vs 0).
	 */
	public static enum EnumLoadStatus {
		LOAD_ERROR (-2,0,false), 		      
		QC_ERROR (-1 ,-1,true),   
		WAITING (0,0,false),       // not registered for import 
		DB_REGISTERED (10,10,true),      // registered for import , 
		DB_IMPORTING (14,14,true),
		DB_IMPORTED(15,15,true),  // successfully imported
		COMPLETED (1,17,true)
		;

		private int statusId;
		private int dbStatusId;
		private boolean hasLoaded;
		public int getStatusId() {return statusId;}
		public int getDBStatusId() {return dbStatusId;}
		public boolean hasLoaded() {return hasLoaded;}
		EnumLoadStatus(int i, int dbid, boolean loaded) {
			statusId = i;
			hasLoaded = loaded;
			dbStatusId = dbid;
		}
		/**
		 * Only -1, 10, 14, 15 and 17 map back to a status. Database id 0 throws, so LOAD_ERROR and
		 * WAITING can never be read back from the database.
		 */
		public static EnumLoadStatus fromDBId(int dbid) throws Exception {
			switch(dbid) {
			case -1: return QC_ERROR;
			case 10: return DB_REGISTERED;
			case 14: return DB_IMPORTING;
			case 15: return DB_IMPORTED;
			case 17: return COMPLETED;
			default: throw new Exception("Database id out of range: " + dbid);
			}
		}
	}
	private class DIDFile_IO {
		private String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
		private String DELIM_ERROR_PARAM = ",";
		private DIDFile_IO() {
			
		}

		private void storeToDID(final File f,
				FileInfo info,
				final boolean forceMakeDir) throws Exception {
			// The parent directories are created only when forceMakeDir is set. Otherwise a
			// missing directory makes the stream constructor fail.
			if (!f.getParentFile().exists() && forceMakeDir)
				f.getParentFile().mkdirs();
			SimpleDateFormat sdf = TimeUtils.simpleDateFormat(DATE_FORMAT);
			FileOutputStream fos = new FileOutputStream(f);
			// The stream is flushed and closed in finally, so a failure while building the
			// properties still releases the file.
			try {
				Properties props = new Properties();
				props.setProperty("error.class", notNull(info.getErrorclass()));
				props.setProperty("error.message", Integer.toString(info.getMessageId()));
				props.setProperty("error.stacktrace", notNull(info.getStacktrace()));
				props.setProperty("error.id", Integer.toString(info.getErrorId()));
				StringBuilder ep = new StringBuilder();
				String[] errorParams = info.getErrorParams();
				// Every parameter is followed by a delimiter, including the last one, e.g. params
				// a and b are stored as "a,b,".
				for(int i=0;i<errorParams.length;i++) {
					ep.append(errorParams[i]);
					ep.append(DELIM_ERROR_PARAM);
				}
				props.setProperty("error.params", ep.toString());
				props.setProperty("filename", notNull(getAddress()));
				props.setProperty("filesize", Long.toString(getLength()));
				// The "siteid" key holds the station id string. The numeric site id is stored
				// under "internalsiteid".
				props.setProperty("siteid", notNull(summaryRec.StationId));
				props.setProperty("routeid", notNull(summaryRec.RouteId));
				// numStationDirs is boxed to an Integer here, so the value is never empty; 0 is
				// written as "0".
				props.setProperty("stationdirs", notNull(summaryRec.numStationDirs));
				props.setProperty("loggerid", notNull(summaryRec.LoggerId));
				props.setProperty("internalsiteid", Integer.toString(summaryRec.SiteId));
				// The time written is the date parsed from the file name, not the summary's
				// TimeSpan, which may hold the modified-time fallback.
				props.setProperty("time", sdf.format(Long.valueOf(info.getDateInFileName())));
				props.setProperty("fileid", Long.toString(summaryRec.wellalinFileId));
				props.store(fos, "completion");
			} finally {
				fos.flush();
				fos.close();			
			}
		}
		/**
		 * Null values are written as empty strings because Properties does not accept null values.
		 */
		private String notNull(Object value) {
			return value != null ? value.toString() : "";
		}
	}

	/**
	 *  the values of this record are replications of the 'hier header rec'.
	 *  it is extended by factor data which is added for context
	 */
	public static class TDFSummaryRec implements UplinkFileInfo {
		private TDFSummaryRec() { }
		public 	long wellalinFileId = -1;// the prime key in the datasetheader table
		public 	EnumLoadStatus Status = EnumLoadStatus.WAITING;
		public 	String EnteredBy;
		public long EntryTime;
		public 	String Message;                   // tech comments
		/**
		 * Both arrays have fixed lengths. TimeSpan[0] holds the start and TimeSpan[1] the end, as
		 * read by getFirstTime and getLastTime.
		 */
		public 	int[] RecordsInDatabase = new int[2];    // eg. number of vehicles loaded	
		public 	long[] TimeSpan = new long[2];
		public 	String DatasourceName;
		public	String OffsetAddress;
		public	int SurveyId;
		public	int SiteId;
		public  String StationId;
		public  String LoggerId;
		public  String RouteId;
		// most of the following values are here for factor processing
		// and not DB persistence.  in future, prune
		private	String fieldTech;
		private long batchID;
		public  int numStationDirs;
		public 	int HoursInFile;
		public 	int VehiclesInFile;        
		public 	int TrucksInFile;
		/**
		 * Indexes are single-unit trucks, multi-unit trucks, unclassified, pedestrians and bikes,
		 * matching getTrucks_SU through getBikes.
		 */
		public final int[] ClassesInFile = new int[5];
		
		// extended for diagnostic process
		// this isn't stored in the DB
		public final LatLongCoordinate LatLng  = new LatLongCoordinate();        
		public double getADT() {
			if (HoursInFile == 0)
				return 0;
			// Scales the counts to a 24-hour day, e.g. 1200 vehicles over 48 hours gives
			// 24*1200/48 = 600. Zero hours returns 0.
			return 24.0 * VehiclesInFile/HoursInFile;
			}
		public double getADTT() { 
			if (HoursInFile == 0)
				return 0;
			// Same scaling as getADT, but for trucks, e.g. 300 trucks over 48 hours gives 150.
			return 24.0 * TrucksInFile/HoursInFile;
			}
		public double getFractionTrucks() { 
			// With no vehicles, any truck count yields 1.0 and no trucks yields 0.0, so the ratio
			// never divides by zero.
			if (VehiclesInFile == 0)
				return TrucksInFile > 0 ? 1.0 : 0.0;
			return  (double)TrucksInFile/VehiclesInFile;
		}

		// getters
		private HashMap<String,String> factorProps = new HashMap<String,String>();  
		public HashMap<String,String> getFactorPropsAsMap() {
			return factorProps;
		}
		
		///////////// info you add
		////
		public 	void addFactorData(AADT_Info previousAADTInfo)  {
			if (previousAADTInfo == null)
				return;
			// The year and the AADT values are stored only when the year is positive. The factor
			// values are always stored.
			if (previousAADTInfo.AADTYear > 0) {
				factorProps.put("aadt.year", Integer.toString(previousAADTInfo.AADTYear));
				factorProps.put("aadt.value",Double.toString(previousAADTInfo.AADT));
				factorProps.put("aadtt.value",Double.toString(previousAADTInfo.AADTT));
			}
			factorProps.put("aadt.acf",     Double.toString(previousAADTInfo.getACF())); 
			factorProps.put("aadt.dow", Double.toString(previousAADTInfo.getDayOfWeekFactor()));
			factorProps.put("aadt.month", Double.toString(previousAADTInfo.getSeasonalFactor()));
			// not generated
			factorProps.put("aadtt.factor", Double.toString(1.0));
			factorProps.put("aadt.factor", Double.toString(previousAADTInfo.getFactorAll()));
			
		}
		public 	void addFactorData(String propName,double propValue) {
			// Names not starting with "aadt" are dropped without notice. Names starting with
			// "aadtt" pass the check.
			if (propName.startsWith("aadt"))
				factorProps.put(propName, Double.toString(propValue));	
			}
		///////////// info you get
		//////////////
		public int getAADTYear() {
			try {
				// The year is parsed as a double and then truncated, so "2019.0" reads as 2019. A
				// missing or unparsable value gives 0, and hasPreviousAADTInfo then reports false.
				return (int)Double.parseDouble(factorProps.get("aadt.year"));
			} catch (Exception ex) {
				
			}
			return 0;
		}
		public boolean hasPreviousAADTInfo() {
			return getAADTYear() > 0;
		}
		/**
		 * Missing properties read as 0, so an empty map yields an info object whose values and
		 * factors are all 0.
		 */
		public AADT_Info getPreviousAADTInfo() {
			AADT_Info result = new AADT_Info();
			result.AADT = getDouble("aadt.value");
			result.AADTT = getDouble("aadtt.value");
			result.AADTYear = getAADTYear();
			result.setACF(getDouble("aadt.acf"));
			result.setDayOfWeekFactor(getDouble("aadt.dow"));
			result.setSeasonalFactor(getDouble("aadt.month"));
			return result;
		}
		private double getDouble(final String propName) { 
			try {
				// A missing key gives a null string, and the parse failure is reported as 0.
				return Double.parseDouble(factorProps.get(propName));
			} catch (Exception ex) { 
				
			}
			return 0;
		}
		// the getters
		@Override
		public String fieldTech() { return fieldTech; }
		@Override
		public String fieldTechComments() {
			return Message;
		}
		@Override
		public long batchID()  { return batchID; }
	}
}
