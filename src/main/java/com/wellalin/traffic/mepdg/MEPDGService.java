/*
 * Builds, stores and combines yearly load spectra results for traffic monitoring stations, keeping
 * them in a cache folder tree under the configured variable data directory. A station build runs
 * the built-in spectra report once per monitored logging position over one calendar year. Each
 * result is saved as a data file, HTML tables, JSON chart data, a zip of text files and DARWin ME
 * files. Stored results can later be merged into numbered combinations, listed, read back,
 * exported to a PLUG file or deleted. Builds hold a lock on the cached-data operation; combining
 * refuses to run while that lock is held. Every build, combine and delete ends by regenerating the
 * HTML summary table.
 */
package com.wellalin.traffic.mepdg;

import bias.security.User;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._RunReportTemplate;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.impl._FHWA2002dgLoadSpectraReport;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;
import com.wellalin.traffic.tagext.laf.FHWASpectraPrepMETable;
import com.wellalin.traffic.tagext.laf.FHWASpectraTables;
import com.wellalin.traffic.tagext.laf.FileCopier;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.wellalin.traffic.tagext.laf.ScrollingTableContainer;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.templates.Template;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.selvovan.dg2002.AxleLoadFileIO;
import org.selvovan.dg2002.DarwinMEIO;
import org.selvovan.dg2002.LTPPPlugExport;
import org.selvovan.trafload.TrafficFactorsFile;

/**
 * Prepares, stores and combines ME-PDG load spectra results for stations.
 */
public class MEPDGService 
{
	/**
	 * Service facade that supplies configuration, the lock manager, progress meters, the reporter
	 * and the persistence layer to every method here.
	 */
	@SuppressWarnings("unused")
	private WimnetServiceImpl service;

	/**
	 * The ID of the built-in template to use.
	 */
	public static final String SPECTRA_REPORT_TEMPLATE_ID = "fhwaspectra";

	/**
	 * Folder layout under the "mepdg" cache folder; every stored path is derived through it.
	 */
	private DirStructure ps;

	/**
	 * ID to use to lock out services.
	 */
	private String MEPDG_ID = "mepdg";

	/**
	 * Creating the DirStructure creates the stations, summary and combined folders at once, so
	 * later directory listings start from existing folders.
	 */
	public MEPDGService(WimnetServiceImpl service)
	{
		this.service = service;
		File cache = new File(service.getConfiguration().getVariableDataDir(), MEPDG_ID);
		ps = new DirStructure(cache);
	}

	/**
	 * True while a build holds the cached-data lock under MEPDG_ID; both public build methods take
	 * this lock.
	 */
	public boolean isBuildingNewStationGroup()
	{
		return service.getLockManager().isLocked(LockableOperation.cacheddata, MEPDG_ID);
	}

	/**
	 * Reports who holds the same lock that isBuildingNewStationGroup tests.
	 */
	public String isBuildingNewStationGroupOperator()
	{
		return service.getLockManager().getOperator(LockableOperation.cacheddata, MEPDG_ID);
	}

	/**
	 * Creates a progress meter keyed by MEPDG_ID and completes it in finally, so the meter is
	 * closed even when the build throws.
	 */
	public void buildNewStationGroupResult(String stationGroupName, int year, 
		String userDesc, String timeFilter, User user )
	throws Exception
	{
		WimnetProgressMeter meter = service.newProgressMeter(MEPDG_ID, user);
		try {
			buildNewStationGroupResult(stationGroupName, year, userDesc, timeFilter, user, meter);
		} finally {
			meter.completed();
		}
	}

	/**
	 * Validated year plus its one-year time window. The caller fills timeFilter and userDesc after
	 * construction; a null timeFilter means no filter is passed to the report.
	 */
	public class NewOpUserInputs
	{
		public final int year;
		public final long fromTime, toTime;
		
		public String timeFilter;
		public String userDesc;
		
		public boolean hasTimeFilter() {return timeFilter != null;}
		
		/**
		 * A year equal to or later than the current year is rejected through resultNotPublished.
		 * The window runs from the calendar built for year, month 0, day 1 up to the one built for
		 * year + 1, so toTime is an exclusive upper bound.
		 */
		private NewOpUserInputs(int yr) throws Exception {
			if (yr >= TimeUtils.currentYear()) {
				ThrowWimnetException.resultNotPublished(yr);
			}
			
			this.year = yr;
			fromTime = TimeUtils.newCalendar(year, 0, 1).getTimeInMillis();
			toTime = TimeUtils.newCalendar(year + 1, 0, 1).getTimeInMillis();
		}
	}
	
	/**
	 * The year is validated before the lock is taken, so an invalid year never locks anything.
	 * Stations are processed in list order, and the first exception stops the loop. The finally
	 * block then releases the lock without rebuilding the summary.
	 */
	public void buildNewStationGroupResult(String stationGroupName, int year, 
		String userDesc, String timeFilter, User user, 
		WimnetProgressMeter meter)
	throws Exception
	{
		NewOpUserInputs inputs = new NewOpUserInputs(year);
		inputs.timeFilter = timeFilter;
		inputs.userDesc = userDesc;

			// The unlock in the finally block below pairs with this lock on every path, including
			// failures.
			service.getLockManager().lock(LockableOperation.cacheddata, MEPDG_ID, meter);
			try {
				// Get the stations to process.
				meter.action(MEPDG_ID, "Selecting stations");
				StationList stations = new StationList();
				// Fills stations with the members of the named station group.
				service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, false, true, -1, stations);
				// Regions are attached before any station is processed, so they are present when
				// writeStationData saves station.xml.
				service.getPs().getPsSitegroup().attachPrimaryRegions(stations);
	
				// The target is the number of locations because the counter created below advances
				// once per monitored position in the private buildNewStationResult.
				meter.setProgressTarget(stations.numberOfLocations());
				meter.setAddProgressUpdatesToHistory(false);

				meter.action(MEPDG_ID, "Preparing results");
				WimnetProgressMeter.MeterCounter counter = meter.createCounter(1);

				// Now, prepare for each station
				for (TrafficMonitoringStation station : stations) {
					buildNewStationResult(user, station, inputs, counter);
				}
	
				rebuildReportSummaries(user);
			} finally {
				service.getLockManager().unlock(LockableOperation.cacheddata, MEPDG_ID);
			}
	}

	/**
	 * Single-station build. Unlike the group version, it takes a caller-owned meter, which is not
	 * completed here. The progress target and action are set before the lock is taken.
	 */
	public void buildNewStationResult(String stationID, int year, String userDesc, String timeFilter, User user, WimnetProgressMeter meter) 
	throws Exception
	{
		NewOpUserInputs inputs = new NewOpUserInputs(year);
		inputs.timeFilter = timeFilter;
		inputs.userDesc = userDesc;

			// Get the station to process.
			TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);

			// The target uses station.size(), while the counter still advances once per monitored
			// position.
			meter.setProgressTarget(station.size());
			meter.action(MEPDG_ID, "Preparing results");
			service.getLockManager().lock(LockableOperation.cacheddata, MEPDG_ID, meter);
			try {
				buildNewStationResult(user, station, inputs, meter.createCounter(1));
				rebuildReportSummaries(user);
			} finally {
				service.getLockManager().unlock(LockableOperation.cacheddata, MEPDG_ID);
			}
	}

	/**
	 * Builds one station for one year. Any earlier result for that year is removed first, then
	 * station.xml is rewritten. After that, one spectra result is produced for each monitored
	 * position. The delete step also rebuilds the summary, so a group build regenerates the
	 * summary once per station plus once at the end.
	 */
	private void buildNewStationResult(User user, TrafficMonitoringStation stn, 
		NewOpUserInputs inputs, WimnetProgressMeter.MeterCounter meter)
	throws Exception
	{
		// (Just in case, delete first.)
		try {
			// On a first build no station.xml exists yet, so readStationData inside the delete
			// throws; swallowing that exception lets the build continue.
			deleteStationResult(user, stn.getId(), inputs.year);
		} catch (Exception ex) {
			// Not an error if no data was present to delete.
		}
		
		// station.xml must exist before any results are saved, because deleteStationResult,
		// rebuildReportSummaries, getStationFiles and createPLUGFile all read it back.
		writeStationData(stn, user);

		// Results are saved under stations/<siteID>/<year>; mkdirs has no effect when the folder
		// already exists.
		File stationDir = ps.getStationYear(stn.getId(), inputs.year);
		stationDir.mkdirs();
		for (LoggingPosition lp : stn.getMonitoredPositions()) {
			meter.add();
			buildNewLocationResult(user, stationDir, stn, lp, inputs);
		}
	}
	
	/**
	 * Runs the spectra template for a single logging position over the year window and saves the
	 * outcome. Each position gets its own meter named "mepdg_prepare_" plus its ID, and the
	 * finally block completes it.
	 */
	private void buildNewLocationResult(User user, File stationDir, TrafficMonitoringStation station, LoggingPosition lp,
		NewOpUserInputs inputs)
	throws Exception
	{
			Properties props = new Properties();
			// The time filter reaches the report only through the "_timefilter" property, and only
			// when one was given.
			if (inputs.hasTimeFilter()) {props.setProperty("_timefilter", inputs.timeFilter);}
			String usertxnid = null;

			WimnetProgressMeter meter = service.newProgressMeter("mepdg_prepare_" + lp.getId(), user);
			try {
				ReportCacheItem result = service.getReporter().reportFromLocation(
					user, SPECTRA_REPORT_TEMPLATE_ID, lp.getId(), 
					inputs.fromTime, inputs.toTime, props, 
					usertxnid, false, meter);

				// The index identifies the result as year, station ID and location ID;
				// saveLocationData uses it to name every file.
				FileDataIndex index = new FileDataIndex();
				index.year = inputs.year;
				index.site_Or_CombinationID = station.getId();
				index.locID = lp.getId();
				
				// Save it to disk.
				ReportResult res = result.getFirstResultData();
				// A report error is rethrown, which aborts the whole station or group build rather
				// than skipping this position.
				if (res.hasError()) {
					throw res.getException();
				}
				
				// The cast relies on the fhwaspectra template producing this result type; any
				// other type raises ClassCastException.
				FHWA2002dgLoadSpectraResult spectraResult = (FHWA2002dgLoadSpectraResult) res;
				// The description, station and position are stamped into the traffic factors file
				// before anything is written, so every output derived from it carries them.
				spectraResult.getFile().set(inputs.userDesc, station, lp);
				index.setSummary(spectraResult);
				
				saveLocationData(user, stationDir, spectraResult, index, LocationLabeling.getLaneDirString(lp, true, user), inputs.userDesc);
			} finally {
				meter.completed();
			}
	}

	/**
	 * Writes every stored form of one result into dir, with file names keyed by the index's locID.
	 * A result without data returns before anything is written. In that case loadResult later
	 * finds no data file and returns null for that location.
	 */
	private void saveLocationData(User user, File stationDir,
			FHWA2002dgLoadSpectraResult result, FileDataIndex index, String laneDesc, String userDesc)
	throws Exception
	{
		if (!result.hasData()) {return;}
		
		// This ALL file is the one loadResult reads back. Summaries, combinations and PLUG export
		// all depend on it.
		result.writeFile(StoredFilesEnum.ALL.getFile(stationDir, index.getLocID()), WimnetKeys.EOL_PLATFORM);
		
		StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);

		FHWASpectraTables renderer = new FHWASpectraTables(result, options);
		// Each spectra table goes to its own HTML file, named by its StoredFilesEnum type and the
		// locID. The error table is produced by getTbErr instead of toTable.
		HTMLRenderer.render(StoredFilesEnum.GTI_HTML.getFile(stationDir, index.getLocID()), renderer.GTI.toTable());
		HTMLRenderer.render(StoredFilesEnum.HDF_HTML.getFile(stationDir, index.getLocID()), renderer.HDF.toTable());
		HTMLRenderer.render(StoredFilesEnum.MAF_HTML.getFile(stationDir, index.getLocID()), renderer.MAF.toTable());
		HTMLRenderer.render(StoredFilesEnum.VCD_HTML.getFile(stationDir, index.getLocID()), renderer.VCD.toTable());
		HTMLRenderer.render(StoredFilesEnum.APT_HTML.getFile(stationDir, index.getLocID()), renderer.APT.toTable());
		HTMLRenderer.render(StoredFilesEnum.ALF_HTML.getFile(stationDir, index.getLocID()), renderer.ALF.toTable());
		HTMLRenderer.render(StoredFilesEnum.ERR_HTML.getFile(stationDir, index.getLocID()), renderer.getTbErr());
		

		// Now, make the JSON charts.
		renderer.HDF.renderJSON(StoredFilesEnum.HDF_JSON.getFile(stationDir, index.getLocID()));
		// JSON chart data is written only for HDF, MAF, VCD and ALF. GTI, APT and the error table
		// get HTML only.
		renderer.MAF.renderJSON(StoredFilesEnum.MAF_JSON.getFile(stationDir, index.getLocID()));
		renderer.VCD.renderJSON(StoredFilesEnum.VCD_JSON.getFile(stationDir, index.getLocID()));
		renderer.ALF.renderJSON(StoredFilesEnum.ALF_JSON.getFile(stationDir, index.getLocID()));
		
		// Now, make the text files.
		result.getFile().level();
		// The text files are named from the locID string and written into the same folder; the
		// returned array lists every file created, for zipping.
		AxleLoadFileIO alfIO = new AxleLoadFileIO();
		File[] textFiles = alfIO.writeFiles(stationDir, Integer.toString(index.getLocID()), result.getFile());

		// Zip up the text files.
		Collection<String> listOfFileNames = new ArrayList<String>();
		// Absolute paths are collected because Zipper.zipList takes path strings.
		for (File f : textFiles) {
			listOfFileNames.add(f.getAbsolutePath());
		}
		Zipper.zipList(listOfFileNames, StoredFilesEnum.DG2002_TEXT_ZIP.getFile(stationDir, index.getLocID()).getAbsolutePath());
		
		// Delete the text files -- they've been zipped.
		for (File f : textFiles) {
			// Deletion results are ignored, so a file that cannot be deleted stays beside the zip.
			f.delete();
		}
		
		// The user description is set just before the DARWin files are produced, so those files
		// carry it.
		result.getFile().getProjectInformation().userDescription = userDesc;

		// A positive locID marks a real logging position: both DARWin files go to the site's file
		// store. Otherwise they are written into dir itself.
		if (index.getLocID() > 0) {
			// Now, save to the database.
			writeDARWINFileToContentDB(result.getFile(), index, laneDesc, userDesc, user);
		} else {
			// This branch is taken for combinations, whose index never gets a locID assigned.
			// readDARWIN_Project and readDARWIN_ALF read these files back when called with a year
			// of 0 or less.
			File alfF = new File(stationDir, StoredFilesEnum.DARWIN_XML.getFilename(index.getLocID()));
			File projectF = new File(stationDir, StoredFilesEnum.DARWIN_PROJ.getFilename(index.getLocID()));
			writeDARWINFiles(result.getFile(), projectF, alfF, user);
		}
	}
	
	/**
	 * Returns a new, empty result; the criteria are not applied.
	 * 
	 * @param criteria
	 * @return
	 */
	public FHWA2002dgLoadSpectraResult selectData(MPEDGInputSelectionCriteria criteria)
	{
		FHWA2002dgLoadSpectraResult result = new FHWA2002dgLoadSpectraResult();
		return result;
	}
	
	/**
	 * Retrieves data from storage related to the given SiteID/Year/LocID,
	 * or null if no data file is present.
	 * @param index
	 * @return
	 * @throws Exception 
	 */
	private FHWA2002dgLoadSpectraResult loadResult(FileDataIndex index) throws Exception
	{
		// A null return means no data file exists for that year and location, for example when
		// saveLocationData skipped a result without data.
		File stationDir = ps.getStationYear(index.site_Or_CombinationID, index.year);
		File locDataFile = StoredFilesEnum.ALL.getFile(stationDir, index.getLocID());
		if (locDataFile.exists()) {
			FHWA2002dgLoadSpectraResult mepdgData = new FHWA2002dgLoadSpectraResult();
			mepdgData.readFile(locDataFile.getAbsolutePath());
			return mepdgData;
		}
		
		return null;
	}
	
	/**
	 * Builds a FileDataIndex from plain IDs so callers that only have numbers can use loadResult.
	 */
	private FHWA2002dgLoadSpectraResult loadResult(int year, int siteID, int locID) throws Exception {
		FileDataIndex index = new FileDataIndex();
		index.site_Or_CombinationID = siteID;
		index.locID = locID;
		index.year = year;
		return loadResult(index);
	}
	
	/**
	 * Takes the specified records and combines the data.
	 * 
	 * @param dataToCombine
	 * @param user
	 * @param userDesc
	 * @throws Exception
	 */
	public boolean combineData(User user, List<FileDataIndex> dataToCombine, String userDesc)
	throws Exception
	{
		// Fewer than two indexes or a null description returns false before anything is done.
		// assertNotLocked makes the call fail while a build holds the lock.
		if (dataToCombine.size() < 2) {return false;}
		if (userDesc == null) { return false; }

		service.getLockManager().assertNotLocked(LockableOperation.cacheddata, MEPDG_ID);
		
		// Get the data requested.
		FHWA2002dgLoadSpectraResult combinedResult = null;
		// Indexes without a stored data file are skipped. The first result that loads becomes the
		// accumulator, and each later one is added into it with doAdd. If only one result loads,
		// it is still saved as a combination.
		for (FileDataIndex index : dataToCombine) {
			FHWA2002dgLoadSpectraResult mepdgData = loadResult(index);
			if (mepdgData == null) {continue;}
			
			if (combinedResult == null) {
				combinedResult = mepdgData;
				continue;
			}
			
			combinedResult.doAdd(mepdgData);
		}
		if (combinedResult == null) {return false;}
		
		FileDataIndex indexCombined = new FileDataIndex();
		
		// Now we need to find an ID for the combined data.
		final int MAX_COMBINATIONS = 10000;
		// The new combination takes the lowest free folder number from 1 to 9999. For example, if
		// folders 1, 2 and 4 exist, the combination becomes 3.
		for (int i=1; i < MAX_COMBINATIONS; ++i) {
			File combinedFileDir = new File(ps.combinedDir, Integer.toString(i));
			if (combinedFileDir.exists()) {continue;}

			// Hey, this ID looks good.
			combinedFileDir.mkdirs();
			indexCombined.site_Or_CombinationID = i;
			// laneDesc is null and indexCombined's locID is never assigned, so saveLocationData
			// writes the DARWin files into the combination folder instead of uploading them.
			saveLocationData(user, combinedFileDir, combinedResult, indexCombined, (String)null, userDesc);
			
			CombinationMetaData metaData = new CombinationMetaData(i);
			// The metadata lists every requested index, including any that had no stored data and
			// were skipped above.
			metaData.indexes.addAll(dataToCombine);
			metaData.infoDesc = userDesc;
			metaData.userName = user.getName();
			
			// Metadata is written after the data files, into the folder created above.
			// readCombinationData and the summary depend on this data.properties file.
			writeCombinationMetaData(metaData);
			break;
		}
		
		rebuildReportSummaries(user);
		
		return true;
	}

	/**
	 * Requires station.xml, because the station is read before anything is removed. Both DARWin
	 * files are removed from the site file store for every logging position, ignoring files that
	 * are absent. Then the year folder is deleted. station.xml and the station folder stay, so the
	 * site is still listed by getSiteIDsWithData.
	 */
	public void deleteStationResult(User user, int siteID, int year)
	throws Exception
	{
		TrafficMonitoringStation station = this.readStationData(siteID);
		DARWIN_XML darwin = new DARWIN_XML(year);
		// This loop uses all logging positions, while builds use only monitored ones, so files for
		// every position of the station are covered.
		for (LoggingPosition lp : station.getLoggingPositions()) {
			try {
				service.getPs().getPsSite().getFiles().deleteFile(user, siteID, darwin.getALF_Filename(lp.getId()));
				service.getPs().getPsSite().getFiles().deleteFile(user, siteID, darwin.getProject_Filename(lp.getId()));
			} catch (Exception ex) {
				// Not an error to not be present.
			}
		}
		
		File stationDir = ps.getStationYear(siteID, year);
		FileCopier.deleteTree(stationDir);
		rebuildReportSummaries(user);
	}
	
	/**
	 * After the folder is removed, its number becomes free again for combineData's ID search.
	 */
	public void deleteCombinationResult(User user, int combID) 
	throws Exception
	{
		File combDir = ps.getCombinedDir(combID);
		FileCopier.deleteTree(combDir);
		rebuildReportSummaries(user);
	}

	///////////// Access to the stored files.

	/**
	 * Returns the stored file of the given type for the given 
	 * station, year and location.
	 * 
	 * @param year
	 * @param siteID
	 * @param locID
	 * @param fileType
	 */
	public File getStationFile(int year, int siteID, int locID, 
		StoredFilesEnum fileType )
	{
		// Only builds the path; the file may not exist.
		File stationDir = ps.getStationYear(siteID, year);
		return fileType.getFile(stationDir, locID);
	}
	
	/**
	 * Returns bare file names, not paths, from the station's year folder that the given type
	 * accepts.
	 */
	private List<String> getFilesMatching(int siteID, int year, StoredFilesEnum fileType)
	{
		File dir = ps.getStationYear(siteID, year);
		String[] files = dir.list();
		ArrayList<String> result = new ArrayList<String>();
		for (String fileName : files) {
			if (fileType.matches(fileName)) {
				result.add(fileName);
			}
		}
		return result;
	}
	
	/**
	 * The location ID is the numeric prefix before the first underscore, so "12_x" gives 12. A
	 * name without an underscore gives 0. A non-numeric prefix throws NumberFormatException.
	 */
	private int getLocID(String fileName)
	{
		int pos = fileName.indexOf('_');
		if (pos > -1) {
			return Integer.parseInt(fileName.substring(0, pos));
		}
		return 0;
	}
	
	///////////// Access to database versions

	public void getLocalMEPDGReport(int siteID, int useVCDFromSurveyID)
	{
	}
	
	/**
	 * Keeps only report-purpose files whose datatype equals the DARWin axle load or project type
	 * IDs, which writeDARWINFileToContentDB assigns on upload. Files without a datatype are
	 * skipped.
	 */
	public ImageObjectInfoList getPublicMEPDGReports(int siteID)
	throws Exception
	{
		ImageObjectInfoList wcl = service.getPs().getPsSite().getFiles().getFilesOfPurposeForSite(siteID, ContentPurpose.rep);
		ImageObjectInfoList result = new ImageObjectInfoList();
		for (ImageObjectInfo i :  wcl) {
			if (i.getDatatype() != null && 
				(
					(i.getDatatype().equals(StoredFilesEnum.DARWIN_XML.getId())) ||
					(i.getDatatype().equals(StoredFilesEnum.DARWIN_PROJ.getId()))
				)
			) {
				result.add(i);
			}
		}
		
		return result;
	}
	
	/**
	 * Lists stored files of the given types as ImageObjectInfo entries. A fromYear of 0 accepts
	 * every year; otherwise fromYear is inclusive and toYear exclusive, so fromYear y with toYear
	 * y + 2 covers y and y + 1. station.xml is read only when at least one year folder exists.
	 */
	@SuppressWarnings("unused")
	public List<ImageObjectInfo> getStationFiles(int siteID, int fromYear, int toYear, 
		StoredFilesEnum... fileTypes)
	throws Exception
	{
		ArrayList<ImageObjectInfo> result = new ArrayList<ImageObjectInfo>();
		int[] years = getYearsWithDataAtStation(siteID);
		TrafficMonitoringStation station = null;
		if (years.length > 0) {
			station = this.readStationData(siteID);
		}
		for (int year : years) {
			if (fromYear == 0 || (year >= fromYear && year < toYear)) {
				for (StoredFilesEnum fileType : fileTypes) {
					List<String> files = getFilesMatching(siteID, year, fileType);
					for (String fileName : files) {
						int locID = getLocID(fileName);
						
						ImageObjectInfo info = new ImageObjectInfo();
						// Entries are dated by the calendar built for year, month 0, day 1, the
						// same value used when DARWin files are uploaded.
						info.setDate(TimeUtils.newCalendar(year, 0,1).getTime());
						info.setSiteid(siteID);
						// The file name is stored relative to the station folder as
						// "<year>/<name>".
						info.setFilename(Integer.toString(year) + "/" + fileName);
						info.setPurpose(ContentPurpose.rep);
						info.setDatatype(fileType.getId());
						try {
							// When the position lookup fails, the exception message in brackets
							// becomes the description instead of failing the whole listing.
							LoggingPosition lp = station.getPositionById(locID);
							info.setDescription(LocationLabeling.toDirtoLane(lp));
						} catch (Exception ex) {
							info.setDescription("[" + ex.getMessage() + "]");
						}
						result.add(info);
					}
				}
			}
		}
		
		return result;
	}
	
	////////////////// support for cross-year summaries

	/**
	 * Rebuilds the HTML summary table of station and combination results.
	 * 
	 * @throws Exception 
	 */
	public void rebuildReportSummaries(User user) 
	throws Exception
	{
		// The summary window starts NUMBER_OF_CACHED_YEARS before the current year; with a setting
		// of 5, it starts five years back. Every non-empty station folder must hold a readable
		// station.xml, or readStationData throws and no summary is written. Cells for which
		// StationResult returns no item are skipped.
		final int NUMBER_OF_CACHED_YEARS = service.getConfiguration().getProgramOptions().getMaxNumberOfYearsInMEPDGPrepare();
		final int startYear = TimeUtils.currentYear() - NUMBER_OF_CACHED_YEARS;

		// First, get all station data so that we can look up station names.
		List<Integer> siteIDs = getSiteIDsWithData();
		ArrayList<FHWASpectraPrepMETable.StationResult> stationRows = new ArrayList<FHWASpectraPrepMETable.StationResult>();
		for (Integer siteID : siteIDs) {
			TrafficMonitoringStation station = readStationData(siteID);
			FHWASpectraPrepMETable.StationResult sr = new FHWASpectraPrepMETable.StationResult(station, startYear, NUMBER_OF_CACHED_YEARS);
			int[] yearsWithData = getYearsWithDataAtStation(siteID);
			for (int year : yearsWithData) {
				for (LoggingPosition lp : station.getLoggingPositions()) {
					FHWASpectraPrepMETable.LaneAnnualResultItem item = sr.getLaneResult(lp.getId(), year);
					if (item != null) {
						// Load the result and get the trucks, hours.
						FHWA2002dgLoadSpectraResult result = null;
						// A stored file that cannot be parsed leaves the cell without truck and
						// hour counts instead of aborting the summary.
						try {
							result = loadResult(year, station.getId(), lp.getId());
						} catch (Exception ex) {
							// Not a fatal condition at this point -- we may have
							// written something that can't be parsed.
						}
						if (result != null) {
							// We have it. Add to the row.
							item.numberOfHours = result.numberOfHours();
							item.numberOfTrucks = result.numberOfTrucks();
						}
					}
				}
			}
			
			stationRows.add(sr);
		}
		
		// Rows are ordered by the natural ordering of StationResult; combination rows below are
		// sorted the same way.
		Collections.sort(stationRows);
		
		// Now, let's get the combination data.
		ArrayList<FHWASpectraPrepMETable.CombinedResult> combRows = new ArrayList<FHWASpectraPrepMETable.CombinedResult>();
		List<Integer> combinedIDs = getCombinedIDs();
		for (Integer combID : combinedIDs) {
			CombinationMetaData combData = readCombinationData(combID);
			List<Integer> locIDs = combData.getLocIDs();
			// Each combination row is sized by its location count and filled with the stored truck
			// total and, for each location, the years it covers.
			FHWASpectraPrepMETable.CombinedResult cr = new FHWASpectraPrepMETable.CombinedResult(combID, combData.infoDesc, startYear, NUMBER_OF_CACHED_YEARS, locIDs.size());

			cr.numberOfTrucks = combData.getNumberOfTrucks();
			
			for (int i=0; i < locIDs.size(); ++i) {
				List<Integer> yearsForLocations = combData.getYearsForLocID(locIDs.get(i));
				cr.setLaneHasData(i, locIDs.get(i), yearsForLocations);
			}
			
			combRows.add(cr);
		}
		Collections.sort(combRows);
		
		FHWASpectraPrepMETable resulttable = new FHWASpectraPrepMETable(user, startYear, NUMBER_OF_CACHED_YEARS);
		resulttable.addStationData(stationRows, false);
		HTMLTable tbCombined = resulttable.createCombinedDataTable(combRows);
		// FileWriter replaces any earlier summary. The combined table is written first, then the
		// station table, and the finally block closes the file.
		FileWriter out = new FileWriter(ps.getResultSummaryFile());
		try {
			HTMLRenderer.render(out, tbCombined);
			HTMLRenderer.render(out, resulttable.getTable());
		} finally {
			out.close();
		}
	}
	
	/**
	 * Returns all of the site IDs that have data present. 
	 * 
	 * @return
	 */
	public List<Integer> getSiteIDsWithData()
	{
		// A station folder counts as soon as it holds any entry, even just station.xml without any
		// year folders.
		return getIntegerFolderNamesWithData(ps.stationsDir, 0);
	}

	/**
	 * A site is kept when its year folder exists, even if that folder is empty.
	 */
	public List<Integer> getSiteIDsWithData(int year)
	{
		List<Integer> siteIDs = getSiteIDsWithData();
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (Integer siteID : siteIDs) {
			File f = ps.getStationYear(siteID, year);
			if (f.exists()) {
				result.add(siteID);
			}
		}
		return result;
	}

	/**
	 * Returns all the combination IDs that have data present. 
	 * 
	 * @return
	 */
	public List<Integer> getCombinedIDs()
	{
		return getIntegerFolderNamesWithData(ps.combinedDir, 0);
	}
	
	/**
	 * Collects numeric names of non-empty subfolders. Plain files are ignored. A matchingData of 0
	 * accepts every name; otherwise only that number is kept. A non-numeric folder name throws
	 * NumberFormatException.
	 */
	private List<Integer> getIntegerFolderNamesWithData(File parent, int matchingData)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		File[] files = parent.listFiles();
		for (File f : files) {
			if (!f.isDirectory()) {continue;}
			if (f.listFiles().length > 0) {
				int d = Integer.parseInt(f.getName());
				if (matchingData == 0 || d == matchingData) {
					result.add(d);
				}
			}
		}
		
		return result;
	}
	
	///////// support for station data
	
	/**
	 * Reads the station data from the given path.
	 * 
	 * @param siteID
	 * @return
	 * @throws Exception
	 */
	private TrafficMonitoringStation readStationData(int siteID) throws Exception
	{
		// Reads station.xml back and returns the first station it contains; writeStationData
		// stores exactly one station there.
		SiteXMLParser reader = new SiteXMLParser();
		StationList stations = reader.read(ps.getStationXML(siteID), null);
		return stations.get(0);
	}
	
	/**
	 * stationDir holds the station.xml path; its parent, the station folder, is created first so
	 * the write can succeed on a first build.
	 */
	private void writeStationData(TrafficMonitoringStation station, User user) throws Exception
	{
		SiteXMLWriter writer = new SiteXMLWriter();
		File stationDir = ps.getStationXML(station.getId());
		stationDir.getParentFile().mkdirs();
		writer.write(stationDir, station, user);
	}
	
	////////// support for combined result data
	
	/**
	 * Returns the combination metadata contained in the specified combination
	 * result ID. Must be a consistent format as used in 
	 * writeCombinationMetaData().
	 * 
	 * @param combID
	 * @return
	 * @throws Exception
	 */
	public CombinationMetaData readCombinationData(int combID) throws Exception
	{
		// Parses the key layout written by writeCombinationMetaData. A missing or unparsable
		// "locations" value yields no indexes. Each entry's siteid, locid and year must parse or
		// an exception is thrown. The truck and hour counts are optional and keep their defaults
		// when absent; a valid numtrucks is kept even when numhours fails.
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(ps.getCombinedProperties(combID));
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
		
		CombinationMetaData result = new CombinationMetaData(combID);
		result.infoDesc = props.getProperty("description");
		result.userName = props.getProperty("username");
		
		int numberOfLaneYears = 0;
		try {
			numberOfLaneYears = Integer.parseInt(props.getProperty("locations"));
		} catch (Exception ex) {}
		for (int i=0; i < numberOfLaneYears; ++i) {
			FileDataIndex laneYear = new FileDataIndex();
			laneYear.site_Or_CombinationID = Integer.parseInt(props.getProperty(i + ".siteid"));
			laneYear.locID = Integer.parseInt(props.getProperty(i + ".locid"));
			laneYear.year = Integer.parseInt(props.getProperty(i + ".year"));
			try {
				laneYear.numberOfTrucks = Integer.parseInt(props.getProperty(i + ".numtrucks"));
				laneYear.numberOfHours = Integer.parseInt(props.getProperty(i + ".numhours"));
			} catch (Exception ex) {
				// Not a failure -- will be missing if loading older records.
			}
			result.indexes.add(laneYear);
		}
		
		return result;
	}
	
	private void writeCombinationMetaData(CombinationMetaData metaData) throws Exception {
		Properties props = new Properties();
		
		// The description must not be null, since Properties rejects null values; combineData
		// returns early for a null description. The username key is omitted when the name is null.
		props.setProperty("description", metaData.infoDesc);
		if (metaData.userName != null) props.setProperty("username", metaData.userName);
		// Entries are numbered from 0. Two indexes give "locations" = 2 and the keys 0.siteid
		// through 1.numhours.
		props.setProperty("locations", Integer.toString(metaData.indexes.size()));
		for (int i=0; i < metaData.indexes.size(); ++i) {
			FileDataIndex index = metaData.indexes.get(i);
			props.setProperty(i + ".siteid", Integer.toString(index.site_Or_CombinationID));
			props.setProperty(i + ".locid", Integer.toString(index.getLocID()));
			props.setProperty(i + ".year", Integer.toString(index.year));
			props.setProperty(i + ".numtrucks", Integer.toString(index.numberOfTrucks));
			props.setProperty(i + ".numhours", Integer.toString(index.numberOfHours));
		}
		
		// Written into the combination folder that combineData has already created; an existing
		// file is replaced.
		FileOutputStream fos = new FileOutputStream(ps.getCombinedProperties(metaData.combID));
		try {
			props.store(fos, null);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Returns every year folder of a station, in directory listing order without sorting. Folders
	 * with non-numeric names are ignored.
	 */
	private int[] getYearsWithDataAtStation(int siteID)
	{
		// The test is strictly greater, so a folder named 1960 or lower is not counted as a year.
		final int MIN_YEAR = 1960;
		List<Integer> years = new ArrayList<Integer>();
		// A missing station folder gives no years.
		File[] files = ps.getStationDir(siteID).listFiles();
		if (files == null) {return new int[0];}
		for (File f : files) {
			if (!f.isDirectory()) {continue;}
			try {
				int year = Integer.parseInt(f.getName());
				if (year > MIN_YEAR) {
					years.add(year);
				}
			} catch (Exception ex) {}
		}
		int[] result = new int[years.size()];
		for (int i=0; i < years.size(); ++i) {
			result[i] = years.get(i);
		}
		
		return result;
	}
	
	/**
	 * Copies the saved summary file as text to the given writer. 
	 * 
	 * @param output
	 * @throws Exception 
	 */
	public boolean readSummaryFile(Writer output) throws Exception
	{
		// Returns false when no build, combine or delete has produced a summary yet.
		File reportFile = ps.getResultSummaryFile();
		if (reportFile.exists()) {
			CopyUtils.copyAsText(reportFile, output);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tests to see if a summary file exists.
	 * 
	 * @return
	 */
	public boolean hasSummaryFile()
	{
		return ps.getResultSummaryFile().exists();
	}
	
	//////////////////////// support for DARWIN XML file format
	
	/**
	 * Builds the DARWIN file names for a given year.
	 */
	public class DARWIN_XML
	{
		/**
		 * Names are "<year>_<locID>_alf.xml" and "<year>_<locID>_darwin.xml"; year Y and location
		 * 7 give "Y_7_alf.xml". Uploads, deletions and reads all build names here, so they always
		 * agree.
		 */
		private int year;
		private DARWIN_XML(int yr) {year = yr;}

		public String getALF_Filename(int locID) {
			return year + "_" + locID + "_alf.xml";
		}

		public String getProject_Filename(int locID) {
			return year + "_" + locID + "_darwin.xml";
		}
	}
	
	/**
	 * A positive year fetches the named file from the site's file store. Otherwise
	 * siteID_or_combID is a combination ID, and the project file is copied from its folder, with
	 * locID unused. A missing combination file raises FileNotFoundException, but only after the
	 * output file has been opened, which creates or empties it.
	 */
	public void readDARWIN_Project(int year, int siteID_or_combID, int locID, File outputProjectFile) throws Exception
	{
		if (year > 0) {
			DARWIN_XML darwin = new DARWIN_XML(year);
			service.getPs().getPsSite().getFiles().getFile(siteID_or_combID, darwin.getProject_Filename(locID), outputProjectFile.getAbsolutePath());
		} else {
			boolean result = readCombinedHTMLFile(StoredFilesEnum.DARWIN_PROJ, siteID_or_combID, outputProjectFile);
			if (!result) {
				throw new FileNotFoundException("Project file not found for combination " + siteID_or_combID);
			}
		}
	}
	
	/**
	 * Same lookup as readDARWIN_Project, for the axle load file.
	 */
	public void readDARWIN_ALF(int year, int siteID_or_combID, int locID, File outputALFPath) throws Exception
	{
		if (year > 0) {
			DARWIN_XML darwin = new DARWIN_XML(year);
			service.getPs().getPsSite().getFiles().getFile(siteID_or_combID, darwin.getALF_Filename(locID), outputALFPath.getAbsolutePath());
		} else {
			boolean result = readCombinedHTMLFile(StoredFilesEnum.DARWIN_XML, siteID_or_combID, outputALFPath);
			if (!result) {
				throw new FileNotFoundException("Axle load file not found for combination " + siteID_or_combID);
			}
		}
	}
	
	public void readDARWIN(int year, int siteID_or_combID, int locID, 
		File outputProjectFile, File outputALFPath )
	throws Exception
	{
		// The project file is read first; if that throws, the ALF is never read.
		readDARWIN_Project(year, siteID_or_combID, locID, outputProjectFile);
		readDARWIN_ALF(year, siteID_or_combID, locID, outputALFPath);
	}
	
	/**
	 * DarwinMEIO is built with the current branding's organisation and the configured state. The
	 * ALF is written before the project file.
	 */
	private void writeDARWINFiles(TrafficFactorsFile tfFile, File projectFile, File alFile, User user) throws Exception
	{
		CoBranding coBrand = service.getPs().getPsOrganizations().getOrganization(service.getConfiguration().getProgramOptions().getCurrentBranding(), true);
		DarwinMEIO dmeio = new DarwinMEIO(user, coBrand, service.getConfiguration().getProgramOptions().getState());
		dmeio.writeALF(alFile, tfFile);
		dmeio.writeProjectFile(projectFile, tfFile);
	}

	/**
	 * DARWin files are written to temporary files in the station folder, not the year folder. Each
	 * is then uploaded under the same name after any stored file with that name is deleted. Both
	 * are dated the start of the year and typed so getPublicMEPDGReports finds them. Each
	 * temporary file is deleted in finally after its stream is closed.
	 */
	private void writeDARWINFileToContentDB(TrafficFactorsFile tfFile, 
		FileDataIndex index, String laneDesc, String userDescription, 
		User user)
	throws Exception
	{
		DARWIN_XML darwin = new DARWIN_XML(index.year);
		
		File tempProjectFile = new File(ps.getStationDir(index.site_Or_CombinationID), darwin.getProject_Filename(index.getLocID()));
		File tempALFile = new File(ps.getStationDir(index.site_Or_CombinationID), darwin.getALF_Filename(index.getLocID()));

		writeDARWINFiles(tfFile, tempProjectFile, tempALFile, user);

		FileInputStream fisA = new FileInputStream(tempALFile);
		try {
			service.getPs().getPsSite().getFiles().deleteFile(user, index.site_Or_CombinationID, tempALFile.getName());
			// The description gets " - <laneDesc>" appended only when a lane description is given.
			service.getPs().getPsSite().getFiles().addFile(user, index.site_Or_CombinationID, "DARWin ME Axle Load File" + (laneDesc != null ? (" - " + laneDesc) : ""), 
				ContentPurpose.rep.getId(), 
				tempALFile.getName(), 
				fisA, 
				StoredFilesEnum.DARWIN_XML.getId(), 
				TimeUtils.newCalendar(index.year, 0, 1).getTimeInMillis());
		} finally {
			fisA.close();
			tempALFile.delete();
		}
		
		FileInputStream fisP = new FileInputStream(tempProjectFile);
		try {
			service.getPs().getPsSite().getFiles().deleteFile(user, index.site_Or_CombinationID, tempProjectFile.getName());
			service.getPs().getPsSite().getFiles().addFile(user, index.site_Or_CombinationID, "DARWin ME Project File" + (laneDesc != null ? (" - " + laneDesc) : ""), 
				ContentPurpose.rep.getId(), 
				tempProjectFile.getName(), 
				fisP, 
				StoredFilesEnum.DARWIN_PROJ.getId(), 
				TimeUtils.newCalendar(index.year, 0, 1).getTimeInMillis());
		} finally {
			fisP.close();
			tempProjectFile.delete();
		}
	}
	
	//////////////////////// support for PLUG file format

	public void createPLUGFile(File mdbFile, int year, WimnetProgressMeter meter)
	throws Exception
	{
		// Only sites with a folder for the requested year are exported; none at all throws.
		// Progress advances once per site, while data is added for each logging position that has
		// a stored result.
		List<Integer> siteIDs = getSiteIDsWithData(year);
		if (siteIDs.size() == 0) {
			throw new Exception("No ME-PDG data found in " + year);
		}
		
		//////////////
		//
		//	(Start the file.)
		LTPPPlugExport export = new LTPPPlugExport(mdbFile, service.getConfiguration());

		int counter = 0;
		meter.setAddProgressUpdatesToHistory(false);
		meter.setProgressTarget(siteIDs.size());
		
		//////////////
		//
		//	(Add station data for each site.)
		for (Integer siteID : siteIDs) {
			TrafficMonitoringStation station = readStationData(siteID);
			for (LoggingPosition lp : station.getLoggingPositions()) {
				FHWA2002dgLoadSpectraResult mepdgData = loadResult(year, station.getId(), lp.getId());
				if (mepdgData != null) {
					export.addSiteSpecificData(mepdgData.getFile(), year, lp);
				}
			}
			++ counter;
			meter.progress(counter);
		}
	}

	////////////////// support for reading files

	/**
	 * Looks at a single site's file directory, and copies a single 
	 * file to the output.
	 * 
	 * @param fileTypeId
	 * @param year
	 * @param siteID
	 * @param locID
	 * @param output
	 * @throws Exception 
	 */
	public boolean readStationHTMLFile(String fileTypeId, int year, int siteID, int locID, Writer output)
	throws Exception
	{
		// valueOf throws IllegalArgumentException for a name that is not a StoredFilesEnum
		// constant. Any stored type can be copied this way, not only HTML.
		StoredFilesEnum fileID = StoredFilesEnum.valueOf(fileTypeId);
		File stationDir = ps.getStationYear(siteID, year);
		File htmlFile = fileID.getFile(stationDir, locID);
		if (htmlFile.exists()) {
			CopyUtils.copyAsText(htmlFile, output);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tries to get the given HTML file from the world of combined data. 
	 * 
	 * @param fileTypeId
	 * @param combID
	 * @param output
	 * @throws Exception 
	 */
	private boolean readCombinedHTMLFile(StoredFilesEnum fileTypeId, int combID, File output) throws Exception
	{
		// The FileWriter creates or empties output before the lookup and is closed in finally.
		// Passing getId() into the String overload requires each type's ID to equal its enum
		// constant name.
		FileWriter fw = new FileWriter(output);
		try {
			return readCombinedHTMLFile(fileTypeId.getId(), combID, fw);
		} finally {
			fw.close();
		}
	}
	
	/**
	 * Tries to get the given HTML file from the world of combined data. 
	 * 
	 * @param fileTypeId
	 * @param combID
	 * @param output
	 * @throws Exception 
	 */
	public boolean readCombinedHTMLFile(String fileTypeId, int combID, Writer output) throws Exception
	{
		// Combination files are always stored under locID 0, matching how combineData saves them.
		StoredFilesEnum fileID = StoredFilesEnum.valueOf(fileTypeId);
		File combDir = ps.getCombinedDir(combID);
		File htmlFile = fileID.getFile(combDir, 0);
		if (htmlFile.exists()) {
			CopyUtils.copyAsText(htmlFile, output);
			return true;
		} else {
			return false;
		}
	}

	////////////////////////// Old template processing.
	//
	public Template getOldTemplate() throws Exception
	{
		// Returns the built-in spectra template by its ID from the template manager.
		return service.getTemplateManager().get(SPECTRA_REPORT_TEMPLATE_ID);
	}
	
	private void assertMaxStations(SiteGroup group) throws Exception
	{
		// The limit is inclusive: a group with exactly the configured maximum passes, and one more
		// throws.
		int countStations = service.getPs().getPsSitegroup().getNumberOfStationsInGroup(group.getName());
		int maxStations = service.getConfiguration().getProgramOptions().getMaxNumberOfStationsInMEPDGPrepare();
		
		if (countStations > maxStations) {
			ThrowWimnetException.tooManyStationsSelected(group, countStations, maxStations);
		}
	}
	
	
	/**
	 * Writes the summary table, wrapped in an 800-wide scrolling container, over the same
	 * resulttable.html that rebuildReportSummaries produces, so whichever runs last determines the
	 * file. The progress target and action follow the template's size.
	 */
	public void rebuildReportSummariesFromOldTemplate(User user, WimnetProgressMeter meter) 
	throws Exception
	{
		final int NUMBER_OF_CACHED_YEARS = service.getConfiguration().getProgramOptions().getMaxNumberOfYearsInMEPDGPrepare();
		final int startYear = TimeUtils.currentYear() - NUMBER_OF_CACHED_YEARS;
		
		Template def = getOldTemplate();
		FHWASpectraPrepMETable prepME = 
			new FHWASpectraPrepMETable(user, startYear, NUMBER_OF_CACHED_YEARS);
		
		prepME.options.onClickCell = "showPrepME";
		prepME.options.firstYearStyleClass = "edgeOfYears";
		prepME.options.styleClass = "tablelist resultTable";
		
		meter.setProgressTarget(def.size());
		meter.setAddProgressUpdatesToHistory(false);
		meter.action("Adding data", def.size());

		ScrollingTableContainer stc = new ScrollingTableContainer("scrollertable", 800);
		HTMLObject obj = stc.convertTable(prepME.getTable());
		HTMLRenderer.render(ps.getResultSummaryFile(), obj);
	}

	/**
	 * Runs the spectra template over the whole group and year through _RunReportTemplate, with
	 * "\r\n" line endings. Without a user description, the text becomes the year followed by the
	 * group description. No lock is taken and no year check is made here, unlike
	 * buildNewStationGroupResult.
	 */
	public void buildNewStationGroupResultFromOldTemplate(
		String stationGroupName, int year, 
		String userDesc, String timeFilter, User user, 
		WimnetProgressMeter stationMeter)
	throws Exception
	{
		SiteGroup group = service.getPs().getPsSitegroup().getSiteGroup(stationGroupName);
		
		// (A bit of data validation.)
		assertMaxStations(group);
		
		String description = userDesc != null ? userDesc : 
			year + " " + group.getDescription();
		
		long fromTime = TimeUtils.newCalendar(year, 0, 1).getTimeInMillis();
		long toTime = TimeUtils.newCalendar(year + 1, 0, 1).getTimeInMillis();

		_RunReportTemplate rrt = new _RunReportTemplate();
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("name", "FHWA Load Spectra");
		p.put("definition", "");
		p.put("system", "true");
		p.put("macroreport", _FHWA2002dgLoadSpectraReport.class.getName());
		rrt.doProcess(user, SPECTRA_REPORT_TEMPLATE_ID, description, group.getName(), p, true, fromTime, toTime, timeFilter, 0, null, null, "\r\n", stationMeter);
	}

	/**
	 * Layout: stations/<siteID>/station.xml, stations/<siteID>/<year>/ holding result files,
	 * combined/<combID>/data.properties plus result files, and summary/resulttable.html. Only the
	 * constructor creates folders; the getters just build paths.
	 */
	private class DirStructure
	{
		private File summaryDir;
		private File combinedDir;
		private File stationsDir;
		
		protected DirStructure(File cache)
		{
			stationsDir = new File(cache, "stations");
			stationsDir.mkdirs();
			
			summaryDir = new File(cache, "summary");
			summaryDir.mkdirs();
	
			combinedDir = new File(cache, "combined");
			combinedDir.mkdirs();
		}
		
		public File getStationDir(int siteID)
		{
			return new File(stationsDir, Integer.toString(siteID));
		}
		
		public File getStationYear(int siteID, int year)
		{
			return new File(getStationDir(siteID), Integer.toString(year));
		}
	
		public File getCombinedDir(int combID)
		{
			return new File(combinedDir, Integer.toString(combID));
		}
		
		public File getResultSummaryFile()
		{
			return new File(summaryDir, "resulttable.html");
		}

		public File getStationXML(int stationID)
		{
			return new File(getStationDir(stationID), "station.xml");
		}
	
		public File getCombinedProperties(int combID)
		{
			return new File(getCombinedDir(combID), "data.properties");
		}
	}
}
