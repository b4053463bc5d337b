/*
 * Builds, holds and hands out the traffic server's subsystems (license, configuration, database
 * setup, reporting, templates, quality control, feature packs and many managers), and registers
 * the web actions and content queries that requests are dispatched to. Startup runs in two steps:
 * init() checks libraries and the license, migrates the schema, creates the managers in a fixed
 * order and loads feature packs, then initBIASExtensions() registers queries and actions and
 * starts the data loader and relay, both of which init() must already have created. The static
 * flags isinit and hasinit make init() and initLight() return at once while a call is running or
 * after one has succeeded, and cleanup() clears hasinit again. Most other members return objects
 * built during init(), and newProgressMeter() attaches long-running work to the shared
 * ActivityMonitor.
 */
package com.wellalin.traffic;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.app.ServiceImplBase;
import bias.app.ServiceUnavailableException;
import bias.app.chat.ChatMember;
import bias.app.chat.ChatRoom;
import bias.jsp.BIASServletRequest;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.forms.BIASAction;
import bias.jsp.forms.InputProcessor;
import bias.jsp.tagext.ActionTag;
import bias.jsp.tagext.ContentQueryTag;
import bias.security.Group;
import bias.security.User;

import com.caldelin.chat.server.ChatServer;
import com.wellalin.traffic._migration.Migration;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions._AddRemoveInSiteGroup;
import com.wellalin.traffic.actions._AddRemoveSitesInSiteGroup;
import com.wellalin.traffic.actions._AddReportToStudyFolder;
import com.wellalin.traffic.actions._AddUDVC;
import com.wellalin.traffic.actions._AddUDVCFromGCHeader;
import com.wellalin.traffic.actions._AddUDVCRule;
import com.wellalin.traffic.actions._AdjustMasses;
import com.wellalin.traffic.actions._AdjustVolumes;
import com.wellalin.traffic.actions._Annotate;
import com.wellalin.traffic.actions._AssignGrowthFactorsToAllStations;
import com.wellalin.traffic.actions._AssignHouroFDayToAllStations;
import com.wellalin.traffic.actions._AssignPhvDhvFactorsToAllStations;
import com.wellalin.traffic.actions._AssignSeasonalFactorsToAllStations;
import com.wellalin.traffic.actions._AssignStationsToPrivateGroup;
import com.wellalin.traffic.actions._AssignTruckFactorsToAllStations;
import com.wellalin.traffic.actions._AttachSegment;
import com.wellalin.traffic.actions._BPAExec;
import com.wellalin.traffic.actions._BPANew;
import com.wellalin.traffic.actions._CalculateGrowthFactors;
import com.wellalin.traffic.actions._ChangeDatasourceFiles;
import com.wellalin.traffic.actions._ChangeDatasourceFilesResetFailToLoad;
import com.wellalin.traffic.actions._ClearTagVehicles;
import com.wellalin.traffic.actions._CloneLocation;
import com.wellalin.traffic.actions._CloneSite;
import com.wellalin.traffic.actions._CloneSiteGroup;
import com.wellalin.traffic.actions._CloneSiteSegment;
import com.wellalin.traffic.actions._ComputeUDVCFromGCData;
import com.wellalin.traffic.actions._CreateArchive;
import com.wellalin.traffic.actions._CreateCase;
import com.wellalin.traffic.actions._CreateStudy;
import com.wellalin.traffic.actions._DeleteArchive;
import com.wellalin.traffic.actions._DeleteCacheReport;
import com.wellalin.traffic.actions._DeleteComment;
import com.wellalin.traffic.actions._DeleteCulwayCalibration;
import com.wellalin.traffic.actions._DeleteDS;
import com.wellalin.traffic.actions._DeleteDSCache;
import com.wellalin.traffic.actions._DeleteDay;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.actions._DeleteFileByName;
import com.wellalin.traffic.actions._DeleteFiles;
import com.wellalin.traffic.actions._DeleteFilesByProjectId;
import com.wellalin.traffic.actions._DeleteGalleryImage;
import com.wellalin.traffic.actions._DeleteMonth;
import com.wellalin.traffic.actions._DeleteSite;
import com.wellalin.traffic.actions._DeleteSiteGroup;
import com.wellalin.traffic.actions._DeleteSites;
import com.wellalin.traffic.actions._DeleteStudy;
import com.wellalin.traffic.actions._DeleteStudyFolderReport;
import com.wellalin.traffic.actions._DeleteTally;
import com.wellalin.traffic.actions._DeleteTemplate;
import com.wellalin.traffic.actions._DeleteUDVC;
import com.wellalin.traffic.actions._DeleteUDVCRule;
import com.wellalin.traffic.actions._DeleteUserCache;
import com.wellalin.traffic.actions._DeleteVehicle;
import com.wellalin.traffic.actions._DeleteVehicles;
import com.wellalin.traffic.actions._DeleteYear;
import com.wellalin.traffic.actions._EditRawFile;
import com.wellalin.traffic.actions._EditSegment;
import com.wellalin.traffic.actions._EditStationVersionComment;
import com.wellalin.traffic.actions._FHWA2022DataSubmittal;
import com.wellalin.traffic.actions._FHWADataSubmittal;
import com.wellalin.traffic.actions._IWizPostJob;
import com.wellalin.traffic.actions._InstallTemplate;
import com.wellalin.traffic.actions._KillAction;
import com.wellalin.traffic.actions._MEPDGCombine;
import com.wellalin.traffic.actions._MEPDGDelete;
import com.wellalin.traffic.actions._MEPDGPrepare;
import com.wellalin.traffic.actions._MergeReports;
import com.wellalin.traffic.actions._MergeSiteGroup;
import com.wellalin.traffic.actions._MoveDB;
import com.wellalin.traffic.actions._MoveLocationSite;
import com.wellalin.traffic.actions._NewCamera;
import com.wellalin.traffic.actions._NewDS;
import com.wellalin.traffic.actions._NewLocation;
import com.wellalin.traffic.actions._NewSegment;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions._NewSiteFromGCData;
import com.wellalin.traffic.actions._NewSiteGroup;
import com.wellalin.traffic.actions._NewUser;
import com.wellalin.traffic.actions._PublicationDeleteAnnualStatistics;
import com.wellalin.traffic.actions._PublicationDeleteAnnualStatisticsFromStation;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.actions._PublishAnnualStatisticsFromTemplate;
import com.wellalin.traffic.actions._PublishAustWIMReportFromTemplate;
import com.wellalin.traffic.actions._QuarantineDatasourceFiles;
import com.wellalin.traffic.actions._ResetDB;
import com.wellalin.traffic.actions._ResetDBConnections;
import com.wellalin.traffic.actions._ResetQAFiles;
import com.wellalin.traffic.actions._ResetSite;
import com.wellalin.traffic.actions._RunQAMonthlyToAnalyze;
import com.wellalin.traffic.actions._RunQAMonthlyUpdateTimeFilter;
import com.wellalin.traffic.actions._RunQAToUpdateTimefilter;
import com.wellalin.traffic.actions._RunReportTemplate;
import com.wellalin.traffic.actions._SaveStationFinderQuery;
import com.wellalin.traffic.actions._SetCurrentStudy;
import com.wellalin.traffic.actions._SetUserLayerVisibility;
import com.wellalin.traffic.actions._ShiftTimesByDate;
import com.wellalin.traffic.actions._ShiftTimesById;
import com.wellalin.traffic.actions._SubmitArchive;
import com.wellalin.traffic.actions._SurveyAnnualRollback;
import com.wellalin.traffic.actions._SurveyAnnualRollout;
import com.wellalin.traffic.actions._SurveyAssignAnnualResultToGroup;
import com.wellalin.traffic.actions._SurveyAssignGroupToProject;
import com.wellalin.traffic.actions._SurveyAssignProjectToGroup;
import com.wellalin.traffic.actions._SurveyAssignStationsToProject;
import com.wellalin.traffic.actions._SurveyAssignToArea;
import com.wellalin.traffic.actions._SurveyAssignToFieldTech;
import com.wellalin.traffic.actions._SurveyComplete;
import com.wellalin.traffic.actions._SurveyDatasourceSubmit;
import com.wellalin.traffic.actions._SurveyDelete;
import com.wellalin.traffic.actions._SurveyEdit;
import com.wellalin.traffic.actions._SurveyNew;
import com.wellalin.traffic.actions._SurveyNewProject;
import com.wellalin.traffic.actions._SurveyRecount;
import com.wellalin.traffic.actions._SurveyRules;
import com.wellalin.traffic.actions._SurveyUpdateAll;
import com.wellalin.traffic.actions._TagTallies;
import com.wellalin.traffic.actions._TagVehicles;
import com.wellalin.traffic.actions._TagVehiclesByConfiguration;
import com.wellalin.traffic.actions._TagVehiclesByTime;
import com.wellalin.traffic.actions._TagVehiclesByUDVC;
import com.wellalin.traffic.actions._TimeFilterAdd;
import com.wellalin.traffic.actions._TimeFilterDelete;
import com.wellalin.traffic.actions._TimeFilterEdit;
import com.wellalin.traffic.actions._TimeFilterUpdate;
import com.wellalin.traffic.actions._TimeFilterUpdateMulti;
import com.wellalin.traffic.actions._TimeFilterUpdateOneMonthWIMQC;
import com.wellalin.traffic.actions._ToggleDatasourceStatus;
import com.wellalin.traffic.actions._ToggleSchedule;
import com.wellalin.traffic.actions._UpdateContext;
import com.wellalin.traffic.actions._UpdateDS;
import com.wellalin.traffic.actions._UpdateHurricaneModeInformation;
import com.wellalin.traffic.actions._UpdateLocation;
import com.wellalin.traffic.actions._UpdateOptions;
import com.wellalin.traffic.actions._UpdatePublishedStatistics;
import com.wellalin.traffic.actions._UpdateReportTemplate;
import com.wellalin.traffic.actions._UpdateSchedule;
import com.wellalin.traffic.actions._UpdateSite;
import com.wellalin.traffic.actions._UpdateSiteFromGCData;
import com.wellalin.traffic.actions._UpdateSiteGroup;
import com.wellalin.traffic.actions._UpdateSitePropertyInGroup;
import com.wellalin.traffic.actions._UpdateSitesLRS;
import com.wellalin.traffic.actions._UpdateTally;
import com.wellalin.traffic.actions._UpdateTreatmentFile;
import com.wellalin.traffic.actions._UpdateUserProfile;
import com.wellalin.traffic.actions._UploadData;
import com.wellalin.traffic.actions._VolumeProfileAdd;
import com.wellalin.traffic.actions._VolumeProfileDelete;
import com.wellalin.traffic.actions._VolumeProfileDeleteByPeriod;
import com.wellalin.traffic.actions._VolumeProfileEdit;
import com.wellalin.traffic.actions._WorkflowUpdateStatus;
import com.wellalin.traffic.actions.download.DownloadHTMLWidget;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.JSONServiceDownload;
import com.wellalin.traffic.actions.download.XMLServiceDownload;
import com.wellalin.traffic.actions.importwizard.ImportStationWizard;
import com.wellalin.traffic.actions.pau.PlatformAdministrationUtility;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.actions.upload.UploadableItem;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.balancing.TrafficBalancingRuleManager;
import com.wellalin.traffic.bp.BusinessProcessAutomationManager;
import com.wellalin.traffic.chatlet.ToolbarChatlet;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.mepdg.MEPDGService;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor._SendEmail;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.queries.ADTMethodologiesQuery;
import com.wellalin.traffic.queries.ExportQuery;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.traffic.queries.ReportTemplateQuery;
import com.wellalin.traffic.queries.SiteFormatQuery;
import com.wellalin.traffic.queries.SiteGroupQuery;
import com.wellalin.traffic.queries.TimeFiltersQuery;
import com.wellalin.traffic.queries.UDVCQuery;
import com.wellalin.traffic.queries.WimnetQuery;
import com.wellalin.traffic.relay.GCDataRelay;
import com.wellalin.traffic.report.CustomPublicationReportRunner;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.report.cache.StudyFolder;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.NativeSQLHelper;
import com.wellalin.traffic.templates.TemplateManager;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.HttpUtils;
import com.ixnovia.licensing.LicenseException;
import com.ixnovia.licensing.LicenseFile;
import com.ixnovia.licensing.ProductLicense;

import solvedex.traffic.formats.FORMAT_VERSION;
import solvedex.traffic.formats.WKClassificationSystemName;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.bralevan.wimnet.actions._BRALEVANDataSubmittal;

/**
 * getApplication() and debug(), used throughout, are inherited from ServiceImplBase rather than
 * declared here.
 */
public class WimnetServiceImpl
  extends ServiceImplBase
{
  /**
   * toString() returns the same text as SERVICE_NAME, so the two must stay in step if either is
   * changed.
   */
  public static final String APPLICATION_NAME = "wimnet";
  public static final String SERVICE_NAME = "wimnetservice";
  public static final String GUEST_USER = "guest";
  
  /**
   * Looked up from the realm's element manager in init(); newProgressMeter() falls back to this
   * user when no user is given, and the toolbar chatlet is registered under it.
   */
  private User adminUser;

  private Group adminGroup;

  /**
   * Created in init() right after the license, because the license, version and admin user are
   * passed into it and almost every later step reads a directory or option from it.
   */
  private Configuration conf;

  /**
   * Decides the vehicle-by-vehicle storage type that selects dbsetup, and the multiselect flag
   * pushed into BIASServletRequest.
   */
  private CompatibilityModeOptions compatibilityMode;

  /**
   * Assigned by the storage-type switch in init(); it stays null if init() has not reached that
   * point.
   */
  private DBSetup dbsetup;

  /**
   * Returned by the customization factory's init(); it has to exist before initBIASExtensions()
   * builds _NewSite and _NewSiteGroup and before started() starts it.
   */
  private PsFactory ps;
  
  /**
   * Created in init() but only initialised at the end of initBIASExtensions(), and closed by
   * cleanup().
   */
  private DataLoader dataLoader;
  /**
   * Loaded by class name in init(), initialised in initBIASExtensions() and closed in cleanup();
   * getGCDataRelayUrl() reads its country code.
   */
  private GCDataRelay relay;
  /**
   * Set by initLight() or by reloadLicense(); when init() skips validation, it keeps whatever
   * initLight() stored, or null if initLight() never ran.
   */
  private TrafficServerLicense license;
  private ArchiveManager archiveManager;
  private Reporter reporter;
  private TemplateManager templateManager;
  private CustomPublicationReportRunner customPubReporter;
  private WimnetChangeLog changeLog;
  private WimnetDictionary dictionary;
  private ToolbarChatlet userstoolbar;
  /**
   * Built when the object is constructed, so it exists before init(); every meter from
   * newProgressMeter() is added to it.
   */
  private ActivityMonitor monitor = new ActivityMonitor();
  private TrafficServerSecurityBroker securityManager;
  /**
   * Holds the version returned by Migration.migrate(); it reads 0 until init() has run the
   * migration.
   */
  private int coreSchemaVersion = 0;
  private WarningMessageSystem warningMessageSystem;
  private UserExperiencePerformanceMonitor userPerformanceMonitor;
  private ExternalLinkManager customLinks;
  private BusinessProcessAutomationManager bpm;
  private OperationLockManager operationLockManager;
  private TrafficBalancingRuleManager balancingManager;
  private QCForCCS ccsQCManager;
  private QCForWIM wimQCManager;
  private PlatformAdministrationUtility pau;
  private AnnualStationStatisticsComputer annualStatsComputer;
  /**
   * Screen manager built from the reporter and the feature manager; feature packs and the
   * customization factory add menus and core language overrides to it during init().
   */
  private TSScreenManager lafTag;
  private _SendEmail sendMail;
  private DownloadHTMLWidget dlWidget;
  private ApplicationFeatureManager features;
  private XMLServiceDownload connAPI_XML;
  private JSONServiceDownload connAPI_JSON;
  private MEPDGService mepdg;
  private ServerEnvironment serverEnv;
  private ImportStationWizard importWizard;

  private VersionControl versionControl;
  
  /**
   * Static, so it records the start of the last init() on any instance; init() hands it to the
   * change log at the end of startup.
   */
  private static long initStarted = 0L;

  /**
   * True only while an init() or initLight() call is in progress, on any instance, since the flag
   * is static.
   */
  public static boolean isInit() {
    return isinit;
  }

  /**
   * True once init() or initLight() has completed, until cleanup() resets it.
   */
  public static boolean hasInit() {
    return hasinit;
  }

  /**
   * Reduced start-up that sets up the license from the given product license, language labels
   * without a configuration, the dictionary, the server environment and the key queries. Because
   * it sets the static hasinit flag, a later init() on any instance returns immediately without
   * running full startup.
   */
  public synchronized void initLight(WimnetServiceImpl service, ProductLicense prodLicense) throws Exception {
    // The method is synchronized on this instance, but both flags are static, so these checks are
    // what keep a second instance from starting over a running or finished initialisation.
    if (hasinit) {return;}
    if (isinit) {return;}
    // Cleared again both on failure and after success, so it only marks the window in which work
    // is under way.
    isinit = true;
    try {
      license = new TrafficServerLicense(this, prodLicense);
      LanguageLabel.init(null, license);
      dictionary = new WimnetDictionary(LanguageLabel.getDefault());
      serverEnv = new ServerEnvironment(this);

      // Queries are built around the passed-in service, except siteFormatQuery, which
      // createKeyQueries() always builds around this.
      createKeyQueries(service);
      hasinit = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      isinit = false;
      throw ex;
    }
    isinit = false;
  }

  private static boolean isinit = false;

  private static boolean hasinit = false;

  /**
   * Full startup. The order of the steps matters: later objects read the license, configuration,
   * warning system, reporter, customization factory and PAU created by earlier ones. Any exception
   * not caught inside aborts startup, leaves hasinit false and is rethrown.
   */
  public synchronized void init() throws Throwable {
    if (hasinit) {return;}
    if (isinit) {return;}
    isinit = true;

    // Taken before any work, so the time stored in the change log at the end covers the whole
    // startup.
    initStarted = System.currentTimeMillis();

    try {
      // A NullPointerException anywhere along the realm lookup chain becomes an Exception saying
      // which element was missing, with the original kept as the cause.
      try {
        adminUser = getApplication().getRealm().getElementManager().getAdminUser();
      } catch (NullPointerException ex) {
        throw new Exception("Admin user not found", ex);
      }
      try {
        adminGroup = getApplication().getRealm().getElementManager().getAdminGroup();
      } catch (NullPointerException ex) {
        throw new Exception("Admin group not found", ex);
      }

      // Each key library is checked through assertMinimumLibVersion() before anything else is
      // built; whatever it throws aborts init().
      for (VERSIONING.KEY_JAR_ENUM e : VERSIONING.KEY_JAR_ENUM.values()) {
          e.assertMinimumLibVersion();
        }
      // Aligns TimeUtils with the framework clock's offset and time zone, so every later
      // timestamp, including the startup log line, uses the same clock.
      TimeUtils.setOffset(
        BIAS.getClock().getOffset(), 
        BIAS.getClock().getLocalTimeZone());

      // Validation defaults to on; if reading the license.validate property throws, the empty
      // catch keeps the default true.
      boolean shouldValidate = true;
      try {
        BIAS.getConfiguration();
        shouldValidate = Boolean.parseBoolean(BIASConfiguration.getProperty("license.validate", "true"));
      } catch (Exception ex) {
      }
      // The license file path comes from the license property; any failure in reloadLicense()
      // propagates and aborts startup.
      if (shouldValidate) {
        BIAS.getConfiguration();
        String filename = BIASConfiguration.getProperty("license");
        reloadLicense(filename);
      }

      // Needs the license and version, so it cannot move above the license step.
      conf = new Configuration(getApplication(), adminUser, license, getVersion(), true);
   
      // Labels and dictionary were possibly set up by initLight() without a configuration; both
      // are rebuilt here so they reflect the loaded configuration.
      LanguageLabel.init(conf, license);
      dictionary = new WimnetDictionary(LanguageLabel.getDefault());
      
      // Needs the configuration's spatial type, so it must follow the creation of conf.
      compatibilityMode = new CompatibilityModeOptions(BIAS.getConfiguration(), conf.getSpatialType(), license); 
      
      // Static framework setting, so it affects every request parsed after this point, not just
      // this service's.
      BIASServletRequest.USE_MULTISELECT = compatibilityMode.biasRequestShouldUseMultiselect();

  
      // The returned array is indexed 0 to 3: the first three entries configure browser links and
      // entry 3 becomes the protocol, so it must hold at least four elements.
      String[] linkConfig = conf.getServerLinkConfiguration4();
      WimnetKeys.setBrowserLinkConfiguration(linkConfig[0], linkConfig[1], linkConfig[2]);
      WimnetKeys.DOCTYPE = conf.getHTMLDocType();
      WimnetKeys.PROTOCOL = linkConfig[3];
      
      // Created before the migration so the lock manager is already set while
      // Migration.migrate(this) runs against this service.
      operationLockManager = new OperationLockManager(this);
      coreSchemaVersion = migrate();

      this.changeLog = new WimnetChangeLog(conf.getLogDir(), conf.getStartupRecordFile());

      // The warning system has to exist before the balancing manager and feature packs are set up,
      // because their failures are reported through it.
      this.warningMessageSystem = new WarningMessageSystem(this);
      // Clears the all-screens and login alerts left from any earlier run so the new startup
      // begins without them.
      warningMessageSystem.removeAllScreensAlert();
      warningMessageSystem.removeLoginAlert();


      // The reporter is needed by the screen manager built further down and by every StudyFolder.
      this.reporter = new Reporter(conf.getReportCacheDir());

      // The factory class comes from the api.applicationcustomization property; if reading it
      // throws or it is absent, the base ApplicationCustomizationFactory is used.
      String customFactoryName = null;
      try {customFactoryName = getApplication().getConfiguration().getProperty("api.applicationcustomization");} catch (Exception ex) {}
      if (customFactoryName == null) {customFactoryName = ApplicationCustomizationFactory.class.getName();}

      // Instantiated reflectively with its no-argument constructor; a class that is not an
      // ApplicationCustomizationFactory fails the cast and aborts init().
      this.customFactory = (ApplicationCustomizationFactory)Class.forName(customFactoryName).newInstance();
      this.ps = customFactory.init(this);
      this.securityManager = new TrafficServerSecurityBroker(this);
      this.templateManager = new TemplateManager(this);
      this.customPubReporter = new CustomPublicationReportRunner(this);
      // Constructed and initialised in two steps; started() starts it later, after hasinit is set.
      this.bpm = new BusinessProcessAutomationManager();
      this.bpm.init(this);
      this.archiveManager = new ArchiveManager(this);
      this.lafTag = new TSScreenManager(reporter, features);
      this.dlWidget = new DownloadHTMLWidget(this);
      this.mepdg = new MEPDGService(this);
      this.versionControl = new VersionControl(this);
      // Only these four cases assign dbsetup; onetable and onetablepreload both use
      // DBOneTableSetup.
      switch (compatibilityMode.getVBVStorageType()) {
        case file: 
          dbsetup = new DBFileSetup(); 
          break;
        case onetable: 
          dbsetup = new DBOneTableSetup(); 
          break;
        case onetablepreload: 
          dbsetup = new DBOneTableSetup(); 
          break;
        case tableperstation: 
          dbsetup = new DBTableSetup();
      }
      BIAS.getConfiguration();
      String FBtemplateFile = BIASConfiguration.getProperty("vbvdatabase.template", "VEH_TEMPLATE.GDB");
      BIAS.getConfiguration();
      String jdbcVBVName = BIASConfiguration.getProperty("vbvdatabase.name", "wellalin");
      // The defaults are VEH_TEMPLATE.GDB for the template file and wellalin for the database
      // name.
      dbsetup.setup(this, jdbcVBVName, conf.getDBTemplateDir(), FBtemplateFile);


      // Links are read from the configured custom-links folder.
      this.customLinks = new ExternalLinkManager(conf.getCustomLinksFolder(), this);

      // Must be initialised before the feature packs and the customization factory, since both
      // register commands through pau.initFeatureCommands().
      this.pau = new PlatformAdministrationUtility();
      pau.init(this);


      this.annualStatsComputer = new AnnualStationStatisticsComputer(this);
      
      // A failure in the balancing manager's init() does not stop startup; it is recorded as an
      // initialization panic warning and the manager object is kept.
      this.balancingManager = new TrafficBalancingRuleManager(this);
      try {
        this.balancingManager.init();
      } catch (Exception ex) {
        getWarningMessageSystem().createInitializationPanicWarning("Balancing Manager", ex);
      }

      this.ccsQCManager = new QCForCCS(this);
      this.wimQCManager = new QCForWIM(this);
      
      // Feature packs that fail to load are reported as warnings and left out, so this line does
      // not throw for a single broken pack.
      this.features = initApplicationFeatures();
      // Unlike feature packs, errors from the customization factory's actions or commands
      // propagate and abort init().
      initCustomizationFactoryFeatures();

      // Must run before data is decoded, because it registers classification-scheme synonyms used
      // by the GCF decoder.
      addGCFDecoderExtensions();

      // The loader and relay are created here but not initialised; initBIASExtensions()
      // initialises them after all actions are registered.
      this.dataLoader = new DataLoader();
      // The relay implementation is looked up by class name and created through its no-argument
      // constructor.
      this.relay = (GCDataRelay)Class.forName("com.wellalin.traffic.relay.GCDataRelayImpl").newInstance();

      startRealTimeMessageService();
      userPerformanceMonitor = new UserExperiencePerformanceMonitor(this);
      // Rebuilt even if initLight() created one earlier, so it refers to the fully set-up service.
      serverEnv = new ServerEnvironment(this);
      importWizard = new ImportStationWizard(this);

      this.connAPI_XML = new XMLServiceDownload(this);
      this.connAPI_JSON = new JSONServiceDownload(this);
      
      this.sendMail = new _SendEmail(this);
      
      debug("Wellalin Traffic Server core database schema: " + coreSchemaVersion);

      if (compatibilityMode.hasOptions()) {
        debug("Wellalin Traffic Server compatibility mode: " + compatibilityMode.getOptionsAsString());
      }
      // Each jar the configuration flags as a possible version conflict becomes a configuration
      // warning naming the file.
      for (File f : conf.getApplicationJarFiles().getVersionConflictWarnings()) {
        getWarningMessageSystem().createConfigurationWarning("Potential file version problem: " + f.getName(), "Remove this file", new Exception(f.getName()));
      }
      getApplication().getLogger().info(this, "start", getVersion() + "." + getBuild());

      debug("Wellalin Traffic Server " + getVersion() + " build " + getBuild() + ": started at " + TimeUtils.formatDateTime(new Date(TimeUtils.now(true))));
      // The startup record uses initStarted, taken at the top of init().
      this.changeLog.storeCurrentStartup(initStarted);
      // hasinit is set before started(), so the ps, feature, PAU and BPM start calls see a service
      // marked as initialised.
      hasinit = true;
      started();
    } catch (Throwable ex) {
      ex.printStackTrace();
      isinit = false;
      throw ex;
    }
    isinit = false;
  }

  /**
   * ps.start() is not guarded, so its failure reaches init()'s handler; each feature, the PAU and
   * the BPM are started in their own try block so one failure does not stop the rest.
   */
  private void started() {
    ps.start();
    for (ApplicationFeature feature : features) {
      try {feature.start();} catch (Throwable ex) {}
    }
    try {pau.start();} catch (Throwable ex) {}
    try {bpm.start();} catch (Throwable ex) {}
  }

  /**
   * Comes from the framework clock, not from initStarted.
   */
  public long getInitTime() {
    return BIAS.getClock().getInitTime().getTime();
  }

  private long UNIQUE_ID = 0L;

  /**
   * Adds a post-incremented counter to the clock's init time: with an init time of 1000 the calls
   * return 1000, 1001, 1002. synchronized keeps two callers from reading the same counter value.
   */
  public synchronized long uniqueId() {
    return getInitTime() + this.UNIQUE_ID++;
  }

  /**
   * Closes the loader and relay, ignoring errors from either, and clears hasinit so init() can run
   * again; isinit is left as it is.
   */
  public void cleanup() {
    debug("Shutdown at " + TimeUtils.formatDateTime(TimeUtils.now(true)));
    try {dataLoader.close();} catch (Exception ex) {}
    try {relay.close();} catch (Exception ex) {}
    hasinit = false;
  }

  
  /**
   * Returns the schema version reached, which init() keeps in coreSchemaVersion.
   */
  private int migrate() throws Exception {
    return Migration.migrate(this);
  }

  public int getDBSchemaVersion() {
      return this.coreSchemaVersion;
  }
  
  public OperationLockManager getLockManager() {
    return operationLockManager;
  }
  
  public TrafficBalancingRuleManager getBalancingManager() {
    return balancingManager;
  }
  
  public QCForCCS getQCForCCS() {
    return ccsQCManager;
  }
  
  public QCForWIM getQCForWIM() {
    return wimQCManager;
  }
  
  public CompatibilityModeOptions getCompatibility() {
    return compatibilityMode;
  }
  
  /**
   * Loads the license file and picks the edition: "wn3" once the file loads, replaced by whatever
   * the wimnet.edition property lookup returns unless that lookup throws. A load failure is
   * printed and rethrown.
   */
  public void reloadLicense(String filename) throws Exception {
    LicenseFile lf = new LicenseFile();
    String edition;
    try {
      lf.load(filename);
      edition = "wn3";
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
    try {
      edition = getApplication().getConfiguration().getProperty("wimnet.edition");
    } catch (Exception ex) {}
    try {
      // this.license is assigned before validate(), so when validation throws, the field already
      // holds the new license object.
      this.license = new TrafficServerLicense(this, lf.getProductLicense(edition));

      this.license.validate();
      debug("Platform licensed to '" + this.license.getCompany() + "'");
      if (this.license.hasTest()) {
        debug("WARNING - THIS VERSION CONTAINS FEATURES IN DEVELOPMENT");
      }
    } catch (LicenseException le) {
      // The LicenseException message is logged and the exception rethrown, which makes init()
      // fail.
      debug(le.getMessage());
      throw le;
    }
  }

  public DBSetup getDBSetup() {
    return this.dbsetup;
  }

  public Configuration getConfiguration() {
    return this.conf;
  }

  public ExternalLinkManager getCustomLinks() {
    return this.customLinks;
  }

  /**
   * A new formatter is created for each call from the given user.
   */
  public UnitFormatter getFormat(User user) {
    return UnitFormatter.create(user);
  }

  public String getVersion() {
    return "8.1";
  }

  /**
   * initFeature() compares this number with each feature pack's minimum and maximum build.
   */
  public int getBuild() {
    return 176900;
  }

  public WarningMessageSystem getWarningMessageSystem() {
    return this.warningMessageSystem;
  }

  public UserExperiencePerformanceMonitor getUserExperiencePerformanceMonitor() {
    return this.userPerformanceMonitor;
  }

  public ServerEnvironment getServerEnvironment() {
    return this.serverEnv;
  }
  
  public ImportStationWizard getImportStationWizard() {
    return this.importWizard;
  }

  public TrafficServerSecurityBroker getSecurityBroker() {
    return this.securityManager;
  }

  public TemplateManager getTemplateManager() {
    return this.templateManager;
  }

  public CustomPublicationReportRunner getCustomPublicationReportRunner() {
    return this.customPubReporter;
  }

  public BusinessProcessAutomationManager getBPM() {
    return this.bpm;
  }

  public PsFactory getPs() {
    return this.ps;
  }

  /**
   * The branding name from the program options selects the organization from the ps factory's
   * organization list.
   */
  public CoBranding getOrganization() {
    String branding = getConfiguration().getProgramOptions().getCurrentBranding();
    return getPs().getPsOrganizations().getOrganization(branding, true);
  }
  
  public VersionControl getVersionControl() {
    return this.versionControl;
  }

  public ApplicationCustomizationFactory getApplicationCustomizationFactory() {
    return this.customFactory;
  }

  /**
   * Notifies the customization factory, then has the file readers query re-run afterInit(), then
   * each feature in turn; an exception at any step stops the remaining ones.
   */
  public void programOptionsHaveChanged() throws Exception {
    getApplicationCustomizationFactory().programOptionsHaveChanged();
    getFileReaders().afterInit();
    for (ApplicationFeature feature : features) {feature.changedProgramOptions();}
  }

  public TrafficServerLicense getLicense() {
    return this.license;
  }

  public WimnetChangeLog getChangeLog() {
    return changeLog;
  }

  public WimnetDictionary getDictionary() {
    return dictionary;
  }

  public ArchiveManager getArchiveManager() {
    return archiveManager;
  }

  public DataLoader getDataloader() {
    return dataLoader;
  }

  public GCDataRelay getGCDataRelay() {
    return relay;
  }

  /**
   * Builds an https URL whose host name starts with the relay's country code; returns null when
   * the relay has no country code.
   */
  public String getGCDataRelayUrl() {
    String countryCode = relay.getCountryCode();
    if (countryCode == null) {return null;}
    return "https://" + countryCode + "-relay.solvedex.com/relay";
  }

  public ApplicationFeatureManager getFeatures() {
    return features;
  }

  public Reporter getReporter() {
    return reporter;
  }

  public XMLServiceDownload getSytaTorForXML() {
    return connAPI_XML;
  }

  public JSONServiceDownload getSytaTorForJSON() {
    return connAPI_JSON;
  }

  public TSScreenManager getScreens() {
    return lafTag;
  }

  public DownloadHTMLWidget getDownloadWidget() {
    return dlWidget;
  }
  
  public MEPDGService getMEPDG() {
    return mepdg;
  }

  public _SendEmail getSendMail() {
      return sendMail;
  }
  
  public PlatformAdministrationUtility getPAU() {
    return pau;
  }

  public AnnualStationStatisticsComputer getAnnualStationStatisticsComputer() {
    return annualStatsComputer;
  }

  /**
   * A new StudyFolder is created on each call, rooted at the variable data directory with
   * "studyfolder/" appended directly and sharing the reporter's cache.
   */
  public StudyFolder getStudyFolder(User user) throws Exception {
    return new StudyFolder(
      getConfiguration().getVariableDataDir() + "studyfolder/",
      getReporter().getCache(),
      user);
  }

  /**
   * Resolves the request's user through WimnetWebHelper and delegates to the User overload.
   */
  public StudyFolder getStudyFolder(HttpServletRequest request) throws Exception {
    return getStudyFolder(WimnetWebHelper.getUser(request));
  }

  /**
   * Delegates with no correlation id and a super activity id of -1.
   */
  public WimnetProgressMeter newProgressMeter(Object sender, User user) {
    return newProgressMeter(sender, user, null, -1);
  }

  public User getAdminUser() {
    return adminUser;
  }

  public Group getAdminGroup() {
    return adminGroup;
  }

  /**
   * Builds a meter for the owner and registers it with the shared monitor. The checks run in order
   * and the first match wins; an owner that matches none, including null, keeps the "actions"
   * group and is not interruptable. Only a WIMNetAction owner can make the meter interruptable,
   * through its own interruptable() answer.
   */
  public WimnetProgressMeter newProgressMeter(Object owner, User usr, String crid, int superActivityId) {
    // A null user falls back to the admin user, so every meter has an owner.
    User user = usr != null ? usr : adminUser;
    boolean interruptable = false;
    String activityGroup = "actions";
    if (owner instanceof WIMNetAction)
    {
        activityGroup = "actions";
        WIMNetAction action = (WIMNetAction)owner;
        interruptable = action.interruptable();
    } else if (owner instanceof Report)
      activityGroup = "reporter";
    else if (owner instanceof DownloadableItem)
      activityGroup = "reporter";
    else if (owner instanceof UploadableItem)
      activityGroup = "actions";
    else if (owner instanceof DataSource)
      activityGroup = "loader";
    else if (owner instanceof DownloadHTMLWidget)
    {
      activityGroup = "vcl";
    }

    // Each meter gets the next operation id; without a crid the id is used as text, so the third
    // meter created with no crid gets "3".
    this.operationId += 1;
    if (crid == null) {
      crid = Integer.toString(this.operationId);
    }
    // userstoolbar is null when initToolbarProgressMeters() found no chat server or chat room.
    WimnetProgressMeter result = new WimnetProgressMeter(
        monitor, 
        getApplication().getLogger(), 
        owner, 
        user, 
        activityGroup, 
        operationId, 
        crid, 
        interruptable, 
        userstoolbar);

    monitor.addMeter(result);
    return result;
  }

  /**
   * Counter behind the operation ids handed out by newProgressMeter(); it starts at 0, so the
   * first id is 1.
   */
  private int operationId;

  public ActivityMonitor getMonitor() {
    return monitor;
  }

  public FileReadersQuery getFileReaders() {
    return fileReadersQuery;
  }
  public SiteFormatQuery getStationFormatQuery() {
    return siteFormatQuery;
  }

  public ExportQuery getExportQuery() {
    return exportQuery;
  }

  public UDVCQuery getUDVCQuery() {
    return udvcQuery;
  }

  public TimeFiltersQuery getTimeFiltersQuery() {
    return timeFiltersQuery;
  }

  public SiteGroupQuery getSiteGroupQuery() {
    return siteGroupsQuery;
  }

  public ReportTemplateQuery getReportTemplatesQuery() {
    return reportTemplatesQuery;
  }

  /**
   * The seven query fields are replaced with new instances each time createKeyQueries() runs.
   */
  private FileReadersQuery fileReadersQuery;
  private SiteFormatQuery siteFormatQuery;
  private ExportQuery exportQuery;
  private UDVCQuery udvcQuery;
  private TimeFiltersQuery timeFiltersQuery;
  private SiteGroupQuery siteGroupsQuery;
  private ReportTemplateQuery reportTemplatesQuery;
  private ApplicationCustomizationFactory customFactory;

  /**
   * A new helper is created for each call, bound to this service and the given user.
   */
  public NativeSQLHelper createNativeSQLHelper(User user) {
    return new NativeSQLHelper(this, user);
  }

  /**
   * Registers the customization factory's actions under their toString() names, then its PAU
   * commands, menus and core language overrides. A null action list or command factory is skipped;
   * only the first error from the command setup is thrown, the others are dropped.
   */
  private void initCustomizationFactoryFeatures() throws Exception {
    List<WIMNetAction> was = customFactory.getScreensAndActions().createActions();
    if (was != null) {
      Iterator<WIMNetAction> actions = was.iterator();
      while (actions.hasNext()) {
        InputProcessor ip = super.getApplication().getServices().getWebFlowService();
        putAction(ip, actions.next());
      }
    }
    // Errors from setting up commands are collected in the list rather than thrown by
    // initFeatureCommands(), hence the size check.
    PAUCommandFactory factory = customFactory.getScreensAndActions().getPAUCommands();
    if (factory != null) {
      List<Exception> errors = new ArrayList();
      pau.initFeatureCommands(factory, conf, license, errors);
      if (errors.size() > 0)
        throw errors.get(0);
    }
    lafTag.addFeatureMenus(customFactory.getScreensAndActions().getMenus());
    lafTag.overrideDefaultLanguage(customFactory.getScreensAndActions().getCoreLanguageOverrides());
  }

  /**
   * Creates the classification synonyms file with two default entries if it does not exist, then
   * loads it and registers each key as a synonym for the classification system named by its value.
   */
  private void addGCFDecoderExtensions() throws Exception {
    File gcfSynonyms = conf.getGCFClassificationSynonymsFile();
    if (!gcfSynonyms.exists()) {
      Properties p = new Properties();
      p.setProperty("Scheme F2", "_fhwaschemef");
      p.setProperty("VRX", "_ixdalin94x");

      CopyUtils.storeProperties(p, gcfSynonyms, "Written automatically at startup");
    }
    Properties p = CopyUtils.loadProperties(gcfSynonyms);
    
    // valueOf() throws IllegalArgumentException for a value that names no
    // WKClassificationSystemName constant, which aborts init().
    for (Object key : p.keySet()) {
      String value = p.getProperty(key.toString());
      WKClassificationSystemName n = WKClassificationSystemName.valueOf(value);

      FORMAT_VERSION.addWKClassificationSystemNameSynonym(key.toString(), n);
    }
  }

  /**
   * Reads the configured feature classes and creates each one reflectively; initFeature() enforces
   * the build range and sets it up. A failing feature becomes a panic warning under its id and is
   * left out, and a failure reading the list gives one warning and returns the manager with
   * whatever was added so far.
   */
  private ApplicationFeatureManager initApplicationFeatures() {
    ApplicationFeatureManager result = new ApplicationFeatureManager();
    try {
      Iterator<ExtensionClassConfigurationFile.ExtensionClass> it = conf.getApplicationFeatureClasses().load().iterator();
      while (it.hasNext()) {
        ExtensionClassConfigurationFile.ExtensionClass n = it.next();
        try {
          ApplicationFeature feature = (ApplicationFeature)Class.forName(n.className).newInstance();
          initFeature(feature);
          result.addFeatures(feature);
        } catch (Throwable th1) {
          warningMessageSystem.createInitializationPanicWarning(n.getId(), th1);
        }
      }
    } catch (Throwable th2) {
      warningMessageSystem.createInitializationPanicWarning("ApplicationFeatures", th2);
    }
    return result;
  }

  /**
   * Rejects a feature pack whose build range excludes this build before calling its init(). With
   * build 176900, a minimum of 177000 fails, a maximum of 176000 fails, and a maximum of 0 or less
   * means no upper limit. Afterwards its PAU commands, menus and language overrides are
   * registered.
   */
  private void initFeature(ApplicationFeature feature) throws Exception {
    int MIN_TS_BUILD = feature.getInfo().minTrafficServerBuild;
    int MAX_TS_BUILD = feature.getInfo().maxTrafficServerBuild;
    if (getBuild() < MIN_TS_BUILD)
      throw new Exception("The Feature Pack " + feature.getExtensionName() + " requires at least build " + MIN_TS_BUILD + " to run. This is build " + getBuild());
    if ((MAX_TS_BUILD > 0) && (getBuild() > MAX_TS_BUILD))
      throw new Exception("The Feature Pack " + feature.getExtensionName() + " cannot run beyond build " + MAX_TS_BUILD + ". This is build " + getBuild());
    feature.init(this);
    ScreensAndActionsExtension saae = feature.getScreensAndActions();
    if (saae != null) {
      PAUCommandFactory factory = saae.getPAUCommands();
      if (factory != null) {
        // As in initCustomizationFactoryFeatures(), only the first collected error is thrown; it
        // makes initApplicationFeatures() skip this feature.
        List<Exception> errors = new ArrayList();
        pau.initFeatureCommands(factory, conf, license, errors);
        if (errors.size() > 0)
          throw errors.get(0);
      }
    }
    if (saae != null) {
      lafTag.addFeatureMenus(saae.getMenus());
      lafTag.overrideDefaultLanguage(saae.getCoreLanguageOverrides());
    }
  }

  /**
   * Finds the "vehiclefinder" room in the chat house named after the application and returns
   * quietly when there is no chat server or no room. If the room already has a member under the
   * toolbar chatlet's user name, that member is reused; otherwise a new chatlet is added as the
   * admin user, the chat server is re-initialised, and the instance the room now holds is taken.
   */
  private void initToolbarProgressMeters() throws Exception {
    String CHAT_ROOM = "vehiclefinder";
    ChatServer serv = BIAS.getChatserver();
    ChatRoom cr = null;
    if (serv != null) {
      cr = serv.getConfig().getHouse(getApplication().getName()).getRoom(CHAT_ROOM);
    }
    if (cr == null) {
      return;
    }
    this.userstoolbar = new ToolbarChatlet();
    ChatMember cm = cr.member(this.userstoolbar.getUserName());
    if (cm != null) {
      this.userstoolbar = ((ToolbarChatlet)cm);
    } else {
      getApplication().getServices().getChatService().addChatlet(adminUser, CHAT_ROOM, this.userstoolbar, true);
      BIAS.getChatserver().init();
      cr = serv.getConfig().getHouse(getApplication().getName()).getRoom(CHAT_ROOM);
      // The room is looked up again after init(), and the member found there, not the locally
      // created chatlet, becomes userstoolbar.
      this.userstoolbar = ((ToolbarChatlet)cr.member(this.userstoolbar.getUserName()));
    }
  }

  private void startRealTimeMessageService()
  {
  }

  /**
   * The query is registered even when afterInit() fails; the failure only produces a configuration
   * warning.
   */
  private void addQuery(String key, WimnetQuery query) {
    try {query.afterInit();} catch (Exception ex) {getWarningMessageSystem().createConfigurationWarning(query.toString() + " " + ex.getMessage(), "Correct the error and restart", ex);}
    ContentQueryTag.addQuery(key, query);
  }

  /**
   * Builds the six content queries and registers each under a fixed key that ContentQueryTag looks
   * them up by. siteFormatQuery is kept as a field but not registered, and it always uses this
   * rather than s.
   */
  private void createKeyQueries(WimnetServiceImpl s) {
    this.udvcQuery = new UDVCQuery(s);
    addQuery("wimnetudvcquery", udvcQuery);
    this.fileReadersQuery = new FileReadersQuery(s);
    addQuery("wimnetfilereaderssquery", fileReadersQuery);
    this.exportQuery = new ExportQuery(s);
    addQuery("wimnetexportquery", exportQuery);
    this.timeFiltersQuery = new TimeFiltersQuery(s);
    addQuery("wimnettimefiltersquery", timeFiltersQuery);
    this.siteGroupsQuery = new SiteGroupQuery(s);
    addQuery("wimnetsitegroupsquery", siteGroupsQuery);
    this.reportTemplatesQuery = new ReportTemplateQuery();
    addQuery("wimnetreporttemplatesquery", reportTemplatesQuery);
    
    this.siteFormatQuery = new SiteFormatQuery(this);
  }

  /**
   * Returns null when the request has no actionid parameter. Otherwise the action registered under
   * that id processes the request; a WIMNetAction gives back its own completion field, and any
   * other action gets a new completion holding the result id from doProcess().
   */
  public WIMNetAction.ActionCompletion processAction(BIASServletRequestWrapper req) throws Exception {
    String actionid = req.getParameter("actionid");
    if (actionid == null) {return null;}
    BIASAction action = ActionTag.getAction(actionid, getApplication());
    String resultID = action.doProcess(getApplication(), req.getBIASServletRequest());
    if ((action instanceof WIMNetAction)) {
      WIMNetAction wa = (WIMNetAction)action;
      return wa.completion;
    }
    WIMNetAction.ActionCompletion wac = new WIMNetAction.ActionCompletion();
    wac.resultID = resultID;
    return wac;
  }

  /**
   * These action instances are the same objects registered in initBIASExtensions(), so the getters
   * below hand out registered actions; they are null until that method runs.
   */
  private _NewSite newSite;
  private _UpdateSite updateStation;
  private _UploadData uploadData;
  private _NewSiteGroup newStationGroup;
  private SitesUpload sitesUpload;
  private _DeleteFile deleteFile;

  public _NewSite getNewStation() {
    return newSite;
  }

  public _UpdateSite getUpdateStation() {
    return updateStation;
  }

  public _UploadData getUploadData() {
    return uploadData;
  }

  public _NewSiteGroup getNewStationGroup() {
    return newStationGroup;
  }

  public SitesUpload getImportStation() {
      return sitesUpload;
  }

  public _DeleteFile getDeleteFile() {
    return deleteFile;
  }

  public PrivateStationGroupManager newPrivateStationGroupManager(User u) {
    return new PrivateStationGroupManager(u, this);
  }

  /**
   * Must run after init(), because it uses the feature manager, ps, the data loader and the relay
   * that init() creates. The order matters: queries first, then core actions, then feature-pack
   * actions, and only at the end the loader and relay.
   */
  public void initBIASExtensions() throws ServiceUnavailableException {
    try {
      // A failure to set up the toolbar is only logged, so meters then carry no toolbar.
      initToolbarProgressMeters();
    } catch (Exception ex) {
      debug(ex.getMessage());
    }

    // Rebuilds the key queries with this service, replacing any built by initLight().
    createKeyQueries(this);
    addQuery("wimnetadtmethodsquery", new ADTMethodologiesQuery());
    InputProcessor ip = super.getApplication().getServices().getWebFlowService();
    putAction(ip, "addremove_groups_to_site", new _AddRemoveInSiteGroup());
    putAction(ip, "assignstationstogroup", new _AssignStationsToPrivateGroup());
    putAction(ip, "addremove_sites_to_group", new _AddRemoveSitesInSiteGroup());
    putAction(ip, "add_report_to_studyfolder", new _AddReportToStudyFolder());
    putAction(ip, "add_timefilter", new _TimeFilterAdd());
    // _AddUDVC is registered twice, here and under "add_udvc_xml", and _InstallTemplate likewise
    // under two ids; each id gets its own instance, which carries that id through setActionId().
    putAction(ip, "add_udvc", new _AddUDVC());
    putAction(ip, "add_udvc_gc", new _AddUDVCFromGCHeader());
    putAction(ip, "compute_udvc_gc", new _ComputeUDVCFromGCData());
    putAction(ip, "add_udvc_xml", new _AddUDVC());
    putAction(ip, "add_udvcrule", new _AddUDVCRule());
    putAction(ip, "add_volumeprofile", new _VolumeProfileAdd());
    putAction(ip, "add_user2", new _NewUser());
    putAction(ip, "adjustvolumes", new _AdjustVolumes());
    putAction(ip, "adjustmasses", new _AdjustMasses());
    putAction(ip, "quarantine_files", new _QuarantineDatasourceFiles());
    putAction(ip, "change_ds_files", new _ChangeDatasourceFiles());
    putAction(ip, "change_ds_files_ftl", new _ChangeDatasourceFilesResetFailToLoad());
    putAction(ip, "clonesite", new _CloneSite());
    putAction(ip, "clonelocation", new _CloneLocation());
    putAction(ip, "clonesitesegment", new _CloneSiteSegment());
    putAction(ip, "addlocations", new _NewLocation());
    putAction(ip, "create_study", new _CreateStudy());
    putAction(ip, "delete_cache_report", new _DeleteCacheReport());
    putAction(ip, "delete_ds", new _DeleteDS());
    putAction(ip, "delete_dscache", new _DeleteDSCache());
    putAction(ip, "delete_sitegroup", new _DeleteSiteGroup());
    putAction(ip, "delete_study", new _DeleteStudy());
    putAction(ip, "delete_study_folder_report", new _DeleteStudyFolderReport());
    putAction(ip, "delete_timefilter", new _TimeFilterDelete());
    putAction(ip, "delete_udvc", new _DeleteUDVC());
    putAction(ip, "delete_udvcrule", new _DeleteUDVCRule());
    putAction(ip, "delete_volumeprofile", new _VolumeProfileDelete());
    putAction(ip, "delete_volumeprofileperiod", new _VolumeProfileDeleteByPeriod());
    putAction(ip, "delete_usercache", new _DeleteUserCache());
    putAction(ip, "deleteday", new _DeleteDay());
    putAction(ip, "deletemonth", new _DeleteMonth());
    putAction(ip, "deleteyear", new _DeleteYear());
    putAction(ip, "wfupdatestatus", new _WorkflowUpdateStatus());
    // Kept in a field before registration so getDeleteFile() returns the registered instance; the
    // same holds for updateStation, newStationGroup, newSite and uploadData below.
    this.deleteFile = new _DeleteFile();
    putAction(ip, "deletefile", this.deleteFile);
    putAction(ip, "deletefiles", new _DeleteFiles());
    putAction(ip, "delete_ds_files", new _DeleteFileByName());
    putAction(ip, "deletefilesfromprojid", new _DeleteFilesByProjectId());
    putAction(ip, "resetqafiles", new _ResetQAFiles());
    putAction(ip, "deletesite", new _DeleteSite());
    putAction(ip, "deletesites", new _DeleteSites());
    putAction(ip, "deletetemplate", new _DeleteTemplate());
    putAction(ip, "deletevehicle", new _DeleteVehicle());
    putAction(ip, "deletevehicles", new _DeleteVehicles());
    putAction(ip, "deletetally", new _DeleteTally());
    putAction(ip, "deletearchive", new _DeleteArchive());
    putAction(ip, "tagtallies", new _TagTallies());
    putAction(ip, "tagvehicles", new _TagVehicles());
    putAction(ip, "interruptaction", new _KillAction());
    putAction(ip, "cleartagsbyvehicleid", new _ClearTagVehicles());
    putAction(ip, "tagvehiclesbypattern", new _TagVehiclesByConfiguration());
    putAction(ip, "tagvehiclesbyudvc", new _TagVehiclesByUDVC());
    putAction(ip, "tagvehiclesbytime", new _TagVehiclesByTime());
    putAction(ip, "updatetally", new _UpdateTally());
    putAction(ip, "annotate", new _Annotate());
    putAction(ip, "deletecomment", new _DeleteComment());
    putAction(ip, "edit_sitegroup", new _UpdateSiteGroup());
    putAction(ip, "installtemplate", new _InstallTemplate());
    putAction(ip, "updatetemplate", new _UpdateReportTemplate());
    putAction(ip, "merge_reports", new _MergeReports());
    putAction(ip, "mergesitegroup", new _MergeSiteGroup());
    putAction(ip, "sitegroupeditstationprop", new _UpdateSitePropertyInGroup());
    this.updateStation = new _UpdateSite();
    putAction(ip, "modifysite", this.updateStation);
    putAction(ip, "modifysiteslrs", new _UpdateSitesLRS());
    putAction(ip, "movedb", new _MoveDB());
    putAction(ip, "new_ds", new _NewDS());
    putAction(ip, "new_reporttemplate", new _InstallTemplate());
    // These two actions take ps, which init() sets from the customization factory.
    this.newStationGroup = new _NewSiteGroup(this.ps);
    putAction(ip, "new_sitegroup", this.newStationGroup);
    this.newSite = new _NewSite(this.ps);
    putAction(ip, "newsite", this.newSite);
    putAction(ip, "newsitefromgcheader", new _NewSiteFromGCData());
    putAction(ip, "updatesitefromgcheader", new _UpdateSiteFromGCData());
    putAction(ip, "attachsegment", new _AttachSegment());
    putAction(ip, "newsegment", new _NewSegment());
    putAction(ip, "editsegment", new _EditSegment());
    putAction(ip, "publish_traffic_stats", new _PublishAnnualStatistics());
    putAction(ip, "publish_traffic_stats_directdb", new _PublishAnnualStatisticsDirectlyToDB());
    putAction(ip, "publishfromtemplate", new _PublishAnnualStatisticsFromTemplate());
    putAction(ip, "assignsf", new _AssignSeasonalFactorsToAllStations());
    putAction(ip, "assigngf", new _AssignGrowthFactorsToAllStations());
    putAction(ip, "assigntf", new _AssignTruckFactorsToAllStations());
    putAction(ip, "assignphvdhv", new _AssignPhvDhvFactorsToAllStations());
    putAction(ip, "assignhf", new _AssignHouroFDayToAllStations());
    putAction(ip, "calculategrowthfactors", new _CalculateGrowthFactors());
    putAction(ip, "publishauswimfromtemplate", new _PublishAustWIMReportFromTemplate());
    putAction(ip, "deletepublications", new _PublicationDeleteAnnualStatistics());
    putAction(ip, "deletepubonestatistic", new _PublicationDeleteAnnualStatisticsFromStation());
    putAction(ip, "resetdb", new _ResetDB());
    putAction(ip, "resetdbconns", new _ResetDBConnections());
    putAction(ip, "resetsite", new _ResetSite());
    putAction(ip, "run_reporttemplate", new _RunReportTemplate());
    putAction(ip, "set_current_study", new _SetCurrentStudy());
    putAction(ip, "shift_times_by_id", new _ShiftTimesById());
    putAction(ip, "shift_times_by_date", new _ShiftTimesByDate());
    putAction(ip, "toggle_ds_status", new _ToggleDatasourceStatus());
    putAction(ip, "update_ds", new _UpdateDS());
    putAction(ip, "edit_timefilter", new _TimeFilterEdit());
    putAction(ip, "update_timefilter", new _TimeFilterUpdate());
    putAction(ip, "update_timefilterqa", new _RunQAToUpdateTimefilter());
    putAction(ip, "update_timefilterqamulti", new _TimeFilterUpdateMulti());
    putAction(ip, "update_timefilterqamonthly", new _RunQAMonthlyToAnalyze());
    putAction(ip, "update_timefilterqamonthlyupdate", new _RunQAMonthlyUpdateTimeFilter());
    putAction(ip, "update_timefilterwimqcmonth", new _TimeFilterUpdateOneMonthWIMQC());
    putAction(ip, "update_wimnetprops", new _UpdateOptions());
    putAction(ip, "updatelocation", new _UpdateLocation());
    putAction(ip, "update_context", new _UpdateContext());
    putAction(ip, "updateschedule", new _UpdateSchedule());
    putAction(ip, "submitarchive", new _SubmitArchive());
    putAction(ip, "createarchive", new _CreateArchive());
    putAction(ip, "movelocationsite", new _MoveLocationSite());
    putAction(ip, "clonesitegroup", new _CloneSiteGroup());

    putAction(ip, "fhwadatasubmittal", new _FHWADataSubmittal());
    putAction(ip, "fhwadatasubmittal2022", new _FHWA2022DataSubmittal());
    putAction(ip, "sanraldatasubmittal", new _BRALEVANDataSubmittal());
    putAction(ip, "update_userprofile", new _UpdateUserProfile());
    putAction(ip, "remoteaddcase", new _CreateCase());
    putAction(ip, "setuserflexmapstatus", new _SetUserLayerVisibility());
    putAction(ip, "mepdg_prepare", new _MEPDGPrepare());
    
    // The two-argument form registers under the action's toString() and does not call
    // setActionId().
    putAction(ip, new _MEPDGCombine());
    putAction(ip, new _MEPDGDelete());

    this.uploadData = new _UploadData();
    putAction(ip, "uploaddata", this.uploadData);
        putAction(ip, "update_published_statistics", new _UpdatePublishedStatistics());
    putAction(ip, "delete_gallery_image", new _DeleteGalleryImage());
    putAction(ip, "delete_culway_calibration", new _DeleteCulwayCalibration());
    putAction(ip, "updatehurricanemode", new _UpdateHurricaneModeInformation());
    putAction(ip, "toggle_schedule", new _ToggleSchedule());

    putAction(ip, "surveyrollout", new _SurveyAnnualRollout());
    putAction(ip, "surveyrollback", new _SurveyAnnualRollback());
    putAction(ip, "surveyedit", new _SurveyEdit());
    putAction(ip, "surveynew", new _SurveyNew());
    putAction(ip, "surveyrecount", new _SurveyRecount());
    putAction(ip, "surveydelete", new _SurveyDelete());
    putAction(ip, "surveycomplete", new _SurveyComplete());
    putAction(ip, "surveyupdateall", new _SurveyUpdateAll());
    putAction(ip, "surveyrules", new _SurveyRules());
    putAction(ip, "surveyassignproj", new _SurveyAssignProjectToGroup());

    putAction(ip, "surveyassignstationgrouptoproj", new _SurveyAssignGroupToProject());
    putAction(ip, "surveyassignstationstoproj", new _SurveyAssignStationsToProject());
    putAction(ip, "surveyassignfieldtech", new _SurveyAssignToFieldTech());
    putAction(ip, "surveyassignarea", new _SurveyAssignToArea());

    putAction(ip, "surveyassignannualresulttogroup", new _SurveyAssignAnnualResultToGroup());

    putAction(ip, "surveynewproject", new _SurveyNewProject());

    putAction(ip, "surveydsresults", new _SurveyDatasourceSubmit());

    putAction(ip, "bpanew", new _BPANew());
    putAction(ip, "bpaexec", new _BPAExec());
    putAction(ip, "update_treatmentfile", new _UpdateTreatmentFile());
    putAction(ip, "edit_rawfile", new _EditRawFile());
    putAction(ip, "edit_volumeprofile", new _VolumeProfileEdit());

    putAction(ip, "newcamera", new _NewCamera());

    putAction(ip, "editversionnote", new _EditStationVersionComment());
    
    putAction(ip, new _SaveStationFinderQuery());

    putAction(ip, new _IWizPostJob());
    
    // Kept only for getImportStation(); it is not registered as a web action.
    this.sitesUpload = new SitesUpload(this);

    // Feature-pack actions are registered after the core ones and under their toString() names.
    Iterator<ApplicationFeature> it = features.iterator();
    while (it.hasNext()) {
      ApplicationFeature feature = it.next();
      ScreensAndActionsExtension saae = feature.getScreensAndActions();
      if (saae != null) {
        List<WIMNetAction> was = saae.createActions();
        if (was != null) {
          Iterator<WIMNetAction> actions = was.iterator();
          while (actions.hasNext()) {
            putAction(ip, actions.next());
          }
        }
      }
    }
    // The loader and relay are initialised only after every action is registered; a failure is
    // wrapped in a ServiceUnavailableException naming the part that failed.
    try {dataLoader.init(this);} catch (Exception ex) {throw new ServiceUnavailableException(getApplication(), "dataloader", ex);}
    try {relay.init(this);} catch (Exception ex) {throw new ServiceUnavailableException(getApplication(), "relay", ex);}
  }

  /**
   * The action gets its id before it is registered, so its id matches the name it is dispatched
   * under.
   */
  private void putAction(InputProcessor ip, String name, WIMNetAction action) {
    action.setActionId(name);
    ip.putAction(name, action);
  }

  /**
   * Null actions are skipped, and the key is the action's toString().
   */
  private void putAction(InputProcessor ip, WIMNetAction action) {
    if (action != null)
      ip.putAction(action.toString(), action);
  }
  
  public String toString() {
    return "wimnetservice";
  }

  /**
   * Holds the service and two flags, logging to screen on and logging to file off by default;
   * logScreen() checks each flag.
   */
  public static class UserExperiencePerformanceMonitor
  {
    private WimnetServiceImpl impl;
    private boolean logToScreen = true;

    private boolean logToFile = false;

    public UserExperiencePerformanceMonitor(WimnetServiceImpl service) {
      this.impl = service;
    }

    public void logScreen(User user, String screenId, String reportId, long time)
    {
      if (this.logToScreen) {
      }
      if (this.logToFile)
      {
      }
    }
  }
  
  /**
   * Returns a new HttpUtils each time, so callers do not share one instance.
   */
  public HttpUtils newHttpUtils() {
    return new HttpUtils();
  }
  
  /**
   * Created when the object is constructed, before init() has built any subsystem, so
   * TSAlertSystem receives the service while those fields are still null.
   */
  public final TSAlertSystem alerts = new TSAlertSystem(this);

}
