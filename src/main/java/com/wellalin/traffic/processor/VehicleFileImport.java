/*
 * Loads one input file's per-locid info, vehicle and tally files, located through a
 * VehicleFileDefinition, into the database as a TrafficDataFile. importFile first builds the file
 * record from every locid's info properties. It then runs a chain of checks: vehicles, hours,
 * hourly volume, locked data, GPS, year, lane QA, clock errors and duplicates. After that it
 * registers the file with PsFileControl and imports each present lane's vehicles and tallies
 * through process trees made by the builder. On a lane failure it can roll back every lane and
 * delete the file record; otherwise it marks the file imported and, if asked, saves the daily QC
 * filter that watched the import.
 */
package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleProcessTree;
import com.wellalin.traffic.filters.VehicleProcessTreeBuilder;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsImportTally;
import com.wellalin.traffic.ps.PsImportVehicle;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.QaDiagnoser;
import com.wellalin.traffic.qa.StandardDailyQualityFilter;
import com.ixnovia.math.Geodesy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Given a VehicleFileDefinition, this will import that data.
 */
public class VehicleFileImport {
	private final WimnetServiceImpl service;
	/**
	 * Built once from the service and reused to create the vehicle and tally process trees for
	 * every lane of every file this importer handles.
	 */
	private VehicleProcessTreeBuilder vb;

	public VehicleFileImport(WimnetServiceImpl svc) {
		service = svc;
		vb = new VehicleProcessTreeBuilder(service);
	}
	
	/**
	 * @param vfd The definition of the files to import; its station is used
	 * @param rollbackOnFail True if any data added to the database is deleted if it is found to have an error.
	 * @param excludeChannelsWithNoData  If TRUE, channels with no vehicles and no tallies in the database
	 * are left out of the file.
	 * @param includeTags (Used for tally data) To INCLUDE the tally tag system.
	 * @param lastAADT 
	 * @return The file that was loaded
	 */
	public TrafficDataFile importFile(User user, VehicleFileDefinition vfd, boolean rollbackOnFail, boolean excludeChannelsWithNoData, 
		boolean includeTags, boolean failOnDuplicates, boolean failOnClockError, boolean failNotSameYear, boolean failFilesWithNoVehicles, 
		AADT_Info lastAADT, int dsYear, String dataTypes, String datasourceName, boolean createQCFiles, double[] latLng, String commentCode, 
			double maxRadiusMeters, int minHours, PerformanceTimer performanceTimer, WimnetProgressMeter progressMeter) throws Exception {
		// The definition must carry a station, since it is dereferenced straight away; its
		// positions drive the lane loops below.
		TrafficMonitoringStation station = vfd.getStation();
		TrafficMonitoringStation QCStation = station;
		// With a dual station, QC runs against the dual station, which borrows the primary's QA
		// properties and load factors. Every position id of the primary must also exist in the
		// dual station, or the import stops with locationNotFound. QCStation is used only for the
		// daily QC filter.
		if (station.hasDualStation()) {
	        performanceTimer.checkpoint(this, "vigetdual");
            QCStation = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, station.getDualStationId(), true);
            QCStation.addQAProperties(station);
            QCStation.setLoadFactors(station.getLoadFactors());
            for (int i = 0; i < station.size(); i++) {
                int sourceId = station.getPosition(i).getId();
                if (QCStation.getPositionById(sourceId) == null)
                    ThrowWimnetException.locationNotFound(sourceId, "Location is not part of the Dual Station");
            }
		}
		// A null array or a latitude of exactly 0 counts as no coordinate, so the station's own
		// position is stamped on the file instead.
		if (latLng == null || latLng[0] == 0) latLng = station.getLatLng();
		performanceTimer.checkpoint(this, "vimakefilestart");
		TrafficDataFile result = createFile(user, vfd, lastAADT, dataTypes, datasourceName, latLng, commentCode, excludeChannelsWithNoData);
		performanceTimer.checkpoint(this, "vimakefileend");
		// These checks all run before anything is written, so a failing file leaves no database
		// record. The 10000 passed here is the highest hourly volume any single lane may report.
		if (failFilesWithNoVehicles) assertMoreThanZeroVehicles(result);
		assertMoreThanMinHours( result, minHours);
	    assertAllHoursAreReasonable(result, 10000);
        service.getSecurityBroker().assertLockedData(user, result.getLastTime());
		if (maxRadiusMeters > 0) assertGPS(result,  maxRadiusMeters, station);
		if (failNotSameYear) assertSameDataSourceYear(result,  dsYear);
		
		performanceTimer.checkpoint(this, "vifileqcstart");
		// Must run before assertHasNoClockErrors, which reads the per-lane diagnosis properties
		// set here; without it every lane would read the default "ok".
		assessFileLanesQA( station,  result);
		if (failOnClockError) 	assertHasNoClockErrors(result, vfd.getInFile());
		// assertNoDuplicates marks the overlapping lane with qa.obs.overlap and then throws. The
		// exception is dropped unless failOnDuplicates is set and the station excludes duplicate
		// files, so most duplicates are imported with the overlap flag kept.
		try {
			assertNoDuplicates(result,	station);
		} 
		catch (Exception ex) {
			if (failOnDuplicates && station.excludeDuplicateFiles()) throw ex; 
		}

		performanceTimer.checkpoint(this, "viregfilestart");
		PsFileControl ps = service.getPs().getPsFileControl();
		// Registering first gives the file its id, which the QC filter and rollback rely on;
		// fileWasImported below completes it only after every lane has loaded.
		ps.addFile(user, result);  //the file has not been marked as completed yet
		performanceTimer.checkpoint(this, "viregfileend");
		StandardDailyQualityFilter dailyQCFilter = null;
		if (createQCFiles) {
		    VehicleClassifier vc = service.getUDVCQuery().getClassifier(station.getVehicleClassifier());
		    dailyQCFilter = new StandardDailyQualityFilter(user, result.getId(), vfd.getInFile().getName(), vc, QCStation);
		}
		
		performanceTimer.checkpoint(this, "viimportstart");
		// The progress target is the sum of tally and vehicle-by-vehicle records across the file's
		// lanes.
		progressMeter.setProgressTarget(result.getTallyRecordsInFile() + result.getVBVRecordsInFile());
		WimnetProgressMeter.MeterCounter mc = progressMeter.createCounter(100);
		progressMeter.setAddProgressUpdatesToHistory(false);
		// The loop index i is passed to getVehFile and getTallyFile, which look up the
		// definition's locids[i]. The lane files chosen are therefore correct only while the
		// definition's locid order matches the station's position order. Lanes dropped in
		// createFile are skipped by hasChannelFile.
		for (int i = 0; i < station.size(); i++) {
			int locid = station.getPosition(i).getId();
			if (result.hasChannelFile(locid)) {
				ImportFile imf = result.getChannelFile(locid);
				File vehFile = new File(vfd.getVehFile(i));
				File tlyFile = new File(vfd.getTallyFile(i));
				try {
					progressMeter.action("import", result.getOffsetAddress());
					importOneLaneRawTrafficData(user, imf, vehFile, tlyFile, station, dailyQCFilter, includeTags, performanceTimer, mc);
				} 
				catch (FileImportException fix) {
					if (rollbackOnFail) rollback(user, fix, result, dailyQCFilter);
					throw fix;
				} 
				catch (Exception ex) {
					FileImportException ex1 = new FileImportException(imf,  ex);
					if (rollbackOnFail) rollback(user, ex1, result, dailyQCFilter);
					throw ex1;
				}
			}
		}
		ps.fileWasImported(user, result);
		performanceTimer.checkpoint(this, "viimportend");
		// dailyQCFilter is non-null exactly when createQCFiles is set, and it is saved only after
		// the file is marked imported.
		if (createQCFiles) {
		    dailyQCFilter.save();
		}
		performanceTimer.checkpoint(this, "visaveqcend");
		return result;
	}
	
	/**
	 * Import one lane of traffic data from the vehicle and tally files
	 * @param m_File The info file (constructed from a test file)
	 * @param vbvFile The name and path location to the vehicle data file 
	 * @param tallyFile The name and path location to the tally data file
	 * @param sitenav All the site information for that site
	 */
	private void  importOneLaneRawTrafficData(User user, ImportFile m_File, File vbvFile, File tallyFile, 
	    TrafficMonitoringStation sitenav, StandardDailyQualityFilter dailyQCFilter, boolean includeTags, 
	    PerformanceTimer performanceTimer, WimnetProgressMeter.MeterCounter progressMeter)  throws Exception
	{
		// Vehicles are loaded only for VBV stations whose lane has VBV records. A missing vehicle
		// file is tolerated, but the tally import below always runs and its errors reach the
		// caller.
		if (sitenav.isVBV() && m_File.getVBVRecordsInFile() > 0) {
		    // The start id is put into the test properties before the tree is built, because the
		    // tree receives its settings only through that Properties object.
		    m_File.setTestProperty("startvehid", Long.toString(m_File.getStartVehId()));
		    VehicleProcessTree vpl = vb.standardImportVBVTree(user, vbvFile, sitenav, m_File._getTestAsProperties(), dailyQCFilter, progressMeter);
		    try {
	            vpl.process();
	            performanceTimer.checkpoint(this, "viimportvehsend");
		        PsImportVehicle psvt = (PsImportVehicle) vpl.getConsumer();
    		} 
	        catch (FileNotFoundException fnf) {
	            //no vehicle file no problem
	        }
	    }
	    
	    // The same applies to tallies: starttallyid must be in the properties handed to the tally
	    // tree.
	    m_File.setTestProperty("starttallyid", Long.toString(m_File.getStartTallyId()));
	    VehicleProcessTree vpl = vb.standardImportTallyTree(user, tallyFile, sitenav, m_File._getTestAsProperties(), includeTags, dailyQCFilter, progressMeter);
	    vpl.process();
        performanceTimer.checkpoint(this, "viimporttlyend");
        PsImportTally ps = (PsImportTally) vpl.getConsumer();
	}

	/**
	 * Deletes the imported vehicles and tallies of every lane and then the file itself.
	 * @param currentFile The file that we are looking to delete
	 * @return false if any part of the rollback failed
	 */
	private boolean rollback(User user, FileImportException ex, TrafficDataFile currentFile,  StandardDailyQualityFilter dailyQCFilter) {
		// Cached QC files are discarded first. The failing lane is rolled back, then every channel
		// file of the file, which may include the failing lane again, and finally the file record.
		// A failed lane sets the result to false but the others are still attempted; any other
		// exception ends the rollback with false.
		boolean result = true, newResult;
		
		if (dailyQCFilter != null) dailyQCFilter.deleteCachedDSFiles();
		try { 
			result = rollbackOneLane(user, ex.getImportFile());
			ImportFile[] files = currentFile.getChannelFiles();
			for (int i = 0; i < files.length; i++) {
				newResult = rollbackOneLane(user, files[i]);
				result = result && newResult; 
			}	
			service.getPs().getPsFileControl().deleteFile(user, currentFile.getId());
			return result;
		} 
		catch (Exception exx) {
			return false;
		}
	}

	private boolean rollbackOneLane(User user, ImportFile file) {
		try { 
			// Vehicles are deleted for the lane's locid from its start vehicle id using its
			// in-database vehicle count, and tallies between its start and end tally ids. Either
			// failure returns false without throwing.
			service.getPs().getPsVehicle().deleteVehiclesById(user, 
			    file.getLocId(), file.getStartVehId(), file.getVehiclesInDatabase());
			service.getPs().getPsVehicleTallies().deleteTalliesById(user, 
			    file.getLocId(), file.getStartTallyId(), file.getEndTallyId());
			return true;
		} 
		catch (Exception exx) {
			return false;
		}
	}

	/**
	 * Builds the file object from the info files of each locid.
	 * 
	 * @param vfd The definition of the files. In particular the location of the info files
	 * @param datasourceName The Data Source
	 * @return A new file object
	 */
	private TrafficDataFile createFile(User user, VehicleFileDefinition vfd,  AADT_Info previousAADTInfo, String dataTypes, 
			String datasourceName, double[] latLng, String commentCode, boolean excludeChannelsWithNoData) throws Exception  {
	    // One ImportFile is built per locid of the definition, read from that locid's info file.
	    // The keys locid, numdbvehs and numdbtlys are required, as are firsttlytime and
	    // lasttlytime as longs; the other counts default to 0. Pedestrian and bike counts are
	    // always 0.
	    int[] locs = vfd.getLocIds();
		ArrayList<ImportFile> list = new ArrayList<ImportFile>();  
		for (int i = 0; i < locs.length; i++) {
			Properties attributes = PropertiesIO.load(new File(vfd.getInfoFile(i)));
			int locid = getFromProps(attributes, "locid", true);
			int numdbvehs = getFromProps(attributes, "numdbvehs", true);
			int numdbtallies = getFromProps(attributes, "numdbtlys", true);
			
			int numvehs = getFromProps(attributes, "numvehs", false);
			int numtrucks = getFromProps(attributes, "numtrucks", false);
			int numtrucksSU = getFromProps(attributes, "numtruckssu", false);
			int numtrucksMU = getFromProps(attributes, "numtrucksmu", false);
			int numunclassified = getFromProps(attributes,"numunclas", false);
			int numpeds = 0;
			int numbikes = 0;
			int numhours = getFromProps(attributes,"numtlys", false);
			int minTallyValue =  getFromProps(attributes,"mintlyvehs", false);
			int maxTallyValue =  getFromProps(attributes,"maxtlyvehs", false);
			long firsttlytime = 0, lasttlytime = 0;
			// A missing value reaches parseLong as null, so absent and non-numeric times are both
			// reported through propertyNotFound.
			try {firsttlytime = Long.parseLong(attributes.getProperty("firsttlytime"));}
			catch (Exception ex) {ThrowWimnetException.propertyNotFound("firsttlytime");}
			try {lasttlytime = Long.parseLong(attributes.getProperty("lasttlytime"));}
			catch (Exception ex) {ThrowWimnetException.propertyNotFound("lasttlytime");}
			
			ImportFile imf = new ImportFile();
			imf.setTime(TimeUtils.now(true));
			imf.setLocId(locid);
			imf.setTest(attributes);
			imf.setRecordsInDatabase(numdbvehs, numdbtallies);
			imf.setDataTypes(dataTypes);
			imf.setTimeSpan(numhours, firsttlytime, lasttlytime);
			imf.setVehiclesInFile(numvehs, numtrucks, numtrucksSU, numtrucksMU, numunclassified, numpeds, numbikes, minTallyValue, maxTallyValue);
			// If the station has no position for this locid or the lookup throws, lane and
			// direction simply stay unset.
			try {
				LoggingPosition lp = vfd.getStation().getPositionById(locid);
				imf.setLaneDir(lp.getLaneAsInt(), lp.getDirection(true));
			} catch (Exception e)  {}
			// With excludeChannelsWithNoData, a lane needs at least one database vehicle or tally.
			// For example, numdbvehs=0 and numdbtlys=0 drop it, so it is neither checked nor
			// imported.
			if (excludeChannelsWithNoData) {
				if (imf.getVehiclesInDatabase() > 0 || imf.getTalliesInDatabase() > 0)
					list.add(imf);
			} else list.add(imf);
		}
		TrafficDataFile result = TrafficDataFile.createAsImport(vfd.getStation(), list, vfd.getInFile());
		// latLng must hold at least two values, latitude first.
		result.getCoordinate().setLatLng(latLng[0], latLng[1]);
		result.setComment(commentCode);
		result.setOffsetAddress(vfd.getInFile().getOffsetAddress());
		result.setEnteredBy(user.getName());
		result.setDatasourceName(datasourceName);
		if (previousAADTInfo != null) {
			result.getDBSummary().addFactorData(previousAADTInfo);
		}
		return result;
	}
	/**
	 * A missing key gives null and fails parseInt, as does a non-integer; both yield 0 unless
	 * required. For example, an absent numtrucks becomes 0, while an absent numdbvehs is reported
	 * through propertyNotFound.
	 */
	private int getFromProps(Properties attributes, String id, boolean throwErrorIfNotFound) throws Exception {
		int result = 0;
		try {result = Integer.parseInt(attributes.getProperty(id));}
		catch (Exception ex) {
			if (throwErrorIfNotFound) ThrowWimnetException.propertyNotFound(id);
		}
		return result;
	}


	/**
	 * Both diagnosis keys default to "ok", so a lane without QA results passes. The first lane
	 * that fails either the tally or the vehicle time test is reported with both flags.
	 */
	private void assertHasNoClockErrors(TrafficDataFile file,  FileInfo fileinfo) throws Exception {
		ImportFile[] im = file.getChannelFiles();
		String isOk;
		boolean passedTally, passedVBV;
		for (int i = 0; i < im.length; i++) {
			isOk = im[i].getDiagnosis("wimnet.qa.test.numtlytimeerrors.result", "ok");
			passedTally = isOk.equalsIgnoreCase("ok");
			isOk = im[i].getDiagnosis("wimnet.qa.test.numvehtimeerrors.result", "ok");
			passedVBV = isOk.equalsIgnoreCase("ok");
			if (!passedTally || !passedVBV) ThrowWimnetException.fileHasClockError(fileinfo, passedTally, passedVBV);
		}
	}


	/**
	 * A file with no channels fails outright. Formats that produce tallies are judged by their
	 * vehicle count, and other formats by their VBV record count.
	 */
	private void assertMoreThanZeroVehicles(TrafficDataFile file) throws Exception {
		FileInfo fileinfo = file.getLoadingInfo();
		if (file.getChannelFiles().length == 0) ThrowWimnetException.fileHasZeroVehicles(fileinfo);
		if (fileinfo.formatProducesTallies()) {
			if (file.getVehiclesInFile() == 0) ThrowWimnetException.fileHasZeroVehicles(fileinfo);
		} else {
			if (file.getVBVRecordsInFile() == 0) ThrowWimnetException.fileHasZeroVehicles(fileinfo);
		}
	}
	/**
	 * Fails the file if it has fewer than minHours hours; a minHours of 0 or less disables the check.
	 * @param file
	 * @param minHours
	 * @throws WimnetException 
	 */
    private void assertMoreThanMinHours(TrafficDataFile file, int minHours) throws WimnetException {
        FileInfo fileinfo = file.getLoadingInfo();
	    // A minHours of 24 rejects a file spanning 20 hours; a minHours of 0 or less skips the
	    // check.
	    if  (minHours > 0)
            if (file.getHoursInFile() < minHours )
                ThrowWimnetException.fileHasMinHours(fileinfo);
    }
    /**
     * Every lane must keep its hourly volumes within 0 to maxVol; the first lane outside that
     * range is reported with the bound it crossed.
     */
    private void assertAllHoursAreReasonable(TrafficDataFile file, int maxVol) throws Exception {
        ImportFile[] lanes = file.getChannelFiles();
        for (ImportFile lane: lanes) {
            if (lane.minHourlyVol < 0) ThrowWimnetException.valueOutOfRange("volume", lane.minHourlyVol, 0); 
            if (lane.maxHourlyVol > maxVol) ThrowWimnetException.valueOutOfRange("volume", lane.maxHourlyVol, maxVol); 
        }
    }

    private void assertGPS(TrafficDataFile file, double MAX_SURVEY_RADIUS_METERS, TrafficMonitoringStation station) throws Exception {
		double[] stationLatLong = station.getLatLng();
		double[] fileLatLong = file.getCoordinate().toLatLngHeight();
		// A latitude of exactly 0 on either side means no GPS, and the check is skipped rather
		// than failed.
		if (stationLatLong[0] == 0 || fileLatLong[0] == 0) return; //no gps, either on the station or the file
		double distanceMeters = 
		    Geodesy.GreatCircleDistance(stationLatLong[0], stationLatLong[1], fileLatLong[0], fileLatLong[1]);
		// The great-circle distance between station and file coordinates is compared with the
		// allowed radius, and the file's own coordinate is included in the error.
		if (distanceMeters > MAX_SURVEY_RADIUS_METERS)
		    ThrowWimnetException.fileIsWrongGPS(file, MAX_SURVEY_RADIUS_METERS, distanceMeters, fileLatLong);
	}

	/**
	 * If the datasource requires a specific year, then enter that here, if you don't care enter 0;
	 * @param file
	 * @param ds_year
	 * @throws Exception
	 */
	private void assertSameDataSourceYear(TrafficDataFile file, int ds_year) throws Exception {
		if (ds_year == 0) return;
		int yearOfData = TimeUtils.getYear(file.getFirstTime());
        int monthOfData = TimeUtils.getMonth(file.getFirstTime());
        // Validity is decided by the rules for ds_year, given the year and month of the file's
        // first time, not by a plain year comparison.
        boolean isValid = service.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().
            getRules(ds_year).getIsValid(yearOfData, monthOfData);
        if (!isValid) 
			ThrowWimnetException.fileIsWrongYear(file, ds_year, yearOfData);
		
	}

	private void assertNoDuplicates(TrafficDataFile file, TrafficMonitoringStation station) throws Exception {
		ImportFile[] imcomingfiles = file.getChannelFiles();
		if (imcomingfiles.length == 0) return;
		PsFileControl ps = service.getPs().getPsFileControl();
		// Existing import files for the station are fetched around the file's first time, with
		// half an hour in milliseconds as the third argument.
		TrafficDataFileList duplicates = ps.getImportFiles(station.getId(), file.getFirstTime(), TimeUtils.MSEC_IN_HOUR / 2);
		if (duplicates.size() == 0) return;
		// A duplicate is any existing file with a channel for one of the incoming locids; a
		// channel lookup that throws counts as no match. The overlap flag is set before the throw,
		// so it stays on the lane when the caller drops the exception.
		for (int d = 0; d < duplicates.size(); d++) {
			for (int i = 0; i < imcomingfiles.length; i++) {
				ImportFile currentImportFile = null;
				int locid = imcomingfiles[i].getLocId();
				try {currentImportFile = duplicates.getFile(d).getChannelFile(locid);}
				catch (Exception e) {/*channel not in file, not a problem  */}
				if (currentImportFile != null) {
					imcomingfiles[i].setTestProperty("qa.obs.overlap", "1");
					ThrowWimnetException.duplicateFile(file, locid, currentImportFile.getId());
				}
			}
		}
		
	}

	/**
	 * Each station lane present in the file gets a QaDiagnoser diagnosis, whose "result" defaults
	 * to "ok". A failing lane is marked QC_ERROR and so is the whole file. For example, three
	 * lanes with one failing leave two COMPLETED, one QC_ERROR and the file QC_ERROR.
	 */
	private void assessFileLanesQA(TrafficMonitoringStation station, TrafficDataFile tdf) throws Exception {
		TrafficDataFile.EnumLoadStatus overallFileStatus = TrafficDataFile.EnumLoadStatus.COMPLETED; 
		QaDiagnoser assesser = new QaDiagnoser();
		for (int i = 0; i < station.size(); i++) {
			int locid = station.getPosition(i).getId();
			if (tdf.hasChannelFile(locid)) {
				ImportFile imf = tdf.getChannelFile(locid);
				Properties diagnosis =  assesser.evaluate(imf._getTestAsProperties(), station);
				imf.setDiagnosis(diagnosis);
				boolean qaResult = diagnosis.getProperty("result", "ok").equalsIgnoreCase("ok");
				if (!qaResult) {
					imf._setStatus(TrafficDataFile.EnumLoadStatus.QC_ERROR);
					overallFileStatus = TrafficDataFile.EnumLoadStatus.QC_ERROR;
				} else imf._setStatus(TrafficDataFile.EnumLoadStatus.COMPLETED);
			}
		}
		tdf.setStatus(overallFileStatus);
	}

}
