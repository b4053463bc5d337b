/*
 * Scans a data source's source folder tree for TIRTL realtime files and groups them per station
 * and per day. It then either reports what was found or runs each day's 15-minute files through
 * TirtlReader2. doPerform resolves the source and optional destination data sources by description
 * and hands their folders to the public doTIRTLConvert. That method fills a map of
 * TIRTLStationDailyData through the recursive private overload. With no destination it prints
 * stations, day counts and earliest dates; with one, it loads station by station with progress
 * updates.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRealtimeFilename;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataSource;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Looks into TIRTL data realtime folder 
 */
public class TirtlFileAnalysis extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		
		result.command = "tirtldataop"; 
		result.summaryInfo = "Convert daily TIRTL data files to SOLVEDEX";
		
		result.returnValue = null;
		result.isLongRunning = true;
		result.shouldLog = false;
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
		
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printExample(
			getCommand(), 
			"2013 Tirtl,2013 Solvedex", 
			"Convert 15 minute tirtl data into SOLVEDEX format",
			"Use files in '2013 Tirtl' and put into the '2013 Solvedex' data sources"
		);
		
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		
		File destinationFolder = null;
				
		// The second parameter is optional; without it destinationFolder stays null and the
		// command only reports.
		if(command.getParam(1, null) != null) {
			DataSource datasource2 = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(1));
			destinationFolder = datasource2.getProps().getSourceFolder();
        
		}
		
		DataSource datasource = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(0));
		
		File stationDIR = datasource.getProps().getSourceFolder();
		
		boolean putFilesInStationDirs = command.getParamAsBoolean(3, true);
		
		doTIRTLConvert(stationDIR, destinationFolder, putFilesInStationDirs, meter, consoleOut);
		 
		return null;
		
	}
	
	public void doTIRTLConvert(File dir, File output, boolean putFilesInStationDirs, WimnetProgressMeter meter, MonitorDisplay out)
			throws Exception {
		
		HashMap<String, TIRTLStationDailyData> stations = new HashMap<String, TIRTLStationDailyData>();

		meter.action("Searching for files", dir.getName());
		this.doTIRTLConvert(dir, stations, out);

		// A null output selects report mode. The console table is used when a display is given,
		// otherwise plain lines go to standard output.
		if (output == null) {
			if (out != null) {
				out.printHeaderRow(new String[] { "StationID", "Days", "Starting" });
				for (TIRTLStationDailyData dayData : stations.values())
					out.printBodyRow(dayData.stationID, dayData.days.size(),
							TimeUtils.formatDate(new Date(dayData.earliestDate)));
				out.printCloseTable();
			} else {
				for (TIRTLStationDailyData dayData : stations.values()) {
					System.out.println(dayData.stationID + " " + dayData.days.size());
				}
			}
		} else {
			meter.action("Converting files", stations.size());
			meter.setAddProgressUpdatesToHistory(false);
			meter.setProgressTarget(stations.size());
			

			int count = 0;
			TirtlReader2 decoder = new TirtlReader2();
			// Decoder options are set once, and the same reader is reused for every station and
			// day.
			decoder.options.CONVERT_NEGSPEED_TO_CHANNEL = true;
			decoder.options.setLoadPartialDays(true);
			for (TIRTLStationDailyData station : stations.values()) {
				// A fresh 100-slot lane count array is made per station and shared by all of that
				// station's day loads.
				int[] out_countInlanes100 = new int[100];
				
				for(Long day:station.days.keySet()) {
					TirtlRealtimeFilename fn = station.days.get(day);
					// Each load takes the folder where the day's file was found and every
					// 15-minute name derived from that file for the day.
					decoder.loadFromDir(station.dayDirs.get(day), fn.getAll15MinutesForDay(), out_countInlanes100);
				}
	
				meter.progress(count++);
			}
		}
	}
	
	private void doTIRTLConvert(File dir, HashMap<String, TIRTLStationDailyData> output, MonitorDisplay out)
			throws Exception {
		
		// Recurses into every subfolder, so files anywhere in the tree are collected into the same
		// map.
		for (File f : dir.listFiles()){
			
			if(f.isDirectory()){
				
				this.doTIRTLConvert(f, output, out);
			
			} else {
				try{
					// A name that TirtlRealtimeFilename cannot parse throws; the file name is
					// printed as an error and scanning carries on.
					TirtlRealtimeFilename fn = new TirtlRealtimeFilename(f.getName());
					TIRTLStationDailyData dayData = output.get(fn.stationID);
					if(dayData==null) {
						dayData = new TIRTLStationDailyData(fn.stationID);
						output.put(fn.stationID, dayData);
					}
					dayData.addDay(f.getParentFile(), fn);
				}catch(Exception ex){
					out.printError(f.getName());
				}
			}
		}
	}
	/**
	 * Per-station record of which days were seen, the first file name found for each day, and the
	 * folder it came from.
	 */
	class TIRTLStationDailyData{
		
		public final String stationID;
		
		private TIRTLStationDailyData(String sid){ stationID=sid; }
		
		@Override
		public int hashCode(){ return stationID.hashCode(); }
		
		private final HashMap<Long,TirtlRealtimeFilename> days = new HashMap<Long,TirtlRealtimeFilename>();
		private final HashMap<Long,File> dayDirs = new HashMap<Long,File>();
		/**
		 * Starts at Long.MAX_VALUE so the first added date always becomes the earliest.
		 */
		public long earliestDate = Long.MAX_VALUE;
		public File sourceDir;
		
		/**
		 * Returns false and changes nothing for a date already held, so only the first file seen
		 * for each day is kept. sourceDir tracks the folder of the most recently added new day.
		 */
		private boolean addDay(File dir, TirtlRealtimeFilename fileName){
			long date = fileName.toDate(); 
			if(!days.containsKey(date)) {
				days.put(date, fileName);
				dayDirs.put(date, dir);
				
				if(date < earliestDate){
					earliestDate = date;
				}
				sourceDir = dir;
				return true;
			}else{
				return false;
			}
			
		}
		
	}
	
}
