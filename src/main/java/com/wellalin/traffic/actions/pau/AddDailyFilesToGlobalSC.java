/*
 * Finds days of traffic data loaded in a data source that have no matching TMG file on the global
 * relay, then either prints them or exports and posts them. doPerform reads the action and data
 * source, groups each loaded file's first timestamp by station id, and compares every station-day
 * against relay listings fetched per reference ID package. Station-days with missing file types
 * collect in a MissingTMGFileList. listMissingFiles prints that list, and uploadAllMissing walks
 * it to export one TMG file per missing type, post it and delete the temp copy.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.StringTool;

import solvedex.relayapi.ContentDataFile;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationID;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddDailyFilesToGlobalSC extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "adddstmgfilesrelay";
		result.visibility= CommandVisibility.experimental;
		result.summaryInfo = "Scans a Datasource and adds missing TMG files to the Datasources Supply Chain";
		result.returnValue = null;
		result.printResultOnCompletion= CompletionPrintOperation.printreturnvalue;
		
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		int paramIndex=0;
		// valueOf needs the exact enum name, so anything but list or uploadall throws
		// IllegalArgumentException before any data is read.
		AddFileRelayAction action = AddFileRelayAction.valueOf(command.getParam(paramIndex++));
		String datasourceDescription = command.getParam(paramIndex++);
		
		DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(datasourceDescription);
		
		// Both actions build the full missing list first, so a list run makes the same relay
		// listing calls as an upload run.
		HashMap<String, List<Long>> trafficServerFileTimes = getLoadedFileDatesStartTime(ds, meter);
		MissingTMGFileList missingFiles = getMissingFiles(trafficServerFileTimes, ds);
		switch(action)
		{
		case list:
			listMissingFiles(missingFiles, consoleOut);
			break;
		case uploadall:
			uploadAllMissing(missingFiles, ds, consoleOut, meter);
		}
		return "ok";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {

	}
	
	/**
	 * Lists every file in one reference package of the supply chain set in program options;
	 * getMissingFiles caches the result per reference ID.
	 */
	private List<ContentDataFile> getFilesFilesOnGlobalRelay(String referenceID) throws Exception  {
		List<ContentDataFile> files=  super.getService().getGCDataRelay().listAllInPackage(super.getService().getConfiguration().getProgramOptions().getRelaySupplyChainID(),
				super.getService().getConfiguration().getProgramOptions().getRelaySupplyChainToken(), referenceID);
		return files;
	}
	
	/**
	 * When the relay props say the reference ID is the current year, the year of the day is used
	 * as the package reference, so a day in 2023 is listed and uploaded in package "2023".
	 */
	private String getReferenceID(DataSource ds, long time) throws Exception {
		DataSourceProperties.GCRelayProps  gcRelayProps = ds.getProps().getGCRelayProps();
		return gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(TimeUtils.getYear(time))  : gcRelayProps.getReferenceID();
	}
	
	/**
	 * Maps station id to the first timestamps of its loaded files; a station with several loaded
	 * files gets one entry per file, in the order getLoaded returns them.
	 */
	private HashMap<String, List<Long>>  getLoadedFileDatesStartTime(DataSource ds, WimnetProgressMeter meter) throws Exception {
		TrafficDataFileList loadedFiles = ds.getLoaded(false, false, meter);
		HashMap<String, List<Long>> result = new HashMap<String, List<Long>>();
		for(TrafficDataFile tdf :loadedFiles) {
			String stationid = tdf.getStationId();
			if (!result.containsKey(stationid))
				result.put(stationid, new ArrayList<Long>());
			result.get(stationid).add(tdf.getFirstTime());
		}
		return result;
	}
	
	private MissingTMGFileList getMissingFiles(HashMap<String, List<Long>> trafficServerFileTimes, DataSource ds) throws Exception {
		MissingTMGFileList result = new MissingTMGFileList();
		HashMap<String, List<ContentDataFile>> relayFilesByReference = new HashMap<String, List<ContentDataFile>>();
		for(String stationid: trafficServerFileTimes.keySet()) {
			// Stations are looked up by station or logger id; if no station is found, that station
			// id is skipped.
			TrafficMonitoringStation tms = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationid, false);
			if (tms == null)
				continue;
			for(long starTime: trafficServerFileTimes.get(stationid)) {
				// One flag per TMG output type, indexed by ordinal, set when the relay already
				// holds that type for this station and day.
				boolean[] foundFileTypes = new boolean[4];
				for(int idx=0; idx<foundFileTypes.length; idx++)
					foundFileTypes[idx]=false;
				String referenceID = getReferenceID(ds, starTime);
				// Relay listings are cached by reference ID, so each package is fetched once per
				// run even across many stations and days.
				List<ContentDataFile> relayFiles = relayFilesByReference.get(referenceID);
				if (relayFiles == null) {
					relayFiles = getFilesFilesOnGlobalRelay(referenceID);
					relayFilesByReference.put(referenceID, relayFiles);
				}
				for(ContentDataFile cdf: relayFiles) {
					int[] ymdTrafficServer =  new int[]{TimeUtils.getYear(starTime), TimeUtils.getMonth(starTime),TimeUtils.getDayOfMonth(starTime)};
					String tmgFileName = cdf.file_name;
					try {
						// Relay file names are read by position. For 12345605032023.VOL,
						// characters 6-8 give day 05, and 8-10 give month 03, stored as 2 to match
						// TimeUtils.getMonth's zero-based month. Characters 10-14 give year 2023,
						// and everything after index 14 gives type VOL.
						int day = Integer.parseInt(tmgFileName.substring(6, 8));
						int month = Integer.parseInt(tmgFileName.substring(8, 10))-1;
						int year =Integer.parseInt(tmgFileName.substring(10, 14));
						int[] ymdFromName =  new int[]{year, month,day};
						// A relay file counts only when its geo_id equals the station's client ID,
						// not the station id used as the map key.
						if (cdf.geo_id.contentEquals(tms.getClientID())) {
	
							if (ymdTrafficServer[0]==ymdFromName[0] && ymdTrafficServer[1]==ymdFromName[1] &&ymdTrafficServer[2]==ymdFromName[2]) {
								TMG2016MotorizedOutputType type = TMG2016MotorizedOutputType.valueOf(tmgFileName.substring(15));
								foundFileTypes[type.ordinal()]=true;
							}
						}
					}catch(Exception e) {
						
					}
		
				}
				// Only the types this station produces are reported missing: VOL always, CLA for
				// class stations, SPD for speed stations and PVF for VBV stations. For example, a
				// class station whose day has only VOL on the relay gets CLA added.
				for(int idx=0; idx<foundFileTypes.length; idx++) {
					TMG2016MotorizedOutputType type = TMG2016MotorizedOutputType.values()[idx];
					if (!foundFileTypes[idx] && (
							type== TMG2016MotorizedOutputType.VOL||
							(tms.isClassStation()&&type==TMG2016MotorizedOutputType.CLA) ||
							(tms.isSpeedStation()&&type==TMG2016MotorizedOutputType.SPD) ||
							(tms.isVBV()&&type==TMG2016MotorizedOutputType.PVF))) {
						result.add(tms, starTime, TMG2016MotorizedOutputType.values()[idx]);
					}
				}
				
			}
			
		}
		return result;
	}
	
	/**
	 * Prints one line per missing type, rebuilding the file name in the layout getMissingFiles
	 * parses, with the client ID padded with '0' to six characters and the month shifted back to
	 * 1-12.
	 */
	private void listMissingFiles(MissingTMGFileList missingFiles, MonitorDisplay consoleOut) {
		for(MissingSiteDay mf : missingFiles) {
			for(int idx=0; idx<mf.missingFileTypes.length;  idx++ ) {
				if (mf.missingFileTypes[idx]) {
					StringBuilder sb = new StringBuilder();
					sb.append(StringTool.pad(mf.tms.getClientID(), 6, true, '0'));
					sb.append(StringTool.pad(Integer.toString(TimeUtils.getDayOfMonth(mf.date)), 2, true, '0'));
					sb.append(StringTool.pad(Integer.toString(TimeUtils.getMonth(mf.date)+1), 2, true, '0'));
					sb.append(TimeUtils.getYear(mf.date));
					sb.append(".");
					sb.append(TMG2016MotorizedOutputType.values()[idx]);
					consoleOut.println("Missing "+sb.toString());
				}
				
				
			}
			
		}
	}
	
	/**
	 * For each station-day, fetches one day of traffic data once and reuses it for every missing
	 * type of that day.
	 */
	private void uploadAllMissing(MissingTMGFileList missingFiles, DataSource ds, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		Configuration_ProgramOptions programoptions = super.getService().getConfiguration().getProgramOptions();
		File dir =new File(super.getService().getConfiguration().getTempDir());
		for(MissingSiteDay mf : missingFiles) {
			GregorianCalendar startTime = TimeUtils.newCalendar(mf.date);
			Configuration.IVRIncludedFieldSelection pvrOption =  super.getService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);
			// Tagged records are kept in the exported data.
			pvrOption.removeTaggedRecords=false;
			// The month is passed as Calendar.MONTH gives it, zero-based; data is requested in
			// metric units with complete-hour tallies.
			RawTrafficData data = super.getService().getPs().getGCExport().getDay(mf.tms.getClientID(),
					startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE),
					1, true, Configuration.Tally_options.completehours, pvrOption , 
					UnitsUsed.SystemOfUnits.metric, null, meter);
			for(int idx=0; idx<mf.missingFileTypes.length;  idx++ ) {
				if (mf.missingFileTypes[idx]) {
					File f = null;
					try {
						 f = getTMGFile(data, mf.tms.getClientID(),TMG2016MotorizedOutputType.values()[idx], dir);
						// An export that produced no file, or an empty one, is skipped without
						// posting.
						if(f.exists() && f.length()>0) {
							StationID stationID = new StationID();
							stationID.set(mf.tms.getClientID());
							// The reference ID is recomputed from the day, so a file is posted to
							// the same package its absence was detected in.
							super.getService().getGCDataRelay().postContentFile(programoptions.getRelaySupplyChainID(), 
								programoptions.getRelaySupplyChainToken(), f, stationID , mf.date, getReferenceID(ds, mf.date));
						}
					}finally {
						if (f!=null && f.exists())
							f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Writes one day's file of the given output type into outputDir and returns the file the
	 * exporter reports; putting the day in the file name keeps files for different days apart.
	 */
	private File getTMGFile(RawTrafficData data, String stationid, TMG2016MotorizedOutputType type, File outputDir) throws Exception {
		TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
		exporter.options.outputType = type;
		exporter.options.stationID = stationid;
		exporter.options.use2001= true;
		exporter.options.includeDayInFileName=true;
		exporter.options.setOutputDir(outputDir);
		exporter.operate(data);
		return exporter.getOutputFile();
	}
	
	private static class MissingSiteDay {
		public final TrafficMonitoringStation tms;
		public final long date;
		public final boolean[] missingFileTypes;
		public MissingSiteDay(TrafficMonitoringStation tms, long date) {
			this.tms=tms;
			this.date=date;
			this.missingFileTypes= new boolean[4];
		}
	}
	
	/**
	 * Keeps station-days in the order they were first detected, which is the order they are listed
	 * and uploaded in.
	 */
	private static class MissingTMGFileList implements Iterable<MissingSiteDay>{
		private final ArrayList<MissingSiteDay> list = new ArrayList<MissingSiteDay>();
		public  MissingTMGFileList() {
			
		}
		public Iterator<MissingSiteDay> iterator() {
			return list.iterator();
		}
		/**
		 * Adds a type to an existing entry or creates one, so a station-day missing VOL and CLA
		 * becomes one entry with two flags set.
		 */
		public void add(TrafficMonitoringStation tms, long date, TMG2016MotorizedOutputType type) {
			MissingSiteDay f = getByStationAndDate(tms, date);
			if( f==null) {
				f=new MissingSiteDay(tms, date);
				list.add(f);
			}
			f.missingFileTypes[type.ordinal()]=true;
		}
		
		/**
		 * Linear scan matching client ID and the exact millisecond timestamp; two start times on
		 * the same calendar day but at different times stay separate entries.
		 */
		private MissingSiteDay getByStationAndDate(TrafficMonitoringStation tms, long date ) {
			for(MissingSiteDay missingDate: list) {
				if (missingDate.tms.getClientID().contentEquals(tms.getClientID()) && missingDate.date==date)
					return missingDate;
			}
			return null;
		}
		
		public MissingSiteDay get(int index) {
			return list.get(index);
		}
	}
	
	/**
	 * getId returns the constant name, which is the text doPerform passes to valueOf.
	 */
	private enum AddFileRelayAction implements NameDescriptionInterface{
		list("Lists all loaded files in the Datasource that are not in the relay"),
		uploadall("Uploads all files loaded by the datasource that are not in the relay");
		
		private final String description;
		
		private AddFileRelayAction(String description) {
			this.description=description;
		}
		
		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return description;
		}
		
	}

}
