/*
 * Holds the compatibility and feature switches for the traffic server, read once in the
 * constructor from static BIASConfiguration properties. Each field starts at a built-in default,
 * and a property, when present and parseable, replaces it. Some defaults depend on earlier
 * results: the JSP release number, the per-vehicle storage type, the spatial type and the licence.
 * So the order of assignments in the constructor matters. Callers then read the settled values
 * through getters, and getOptions turns a selected subset into CMOption rows for display.
 */
package com.wellalin.traffic;

import bias.app.BIASConfiguration;

import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CompatibilityModeOptions {
	// Built-in defaults; each can be overridden from the configuration
	private VBVDataStorageType VBV_STORAGE = VBVDataStorageType.file;
	/**
	 * Set in the constructor from wellalin.userelease6jsp; the isRelease*_JSP checks, hasOptions
	 * and the usegooglecharts and useFixedMenus defaults all compare against this number.
	 */
	private int RELEASE_FOR_JSP = 7;
	private boolean RELEASE_5_DB = false;
	private boolean useSubPeriodTallyQueries = false;
	/**
	 * Replaced by the constructor's spatial type argument only when that type uses spatial
	 * technology.
	 */
	private SpatialType RELEASE_5_SPATIAL_DB = SpatialType.valueOf("normal");
	private double DFO_DISTANCE_FACTOR = 1.0;
	private boolean RELEASE_5_TIMEFILTERS = false;
	private boolean useNewOrOldPerVehicleSelection = true;
	private int pagingNumberOfDays_Axles = 400;
	private int pagingNumberOfDays_NoAxles = 400;
	private boolean useMultiLocThreading = true;
	private boolean showOneTwoDaySELLERIO = false;
	private boolean hasFHWA2022Alog = false;
	private boolean has2022TMGExports = false;
	private boolean showStatToFactor = false;	
	private boolean useStationGroupResourcing = false;
	private boolean useObjectIDForSegmentsTable = false;
	private boolean useGeoLineForSegmentsTable = false;
	private boolean useSegmentsTable = false;
	/**
	 * Filled in the constructor with exactly the keys 'a' to 'j'.
	 */
	private HashMap<Character,Boolean> migrateSegmentsTable = new HashMap<Character,Boolean>();
	private boolean useStoredProcForMassAdjust = false;
	private boolean useNormalOrNStringInSites = true;
	private int surveyScheduleTableVersion = 13;
	private boolean canUseLongTableScrolling = false;
	private boolean canUseJSONDynamicTables = false;
	private boolean biasShouldUseMultiselect = false;
	private boolean useAjaxForWidgets = false;
	private boolean useLikeOperatorOrSSGTableForArcGroupQuery = true;
	private boolean ignoreRealtimeStartupError = false;

	private boolean usegooglecharts = false;
	private boolean useIFrameOrInlineFlexMap = false;
	private boolean useimportstationwiz = false;
	private boolean useIcons = false;
	private boolean useCanvasForTMD = false;
	private boolean useFixedMenus = false;
	/**
	 * Bug IDs parsed from the comma-separated wellalin.bugfix property, in listed order, and
	 * queried by shouldFixBug.
	 */
	private ArrayList<Integer> bugFixes = new ArrayList<Integer>();
	private String userMigrationClassname = null;
	private GCLogin useSOLVEDEXLogin = GCLogin.none;
	private boolean useMonthlyQCReport = false;
	private boolean useGoogleStaticMap = true;
	
	/**
	 * Sign-in mode chosen from the wellalin.signin.usegeocountsdb property.
	 */
	public static enum GCLogin{
		none,
		db,
		auth2,
		auth2_no_ts;
		
		/**
		 * Matching is case-insensitive, and null or any unrecognised text gives none; for example
		 * "TRUE" gives db, while "false" or "yes" gives none.
		 */
		public static GCLogin fromCode(String value) {
			if (value == null) return none;
			if (value.equalsIgnoreCase("true")) return db;
			if (value.equalsIgnoreCase("auth2")) return auth2;
			if (value.equalsIgnoreCase("auth2_no_ts")) return auth2_no_ts;
			return none;
		}
	}

	public String getUserMigrationClassname() {
		return userMigrationClassname;
	}

	public GCLogin useSOLVEDEXLogin() {
		return useSOLVEDEXLogin;
	}

	/**
	 * The conf argument is passed along to the valueOf helpers, but every value is fetched through
	 * the static BIASConfiguration.getProperty.
	 */
	public CompatibilityModeOptions(BIASConfiguration conf, SpatialType _ST, TrafficServerLicense license) {	
		{ // Deal with the main JSP version of the software we are using
			String versionLine = BIASConfiguration.getProperty("wellalin.userelease6jsp");
			// With no property the release stays 7; a value that fails to parse is swallowed by
			// the catch, leaving the field default of 7, so "abc" also gives 7.
			if (versionLine == null) versionLine = "7";
			try {					
				// The legacy booleans map to releases: "true" gives 6 and "false" gives 5, and any
				// other text is read as the number itself, e.g. "8" gives 8.
				if (versionLine.equals("true")) RELEASE_FOR_JSP = 6;
				else if (versionLine.equals("false")) RELEASE_FOR_JSP = 5;
				else RELEASE_FOR_JSP = Integer.parseInt(versionLine);					
			} catch(Exception parseError) {}
		}
		
		RELEASE_5_TIMEFILTERS = valueOf("wellalin.usenewtimefilterschema", conf, true);
		RELEASE_5_DB = valueOf("wellalin.usenewstationschema", conf, true);
		canUseLongTableScrolling = valueOf("wellalin.uselongtablescrolling", conf, true);
		canUseJSONDynamicTables = valueOf("wellalin.usetablepaging", conf, canUseJSONDynamicTables);
		useStationGroupResourcing = valueOf("wellalin.usestationgroupresourcing", conf, false);
		useObjectIDForSegmentsTable = valueOf("wellalin.useobjectidforsegments", conf, useObjectIDForSegmentsTable);
		useGeoLineForSegmentsTable = valueOf("wellalin.usegeolineforsegments", conf, useGeoLineForSegmentsTable);
		
		// Each of the ten letters gets its own property with a default of false;
		// migrateSegmentsTable(char) answers false for any other character because the lookup
		// returns null.
		migrateSegmentsTable.put('a', valueOf("wellalin.migratesegmentstable.a", conf, false));
		migrateSegmentsTable.put('b', valueOf("wellalin.migratesegmentstable.b", conf, false));
		migrateSegmentsTable.put('c', valueOf("wellalin.migratesegmentstable.c", conf, false));
		migrateSegmentsTable.put('d', valueOf("wellalin.migratesegmentstable.d", conf, false));
		migrateSegmentsTable.put('e', valueOf("wellalin.migratesegmentstable.e", conf, false));
		migrateSegmentsTable.put('f', valueOf("wellalin.migratesegmentstable.f", conf, false));
		migrateSegmentsTable.put('g', valueOf("wellalin.migratesegmentstable.g", conf, false));
		migrateSegmentsTable.put('h', valueOf("wellalin.migratesegmentstable.h", conf, false));
		migrateSegmentsTable.put('i', valueOf("wellalin.migratesegmentstable.i", conf, false));
		migrateSegmentsTable.put('j', valueOf("wellalin.migratesegmentstable.j", conf, false));
		
		useStoredProcForMassAdjust = valueOf("wellalin.usestoredprocformassadjust", conf, false);		
		useNormalOrNStringInSites = valueOf("wellalin.usenormalornstringinsites", conf, true);
		surveyScheduleTableVersion = valueOf("wellalin.surveyscheduletableversion", conf, surveyScheduleTableVersion);
		// Without the property, multiselect follows the licence's hasAus() result.
		biasShouldUseMultiselect = valueOf("wellalin.usemultiselect", conf, license.hasAus());
		useAjaxForWidgets = valueOf("wellalin.useajaxwidgets", conf, true);		
		// Release 6 or later turns Google Charts on by default, and the next line still lets the
		// property override it; for example release 7 with usegooglecharts=false ends up false.
		if (RELEASE_FOR_JSP  >= 6)  usegooglecharts = true;
		usegooglecharts = valueOf("wellalin.usegooglecharts", conf, usegooglecharts);
		useIFrameOrInlineFlexMap = valueOf("wellalin.useiframeorinlineflexmap", conf,useIFrameOrInlineFlexMap);
		useimportstationwiz = valueOf("wellalin.useimportstationwiz", conf,useimportstationwiz);
		
		DFO_DISTANCE_FACTOR = valueOf("wellalin.sitestabledistfactor", conf, 1.0);
		ignoreRealtimeStartupError = valueOf("wellalin.ignorertstarterror", conf, ignoreRealtimeStartupError);
		useIcons = valueOf("wellalin.useicons", conf, false);
		useCanvasForTMD =  valueOf("wellalin.usecanvastmd", conf, false);
		useMonthlyQCReport = valueOf("wellalin.usemonthlyqc", conf, useMonthlyQCReport);
		useGoogleStaticMap = valueOf("wellalin.usegooglestaticmap", conf, useGoogleStaticMap);
		useSegmentsTable = valueOf("wellalin.usesegmentstable", conf, useSegmentsTable);			
		// Same pattern as the charts default: release 7 or later defaults fixed menus on, and the
		// property can still switch them off.
		if (RELEASE_FOR_JSP  >= 7)  useFixedMenus = true;
		useFixedMenus = valueOf("wellalin.usefixedmenus", conf, useFixedMenus);		
				
		// For a non-spatial type the spatial field stays at its initial value and the LIKE/SSG arc
		// query flag keeps its default of true, since its property is not read.
		if (_ST.usesSpatialTechnology()) {
			RELEASE_5_SPATIAL_DB = _ST;
			useLikeOperatorOrSSGTableForArcGroupQuery = valueOf("wellalin.uselikeorssgforarc",conf,true);
		}
		
		String vbvType = BIASConfiguration.getProperty("vbvdatabase.storagetype", "file");		
		// Must run before the per-vehicle selection default below, which depends on this storage
		// type.
		VBV_STORAGE = VBVDataStorageType.fromKey(vbvType);		
		
		try {
			// The whole loop shares one try, so the first entry that fails to parse stops it; IDs
			// added before that point are kept, e.g. "12, 34,x,56" keeps 12 and 34 but drops 56.
			String [] bugFixIDs = StringTool.split(BIASConfiguration.getProperty("wellalin.bugfix",""),',');
			for (String bugID : bugFixIDs) bugFixes.add(Integer.valueOf(Integer.parseInt(bugID.trim())));
		} catch (Exception e) { /* Ignore */}		
		
		// Defaults to the new single-join selection whenever per-vehicle data is not stored in
		// files.
		useNewOrOldPerVehicleSelection = valueOf("wellalin.usenewvehselectjoin", conf, VBV_STORAGE!=VBVDataStorageType.file);
		pagingNumberOfDays_Axles = valueOf("wellalin.usenewvehselectpagedays_axles", conf,pagingNumberOfDays_Axles);
		pagingNumberOfDays_NoAxles = valueOf("wellalin.usenewvehselectpagedays_noaxles", conf,pagingNumberOfDays_NoAxles);
		useMultiLocThreading = valueOf("wellalin.usemultilocthreading", conf, false);
		useSubPeriodTallyQueries = valueOf("wellalin.usesubperiodquery",conf,false);
		userMigrationClassname = BIASConfiguration.getProperty("wellalin.usermigration.classname", null);
		// Without the property the code is "false", which fromCode maps to none.
		useSOLVEDEXLogin = GCLogin.fromCode(BIASConfiguration.getProperty("wellalin.signin.usegeocountsdb", "false"));
		
		showOneTwoDaySELLERIO = valueOf("wellalin.annualstats.showonetwodayaashto", conf, false);
		hasFHWA2022Alog = valueOf("wellalin.annualstats.hasFHWA2022Alog", conf, false);
		has2022TMGExports = valueOf("wellalin.annualstats.has2022TMGExports", conf, false);
		showStatToFactor = valueOf("wellalin.annualstats.showstattofactor", conf, false);
		
	}
	
	public boolean getIgnoreRealtimeStartupError() { return ignoreRealtimeStartupError; }
	public boolean getCanUseLongTableScrolling() { return canUseLongTableScrolling; }
	public boolean getUseDynamicTables() { return canUseJSONDynamicTables; }
	public boolean getCanUseAjaxForWidgets() { return useAjaxForWidgets; }
	public boolean useIcons() { return useIcons; }
	public boolean useCanvasForTMD() { return useCanvasForTMD; }
	public boolean useMonthlyQCReport() { return useMonthlyQCReport; }
	public boolean useGoogleStaticMap() { return useGoogleStaticMap; }
	public boolean biasRequestShouldUseMultiselect() { return biasShouldUseMultiselect; }
	public VBVDataStorageType getVBVStorageType() { return VBV_STORAGE; }
	public boolean useNewOrOldPerVehicleSelection() { return useNewOrOldPerVehicleSelection; }
	/**
	 * true selects the axle page size and false the no-axle page size; both default to 400 days.
	 */
	public int pagingNumberOfDays(boolean Axles_Or_NoAxles) { return (Axles_Or_NoAxles) ? pagingNumberOfDays_Axles : pagingNumberOfDays_NoAxles; }
	public boolean useMultiLocThreading() { return useMultiLocThreading; }
	public boolean showOneTwoDaySELLERIO() { return showOneTwoDaySELLERIO; }
	public boolean useStationGroupResourcing() { return useStationGroupResourcing; }
	public boolean getUseObjectIDForSegmentsTable() { return useObjectIDForSegmentsTable; }
	public boolean getUseSegmentsTable() { return useSegmentsTable; }
	public boolean getUseGeoLineForSegmentsTable() { return useGeoLineForSegmentsTable; }
	public boolean migrateSegmentsTable(char item) { Boolean result = migrateSegmentsTable.get(item); return (result!=null) ? result.booleanValue() : false; }
	public boolean hasFHWA2022AADTAlgo() { return hasFHWA2022Alog; }
	public boolean has2022TMGExports() { return has2022TMGExports; }
	public boolean showStatToFactor() { return showStatToFactor; }
	

	
	
	public boolean useSubPeriodTallyQueries() { return useSubPeriodTallyQueries;	}
	
	/**
	 * How per-vehicle data is stored, chosen from the vbvdatabase.storagetype property.
	 */
	public enum VBVDataStorageType {
		/**
		 * The file constant overrides hasMultipleLocations to answer false; every other constant
		 * uses the enum-level method and answers true.
		 */
		file() {
			/** isnt used for file*/
			public boolean hasMultipleLocations() { return false; }
		},
		onetable,
		onetablepreload,
		tableperstation;
			
		/**
		 * Matching is case-insensitive; the key "table" maps to tableperstation, and any
		 * unrecognised key falls back to file. A null key would throw, but the constructor always
		 * supplies "file" as the default.
		 */
		public static VBVDataStorageType fromKey(String vbvType) {
			if (vbvType.equalsIgnoreCase("onetable")) return onetable;
			if (vbvType.equalsIgnoreCase("onetablepreload")) return onetablepreload;
			if (vbvType.equalsIgnoreCase("table")) return tableperstation;
			return file;
		}
		
		/** returns whether the LOCATION value is significant */
		public boolean hasMultipleLocations() {
			return true;
		}
	}
	
	public boolean hasOptions() {
		// With the default release of 7 this is already true, so it is false only when the release
		// is 4 or lower and none of the three schema switches is on.
		return (RELEASE_FOR_JSP >4 || RELEASE_5_DB || RELEASE_5_SPATIAL_DB.usesSpatialTechnology() || RELEASE_5_TIMEFILTERS);
	}
	
	public boolean shouldFixBug(int bugID)
	{
		// The int is boxed to Integer for the lookup, so it matches IDs by value.
		return bugFixes.contains(bugID);
	}
	
	public Iterator<Integer> bugsFixed() { return bugFixes.iterator(); }
	
	public double getSitesTableDistanceFactor() { return DFO_DISTANCE_FACTOR; }	
	public int getSurveyScheduleTableVersion() { return surveyScheduleTableVersion;	}
	public boolean getUseStoredProcForMassAdjust() { return useStoredProcForMassAdjust;	}
	public boolean getUseNormalOrNStringInSites() { return useNormalOrNStringInSites;	}
	
	/**
	 * Values of active options are concatenated with no separator, so two active boolean options
	 * plus release 7 give text such as "7truetrue".
	 */
	public String getOptionsAsString() {
		StringBuilder result = new StringBuilder();
		for (CMOption c : getOptions()) {
			if (c.isActive) result.append(c.value);
		}
		return result.toString();
	}		
	/**
	 * Builds a new list on each call, in a fixed order. Each option's active flag has its own
	 * rule: the release row is active above 5, the distance factor only when it is not 1.0, the
	 * SRID row always, and the storage row whenever the type is not onetable.
	 */
	public List<CMOption> getOptions() {
		List<CMOption> result = new ArrayList<CMOption>();
		
		addOption(result,"wellalin.userelease6jsp", "R"+RELEASE_FOR_JSP+" functionality", Integer.valueOf(RELEASE_FOR_JSP), RELEASE_FOR_JSP>5);
		
		addOption(result,"wellalin.usenewtimefilterschema", "R5 Timefilters", RELEASE_5_TIMEFILTERS);
		addOption(result,"wellalin.usenewstationschema", "R5 database schema", RELEASE_5_DB);		
		addOption(result,"wellalin.usenewstationschemaandspatial", "R5 spatial:"+RELEASE_5_SPATIAL_DB.getId(), RELEASE_5_SPATIAL_DB.usesSpatialTechnology());		
		addOption(result,"wellalin.uselongtablescrolling", "Restrict long tables to an IFrame which have a scroll bar", canUseLongTableScrolling);				
		addOption(result,"wellalin.usestationgroupresourcing", "Whether the system can protect station groups as resources", useStationGroupResourcing);
		addOption(result,"wellalin.usemultiselect", "Should BIAS use multi select - from BIAS build 153 and greater", biasShouldUseMultiselect);
		addOption(result,"wellalin.useajaxwidgets", "Use Ajax widgetry", useAjaxForWidgets);
		addOption(result,"wellalin.usegooglecharts", "Google Charts", usegooglecharts);
		addOption(result,"wellalin.usefixedmenus", "Fixed menus", useFixedMenus);
		addOption(result,"wellalin.sitestabledistfactor", "Station table distance factor - use if the SITES table does not store distances in Km units. Eg use 1.609344 if it stores miles", Double.toString(DFO_DISTANCE_FACTOR), (DFO_DISTANCE_FACTOR!=1.0) );
		addOption(result,"wellalin.uselikeorssgforarc", "Whether to use the LIKE operator for Arc station-group lists in the SITES table, or a join on sites_sitegroups", useLikeOperatorOrSSGTableForArcGroupQuery);
		addOption(result,"wellalin.spatial.srid", "The spatial object id that normally means 'projection'", Integer.valueOf(RELEASE_5_SPATIAL_DB.getSRID()),true);
		addOption(result,"vbvdatabase.storagetype", "Per vehicle storage type", VBV_STORAGE,  (VBV_STORAGE!=VBVDataStorageType.onetable));
		addOption(result,"wellalin.usenewvehselectjoin", "When selecting vehicles, whether to use the single cursor axle-vehicle table join (new) or the 2-cursor vehicle-then-axle method (old). by default this will use the 'new' per-vehicle selection if vehicle records are not split over files (ie its not Firebird)", useNewOrOldPerVehicleSelection);
		addOption(result,"wellalin.usesubperiodquery", "Whether to use the exact period of subtallies, or default to 15 minutes", useSubPeriodTallyQueries);

		
		
		return result;
	}
	
	/**
	 * Boolean options store the flag both as the displayed value and as the active state.
	 */
	private void addOption(List<CMOption> result, String tag, String info, boolean active) {
		addOption(result,tag,info,Boolean.valueOf(active),active);
	}
	private void addOption(List<CMOption> result, String tag, String info, Object value, boolean active) {
		CMOption option = new CMOption();
		option.key = tag; option.description  = info;
		option.isActive = active; option.value = value;
		result.add(option);
	}
	
	public boolean isRelease5_JSP() {
		return RELEASE_FOR_JSP >4;
	}
	public boolean isRelease6_JSP() {
		return RELEASE_FOR_JSP >5;
	}
	public boolean isRelease7_JSP() {
		return RELEASE_FOR_JSP >6;
	}
	public int getReleaseNumber() { return RELEASE_FOR_JSP;	}
	public boolean useFixedMenus() { return useFixedMenus;}
	public boolean useGoogleCharting() { return usegooglecharts; }
	public boolean useIFrameOrInlineFlexMap() {	return useIFrameOrInlineFlexMap;	}
	public boolean useImportStationWizard() { return useimportstationwiz;	}
	public boolean isRelease5_DB() { return RELEASE_5_DB; };
	public boolean useLikeOperatorOrSSGTableForArcGroupQuery() { return useLikeOperatorOrSSGTableForArcGroupQuery; }
	/**
	 * The R5 station schema implies R5 time filters, so this is true even if the time-filter
	 * switch is off.
	 */
	public boolean isRelease5_Timefilters() {
		if (isRelease5_DB()) return true;
		return RELEASE_5_TIMEFILTERS;
	}
	
	/**
	 * An inner (non-static) class, so instances can only be created through an enclosing
	 * CompatibilityModeOptions, as addOption does.
	 */
	public class CMOption {
		public String key, description;
		public Object value;
		public boolean isActive;
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case, so a present but different value such
	 * as "yes" or "1" gives false, not the default; only a missing property or an exception gives
	 * the default.
	 */
	private boolean valueOf(String prop, BIASConfiguration conf, boolean defaultValue) {
		try {
			String confProp = BIASConfiguration.getProperty(prop);
			if (confProp == null) return defaultValue;
			return Boolean.valueOf(confProp);
		} catch (Exception e) { return defaultValue; }
	}
	
	/**
	 * A missing or unparseable value, e.g. "1,6", returns the default; for example "1.609344"
	 * converts a sites table that stores miles.
	 */
	private double valueOf(String prop, BIASConfiguration conf, double defaultValue) {
		try {
			String confProp = BIASConfiguration.getProperty(prop);
			if (confProp == null) return defaultValue;
			return Double.parseDouble(confProp);
		} catch (Exception e) { return defaultValue; }
	}
	
	/**
	 * A missing or non-integer value, including "7.5", returns the default.
	 */
	private int valueOf(String prop, BIASConfiguration conf, int defaultValue) {
		try {
			String confProp = BIASConfiguration.getProperty(prop);
			if (confProp == null) return defaultValue;
			return Integer.parseInt(confProp);
		} catch (Exception e) { return defaultValue; }
	}
}
