/*
 * Runs the "findduplicates" command, which searches stored traffic data for duplicate records and
 * prints the results to the console. doPerform maps the first parameter to a duplicate type, then
 * reads either station, year and month, or a flag for adding results to the station finder group,
 * and passes control to one finder method. Vehicle and tally checks stream records from a producer
 * through a DuplicateFinder chained to a PAURawDataWriter. Vehicle output is collected in a
 * temporary file and echoed at the end. Annual statistics and station-group checks print their
 * matches directly.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DuplicateFinder;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Possible checks:
 * -vehicle store check
 * -Tally store check
 * -Annual Statistical output duplicates using constraint
 * -Station group factor checks
 *
 */
public class FindDuplicateVehicles extends WellalinSystemCommand {

	public FindDuplicateVehicles() {
	}
	
	/**
	 * Registers the command as public and long-running, with no return value and logging turned
	 * off.
	 */
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "findduplicates";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Find duplicate records and display results as a PAU script file";
		result.returnValue = null;
		result.isLongRunning = true;
		result.shouldLog = false;
	}
	
	/**
	 * Documents two calling forms: a single-station form with datatype, stationid, year and month,
	 * and a form for all other types with an add-to-station-finder flag.
	 */
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.println("This command has two forms");
		
		out.printCommandSyntax(getCommand(), "datatype,stationid,year,month");
		// Only the types whose flag marks them as single-station (v and t) appear in this form's
		// datatype list.
		out.printHelpParameter("datatype", ParamRequiredStatus.always, "The type of record to check", null, EnumFindDuplicateType.getByCallingType(true));
		out.println("If you choose v, the station must be capable of storing vehicles, such as a WIM station");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station identifier");
		out.printHelpParameter("year", ParamRequiredStatus.notrequired, "Year for checking vehicle or tally records. The default is the current year.");
		out.printHelpParameter("month", ParamRequiredStatus.notrequired, "Month for checking vehicle or tally records. If left blank, check the entire year.");

		out.printExample(getCommand(), "v,034535,2012", "Find all vehicle record duplicates in station '034535' for 2012",null);
		
		out.printCommandSyntax(getCommand(), "datatype,addtostationfinder");
		// Lists every type whose flag is false, in declaration order: va, ta, a, r, s and x.
		out.printHelpParameter("datatype", ParamRequiredStatus.always, "The type of record to check", null, EnumFindDuplicateType.getByCallingType(false));
		out.printHelpParameter("addtostationfinder", ParamRequiredStatus.notrequired, "Determines whether to add the found records to your station finder group. This defaults to false.");
		out.printExample(getCommand(), EnumFindDuplicateType.ANNUALSTATISTIC.getId(), "Find all duplicated annual statistics", null);
		out.printExample(getCommand(), EnumFindDuplicateType.SEASONALFG.getId() + "," + "true", 
				"Find stations with assignments to more than one " + EnumFindDuplicateType.SEASONALFG.getDescription(),
				"Then add the stations to your station finder group");
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, final WimnetProgressMeter meter) throws Exception {

		// An exact id match wins; otherwise matching is by prefix and the enum is walked in
		// declaration order, so "vx" resolves to VEHICLE; an unmatched id makes the
		// command quietly do nothing.
		EnumFindDuplicateType type = EnumFindDuplicateType.fromID(command.getParam(0));
		if (type==null) {
			return null;
		}

		//Common params
		TrafficMonitoringStation station = null;
		int[] locIds = null;
		int year = TimeUtils.currentYear();
		int monthJanEq0 = -1;
		boolean addToStationFinder = false;

		// Single-station types take the station id as parameter 1. Year and month are read only
		// here, so va and ta always scan the whole current year.
		if ( type.isSingleStationBasedOrAll() ) {
			station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, command.getParam(1), true);
			locIds = station.getLoggingPositions().toArray();
			year = TimeUtils.currentYear();
			monthJanEq0 = -1;
			// A missing or non-numeric parameter throws, and the catch keeps the default, so
			// "v,034535" checks the current year.
			try { year = command.getParamAsInt(2); } catch(Exception e) { /*leave defaults*/ }
			// The month parameter is 1-based and is shifted to the calendar's zero-based form, so
			// "3" becomes 2 (March). The default of -1 means the whole year.
			try { monthJanEq0 = command.getParamAsInt(3) -1; } catch(Exception e) { /*leave defaults*/ }
		} else {
			// For station-less types, parameter 1 is read as a boolean and falls back to false.
			addToStationFinder = command.getParamAsBoolean(1, addToStationFinder);
		}

		// Every enum constant has a case, so each type that resolves reaches exactly one finder
		// method.
		switch (type) {
		
		case VEHICLE				:
			findDuplicateVehs(station.getClientID(), locIds, year, monthJanEq0, true, meter, consoleOut);
			break;
		case VEHICLEALL				:
			findDuplicateVehiclesAllStations(env.getUser(), addToStationFinder, year, monthJanEq0, true, meter, consoleOut);
			break;
		case TALLY					:
			findDuplicateTallies(station, year, monthJanEq0, true, meter, consoleOut);
			break;
		case TALLYALL				:
			findDuplicateTalliesAllStations(env.getUser(), addToStationFinder, year, monthJanEq0, true, meter, consoleOut);
			break;
		case ANNUALSTATISTIC		:
			findDuplicateAnnualStats(env.getUser(), meter, consoleOut);
			break;
		case PRIMARYREGION			:
			findDuplicatePR(env.getUser(), addToStationFinder, meter, consoleOut);
			break;
		case SEASONALFG				:
			findDuplicateSFG(env.getUser(), addToStationFinder, meter, consoleOut);
			break;
		case AXLEFG					:
			findDuplicateAFG(env.getUser(), addToStationFinder, meter, consoleOut);
			break;
		}


		return null;
	}
	
	/**
	 * Finds duplicate tallies at one station, with the PAU script written straight to the
	 * console's print writer.
	 */
	private void findDuplicateTallies(TrafficMonitoringStation station, int startYear, int monthJanEq0, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		
		DuplicateFinder df = new DuplicateFinder();
		df.setMode(1);
		df.setAlgorithm(true);
		PAURawDataWriter pau_export = new PAURawDataWriter();
		pau_export.setAddress(out.getPW());
		// Chains the writer after the finder, so whatever the finder emits reaches the PAU writer.
		df.join(pau_export);
		
		int durationMonths = 1;
		// A month of -1 becomes a 12-month span starting in January. For example, year 2012 gives
		// a window from 2012/1/1 to 2013/1/1. Month input 3 gives a window from March 1 to April
		// 1.
		if (monthJanEq0==-1) {
			durationMonths = 12; monthJanEq0 = 0;
		}
		pau_export.setOptions(true, addRemoveSwitch, "Remove duplicate tallies at station " + station.getClientID() + " for " + durationMonths + " months starting " + startYear + "/" + (monthJanEq0+1));
		
		
		GregorianCalendar from = TimeUtils.newCalendar(startYear, monthJanEq0, 1);
		long fromTime = from.getTimeInMillis();
		// Adding durationMonths to the start calendar gives the end instant, so the window always
		// begins on the first day of a month.
		from.add(GregorianCalendar.MONTH, durationMonths);
		long toTime = from.getTimeInMillis();
		
		pau_export.setOptions(true, addRemoveSwitch, null);
		try {
			findDuplicateTalliesBody(pau_export, df, station, fromTime, toTime, addRemoveSwitch, meter, out);
		} finally {
			df.close();
		}

	}
	
	/**
	 * Shared by the single-station and all-stations tally checks. The caller owns the finder and
	 * writer and must close the finder afterwards.
	 */
	private void findDuplicateTalliesBody(PAURawDataWriter pau_export, DuplicateFinder df, TrafficMonitoringStation station, long fromTime, long toTime, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {

		PsVehicleTallies.PsExportTallies exp = super.getService().getPs().getPsVehicleTallies().getProducer(station, meter);
		// Initialises the finder before any tallies are pushed into it.
		df.init(null);
		
		// Pushes the station's tallies for the time window into the finder, which forwards its
		// output to the PAU writer.
		exp.getTallies(fromTime, toTime, false, "numvehs", false, df);

		// The count comes from the writer's running summary, not from the finder.
		pau_export.printComment("Number of duplicates found: " + pau_export.getSummary().numberTalliesOut);
	}
	
	/**
	 * Runs the tally check at every station, using one finder and one writer for all of them.
	 */
	private void findDuplicateTalliesAllStations(User user, boolean addToStationFinder, int startYear, int monthJanEq0, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		
		DuplicateFinder df = new DuplicateFinder();
		df.setMode(1);
		df.setAlgorithm(true);
		PAURawDataWriter pau_export = new PAURawDataWriter();
		pau_export.setAddress(out.getPW());
		df.join(pau_export);
		
		int durationMonths = 1;
		if (monthJanEq0==-1) {
			durationMonths = 12; monthJanEq0 = 0;
		}
		pau_export.setOptions(true, addRemoveSwitch, "Remove duplicate tallies at all stations for " + durationMonths + " months starting " + startYear + "/" + (monthJanEq0+1));
		
		
		GregorianCalendar from = TimeUtils.newCalendar(startYear, monthJanEq0, 1);
		long fromTime = from.getTimeInMillis();
		from.add(GregorianCalendar.MONTH, durationMonths);
		long toTime = from.getTimeInMillis();
		
		pau_export.setOptions(true, addRemoveSwitch, null);

		StationList sl = new StationList();
		// Fills the list with all stations before the loop starts.
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, true, -1, sl);
		try {
			for (TrafficMonitoringStation station : sl) {
				findDuplicateTalliesBody(pau_export, df, station, fromTime, toTime, addRemoveSwitch, meter, out);
			}
		} finally {
			df.close();
		}

	}
	
	/**
	 * Checks a station's vehicles one logging position at a time and collects the results in a
	 * temporary .pau file. The file is then copied to the console.
	 */
	private void findDuplicateVehs(String stationId, int[] locIds, int startYear, int monthJanEq0, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		int durationMonths = 1;
		if (monthJanEq0==-1) {
			durationMonths = 12; monthJanEq0 = 0;
		}
		
		PAURawDataWriter pau_export = new PAURawDataWriter();
		// The temporary file is created in the service's configured temp directory.
		File tempPAUFile = File.createTempFile("duplicates", ".pau", new File(super.getService().getConfiguration().getTempDir()));
		// Writes the script header (title and description) to the temporary file. The writer is
		// then closed so the body can reopen the file in append mode.
		pau_export.initAddress(tempPAUFile, 
				"Find Duplicate Check", 
				"Remove duplicate vehicles at station " + stationId + " for " + durationMonths + " months starting " + startYear + "/" + (monthJanEq0+1), 
				null);
		pau_export.setOptions(true, addRemoveSwitch, null);
		pau_export.close();
		
		
		GregorianCalendar from = TimeUtils.newCalendar(startYear, monthJanEq0, 1);
		long fromTime = from.getTimeInMillis();
		from.add(GregorianCalendar.MONTH, durationMonths);
		long toTime = from.getTimeInMillis();
		
		findDuplicateVehsBody(pau_export, tempPAUFile, locIds, fromTime, toTime, addRemoveSwitch, meter, out);
		
		BufferedReader fis = new BufferedReader(new FileReader(tempPAUFile));
		try {
			// Copies the temporary file to the console line by line.
			while (fis.ready()) {
				out.println(fis.readLine());
			}
		} finally {
			fis.close();
			// The temporary file is deleted even if copying it fails.
			tempPAUFile.delete();
		}
	}
	
	/**
	 * Each logging position gets a new writer, which appends to the temporary file, and a new
	 * finder. Each finder is closed before the next position is processed.
	 */
	private void findDuplicateVehsBody(PAURawDataWriter pau_export, File tempPAUFile, int[] locIds, long fromTime, long toTime, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {

		PsVehicle.PsExportVehicle psExport;
		int totalVehs = 0;
		
		for (int i=0; i<locIds.length; i++) {
			
			pau_export = new PAURawDataWriter();
			pau_export.setAppend(true);
			pau_export.setAddress(tempPAUFile);
			pau_export.setOptions(true, addRemoveSwitch, null);
			pau_export.init((TrafficMonitoringStation)null);

			psExport = super.getService().getPs().getPsVehicle().getProducer(locIds[i], meter);
			
			DuplicateFinder df = new DuplicateFinder();
			df.setMode(1);
			df.setAlgorithm(true);
			df.join(pau_export);
			try {
				// Resets the per-position vehicle count so that totalVehs adds up each position
				// exactly once.
				pau_export.getSummary().numberVehiclesOut = 0;
				// Streams the position's vehicles for the window into the finder. The -1 arguments
				// are passed as given.
				psExport.produceFromLocation(fromTime, toTime, -1, -1, -1, -1, false, -1, df);
				totalVehs += pau_export.getSummary().numberVehiclesOut;
				// The total is written as a comment only after the last position. With no logging
				// positions, no count line appears.
				if (i==(locIds.length-1)) {
					//finished
					pau_export.printComment("Number of duplicates found: " + totalVehs);
				}
			} finally {
				df.close();
			}

		}
	}

	/**
	 * Writes one header, then runs the per-position vehicle check for every station into the same
	 * temporary file. Each station adds its own "Number of duplicates found" comment.
	 */
	private void findDuplicateVehiclesAllStations(User user, boolean addToStationFinder, int startYear, int monthJanEq0, boolean addRemoveSwitch, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		
		int durationMonths = 1;
		if (monthJanEq0==-1) {
			durationMonths = 12; monthJanEq0 = 0;
		}
		
		PAURawDataWriter pau_export = new PAURawDataWriter();
		File tempPAUFile = File.createTempFile("duplicates", ".pau", new File(super.getService().getConfiguration().getTempDir()));
		pau_export.initAddress(tempPAUFile, 
				"Find Duplicate Check", 
				"Remove duplicate vehicles at all stations for " + durationMonths + " months starting " + startYear + "/" + (monthJanEq0+1), 
				null);
		pau_export.setOptions(true, addRemoveSwitch, null);
		pau_export.close();
		
		
		GregorianCalendar from = TimeUtils.newCalendar(startYear, monthJanEq0, 1);
		long fromTime = from.getTimeInMillis();
		from.add(GregorianCalendar.MONTH, durationMonths);
		long toTime = from.getTimeInMillis();
		
		StationList sl = new StationList();
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, true, -1, sl);
		for (TrafficMonitoringStation tms : sl) {
			findDuplicateVehsBody(pau_export, tempPAUFile, tms.getLoggingPositions().toArray(), fromTime, toTime, addRemoveSwitch, meter, out);
		}

		
		BufferedReader fis = new BufferedReader(new FileReader(tempPAUFile));
		try {
			while (fis.ready()) {
				out.println(fis.readLine());
			}
		} finally {
			fis.close();
			tempPAUFile.delete();
		}
	}
	
	/**
	 * Asks the publications store for annual statistics records that duplicate its constraint.
	 * Each match is printed through DuplicateAnnualStatsConsumer.
	 */
	private void findDuplicateAnnualStats(User user, WimnetProgressMeter meter, MonitorDisplay pw) throws Exception {
		
		PsPublications psPubs = super.getService().getPs().getPsPublications();
		PAURawDataWriter pau_export = new PAURawDataWriter();
		pau_export.setAddress(pw);
		DuplicateAnnualStatsConsumer output = new DuplicateAnnualStatsConsumer(pw);
		
		psPubs.findAnnualStatsConstraintDuplicate(user, output);
	}
	
	/**
	 * Primary region, seasonal factor group and axle factor group checks differ only in the
	 * station group category they pass on.
	 */
	private void findDuplicatePR(User user, boolean addToStationFinder, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		this.findDuplicateStationGroupType(user, StationGroupCategory.regn, addToStationFinder, meter, out);
	}
	
	private void findDuplicateSFG(User user, boolean addToStationFinder, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		this.findDuplicateStationGroupType(user, StationGroupCategory.pattn, addToStationFinder, meter, out);
	}

	private void findDuplicateAFG(User user, boolean addToStationFinder, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		this.findDuplicateStationGroupType(user, StationGroupCategory.patta, addToStationFinder, meter, out);
	}
	
	/**
	 * Finds stations with at least two assignments to groups of the given category. It then either
	 * adds them to the user's station finder group or lists them.
	 */
	private void findDuplicateStationGroupType(User user, StationGroupCategory category, boolean addToStationFinder, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
		List<PsSiteGroup.StationStationGroup> ssgList = super.getService().getPs().getPsSitegroup().getStationsWithMinAssignmentsToGroupCategory(category , 2);
		if (addToStationFinder) {
			int[] siteids = new int[ssgList.size()];
			for (int i=0; i<ssgList.size(); i++) {
				siteids[i] = ssgList.get(i).getSiteId();
			}
			PrivateStationGroupManager psgm = super.getService().newPrivateStationGroupManager(user);
			// Passes true when fetching the user's station finder group. Every found site is added
			// to it with the comment "Duplicate " followed by the category id.
			SiteGroup sg = psgm.getForStationFinder(true);
			String comment = "Duplicate " + category.getId();
			super.getService().getPs().getPsSitegroup().addStationsToGroup(user, siteids, sg.getName(), comment, null);
			out.println(siteids.length + " stations added to " + sg.getDescription());
		} else {
			for (PsSiteGroup.StationStationGroup ssg : ssgList) {
				// Prints each station's site id followed by its reason, or "None found" when the
				// list is empty.
				out.println(ssg.getSiteId() + " " + ssg.getReason());
			}
			if (ssgList.size() == 0) {
				out.println("None found");
			}
		}
	}
	
	/**
	 * A filter sink that prints each annual publication lane record it receives as one
	 * comma-separated line: id, year, station id, locid and property.
	 */
	private class DuplicateAnnualStatsConsumer extends VehicleFilter {
		
		private MonitorDisplay pw;

		public DuplicateAnnualStatsConsumer(MonitorDisplay pw) {
			this.pw = pw;
		}

		/**
		 * Objects of other types are ignored. The method returns true for every object.
		 */
		@Override
		protected boolean doFilterOther(Object object)
				throws Exception {
			
			if (object instanceof AnnualPublicationLaneRecord) {
				pw.println(constraintToString((AnnualPublicationLaneRecord)object));
			}
			
			return true;
		}
		
		private String constraintToString(AnnualPublicationLaneRecord record) {
			String delim = ",";
			return (record.id + delim + 
					record.year + delim +
					record.getStationId() + delim +
					record.locid + delim +
					record.property);
		}
		
	}
	
	/**
	 * The duplicate types the command accepts. The boolean marks the types that take station, year
	 * and month parameters.
	 */
	private enum EnumFindDuplicateType implements NameDescriptionInterface {
		
		VEHICLE				("v", "Vehicle", true),
		VEHICLEALL			("va", "Vehicles at all station", false),
		TALLY				("t", "Tally", true),
		TALLYALL			("ta", "Tallies at all station", false),
		ANNUALSTATISTIC		("a", "Annual Statistic", false),
		PRIMARYREGION		("r", "Primary Region", false), 
		SEASONALFG			("s", "Seasonal Factor Group", false), 
		AXLEFG				("x", "Axle/Class Factor Group", false);
		
		private boolean singleStationBasedOrAll;
		
		private String id;
		private String desc;
		
		EnumFindDuplicateType(String id, String desc, boolean singleStationBasedOrAll) {
			this.id = id;
			this.desc = desc;
			this.singleStationBasedOrAll = singleStationBasedOrAll;
		}
		
		public String getId() {
			return id;
		}

		public String getDescription() {
			return desc;
		}

		/**
		 * Returns the constant whose id equals the value, or else the first constant whose id is a
		 * prefix of the value, in declaration order. A null
		 * value throws rather than returning null.
		 */
		public static EnumFindDuplicateType fromID(String value) {
			for (EnumFindDuplicateType result : values()) {
				if (value.equals(result.id)) {
					return result;
				}
			}
			for (EnumFindDuplicateType result : values()) {
				if (value.startsWith(result.id)) {
					return result;
				}
			}
			return null;
		}
		
		public boolean isSingleStationBasedOrAll() {
			return singleStationBasedOrAll;
		}

		/**
		 * Returns the constants whose flag matches, in declaration order. The help text uses this
		 * to list the valid datatypes for each form.
		 */
		public static EnumFindDuplicateType[] getByCallingType(boolean singleStationBasedOrAll) {
			ArrayList <EnumFindDuplicateType> arr = new ArrayList <EnumFindDuplicateType>();
			for (EnumFindDuplicateType st : EnumFindDuplicateType.values()) {
				if (st.singleStationBasedOrAll == singleStationBasedOrAll) {
					arr.add(st);
				}
			}
			EnumFindDuplicateType[] result = new EnumFindDuplicateType[arr.size()];
			arr.toArray(result);
			return result;
		}
	}

}
