/*
 * Builds, at start-up, one persistence handler for each kind of stored traffic and reference data
 * and hands them out through getters. init stores the service, checks the database schema version,
 * and then creates the handlers in a fixed order. Some handlers are chosen by compatibility
 * options, and some are built on handlers created earlier. Each handler is initialised and
 * recorded in a list, and start and programOptionsSet later walk that list in the same order. init
 * must finish before any getter or transaction method is used, because until then every handler
 * field is null.
 */
package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.security.Realm;
import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic._migration.Migration;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;

import java.util.ArrayList;

/**
 * Choice of file storage, or use data base storage for VBV's.
 */
public class PsFactory
{
    /**
     * Holds the handlers in the order they were initialised; start and programOptionsSet visit
     * them in this order.
     */
    private ArrayList<PsInitializable> initializablePs = new ArrayList();

	private Application application;
	private WimnetServiceImpl service;

	private PsFileControl m_PsFileControl = null;
	private PsVehicle m_PsVehicle = null;
	private PsLogFiles m_PsLogFiles = null;
	private PsVehicleImages m_PsVehicleImages = null;
	private PsVehicleTallies m_PsVehicleTallies = null;

	private PsCodes m_PsCodes = null;
	private PsSite m_PsSite = null;
	private PsCities m_PsCities = null;
	private PsRoadReferencing.PsStationRoadReferencing m_PsRoadReferencing = null;
	private PsRoadwaySections m_PsRoadwaySections = null;
	private PsIntersections m_PsIntersections = null;

	private PsSiteGroup m_PsSiteGroup = null;
	private PsQuality m_PsQuality = null;
	private PsDBRegistry m_PsDBRegistry = null;
	private PsPublications m_PsPublications = null;

	private PsTimeFilters m_PsTimeFilters = null;
	private PsSpeedLimits m_PsSpeedLimits = null;
	private PsTrafficFactorsAndBands m_PsVolumeProfiles = null;
	private PsBands m_PsBands;
	private PsSurveySchedule m_PsSurveySchedule = null;
	private PsTruthInData m_PsTruthInData = null;
	private PsOrganizations m_PsOrganizations = null;
	private PsGCExport m_PsGCExport = null;
	private PsAssetStores m_AssetStores = null;


	private SectionPubComputer m_SectionProcessor;


	/**
	 * Creates and initialises the handlers in order; an exception from any one handler propagates
	 * out and leaves that handler and all later ones null.
	 */
	public final void init(WimnetServiceImpl svc) throws Exception
	{
		service = svc;
		application = service.getApplication();

		// Query strings are loaded before any handler is initialised, because handlers such as
		// PsImportTally look up their SQL with QueryStringResource.getQuery.
		QueryStringResource.init(service.getCompatibility(), service.getConfiguration());

		int requiredMinimumVersion = 8;
		int version = Migration.getSchemaVersion();
		// A schema older than 8 goes to versionNotSupported with both versions as strings; for
		// example, version 7 gives "7" and "8".
		if (version < requiredMinimumVersion)
			ThrowWimnetException.versionNotSupported("Wellalin core database schema", Integer.toString(version), Integer.toString(requiredMinimumVersion));

        //
        // Initialise handlers
        //
		m_PsLogFiles = new StandardPsLogFilesImpl();		initPsObject(m_PsLogFiles);
		m_PsSite = new StandardPsSite();					initPsObject(m_PsSite);
		m_PsCities = new StandardPsCities();				initPsObject(m_PsCities);
		m_PsSiteGroup = new StandardPsSiteGroup();			initPsObject(m_PsSiteGroup);
		m_PsPublications = new StandardPsPublications2();	initPsObject(m_PsPublications);
		m_PsFileControl = new PsFileControlDB();			initPsObject(m_PsFileControl);

		// Only the file storage type selects StandardPsVehicle; every other storage type value
		// selects StandardPsVehicle2.
		if (service.getCompatibility().getVBVStorageType() == CompatibilityModeOptions.VBVDataStorageType.file)	m_PsVehicle = new StandardPsVehicle();
		else																			m_PsVehicle = new StandardPsVehicle2();
		initPsObject(m_PsVehicle);

		if (service.getCompatibility().isRelease5_Timefilters()) m_PsTimeFilters = new StandardPsTimeFilters2();
		else                                                     m_PsTimeFilters = new StandardPsTimeFilters();
		initPsObject(m_PsTimeFilters);

		m_PsCodes = new StandardPsCodes();					initPsObject(m_PsCodes);
		m_PsTruthInData = new FileBasedPsTruthInData();		initPsObject(m_PsTruthInData);
		m_PsOrganizations = new FileBasedPsOrganizations();	initPsObject(m_PsOrganizations);
		m_PsVehicleTallies = new PsVehicleTalliesDB();		initPsObject(m_PsVehicleTallies);
		m_PsVehicleImages = new PsVehicleImages();			initPsObject(m_PsVehicleImages);
		// Road referencing is built on the site handler, so m_PsSite must already exist. The
		// referencing object itself is registered in the list, while the factory keeps only its
		// station view.
		StandardPsRoadReferencing roadReferencing = new StandardPsRoadReferencing(m_PsSite);
															initPsObject(roadReferencing);
		m_PsRoadReferencing = roadReferencing.getStationReferencing();
		// The cast succeeds because m_PsSite was created as a StandardPsSite in this same method.
		m_PsIntersections = new StandardPsIntersections((StandardPsSite)m_PsSite);
		m_PsRoadwaySections = new StandardPsRoadwaySections();	initPsObject(m_PsRoadwaySections);
		m_PsQuality = new StandardPsQuality();					initPsObject(m_PsQuality);
		m_PsSpeedLimits = new StandardPsSpeedLimits();			initPsObject(m_PsSpeedLimits);
		m_PsVolumeProfiles = new StandardPsTrafficFactors();	initPsObject(m_PsVolumeProfiles);
		m_PsBands = new StandardPsBands();						initPsObject(m_PsBands);
		m_PsSurveySchedule = new StandardPsSurveySchedule();	initPsObject(m_PsSurveySchedule);
		m_PsDBRegistry = new PsDBRegistry();					initPsObject(m_PsDBRegistry);
		m_SectionProcessor = new SectionPubComputer();			initPsObject(m_SectionProcessor);
		m_PsGCExport = new PsGCExport();						initPsObject(m_PsGCExport);
	}

	/**
	 * The handler is added to the list only after its init returns, so a handler whose init fails
	 * is never started.
	 */
	private void initPsObject(PsInitializable initializable) throws Exception
	{
		initializable.init(service);
		initializablePs.add(initializable);
	}


    /**
     * A failure in one handler's start is reported as an initialisation panic warning, named by
     * the handler's toString, and the remaining handlers are still started.
     */
    public final void start()
    {
    	for (PsInitializable initializable : initializablePs)
		{
    		try
			{
    			initializable.start();
			}
    		catch (Exception ex)
			{
				service.getWarningMessageSystem().createInitializationPanicWarning(initializable.toString(), ex);
			}
		}
    }

	/**
	 * Delegates to the application, which is set only in init.
	 */
	public Realm getRealm() throws Exception { return application.getRealm(); }
    public PsDBRegistry getPsDBRegistry() { return m_PsDBRegistry; }
	public PsFileControl getPsFileControl()	{ return m_PsFileControl; }
	public PsVehicleTallies getPsVehicleTallies() { return m_PsVehicleTallies; }
	public PsVehicle getPsVehicle() { return m_PsVehicle; }
	public PsLogFiles getPsLogFiles() { return m_PsLogFiles; }
	public PsVehicleImages getPsVehicleImages() { return m_PsVehicleImages; }
	public PsSite getPsSite() { return m_PsSite; }
	public PsCities getPsCity() { return m_PsCities; }
	public PsRoadReferencing.PsStationRoadReferencing getPsStationRoadReferencing() { return m_PsRoadReferencing; }
	public PsRoadwaySections getPsRoadwaySections() { return m_PsRoadwaySections; }
	public PsIntersections getPsIntersections() { return m_PsIntersections; }
	public PsSiteGroup getPsSitegroup() { return m_PsSiteGroup; }
	public PsQuality getPsQuality() { return m_PsQuality; }
	public PsPublications getPsPublications() { return m_PsPublications; }
	public PsTimeFilters getPsTimeFilters() { return m_PsTimeFilters; }
	public PsSpeedLimits getPsSpeedLimits()	{ return m_PsSpeedLimits; }
	public PsTrafficFactorsAndBands getPsTrafficFactors() { return m_PsVolumeProfiles; }
	public PsBands getPsBands()	{ return m_PsBands; }
	public PsSurveySchedule getPsSurveySchedule() { return m_PsSurveySchedule; }
	public PsCodes getPsCodes() { return m_PsCodes; }
	public PsTruthInData getPsTruthInData() { return m_PsTruthInData; }
	public PsOrganizations getPsOrganizations() { return m_PsOrganizations; }
	public SectionPubComputer getSectionPubComputer() { return m_SectionProcessor; }
	public PsGCExport getGCExport() { return m_PsGCExport; }

	/**
	 * Logs the error through the application logger, with this factory as the source and context
	 * passed through.
	 */
	protected void handleError(Exception ex, Object context) { application.getLogger().error(this, ex, context); }

	/**
	 * Unlike start, the first exception here stops the loop and reaches the caller, so later
	 * handlers do not receive the options.
	 */
	public final void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception
	{
		for (PsInitializable initializable : initializablePs) initializable.programOptionsSet(customizations);
	}

	/**
	 * Passes this factory and a fresh unique id from the service to the commit object.
	 */
	public final PsPrimaryKeyChangeTransaction startStationIdTxn(User user, int existingSiteId, boolean changeSITESTable)
	{
		return new PsStationIdChangeCommit(user, this, service.getFeatures(), changeSITESTable, existingSiteId, service.uniqueId());
	}

	/**
	 * When changeSITESTable is false, null is passed in place of the site handler. The boolean and
	 * site id arguments come in the reverse order to startStationIdTxn.
	 */
	public PsCoordinateChangeTransaction startStationCoordinatesTxn(User user, boolean changeSITESTable, int existingSiteId) throws Exception
	{
		return new PsStationCoordinateChangeCommit(existingSiteId, service.getFeatures(), changeSITESTable ? m_PsSite : null, user);
	}

	/**
	 * init does not create this handler; it stays null until setPsAssetManagement supplies one.
	 */
	public PsAssetStores getPsAssetStores()
	{
		return m_AssetStores;
	}

	public void setPsAssetManagement(PsAssetStores value)
	{
		m_AssetStores = value;
	}

	@Override
	public String toString()
	{
		return "PsFactory";
	}
}
