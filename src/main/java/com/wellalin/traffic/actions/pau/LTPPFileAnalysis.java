/*
 * Implements the "ltpp" command, which branches on its first parameter into one of three paths.
 * The directory options resolve a data loader path and then list, tabulate or convert the LTPP
 * files found there. The two WIM conversions read each card 7 file through Card7Data and write
 * either delimited per-vehicle text or a GC raw traffic file into an "out" subdirectory. The
 * extract option runs an FHWA submittal over a station group while holding the data loader lock.
 * The compare option diffs a station card file against another file or against a station group's
 * stations, and writes an HTML report into the user's export cache.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.fhwa.FHWAC7Reader;
import com.caldelin.wim.fhwa.LTPPFilename;
import com.caldelin.wim.fhwa.TMGHTMLFormatter;
import com.caldelin.wim.fhwa.TMG_StationDifferenceFinder;
import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._FHWADataSubmittal;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.filters.VehicleDelimitedWriter;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LTPPFileAnalysis extends WellalinSystemCommand {
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "ltpp";
		result.summaryInfo = "Manage LTPP files";
		result.contextInfo = "List or convert LTPP files under a data loader directory";
		result.returnValue = "Number of files";
		result.isLongRunning = true;
		result.shouldLog = true;
		// The string returned by doPerform is printed when the command completes; for directory
		// options it is the count of matched files.
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(LTPPOptions.values(), true);
		
		// This first syntax covers the directory-based options; the optional third value is read
		// as parameter 2 in doPerform and becomes the per-day/per-station switch for the
		// conversions.
		out.printCommandSyntax(getCommand(), "option,directory");
		out.printHelpParameter("option", ParamRequiredStatus.always, "Function selector", null, LTPPOptions.values());
		out.printExample(getCommand(), LTPPOptions.listall+",tsdl://ltpp/2007", "List all LTPP files under data loader directory '/ltpp/2007'", null);
		out.printExample(getCommand(), LTPPOptions.listwim2+",tsdl://ltpp/2012", "List just WIM files under data loader directory '/ltpp/2012'", null);
		out.printExample(getCommand(), LTPPOptions.convertwim+",tsdl://ltpp/2012,false", "Convert all files under data loader directory '/ltpp/2012'", "Files in the same station are combined");
		
		out.printCommandSyntax(getCommand(), LTPPOptions.extractsubmittal + ",stationgroup,year,tfVol,tfClass,tfWIM,designlaneonly");
		out.printHelpConstant(LTPPOptions.extractsubmittal, null);
		out.printHelpParameter("stationgroup", ParamRequiredStatus.always, "Station group description");
		out.printHelpParameter("year", ParamRequiredStatus.always, "Year of analysis");
		out.printHelpParameter("tfVol", ParamRequiredStatus.notrequired, "Time filter - Volume. Use '" + DEFAULT + "' for the default volume filter");
		out.printHelpParameter("tfClass", ParamRequiredStatus.notrequired, "Time filter - Class. Use '" + DEFAULT + "' for the default class filter");
		out.printHelpParameter("tfWIM", ParamRequiredStatus.notrequired, "Time filter - Weight. Use '" + DEFAULT + "' for the default WIM filter");
		out.printHelpParameterAsBoolean("designlaneonly", ParamRequiredStatus.notrequired, "Whether to extract just the LTPP design lane from each station record", "Extract design lane only", "Extract all lanes (default)");
		out.printExample(getCommand(), LTPPOptions.extractsubmittal+",LTPP Stations,2014,DEFAULT,DEFAULT,DEFAULT,false", "Extract data from 2014 in the 'LTPP Stations' station group using the default time filters", null);

		out.printCommandSyntax(getCommand(), LTPPOptions.comparestationcards + ",leftfile,rightfile");
		out.printHelpConstant(LTPPOptions.comparestationcards, null);
		out.printHelpParameter("leftfile", ParamRequiredStatus.always, "Left side file to compare");
		out.printHelpParameter("rightfile", ParamRequiredStatus.always, "Right side file to compare. This may also be the description of a station group");
		out.printHelpParameterAsBoolean("use2013field7", ParamRequiredStatus.notrequired, "Choose how to compare field 7. Defaults to true", "Use 2013 Field 7 format (E.g. 1R)", "Use 2001 Field 7 (E.g. 01)");
		out.printExample(getCommand(), LTPPOptions.comparestationcards + ",tsdl://file1.STA,tsdl://file2.STA", "Compares two files", "Result will be put in the uer's download directory");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		//get params
		LTPPOptions ltppoption = LTPPOptions.valueOf(command.getParam(0, LTPPOptions.listall.name()));
		int result = 0;
		if (ltppoption==LTPPOptions.extractsubmittal) {
			// Parameter positions for extraction are: 1 group description, 2 year, 3 to 5 the time
			// filters, 6 the design-lane flag (default false).
			boolean onlyOutputLTPPLane = command.getParamAsBoolean(6, false);
			// The QA filter and month are fixed here because the command has no parameters for
			// them.
			String qafilter = null;
			int MONTH = -1;
			result = extractSubmittal(command.getParam(1), command.getParamAsInt(2), MONTH, onlyOutputLTPPLane, command.getParam(3,null), command.getParam(4,null), command.getParam(5,null), qafilter, out, meter);
		}
		else if (ltppoption==LTPPOptions.comparestationcards) {
			TrafficServerDirectoryOffset left = new TrafficServerDirectoryOffset(super.getService(), command.getParam(1));
			TrafficServerDirectoryOffset right = new TrafficServerDirectoryOffset(super.getService(), command.getParam(2));
			boolean field7_use2013Or2001 = command.getParamAsBoolean(3, true);
			File htmlResultFile = null;
			// When the second parameter resolves to an existing file, the comparison is file to
			// file; otherwise the same text is treated as a station group description.
			if (right.getAbsoluteFile().exists()) {
				//compare file to file
				htmlResultFile = compareStationCardsFromFile(env.getUser().getName(), left.getAbsoluteFile(), right.getAbsoluteFile(), field7_use2013Or2001, out);
			}
			else {
				int stateCode = 0;
				SiteGroup group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(2));
				try {
					// The state code is passed to the group-based difference finder; if reading it
					// throws, the command prints an error and returns "0" without comparing.
					stateCode = super.getService().getConfiguration().getProgramOptions().getStateAsInt();
				}
				catch (Exception ex) {
					//probably stateCode not specified in the program options
					out.printError("Group not found: " + command.getParam(2));
					return "0";
				}
				htmlResultFile = compareStationCardsFromStationGroup(env.getUser().getName(), left.getAbsoluteFile(), group, stateCode, field7_use2013Or2001, out, meter);
			}
			// Prints the cache item directory name followed by the report file name, which is
			// stationdiff.html.
			out.println(htmlResultFile.getParentFile().getName() + "/" + htmlResultFile.getName());
		}
		else {
			TrafficServerDirectoryOffset tsdl = new TrafficServerDirectoryOffset(super.getService(), command.getParam(1));
			// Defaults to true; a true value writes one CSV per station per date, while false
			// appends every file of a station into one CSV.
			boolean appendMode = command.getParamAsBoolean(2, true);
			result = doLTPPProcessDir(tsdl.getAbsoluteFile(), ltppoption, appendMode, env.getUnits(), out, meter);
		}
		// The compare branch never changes result, so it always reports 0.
		return Integer.toString(result);
	}

	
	//VARIABLES AND SETTINGS
	private String DEFAULT = "DEFAULT";
	
	//FUNCTIONALITY
	private int extractSubmittal(String stationGroupDesc, int year, int month, boolean onlyOutputLTPPLane, String timefiltervol, String timefilterclass, String timefilterwim, String qafilter, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(stationGroupDesc);
		_FHWADataSubmittal submittal = new _FHWADataSubmittal();
		getService().getLockManager().lock(LockableOperation.dataloader, null, meter);
		try {
			HashMap<String, String> allParams = new HashMap<String, String>();
			// The defaults must be applied first, so that the two set calls below override them
			// rather than being overwritten.
			_FHWADataSubmittal.FHWADataSubmitParams.setLTPPDefaults(allParams);
			
			_FHWADataSubmittal.FHWADataSubmitParams.output_filenameconv.set(allParams, "card");
			_FHWADataSubmittal.FHWADataSubmitParams.output_ltpplane.set(allParams, onlyOutputLTPPLane);
			
			String tfVol = getTimeFilterName(timefiltervol, 'v');
			String tfClass = getTimeFilterName(timefilterclass, 'c');
			String tfWIM = getTimeFilterName(timefilterwim, 'w');
			submittal.doProcess(getService().getApplication(), meter.getUser(), sg, tfVol, tfClass, tfWIM, qafilter, year, month, allParams, meter);
		}
		finally {
			getService().getLockManager().unlock(LockableOperation.dataloader, null);
		}
		return 12;
	}
	
	/**
	 * A null argument stays null. "DEFAULT" in any case maps to the configured default filter for
	 * the v, c or w kind; any other text is looked up by description and that filter's name is
	 * returned. For example, "default" with 'c' gives getTimeFilter_CLASS(). "DEFAULT" with any
	 * other character falls through to a description lookup.
	 */
	private String getTimeFilterName(String input_desc_or_default, char vcw) throws Exception {
		if (input_desc_or_default==null) return null;
		if (input_desc_or_default.equalsIgnoreCase(DEFAULT)) {
			if (vcw=='v') return super.getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
			else if (vcw=='c') return super.getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_CLASS();
			else if (vcw=='w') return super.getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_WIM();
		}
		return super.getService().getPs().getPsTimeFilters().getGroupByDescription(input_desc_or_default).getName();
	}
	
	/**
	 * Each case stores the matched files, so the return value is the number of files handled. The
	 * extract and compare options reach no case, leaving files null, so the result is 0.
	 */
	private int doLTPPProcessDir(File dir, LTPPOptions ltppoption, boolean oneFilePerDayOrStation, UnitFormatter uf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		File[] files = null;
		switch (ltppoption) {
		case listall: {
			files = dir.listFiles(LTPPFilename.newFilter());
			listLTPPFiles(files, uf, out);
			break; 
		}
		case listclass: {
			// The class and WIM listings use the same filter factory with a different boolean flag
			// set; listwim2 and convertWIM reuse the WIM form.
			files = dir.listFiles(LTPPFilename.newFilter(null, false, true, false));
			listLTPPFiles(files, uf, out);
			break; 
		}
		case listwim: {
			files = dir.listFiles(LTPPFilename.newFilter(null, false, false, true));
			listLTPPFiles(files, uf, out);
			break; 
		}
		case tabulate: {
			files = dir.listFiles(LTPPFilename.newFilter());
			tabulateLTPPFiles(files, out);
			break;
		}
		case listwim2: {
			files = listWIM2(dir, uf, out, meter);
			break;
		}
		case convertwim: {
			File outDir = new File(dir, "out");
			// The result of mkdir is ignored, so an existing "out" directory is simply reused.
			outDir.mkdir();
			files = convertWIM(dir, outDir, oneFilePerDayOrStation, true, uf, out, meter);
			break; 
		}
		case convertwimgc: {
			File outDir = new File(dir, "out");
			outDir.mkdir();
			files = convertWIM(dir, outDir, oneFilePerDayOrStation, false, uf, out, meter);
			break; 
		}
		}
		// Guards the options that never assign files.
		return files!=null ? files.length : 0;
	}
	
	/**
	 * Builds one counter per station code, incrementing the slot given by the file's data type
	 * ordinal. The counters are then printed sorted by code, with slots 0, 1 and 2 under the Vol,
	 * Class and Weight headings. For example, files for station A of types 0 and 2 and a file for
	 * B of type 1 give rows A 1,0,1 and B 0,1,0.
	 */
	private void tabulateLTPPFiles(File[] files, MonitorDisplay out) throws Exception {
		// One parser is reused for every file; fromString overwrites its fields, and each value is
		// read before the next iteration.
		LTPPFilename ltppFile = new LTPPFilename();
		HashMap<String, LTPPCountByStationCode> counters = new HashMap<String, LTPPCountByStationCode>();
		//accumulate counts in a hash
		for (File f : files) {
			ltppFile.fromString(f.getName());
			LTPPCountByStationCode counter = counters.get(ltppFile.stationCode());
			if (counter==null) {
				counter = new LTPPCountByStationCode(ltppFile.stationCode());
				counters.put(counter.stationCode, counter);
			}
			counter.countVCW[ltppFile.getDataType().ordinal()]++;
		}
		//sort by station code
		List<String> sortedCodes = new ArrayList<String>();
		for (String code: counters.keySet()) sortedCodes.add(code);
		// Keys are sorted in natural String order so the report rows come out ordered by station
		// code.
		Collections.sort(sortedCodes);
		
		//write out report
		out.printHeaderRow(new Object[] {"Station", "Vol", "Class", "Weight"});
		for (String code : sortedCodes) {
			LTPPCountByStationCode counter = counters.get(code);
			out.printBodyRow(new Object[] {counter.stationCode, Integer.valueOf(counter.countVCW[0]), Integer.valueOf(counter.countVCW[1]), Integer.valueOf(counter.countVCW[2])});
		}
		out.printCloseTable();
	}
	
	private void listLTPPFiles(File[] files, UnitFormatter uf, MonitorDisplay out) throws Exception {
		LTPPFilename ltppFile = new LTPPFilename();
		out.printHeaderRow(new Object[] {"File", "Station", "Date", "File length", "Type"});
		for (File f : files) {
			ltppFile.fromString(f.getName());
			out.printBodyRow(new Object[] {ltppFile.toString(), ltppFile.stationCode(), uf.formatDate(ltppFile.getDate()), Long.valueOf(f.length()), ltppFile.dataType});
		}
		out.printCloseTable();
	}
	
	/**
	 * Fully loads each WIM file just to count its objects. The progress target is the file count
	 * and advances once per file, without adding each update to the history.
	 */
	private File[] listWIM2(File dir, UnitFormatter uf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		File[] files = dir.listFiles(LTPPFilename.newFilter(null, false, false, true));
		meter.setProgressTarget(files.length);
		meter.setAddProgressUpdatesToHistory(false);
		int i = 1;
		out.printHeaderRow(new Object[] {"File", "Station", "Date", "File length", "Vehicles"});
		for (File f : files) {
			// A new parser per file here, unlike the shared one in the listing methods.
			LTPPFilename ltppFile = new LTPPFilename();
			ltppFile.fromString(f.getName());
			FHWAC7Reader reader = new FHWAC7Reader();
			List<WimnetObject> vehiclesInFile = new ArrayList<WimnetObject>();
			reader.load(f, vehiclesInFile);
			out.printBodyRow(new Object[] {f.getName(), ltppFile.stationCode(), uf.formatDate(ltppFile.getDate()), Long.valueOf(f.length()), Integer.valueOf(vehiclesInFile.size()) });
			meter.progress(i++);
		}
		out.printCloseTable();
		return files;
	}
	
	/**
	 * Each file is parsed and loaded once through Card7Data, its row is printed, and then it is
	 * converted. A true csvOrGC means delimited CSV output and false means GC output.
	 */
	private File[] convertWIM(File inputDir, File outDir, boolean oneFilePerDayOrStation, boolean csvOrGC, UnitFormatter uf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		File[] files = inputDir.listFiles(LTPPFilename.newFilter(null, false, false, true));
		meter.setProgressTarget(files.length);
		meter.setAddProgressUpdatesToHistory(false);
		int fileCounter = 1;
		out.printHeaderRow(new Object[] {"File", "Station", "Date", "File length", "Vehicles"});
		for (File f : files) {
			Card7Data ltppFile = new Card7Data(f);
			out.printBodyRow(new Object[] {f.getName(), ltppFile.stationCode(), uf.formatDate(ltppFile.getDate()), Long.valueOf(f.length()), Integer.valueOf(ltppFile.vehiclesInFile.size()) });
			if (csvOrGC) convertToWimnetCSV(ltppFile, oneFilePerDayOrStation, outDir);
			else convertToGC(ltppFile, outDir);
			meter.progress(fileCounter++);
		}
		out.printCloseTable();
		return files;
	}
	
	/**
	 * Holds the filename fields parsed from the file name, together with every object loaded from
	 * the file and the station the reader returned. All three fields are fixed in the constructor.
	 */
	static class Card7Data extends LTPPFilename  {
		public final File sourceFile;
		public final List<WimnetObject> vehiclesInFile;
		public final TrafficMonitoringStation station;
		
		private Card7Data(File f) throws Exception {
			super.fromString(f.getName());
			sourceFile = f;
			vehiclesInFile = new ArrayList<WimnetObject>();
			FHWAC7Reader reader = new FHWAC7Reader();
			// load fills vehiclesInFile and returns a result whose site becomes the station used
			// for output headers.
			station = reader.load(f, vehiclesInFile).getSite();
		}
	}
	
	/**
	 * A static method that can be called to perform a conversion of LTPP data to GC format.
	 * @param inputLTPPWCardFile
	 * @param outputDir
	 * @return The GC output file
	 */
	public static File convertLTPPCard7ToGC(File inputLTPPWCardFile, File outputDir) throws Exception {
		// Entry point for callers outside the command: it creates a fresh command instance only to
		// reach convertToGC.
		LTPPFileAnalysis analysis = new LTPPFileAnalysis();
		return analysis.convertToGC(new Card7Data(inputLTPPWCardFile), outputDir);
	}
	
	/**
	 * Builds PRN data for the file's station, records the source file, and adds only the Vehicle
	 * objects. It then names the output from the station code and the start time, and writes it
	 * into outDir.
	 */
	private File convertToGC(Card7Data ltppFile, File outDir) throws Exception {
		WellalinPRNData d = WellalinPRNData.forPVR(ltppFile.station, super.getService());
		//copy over stuff from the input file to the output
		d.header.F.FV.addSourceFile(ltppFile.sourceFile);
		//add the vehicles
		for (WimnetObject o : ltppFile.vehiclesInFile) {
			if (o instanceof Vehicle) d.addVehicle((Vehicle)o);
		}
		//write out GC prn file
		d.setStationStartStopFromObservations();
		RawTrafficDataFilename fn = new RawTrafficDataFilename();
		fn.setStationID(ltppFile.stationCode());
		fn.setStartDate(TimeUtils.newCalendar(d.header.S.SR.getStartTime()));
		File result = new File(outDir, fn.toString());
		RawTrafficDataFileTXTEncoder.writeData(result, d);
		return result;
	}
	
	/**
	 * Per-day mode writes a separate station_date.txt for each input file. Per-station mode writes
	 * station.txt in append mode, so a station's files on two dates accumulate in one file rather
	 * than in two.
	 */
	private File convertToWimnetCSV(Card7Data ltppFile, boolean oneFilePerDayOrStation, File outDir) throws Exception {
		VehicleDelimitedWriter writer = new VehicleDelimitedWriter();
		File outputFile = null;
		if (oneFilePerDayOrStation) {
			outputFile = new File(outDir, ltppFile.stationCode() + "_" + ltppFile.getDateString() + ".txt");
		}
		else {
			outputFile = new File(outDir, ltppFile.stationCode() + ".txt");
			writer.setAppend(true);
		}
		try {
			writer.setAddress(outputFile);
			writer.init(ltppFile.station);
			for (WimnetObject o : ltppFile.vehiclesInFile) {
				if (o instanceof Vehicle) writer.consume((Vehicle)o);
			}
		}
		finally {
			// Closing in finally releases the output file even when init or consume throws.
			writer.close();
		}
		return outputFile;
	}
	
	private File compareStationCardsFromFile(String userName, File left, File right, boolean field7_use2013Or2001, MonitorDisplay out) throws Exception {
		TMG_StationDifferenceFinder finder = new TMG_StationDifferenceFinder(left, right);
		return compareStationCards(userName, finder, field7_use2013Or2001, out);
	}

	/**
	 * Loads the group's stations into a StationList and compares them with the left file, using
	 * the state code.
	 */
	private File compareStationCardsFromStationGroup(String userName, File left, SiteGroup group, int stateCode, boolean field7_use2013Or2001, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		StationList right = new StationList(); 
		meter.action("Getting stations", group.getDescription());
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, group.getName(), true, true, -1, right);
		TMG_StationDifferenceFinder finder = new TMG_StationDifferenceFinder(left, right, stateCode);
		return compareStationCards(userName, finder, field7_use2013Or2001, out);
	}
	
	private File compareStationCards(String userName, TMG_StationDifferenceFinder finder, boolean field7_use2013Or2001, MonitorDisplay out) throws Exception {
		//create a directory in user space to hold the result
		long uniqueID = getService().uniqueId();
		File cacheItemDir = getService().getReporter().getCache().newExportUserDataCacheItem(userName, uniqueID).getReportDir(); 
		File output = new File(cacheItemDir, "stationdiff.html");
		//create html report
		TMGHTMLFormatter formatter = new TMGHTMLFormatter();
		// Must be set before printing, since it controls how field 7 is compared in the report.
		formatter.field7_use2013Or2001 = field7_use2013Or2001;
		formatter.printDiffAsHTML(finder, output);
		
		//also display as a table, including PAU Script in the cell
		out.printHeaderRow(new String[] {"TMG ID", "Traffic Server ID", "CMD"});
		// Each row pairs the TMG station id with the Traffic Server id and the
		// set-station-property script derived from the same difference finder.
		List<TMGHTMLFormatter.PAULine> paus = formatter.convertDiffToPAU(finder);
		for (TMGHTMLFormatter.PAULine pauLine : paus) {
			out.printBodyRow(new String[] {pauLine.tmgStationID, pauLine.trafficServerStationID, pauLine.setStationProp});
		}
		out.printCloseTable();
		
		return output;
	}
	
	 
	//HELPER ENUM AND CLASSES
	private static enum LTPPOptions implements NameDescriptionInterface {
		listall("List all files"),
		listclass("List only class data files"),
		listwim("List only WIM data files"),
		tabulate("Create a table showing the count of each data type"),
		listwim2("List WIM data files and show how many vehicles are in each"),
		convertwim("Convert WIM data into Wellalin per-vehicle CSV format"),
		convertwimgc("Convert WIM data into SOLVEDEX per-vehicl format"),
		extractsubmittal("Extract LTPP data for a given time period in a submittal format"),
		comparestationcards("Compare two station cards");
		
		private String desc;
		private LTPPOptions(String d) { desc = d; }
		@Override public String getId() { return name(); }
		@Override public String getDescription() { return desc; }
		
		public static LTPPOptions[] getDirectoryBasedFunctions() {
			LTPPOptions[] result = new LTPPOptions[6];
			result[0] = listall;
			result[1] = listclass;
			result[2] = listwim;
			result[3] = tabulate;
			result[4] = listwim2;
			result[5] = listwim2;
			return result;
		}
	}
	
	private class LTPPCountByStationCode implements Comparable<LTPPCountByStationCode> {
		public final String stationCode;
		/**
		 * Three slots, indexed by data type ordinal and printed as Vol, Class and Weight.
		 */
		public final int[] countVCW = new int[3];
		private LTPPCountByStationCode(String stCd) { this.stationCode = stCd; }
		@Override public int compareTo(LTPPCountByStationCode o) { return stationCode.compareTo(o.stationCode); }
		@Override public int hashCode() { return stationCode.hashCode(); }
		@Override public boolean equals(Object o) {
			if (o instanceof LTPPCountByStationCode) {
				LTPPCountByStationCode c = (LTPPCountByStationCode)o;
				return stationCode.equals(c.stationCode);
			}
			if (o instanceof String) return stationCode.equals(o.toString());
			return false;
		}
	}
}
