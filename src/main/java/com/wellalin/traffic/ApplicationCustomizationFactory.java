package com.wellalin.traffic;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.Realm;
import bias.security.User;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.HumanActivityClock_WesternWorld;
import com.wellalin.traffic.common.LoggingPositionComparators;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.tagext.laf.CustomPublicationsFormat;
import com.wellalin.traffic.tagext.laf.GISArcMapFlexWidgetImpl;
import com.wellalin.traffic.tagext.laf.GISArcMapWidgetImpl;
import com.wellalin.traffic.tagext.laf.GISLeafletMapImpl;
import com.wellalin.traffic.tagext.laf.GISWidget;
import com.wellalin.traffic.tagext.laf.GISWidgetImpl2;
import com.wellalin.traffic.tagext.laf.HeaderWidget;
import com.wellalin.traffic.tagext.laf.LocationContextWidget;
import com.wellalin.traffic.tagext.laf.LocationSetupWidget;
import com.wellalin.traffic.tagext.laf.NavigationWidget;
import com.wellalin.traffic.tagext.laf.ReportHeaderFooterWidget;
import com.wellalin.traffic.tagext.laf.SiteSetupTMGWidget;
import com.wellalin.traffic.tagext.laf.SiteSetupWidget;
import com.wellalin.traffic.thirdparty.google.GoogleMapsURL;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loading custom classes, based on the current site and program version.
 */
public class ApplicationCustomizationFactory {
	protected WimnetServiceImpl service;
	private CustomPublicationsFormat pubsFormat = null;
	private StationBusinessRules businessRules = null;
	private RoadClassificationSystem roadFunctionalClassSystem = null;
	private HashMap<String,RoadClassificationSystem> roadFunctionalClassSystemOptions = null;
	private RouteNumberingConvention routeNumberingConvention = null;
	private RegionalHierarchy regionalHierarchy = null;
	private StationIdentification stationIdentification = null;
	private RoadwaySectionIdentificationSystemFactory roadSectionIdentificationFactory = null;
	private CustomLinearReferencingService linearReferencing = null;
	private CustomVehicleRegistrationSystem vehicleRegistration = null;
	private CustomPublicationsDownload[] customPubsDownload = null;
	private CustomPublicationsUpload[] customPubsUpload = null;
	private String[] customPubStat = null;
	private CustomTrafficExportFormat[] customTrafficExports = null;
	private FieldSheetsExtension customFieldSheets = null;
	private SiteSetupWidget siteSetupWidget = null;
	private HumanActivityClock activityClock = null;
	private CustomTrafficCameraNetwork cameraNetwork = null;
	private CustomStationFileIO stationFileIO = null;
	private WeatherService weatherService = null;
	private CustomLocationSorter customLocSorter = null;
	private ReportHeaderFooterWidget headerFooter = null;
	private ScreensAndActionsExtension screensAndActions = null;
	private TrafficServerCustomizationDriver customizationDriver = null;
	
	
	/** After constructor is invoked, loads all classes relevant to the current client. */
	public final PsFactory init(WimnetServiceImpl serv) throws Throwable {
		// service must be set before getVersion, which reads the build number from it.
		service = serv;
		StringBuilder sb = new StringBuilder();
		sb.append("Loading extensions '");
		sb.append(getDescription());
		sb.append("' version ");
		sb.append(getVersion());
		service.getApplication().getLogger().debug(this, sb.toString());
		// Subclass setup runs before the PsFactory is created, and the extensions are built only
		// after ps.init, since reInit reads ps state.
		this.doInit();
		PsFactory ps = this.createPs();
		ps.init(service);
		this.reInit(ps, service.getWarningMessageSystem(), service.getLicense());
		
		return ps;
	}
	
	/** Reloads the extensions after important configuration options change. */
	public final void programOptionsHaveChanged() {
		// Rebuilds every extension in place from the current configuration, including a fresh
		// customization driver instance.
		this.reInit(service.getPs(), service.getWarningMessageSystem(), service.getLicense());
	}
	
	/** Creates all editable screen options (e.g., loading custom display widgets) that depend
	 * on options set up by the user
	 */
	private void reInit(PsFactory ps, WarningMessageSystem warningSystem, TrafficServerLicense license) {
		// create the bulk of the loaded classes
		String className = service.getConfiguration().getCustomizationDriver();
		
		// A driver class that cannot be loaded or whose init throws is reported as an
		// initialization panic and replaced by the built-in default, so customizationDriver is
		// never null for the create calls below.
		try {
			if (className != null) {
				this.customizationDriver = (TrafficServerCustomizationDriver)Class.forName(className).newInstance();
				customizationDriver.init(service.getConfiguration().getProgramOptions().getCustomizationDriverConfig());
			} else {
				// With no driver configured, the license picks the default client: the US default
				// when it has FHWA, otherwise the AUS default.
				customizationDriver = license.hasFHWA() ? new StateClient_US_Default() : new StateClient_AUS_Default();
			}
		} catch (Throwable ex) {
			this.configurationPanicMessage("Client extensions", ex, warningSystem);
			customizationDriver = license.hasFHWA() ? new StateClient_US_Default() : new StateClient_AUS_Default();
		} 
		
		// Order matters from here on: createSiteSetupWidget and createCustomPubs read
		// regionalHierarchy and stationIdentification, and createCustomPubs reads
		// roadFunctionalClassSystem, so those must be built first.
		customPubsDownload = createCustomPubsDownload(license, warningSystem);
		customPubsUpload = createCustomPubsUpload(license, warningSystem);
		customPubStat = customizationDriver.getCustomPubsStats();
		customTrafficExports = createCustomTrafficExportFormats(license, warningSystem);
		customFieldSheets = createCustomFieldSheets(license, warningSystem);
		roadFunctionalClassSystem = createRoadClassificationSystem(license,warningSystem);
		stationIdentification = createStationIdentification(license, warningSystem);
		roadSectionIdentificationFactory = createRoadSectionIdentificationFactory(license, warningSystem);
		regionalHierarchy = createRegionalHierarchy(license, service.getConfiguration(), warningSystem);
		siteSetupWidget = createSiteSetupWidget(license, regionalHierarchy, warningSystem);
		headerFooter = createHeaderFooter(license, service, warningSystem);
		screensAndActions = createScreensAndActions(license, service.getConfiguration(), warningSystem);
		this.businessRules = createStationBusinessRules(ps, license, warningSystem);
		pubsFormat = createCustomPubs(license, service.getConfiguration(), stationIdentification, regionalHierarchy, warningSystem);
		activityClock = createHumanActivityClock(license, service.getConfiguration(), warningSystem);
		
		// ps must already be initialized, because the default linear referencing service is built
		// from its current PS segments.
		linearReferencing = createLinearReferencingService(
				license, service.getConfiguration(), ps.getSectionPubComputer().getPsSegmentsCurrent(), warningSystem
				);
		vehicleRegistration = createVehicleRegistrationSystem(license, service.getConfiguration(), warningSystem);
		this.routeNumberingConvention  = createRouteNumberingConvention(license, warningSystem);
		cameraNetwork = createCameraNetwork(license, service.getConfiguration().getCameraConfig(), warningSystem);
		
		stationFileIO = createStationFileIO(license, service.getConfiguration(), warningSystem);
		weatherService = createWeatherService(license,warningSystem);
		customLocSorter = LoggingPositionComparators.getSortByDrivingDirection(service.getConfiguration().getProgramOptions().getDriveRightOrLeft());
		
		// ps.programOptionsSet runs last so it sees every extension rebuilt above; a failure here
		// becomes a configuration warning, not a panic.
		try {
			ps.programOptionsSet(this);
		} catch (Exception ex) {
			warningSystem.createConfigurationWarning("Initializing program options",
					"Check options and try again",
					ex
					);
		}
	}

	
	/** Implemented by ApplicationCustomizationFactory sub-classes to perform all the necessary
	 * initializations that occur before the first report is run.
	 */
	protected void doInit() throws Exception { /* no op */ }

	/** Description of the internal state, location, and upgrade level of the application. */
	public String getDescription() { return "Default"; }
	/**
	 * Throws NullPointerException if called before init has set service.
	 */
	public String getVersion()     { return Integer.toString(service.getBuild()); }
	
	
	/** Creates the ps.PsFactory class, which contains the mapping of
	 * data interactions to subclasses. */

	protected PsFactory createPs() throws Exception {
		return new PsFactory();
	}

	/** Gives access to all security relevant classes for user management. */ 
	public Realm getRealm() throws Exception {
		return this.service.getPs().getRealm();
	}
	
	/** Gives access to the publications field format. */
	public CustomPublicationsFormat getCustomPublicationsFormat() {
		return pubsFormat;
	}
	
	/** Loads classes that contain custom business rules for station activation,
	 * deactivation, name changes, and aggregation.
	 */
	public final StationBusinessRules getStationBusinessRules() throws Exception {
		return this.businessRules;
	}


	/**
	 * Falls back to the default rules when no class is named. If the named class loads but its
	 * init throws, that partly set up instance is still returned after the panic warning.
	 */
	private StationBusinessRules createStationBusinessRules(PsFactory ps, TrafficServerLicense license, WarningMessageSystem warningSystem) {
		String ruleClass = customizationDriver.getClassname("StationBusinessRules");
		StationBusinessRules result = null;
		
		
		try {
			if (ruleClass == null) {
				result = new DefaultStationBusinessRules();
			} else {
				result = (StationBusinessRules)Class.forName(ruleClass).newInstance();
				
			}
			result.init(ps, service.getConfiguration());
			return result;
		} catch (Throwable ex) {
			this.configurationPanicMessage("station business rules", ex, warningSystem);
			if (result == null) {
				return new DefaultStationBusinessRules();
			} else {
				return result;
			}
		}
	}

	private void configurationPanicMessage(String system, Throwable ex, WarningMessageSystem warningSystem) {
		warningSystem.createInitializationPanicWarning(system, ex);
	}

	/** Handles custom file upload format and file loading. */
	public final CustomPublicationsUpload[] getPublicationImports() {
		return this.customPubsUpload;
	}
	/** Handles custom file download creation and display. */
	public final CustomPublicationsDownload[] getPublicationExports() {
		return this.customPubsDownload;
	}
	
	/** Returns the custom publication statistics defined by the customization driver. */
	public String[] getCustomPubsStats() {
		return this.customPubStat;
	}
	
	
	/**
	 * The HPMS download is always tried first, so it heads the list whenever it loads. Classes
	 * that fail to load are skipped silently, with no warning.
	 */
	private CustomPublicationsDownload[] createCustomPubsDownload(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		java.util.ArrayList<CustomPublicationsDownload> results = new java.util.ArrayList<CustomPublicationsDownload>();
		
		this.addCustomPublicationsDownload(
				results, "com.wellalin.traffic.actions.download.publications.PublicationsHPMSDownload"
				);
		String[] pubClass = customizationDriver.getCustomPubsDownload();
		if (pubClass != null) {
			for (String className : pubClass) {
				this.addCustomPublicationsDownload(results, className);
			}
		}
		CustomPublicationsDownload[] result = new CustomPublicationsDownload[results.size()];
		results.toArray(result);
		return result;
	}

	
	/**
	 * Upload classes that fail to load are dropped without a warning. The result is empty, never
	 * null, when the driver lists none.
	 */
	private CustomPublicationsUpload[] createCustomPubsUpload(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		java.util.ArrayList<CustomPublicationsUpload> results = new java.util.ArrayList<CustomPublicationsUpload>();
		
		
		String[] pubClass = customizationDriver.getCustomPubsUpload();
		if (pubClass != null) {
			for (String className : pubClass) {
				this.addCustomPublicationsUpload(results, className);
			}
		}
		CustomPublicationsUpload[] result = new CustomPublicationsUpload[results.size()];
		results.toArray(result);
		return result;
	}

	private void addCustomPublicationsUpload(ArrayList<CustomPublicationsUpload> results, String className) {
		try {
			CustomPublicationsUpload cn = (CustomPublicationsUpload)Class.forName(className).newInstance();
			results.add(cn);
		} catch (Throwable e) {
			// nothing exportable
		}
	}
	
	private void addCustomPublicationsDownload(ArrayList<CustomPublicationsDownload> results, String className) {
		try {
			CustomPublicationsDownload cn = (CustomPublicationsDownload)Class.forName(className).newInstance();
			results.add(cn);
		} catch (Throwable e) {
			// nothing exportable
		}
	}

	/** Returns the list of custom traffic export formats.  CustomTrafficExportFormat classes
	 * contain the code required to convert a TrafficData class to a particular export format.
	 */
	public CustomTrafficExportFormat[] getCustomTrafficExports() {
		return this.customTrafficExports;
	}
	
	
	/**
	 * A class that fails to load is reported, but its slot stays null, so callers must expect null
	 * entries. The array length always equals the driver's list size.
	 */
	private CustomTrafficExportFormat[] createCustomTrafficExportFormats(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		final List<String> classes = customizationDriver.getCustomTrafficExports();
		
		if (classes == null) {
			return new CustomTrafficExportFormat[0];
		}
		CustomTrafficExportFormat[] result = new CustomTrafficExportFormat[classes.size()];
		
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = (CustomTrafficExportFormat)Class.forName(classes.get(i)).newInstance();
			} catch (Throwable ex) {
				this.configurationPanicMessage(
						"Traffic Export Formats",
						ex,
						warningSystem
				);
			}
		}
		
		return result;
	}

	
	/** Returns custom extensions that modify the default behavior
	 * of the formatting of an annual Field Sheet.
	 */
	public FieldSheetsExtension getCustomFieldSheets() {
		return this.customFieldSheets;
	}
	
	/**
	 * As with the business rules, an instance whose init threw is still returned rather than the
	 * default.
	 */
	private FieldSheetsExtension createCustomFieldSheets(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		String fieldSheetsClass = customizationDriver.getClassname("FieldSheets");
		FieldSheetsExtension result = null;
		
		try {
			if (fieldSheetsClass == null) {
				result = new DefaultFieldSheets();
			} else {
				result = (FieldSheetsExtension)Class.forName(fieldSheetsClass).newInstance();
			}
			
			result.init(this.service.getConfiguration());
			
			return result;
		} catch (Throwable ex) {
			this.configurationPanicMessage("Field Sheet Formats", ex, warningSystem);
			if (result == null) {
				return new DefaultFieldSheets();
			} else {
				return result;
			}
		}
	}

	/** Returns an instance of the primary classification system class */
	public final RoadClassificationSystem getRoadClassificationSystem() {
		return roadFunctionalClassSystem;
	}

	/** Returns list of alternative classifiers available to user to classify vehicle types */
	public List<VehicleClassifierDefinition> getCustomVehicleClassifiers() {
		ArrayList<VehicleClassifierDefinition> result = new ArrayList<VehicleClassifierDefinition>();
		customizationDriver.getCustomVehicleClassifiers(result);
		return result;
	}
	
	/** Returns list of alternative road classification systems available to user */
	public Iterator<RoadClassificationSystem> getRoadClassificationSystemClasses() {
		// Only valid after reInit, since the options map is null until
		// createRoadClassificationSystem runs.
		return this.roadFunctionalClassSystemOptions.values().iterator();
	}

	/**
	 * Also rebuilds the options map, keyed by each system's getId(). A later class with the same
	 * id replaces an earlier one, and classes that fail to load are ignored silently.
	 */
	private RoadClassificationSystem createRoadClassificationSystem(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		RoadClassificationSystem rfcs;
		roadFunctionalClassSystemOptions = new HashMap<String,RoadClassificationSystem>();

		//Get other Systems from Customization Driver
		List<String> rfcClasses = customizationDriver.getRoadClassificationClasses();
		if (rfcClasses != null) {
			for (String className : rfcClasses) {
				try {
					rfcs = (RoadClassificationSystem)Class.forName(className).newInstance();
					roadFunctionalClassSystemOptions.put(rfcs.getId(), rfcs);
				} catch (Exception e) {
					//whatever.
				}
			}
		}

		//try to get user selection
		String roadFC = service.getConfiguration().getProgramOptions().getRoadFCSystem();
		// The user's saved choice wins only when it matches a loaded system's id. Otherwise the
		// first class the driver lists, or the built-in default, is created as a new instance
		// separate from the map.
		if (roadFC != null) {
			RoadClassificationSystem r = roadFunctionalClassSystemOptions.get(roadFC);
			if (r != null) {
				return r;
			}
		}

		//default to built in class
		String className = RoadClassificationSystemDefault.class.getName();

		//overriding built in class?
		if (rfcClasses != null && rfcClasses.size() > 0) {
			className = rfcClasses.get(0);
		}

		
		try {
			return (RoadClassificationSystem)Class.forName(className).newInstance();
		} catch (Exception ex) {
			this.configurationPanicMessage("Road Classification System", ex, warningSystem);
		}
		
		// May return null when the chosen class cannot be created, and getters and
		// createCustomPubs pass that null on.
		return null;
	}

	/** Returns the route numbering convention in use */
	public RouteNumberingConvention getRouteNumberingConvention() {
		return this.routeNumberingConvention;
	}

	/**
	 * The convention is initialized with the state and route numbering format tokens from program
	 * options. Any failure, or no class named, falls back to NoRouteNumberingConvention.
	 */
	private RouteNumberingConvention createRouteNumberingConvention(
			TrafficServerLicense license, 
			WarningMessageSystem warningSystem
	) {
		String className = customizationDriver.getClassname("RouteNumberingConvention");
				
		if (className != null) {
			try {
				RouteNumberingConvention result = (RouteNumberingConvention)Class.forName(className).newInstance();
				result.init(
						this.service.getConfiguration().getProgramOptions().getState(),
						this.service.getConfiguration().getProgramOptions().getRouteNumberingFormatTokens()
				);
				return result;
			} catch (Exception ex) {
				this.configurationPanicMessage(
					"Route Numbering System", 
					ex,
					warningSystem
				);
			}
		}
		
		return new NoRouteNumberingConvention();
	}

	/** Returns an instance of the pubic and internal Station Publications class */ 
	private CustomPublicationsFormat createCustomPubs(TrafficServerLicense license,
			Configuration config,
			StationIdentification sid,
			RegionalHierarchy hier,
			WarningMessageSystem warningSystem) {
		
		
		// Reads the field set by createRoadClassificationSystem, which reInit calls earlier.
		final RoadClassificationSystem rfcSystem = this.getRoadClassificationSystem();
		try {
			return new CustomPublicationsFormat(license.hasFHWA(), sid, 
					hier, 
					rfcSystem,
					config.getProgramOptions().getPresentationOptions().getPublicationsFields()
			);
		} catch (Exception ex) {
			this.configurationPanicMessage(
					"Publications Fields",
					ex,
					warningSystem
			);
			
			// The fallback format skips station identification, hierarchy and the configured
			// publication fields.
			return new CustomPublicationsFormat(license.hasFHWA(), rfcSystem);
		}
	}

	/** Gives access to the daily work pattern used to expand the weekly work pattern */
	private HumanActivityClock createHumanActivityClock(TrafficServerLicense license, Configuration config, WarningMessageSystem warningSystem) {
		String className = customizationDriver.getClassname("HumanActivityClock");
		
		// A custom clock that fails to load or init is reported, and then the western world clock
		// is used, initialized with the same default lat/long.
		if (className != null) {
			// custom activity clock
			try {
				HumanActivityClock result = (HumanActivityClock)Class.forName(className).newInstance();
				result.init(config.getDefaultLatLong());
				return result;
			} catch (Exception ex) {
				this.configurationPanicMessage("Work Pattern", ex, warningSystem);
			}
		}
		
		HumanActivityClock result = new HumanActivityClock_WesternWorld();
		result.init(config.getDefaultLatLong());
		return result;
	}

	/** Returns an instance of the class that is able to map HPMS route
	 * identifiers to public and internal Station Publications attributes.
	 */
	private CustomLinearReferencingService createLinearReferencingService(
			TrafficServerLicense license, Configuration config,
			PsSegmentsCurrent psSegmentsCurrent, WarningMessageSystem warningSystem) {
		
		// The LRS type supplies its own class name unless it is userdefined, in which case the
		// driver's LinearReferencing class is used. A null name or a load failure falls back to
		// the segment-based default.
		String className = config.getProgramOptions().getLRSType().lrsClassname;
			
		if (config.getProgramOptions().getLRSType() == Configuration.EnumLRSType.userdefined) {
			className = customizationDriver.getClassname("LinearReferencing");
		}
		
		try {
			if (className != null) {
				CustomLinearReferencingService result = (CustomLinearReferencingService)Class.forName(className).newInstance();
				result.init(this.service.getConfiguration(), this);
				return result;
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Linear Referencing", ex, warningSystem);
		}
		
		return new LinearReferencingServiceDefault(psSegmentsCurrent);
	}

	private CustomVehicleRegistrationSystem createVehicleRegistrationSystem(
			TrafficServerLicense license, Configuration config,
			WarningMessageSystem warningSystem
	) {
		String className = customizationDriver.getClassname("VehicleRegistration");
		if (className != null) {
			try {
				CustomVehicleRegistrationSystem result = (CustomVehicleRegistrationSystem)Class.forName(className).newInstance();
				result.init(this);
				return result;
			} catch (Exception ex) {
				this.configurationPanicMessage("Vehicle Registration", ex, warningSystem);
			}
		}

		
		CustomVehicleRegistrationSystem result = new VehicleRegistrationSystemDefault();
		return result;
	}
	
	
	/** Gets additional rounding methods specific to this application */
	final public List<DataFormatting> getCustomDataRoundingMethods() { 
		List<DataFormatting> result = customizationDriver.getCustomDataRoundingMethods();
		
		if (result == null) {
			return new ArrayList<DataFormatting>();
		} else {
			return result;
		}
	}
	
	/** Gets additional datasource classes specific to this application */
	public List<String> getCustomDatasourceClasses() { 
		List<String> result = customizationDriver.getCustomDatasourceClasses();
		
		if (result == null) {
			return new ArrayList<String>();
		} else {
			return result;
		}
	}

	public List<Datasource_Template> getCustomDatasourceTemplates() { 
		List<Datasource_Template> result = customizationDriver.getCustomDatasourceTemplates();
		
		if (result == null) {
			return new ArrayList<Datasource_Template>();
		} else {
			return result;
		}
	}

	/** Gives access to the hierarchical grouping of sites by county and region */
	public final RegionalHierarchy getRegionalHierarchy() { return this.regionalHierarchy; }
	
	/** Gives access to the means of loading weather data based on the site. */
	public WeatherService getWeatherService() {
		return weatherService;
	}

	/** Gives access to the means of mapping imported roadway names to internal
	 * Station.RoadInfo data.
	 */
	public final RoadwaySectionIdentificationSystem getRoadwaySectionIdentification() throws Exception {
		return roadSectionIdentificationFactory.create();
	}

	/** Gives access to the methods for loading road identifiers on the HPMS or LRS file */
	public final CustomLinearReferencingService getLRS() {
		return this.linearReferencing;
	}

	/** Method for registering vehicles to locations. */
	public final CustomVehicleRegistrationSystem getVehicleRegistrationSystem() {
		return this.vehicleRegistration;
	}

	/** Used by plug in developers for replacement classes. */
	public StationIdentification newStationIdentification() throws Exception {
		// For the simple identification, a new instance is built directly; any other
		// implementation makes its own copy through newInstance().
		if (stationIdentification instanceof SimpleStationIdentification) {
			return new SimpleStationIdentification();
		} else {
			return stationIdentification.newInstance();
		}
	}

	/** Used put station identifiers which do not conform to a standard format,
	 * in place a quick and dirty identifier consisting of the directional
	 * mileposts and roadway name.
	 */
	public boolean usesDefaultStationIdentification() {
		return stationIdentification instanceof SimpleStationIdentification; 
	}

	private StationIdentification createStationIdentification(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		try {
			String className = customizationDriver.getClassname("StationIdentification");
			if (className != null) {
				return (StationIdentification)Class.forName(className).newInstance();
			} else {
				return new SimpleStationIdentification();
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Station Identification System", ex, warningSystem);
			return new SimpleStationIdentification();
		}
	}
	
	private RoadwaySectionIdentificationSystemFactory createRoadSectionIdentificationFactory(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		return new RoadwaySectionIdentificationSystemFactory(
				this.createRoadSectionIdentification(license, warningSystem)
		);
	}
	
	private RoadwaySectionIdentificationSystem createRoadSectionIdentification(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		try {
			String className = customizationDriver.getClassname("RoadSectionIdentification");
			if (className != null) {
				return (RoadwaySectionIdentificationSystem)Class.forName(className).newInstance();
			} else {
				return new SimpleRoadwaySectionIdentification();
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Road Section Identification System", ex, warningSystem);
			return new SimpleRoadwaySectionIdentification();
		}
	}

	
	/**
	 * An existing regional hierarchy file takes precedence over any class name. Otherwise the
	 * configuration's class name is tried before the driver's. If both are missing, or anything
	 * fails, NoRegionalHierarchy is used.
	 */
	private RegionalHierarchy createRegionalHierarchy(TrafficServerLicense license, Configuration config, WarningMessageSystem warningSystem) {
		final RegionalHierarchy.RegionalHierarchyConf conf = new RegionalHierarchy.RegionalHierarchyConf();
		final File defaultConfig = config.getRegionalHierarchyFile();
		
		try {
			if (defaultConfig.exists()) {
				NoRegionalHierarchy h = new NoRegionalHierarchy();
				h.loadFromFile(defaultConfig);
				h.init(conf);
				return h;
			} else { 
				String className = this.service.getConfiguration().getRegionalHierarchyClassname();
				if (className == null) {
					className = customizationDriver.getClassname("RegionalHierarchy");
				}
				if (className != null) {
					RegionalHierarchy h = (RegionalHierarchy)Class.forName(className).newInstance();
					h.init(conf);
					return h;
				}
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Regional Hierarchy", ex, warningSystem);
		}
		
		return new NoRegionalHierarchy();
	}
	
	/**
	 * Returns null on failure, not a default, so getSiteSetupWidget and getAllExtensions can see
	 * null.
	 */
	private SiteSetupWidget createSiteSetupWidget(TrafficServerLicense license, RegionalHierarchy hier, WarningMessageSystem warningSystem) {
		String className = customizationDriver.getClassname("StationSetupWidget");
		if (className == null) {
			className = SiteSetupTMGWidget.class.getName();
		}
		
		try {
			SiteSetupWidget result = (SiteSetupWidget)Class.forName(className).newInstance();
			result.init(hier);
			return result;
		} catch (Exception ex) {
			this.configurationPanicMessage("Station Setup Display", ex, warningSystem);
			return null;
		}
	}
	
	/**
	 * A custom widget that fails is discarded and the stock widget is used. If the stock init also
	 * throws, that widget is still returned after a second warning.
	 */
	private ReportHeaderFooterWidget createHeaderFooter(TrafficServerLicense license, WimnetServiceImpl service, WarningMessageSystem warningSystem) {

		String className = customizationDriver.getClassname("HeaderFooterWidget");
		ReportHeaderFooterWidget result = null;
		
		if (className != null) {
			try {
				result = (ReportHeaderFooterWidget)Class.forName(className).newInstance();
				result.init(service, this);
			} catch (Exception ex) {
				result = null;
				this.configurationPanicMessage("Report Header and Footer", ex, warningSystem);
			}
		}
		
		if (result == null) {
			result = new ReportHeaderFooterWidget();
			
			try {
				result.init(service, this);
			} catch (Exception ex) {
				this.configurationPanicMessage("Report Header and Footer", ex, warningSystem);
			}
		}
		
		return result;
	}

	/**
	 * Unlike some of the other extensions, a custom class whose init throws is replaced by the
	 * default here.
	 */
	private ScreensAndActionsExtension createScreensAndActions(TrafficServerLicense license, Configuration conf, WarningMessageSystem warningSystem) {
		String className = customizationDriver.getClassname("ScreensAndActions");
		ScreensAndActionsExtension result = null;
		
		if (className != null) {
			try {
				result = (ScreensAndActionsExtension)Class.forName(className).newInstance();
				result.init(conf);
			} catch (Exception ex) {
				result = null;
				this.configurationPanicMessage("Screens and Actions", ex, warningSystem);
			}
		}
		
		if (result == null) {
			result = new DefaultScreensAndActionsExtension(this);
		}
		
		return result;
	}

	
	
	/** Returns the location sort order based on the driving direction. */
	public CustomLocationSorter getCustomLocationSorter() {
		return this.customLocSorter;
	}
	
	/** Retrieves horizontal navigation menu data */
	public NavigationWidget getNavigationWidget() {
		return new NavigationWidget();
	}

	/** Retrieves Screen Title and Banner data */
	public HeaderWidget getHeaderWidget(User user) throws Exception {
		return new HeaderWidget(user);
	}

	/** ReportHeaderFooter provides an interface for printing the location and report specific ui features */
	public class ReportHeaderFooter {
		private ReportHeaderFooterWidget facade;
		private ReportHeaderFooterWidget.ReportHeaderFooterData data;
		private final java.util.List<Object> h = new ArrayList<Object>();
		private final java.util.List<Object> f = new ArrayList<Object>();
		
		/**
		 * The header and footer content is produced once, at construction; the print methods only
		 * render those saved lists. The context widget argument is not used.
		 */
		private ReportHeaderFooter(ReportHeaderFooterWidget facade, ReportHeaderFooterWidget.ReportHeaderFooterData data, LocationContextWidget _lcw) throws Exception {
			this.facade = facade;
			this.data = data;
			facade.printHeader(data, this.h);
			facade.printFooter(data, this.f);
		}
		
		public void printHeader(java.io.Writer writer) throws Exception {
			printHTML(h, writer);
		}
		
		public void printFooter(Writer writer) throws Exception {
			printHTML(f, writer);
		}
		
		public void printStation(Writer writer) throws Exception {
			// Station details are printed only for HTML print output.
			if (data.outputType == ReportHeaderFooterWidget.ReportOutputType.HTML_Print) {
				final java.util.List<Object> out = new ArrayList<Object>();
				facade.printStation(this.data, out);
				printHTML(out, writer);
			}
		}
		
		/**
		 * Null entries are skipped. HTMLObject entries go through the renderer, and anything else
		 * is written with toString().
		 */
		private void printHTML(java.util.List<Object> list, java.io.Writer writer) throws Exception {
			for (Object object : list) {
				if (object != null) {
					if (object instanceof HTMLObject) {
						HTMLRenderer.render(writer, (HTMLObject)object);
					} else {
						writer.write(object.toString());
					}
				}
			}
		}
		
		public ReportHeaderFooterWidget.ReportHeaderFooterData getData() { return this.data; }
	}
	
	/** Creates the header and footer display for a report. */
	public final ReportHeaderFooter newReportDisplayWidget(User user, 
												ReportCacheItem cache,
												String title,
												ReportHeaderFooterWidget.ReportOutputType normalOrPrintPreview
								) throws Exception {

		final ReportHeaderFooterWidget.ReportHeaderFooterData data = new ReportHeaderFooterWidget.ReportHeaderFooterData();
		
		data.outputType = normalOrPrintPreview;
		
		// Any failure while reading the cached request leaves the rest of those fields unset
		// instead of failing the header.
		try {
			data.reportParameters = cache.getRequest().getArgs();
			data.station = cache.getRequest().getSite();
			if (data.station != null) {
				// When the station has no primary region, the first public region group found for
				// it becomes its default.
				if (data.station.getPrimaryRegionName() == null) {
					data.allGroups = service.getPs().getPsSitegroup().getPublicStationGroups(data.station.getId());
					final SiteGroupList primaryRegionGroups = data.allGroups.getCategory(StationGroupCategory.regn);
					if (primaryRegionGroups.size() > 0) {
						data.station.setDefaultPrimaryRegion(primaryRegionGroups.get(0).getDescription());
					}
				}
			}
			data.rfcs = getRoadClassificationSystem();
			data.reportFromTime = cache.getRequest().getFromTime();
			data.reportToTime = cache.getRequest().getToTime();
			data.streamType = cache.getRequest().getStreamTypeEnum();
			data.reportStreamID = cache.getRequest().getStreamId();
			data.reportCreated = cache.getRequest().getCreated();
			data.reportVersion = cache.getResultInfo().getReportVersion();
			data.execTime = cache.getResultInfo().getRuntime();
			data.reportWarning = null;
		} catch (Exception e) {
			// missing report details are left unset
		}
		
		data.user = new UserPreferences(user);
		// These run outside the try, so a failure here, or a null cache, propagates to the caller.
		data.reportInfo = service.getReporter().getReportInfo(cache.getReportName());
		data.reportTitle = title;
		data.platformVersion = "8.1 Build 176900";
		data.brand = service.getPs().getPsOrganizations().getOrganization(
				service.getConfiguration().getProgramOptions().getCurrentBranding(),
				true
		);
		data.disclosure = service.getConfiguration().getProgramOptions().getPresentationOptions().getReportDisclosure();
		data.serverName = service.getConfiguration().getServername();
		data.serverID = service.getConfiguration().getServerId();
		
		return new ReportHeaderFooter(headerFooter, data, getSiteContextWidget(user));
	}
	
	/** Gives access to custom screen behaviors defined by the site client. */
	public ScreensAndActionsExtension getScreensAndActions() { 
		return screensAndActions;
	}
	
	/** Gives access to the HTML fragment and javascript for displaying the map. */
	public GISWidget getGISWidget() {
		// An engine not listed here falls back to Leaflet, the same as LEAFLET.
		final Configuration.EnumMapType mapEngine = this.service.getConfiguration().getProgramOptions().getMapRenderingEngine();
		switch (mapEngine) {
		case GOOGLE:
			return new GISWidgetImpl2();
		case ESRI:
			return new GISArcMapWidgetImpl();
		case ESRI_FLEX:
			return new GISArcMapFlexWidgetImpl();
		case LEAFLET:
			return new GISLeafletMapImpl();
		default:
			return new GISLeafletMapImpl();
		}
	}
	
	/** Gives access to all classes necessary for populating the location config screen */
	public final SiteSetupWidget getSiteSetupWidget() {
		return siteSetupWidget;
	}
	
	/** Gives access to all classes necessary for populating the location config screen */
	public LocationSetupWidget getLocationSetupWidget() {
		return new LocationSetupWidget();
	}
	
	/** returns a service to create a url for a Straight Line Diagram page. */
	public StraightLineURLService getStraightLineDiagramService() throws Exception {
		// Returns null when no key is configured, and also for any key other than "tssra".
		String serviceKey = service.getConfiguration().getStraightLineDiagramService();
		if (serviceKey == null){
			return null;
		}else{
			StraightLineURLService result = null;
			if (serviceKey.equals("tssra")) {
				Object o = Class.forName("com.wellalin.traffic.thirdparty.transcend.RoadAnalyzer").newInstance();
				result = (StraightLineURLService)o;
				result.init(service.getConfiguration());
			}
			return result;
		}
	}
	
	/** returns a service to create a url to link to a static road image or service to automatically display a set of road images. */
	public RoadImageURLService getRoadwayImageService() throws Exception {
		final String roadimageserviceKey = service.getConfiguration().getRoadwayImageService();
		RoadImageURLService result = null;
		// No roadway image service key configured, or any other key, gives the Street View service.
		if ("fugroivision".equals(roadimageserviceKey)) {
			Object o = Class.forName("com.wellalin.traffic.thirdparty.fugro.IVision").newInstance();
			result = (RoadImageURLService)o;
		} else {
			result = new GoogleImageURLService();
		}
		result.init(service.getConfiguration());
		return result;
	}
	
	//------------------------------
	// Customization extensions - links between clientPanel classes and Traffic Monitoring Software
	// these interfaces are meant to reduce dependency on code internals
	
	/** Returns a namespace and interface for classes that provide a map widget or link off site for working with locations. */
	public static interface StraightLineURLService extends ExtensionFrameworkComponent {
		static final String EXT_NAME = "Straightline Display Service";
		
		void init(Configuration config) throws Exception;
		String toURL(String county, double fromMile, double toMile);
		boolean displayAsFrameOrPopup();
	}
	
	/** Returns a namespace and interface for classes that provide image data for particular locations */
	public static interface RoadImageURLService extends ExtensionFrameworkComponent {
		static final String EXT_NAME = "Roadway Imaging Service";
		
		void init(Configuration config) throws Exception;
		String       toURL(double[] latLong);
	}
	
	private class GoogleImageURLService implements RoadImageURLService {
		@Override public String getExtensionName() {
			return EXT_NAME;
		}
		@Override public String getExtensionDescription() {
			return "Google Street View";
		}
		@Override public boolean isExtended() { return true; }

		@Override
		public void init(Configuration c) throws Exception {
		}

		@Override
		public String toURL(double[] ll) {
			// Expects latLong as {latitude, longitude}, with at least two elements.
			final GoogleMapsURL streetView = new GoogleMapsURL(ll[0],ll[1]);
			return streetView.toStreetView();
		}
	}

	//------------------------------
	//--CustomPublicationsIO
	//------------------------------
	/** Common interface for custom publication import and export formats */
	public static interface CustomPublicationsIO extends NameDescriptionInterface {
		String getFormatKeyDescription(String formatKey);
		String[] getFormatKeys();
	}
	public static interface CustomPublicationsUpload extends CustomPublicationsIO {
		List<PublishedAnnualRecord> loadFile(String formatKey, String fileType, File file, User currentUser, WimnetProgressMeter progress)
		throws Exception;
	}
	
	
	public static interface CustomPublicationsDownload extends CustomPublicationsIO {
		/** returns file type info without having to create the file 
		 * @throws Exception */
		DownloadableItemInfo getInfo(BIASServletRequestWrapper request, String formatKey) throws Exception;
		/** must create download of publications data for years startYear through
		 * endYear, inclusive. */  
		void printFile(int startYear, int endYear, String formatKey, String location, String location_text, File tmpFile, WimnetServiceImpl service, WimnetProgressMeter progress) throws Exception;
	}

	//------------------------------
	//--CustomTrafficExportFormat
	//------------------------------

	/** Implemented by custom classes that saves TrafficMonitoringRecords to a custom
	 * format.
	 */
	public static interface CustomTrafficExportFormat extends NameDescriptionInterface  {
		/** Returns the location for VehicleConsumer classes that consume the
		 * TrafficMonitoringRecords created by the plug in developer.
		 */ 
		String getVehicleConsumerClassname();
		/** Returns the file extension (example: ".dat") */
		String getFiletype();
	}

	//------------------------------
	// Location Context features - show or hide features that only work for sites displaying all of their data
	
	/** Retrieves which lists, TMGs, or other tools can be selected while viewing station reports */
	public LocationContextWidget getSiteContextWidget(User user) {
		return new LocationContextWidget(user);
	}

	//------------------------------
	// WorkPattern interactions
	//------------------------------

	/** Gives access to the daily work pattern used to expand the weekly work pattern */
	public HumanActivityClock getHumanActivityClock() {
		return activityClock;
	}

	/** Gives access to methods for creating an image of current conditions located
	 * at the current station. */
	public CustomTrafficCameraNetwork getCameraNetwork() {
		return cameraNetwork;
	}
	
	/* Gives access to file io methods for loading station information and department identifications.
	 */
	public CustomStationFileIO getStationFileIO() {
		return stationFileIO;
	}
	
	
	private CustomTrafficCameraNetwork createCameraNetwork(
		TrafficServerLicense license,
		Configuration.CameraConfigOptions config, 
		WarningMessageSystem warningSystem)
	{
		try {
			String className = customizationDriver.getClassname("CameraNetwork");
			if (className != null) {
				return (CustomTrafficCameraNetwork)Class.forName(className).newInstance();
			} else if (config.getCameraDir().exists()){
				return new SimpleTrafficImageNetwork(config);
			} else {
				return new NullCameraNetwork();
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Live Traffic Cameras", ex, warningSystem);
		}
		return new NullCameraNetwork();
	}

	
	private CustomStationFileIO createStationFileIO(
			TrafficServerLicense license,
			Configuration config, 
			WarningMessageSystem warningSystem
	) {
		try {
			String className = customizationDriver.getClassname("StationFileIO");

			if (className != null) {
				return (CustomStationFileIO)Class.forName(className).newInstance();
			}		
		} catch (Exception ex) {
			this.configurationPanicMessage("Station File IO", ex, warningSystem);
		}
		
		return new NullStationFileIO();
	}


	
	private WeatherService createWeatherService(TrafficServerLicense license, WarningMessageSystem warningSystem) {
		try {
			String className = customizationDriver.getClassname("WeatherService");
			if (className != null) {
				return (WeatherService)Class.forName(className).newInstance();
			} else {
				return new SimpleWeatherService();
			}
		} catch (Exception ex) {
			this.configurationPanicMessage("Weather Service", ex, warningSystem);
		}
		return new SimpleWeatherService();
	}

	public NameDescriptionInterface[] getStates() {
		NameDescriptionInterface[] result = customizationDriver.getStates();
		if (result == null) {
			return new NameDescriptionInterface[0];
		} else {
			return result;
		}
	}
	

	
	
	//------------------------------
	//-- Utilities
	//------------------------------
	
	/** Returns a list of every extension class instantiated by this factory. */
	public final List<ExtensionFrameworkComponent> getAllExtensions() {
		// Covers only the single extension fields; the arrays of import, export and traffic export
		// formats, vehicle registration, file IO and the screens extension are left out. A new GIS
		// widget and image service are created on each call, and failure of the image service is
		// ignored.
		final ArrayList<ExtensionFrameworkComponent> result = 
			new ArrayList<ExtensionFrameworkComponent>();
		
		addIfNotNull(result, this.pubsFormat);
		addIfNotNull(result, this.businessRules);
		addIfNotNull(result, this.roadFunctionalClassSystem);
		addIfNotNull(result, this.routeNumberingConvention);
		addIfNotNull(result, this.regionalHierarchy);
		addIfNotNull(result, this.stationIdentification);
		addIfNotNull(result, this.roadSectionIdentificationFactory);
		addIfNotNull(result, this.linearReferencing);
		addIfNotNull(result, this.siteSetupWidget);
		addIfNotNull(result, this.activityClock);
		addIfNotNull(result, this.cameraNetwork);
		addIfNotNull(result, this.weatherService);
		addIfNotNull(result, this.getGISWidget());
		
		try {
			addIfNotNull(result, this.getRoadwayImageService());
		} catch (Exception e) { 
			//ignore
		}
		return result;
	}

	private void addIfNotNull(final ArrayList<ExtensionFrameworkComponent> result,
			final ExtensionFrameworkComponent efc) {
		if (efc != null) {
			result.add(efc);
		}
	}

	public String toString() { return "customizations"; }
}
