/*
 * Central settings holder for the traffic server, built once from an Application: the constructor
 * finds or creates two content streams, resolves home and variable-data paths from platform
 * properties, creates the working directory tree and reads the optional spatial settings. Lookups
 * then layer two sources, with values from the "internalproperties" stream (refreshed by update())
 * taking priority over platform properties. Most getters return a fixed directory, a derived path
 * or a property with a default. Nested enums and classes define vehicle-record field selections,
 * tally and per-vehicle record filters, camera index files, language entries and map and
 * referencing choices.
 */
package com.wellalin.traffic;

import bias.app.Application;
import bias.app.BIAS;
import bias.app.contman.ContentKey;
import bias.app.contman.ContentTopic;
import bias.app.contman.StreamNotFoundException;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.google.maps.ScriptWriter;
import com.wellalin.productsupport.SupportUrl;
import com.wellalin.productsupport.WellalinSupportClient;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.jdbc.JdbcManager;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleFieldsEnum;

import gov.quavenor.traffic.AUSStates;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Configuration {
  /**
   * Support client built from the license data and version string in the full constructor; it
   * stays null after the no-argument constructor.
   */
  private WellalinSupportClient onlineSupport;
 
     
    private Application app;
    private String web_inf;
    private File logDir;
   
    private File resFolder;
    private File jspDir;  
    private TrafficServerJarFiles appJarFiles;
    private String home;
    private String os;
    private String vardir;
    private String rtDir;
    private String  googleMapKey;
    private String bingMapKey;
    private int streamId;
    private int dataloaderStreamId;
    /**
     * Heading-to-description pairs from the configuration stream. update() sets it, and
     * getProperty reads it first, so it must be set before any getProperty call.
     */
    protected Properties items;
   
   
    private File warningMessageDir; //directory holding warning messages pertinent to the specific jsp
    private File fpData;
            
    private File customLinks;
    private File citiesFolder;
    private File routesFolder;
   
    private File packagesDir;
    private File annualStatsHistoryDir;
    private File reportHeaderTemplateDir;
    private File fieldSheetsTemplateDir;
    private String tempDirName;    
    private File brandingDir;  
      
    private File publicCustomPublicationTemplates;    
    private File customAnnualPubsDir;
    private File stationFinderQueriesDir;
    private File importWizardDir;    
    private File versioningDir;
    
  
  /**
   * Final, so each constructor must assign it; the no-argument constructor sets it to null, and so
   * do the delegating getters such as getVBVDBDir and getCustomizationDriver.
   */
  private final Configuration_ProgramOptions options;
  private final CameraConfigOptions cameraOptions;
  /**
   * Chosen from wellalin.usenewstationschemaandspatial at the end of the full constructor, with a
   * default used when the property is absent or invalid.
   */
  private SpatialType SPATIAL_TYPE;

  public Configuration(){
    // Only the two final fields are assigned, both to null. No stream, property or directory is
    // set up, and update() is not called.
    options = null;
    cameraOptions=null;
  }
  private int getOrCreateProps(Application app) throws Exception{
    try{
      // The stream's id is the key that update() later passes to search(), and that
      // Configuration_ProgramOptions also receives.
      return app.getServices().getContentManagementService().getTopic("internalproperties").getId();
    }catch(StreamNotFoundException ex){
      // The stream is missing, so it is created in the application's realm and the id of the new
      // topic is returned.
      ContentTopic ct = new ContentTopic();
      ct.setRealm(app.getName());
      ct.setName("internalproperties");
      ct.setDescription("Program Options");
      ct.setTextSearchable(false);
      ct.setType("cnt");                
      return app.getServices().getContentManagementService().createTopic(ct);
    }
  }
  
  
  /**
   * Returns the id of the raw data sources stream, creating it with its profile fields if missing.
   */
  private int getOrCreateDataloaderStream(Application app) throws Exception{
    // Profile parts are added only when the stream is first created. An existing "datasources"
    // stream keeps the parts it already has, and parts added here later are not added to it.
    try {
      return app.getServices().getContentManagementService().getTopic("datasources").getId();
    }catch ( StreamNotFoundException ex ){
    
      ContentTopic ct = new ContentTopic();
      ct.setRealm( app.getName() );
      ct.setName( "datasources" );
      ct.setDescription( "Raw data sources" );
      ct.setTextSearchable( false );
      ct.setType( "cnt" );  

      ContentKey key = ct.getProfile();
      key.addPart( "failnotsameyear", "" );
      key.addPart( "ownergroup", "" );
      key.addPart( "ignorenodata", "" );
      key.addPart( "emailrecipient", "" );
      key.addPart( "emailashtml", "" );
      key.addPart( "deleteonfinish", "" );
      key.addPart( "startswith", "" );            
      key.addPart( "extension", "" );
      key.addPart( "emulator", "" );
      key.addPart( "input", "" );
      key.addPart( "active", "" );
      key.addPart( "sitefileid", "" );        
      key.addPart( "fileformat", "" );        
      key.addPart( "config", "" );
      key.addPart( "year", "" );
      key.addPart( "maxradius", "" );
      key.addPart( "surveytype", "" );
      key.addPart( "logactivity", "" );
      key.addPart( "ignoreduplicates", "" );
      key.addPart( "isrealtime", "" );
      key.addPart( "msgfile", "" );
      return app.getServices().getContentManagementService().createTopic( ct ); 

    }
  }
  public Configuration(Application app, User adminUser, TrafficServerLicense license,
          String version,
          boolean cleanUp)
           throws Exception{
    this.app = app;
    // Both streams are resolved first because Configuration_ProgramOptions below needs streamId. A
    // failure here ends construction.
    streamId = getOrCreateProps(app);
    dataloaderStreamId = getOrCreateDataloaderStream(app);
    // The "os" property is required, and it later picks the subfolder in getDBTemplateDir.
    os = getBIASProperty("os", null);
    if(os==null){
      ThrowWimnetException.propertyNotFound("os");
    }
    options = new Configuration_ProgramOptions(this, license, adminUser, app.getServices().getContentManagementService(), streamId);
    // wellalin.home takes precedence, with wimnet.home as a fallback. When neither is set, the
    // error names wellalin.home.
    home = getBIASProperty("wellalin.home", null);
    if(home==null){
      home = getBIASProperty("wimnet.home", null);
    }
    if(home==null){
      ThrowWimnetException.propertyNotFound("wellalin.home");
    }
    // From here on home ends with the platform separator, so plain concatenation such as home +
    // "var" gives a valid child path.
    home = properPlatformPath(home);
    // When wellalin.var is unset, vardir is derived from home. For example, home "/opt/tm/"
    // gives "/opt/tm/var/".
    vardir = getBIASProperty("wellalin.var", null);
    if(vardir==null){
      vardir = home + "var";
    }
    // vardir also gets a trailing separator, which getTemplateDir, getArchiveDirectory and
    // getDBTemplateDir depend on when they append names directly.
    vardir = properPlatformPath(vardir);
    logDir = new File(vardir, "logs");
    // mkdirs also creates vardir itself, so the later single-level mkdir calls for "warnings" and
    // "sfq" find an existing parent.
    logDir.mkdirs();          
    
    
    this.warningMessageDir = new File(vardir, "warnings");
    this.warningMessageDir.mkdir();
    jspDir = new File(app.getConfiguration().getPresentationDir());
    
    resFolder = new File(jspDir, WimnetKeys.RES_DIR);
    // With home "/opt/tm/", this gives "/opt/tm/web/WEB-INF/".
    StringBuilder wi = new StringBuilder();     
    wi.append(home);
    wi.append("web");
    wi.append(File.separatorChar);
    wi.append("WEB-INF");
    wi.append(File.separatorChar);
    web_inf = wi.toString();
    
    
    appJarFiles = new TrafficServerJarFiles(new File(web_inf));

    
    // Stays null when wellalin.rt.vehicles is unset, because properPlatformPath returns null for
    // null input.
    rtDir = properPlatformPath(getBIASProperty("wellalin.rt.vehicles", null));
    googleMapKey = getBIASProperty("google.map.key", ScriptWriter.WELLALIN_KEY);
    bingMapKey = getBIASProperty("bing.map.key", null);     
    this.onlineSupport= new WellalinSupportClient(license.getLicenseData(), version);       
    // Loads items now, before any later step calls getProperty.
    update();   
       
    File tempDir = new File(vardir,"temp");
    tempDir.mkdirs();
        
    // Only the contents are removed. deleteTree never deletes the folder it is given, so temp
    // itself survives.
    if(cleanUp) deleteTree(tempDir);
        
    // Stored with a trailing separator so callers can append a file name directly.
    tempDirName = tempDir.getAbsolutePath() + File.separatorChar;
     
    packagesDir = new File(vardir, "packages");            
    packagesDir.mkdirs();
    
    annualStatsHistoryDir = new File(vardir,"annualstatshistory");            
    annualStatsHistoryDir.mkdirs();
    
    reportHeaderTemplateDir = new File(vardir,"reportlaf");            
    reportHeaderTemplateDir.mkdirs();
    
    fieldSheetsTemplateDir = new File(vardir,"fieldsheets");
    fieldSheetsTemplateDir.mkdirs();
    
    brandingDir = new File(vardir, "brands");
    brandingDir.mkdirs();                     
    
    fpData = new File(vardir, "fp");
    fpData.mkdirs();
    
    
    customLinks = new File(vardir, "customlinks");
    customLinks.mkdirs();
        
    citiesFolder = new File(vardir,"urbanareas");
    citiesFolder.mkdirs();
    
    routesFolder = new File(vardir,"routes");
    routesFolder.mkdirs();
    
    publicCustomPublicationTemplates = new File(vardir,"templatespubs");            
    publicCustomPublicationTemplates.mkdirs();
    
    
    customAnnualPubsDir = new File(vardir,"pubkeys");
    customAnnualPubsDir.mkdirs();
    
    stationFinderQueriesDir = new File(vardir,"sfq");
    stationFinderQueriesDir.mkdir();
    
    importWizardDir = new File(vardir, "importwiz");
    importWizardDir.mkdirs();            
        
    versioningDir = new File(vardir, "versioning");
    versioningDir.mkdirs();       
    
    File cameraDir = new File(vardir, "cameras");
    cameraDir.mkdirs();
    cameraOptions = new CameraConfigOptions(cameraDir);
    
    String spatialOption = getBIASProperty("wellalin.usenewstationschemaandspatial",null);
    if(spatialOption!=null){
      // The value "true" is an alias for the oracle option. Any other value must name a
      // SpatialType directly.
      if(spatialOption.equals("true")) spatialOption = SpatialType.SpatialTypeOptions.oracle.name();
      
      try{
        SPATIAL_TYPE = SpatialType.valueOf(spatialOption);
      }catch(Exception potential){
      
        // An invalid option goes to the overridable hook and does not fail construction.
        // SPATIAL_TYPE stays null and the default below applies.
        configError(potential);
      }
    }
    
    if(SPATIAL_TYPE==null){
     SPATIAL_TYPE = SpatialType.valueOf(null); //default the selection if not set
    }
    // A non-numeric SRID throws NumberFormatException out of the constructor.
    String srid = this.getBIASProperty("wellalin.spatial.srid", null);
    if(srid!=null){
      SPATIAL_TYPE.setSRID(Integer.parseInt(srid));
    }
  }
  
  
  /**
   * Receives the exception from an unparseable spatial option. Subclasses can override it to log
   * or rethrow.
   */
  protected void configError(Exception ex){
    //default does nothing
  }
  
  private void deleteTree(File f){
    // listFiles returns null for a missing path, a non-directory or an I/O error, and in those
    // cases nothing is deleted.
    File []files = f.listFiles();
    if(files!=null){
      for(int i=0; i<files.length; ++i){
        if(!files[i].isDirectory()) files[i].delete();
        else{
          deleteTree(files[i]); //recurse to delete sub directory contents
          // Files are removed before the folder because File.delete only deletes empty
          // directories. Failed deletes are ignored.
          files[i].delete(); //delete the now empty folder
        }          
      }
    }
  }
  
  private String properPlatformPath(String dir){
    // A null path is passed through unchanged, so callers may feed optional properties straight
    // in.
    if(dir==null) return null;
    if (File.separatorChar == '\\') {
        dir = dir.replace('/', '\\');
    } else if (File.separatorChar == '/') {
    	dir = dir.replace('\\', '/');
    }
   
    // On Windows "C:/tm" becomes "C:\tm\". On a '/' platform "/opt/tm" becomes "/opt/tm/".
    if (!dir.endsWith(String.valueOf(File.separatorChar)))     dir += File.separatorChar;
      return dir;      
  }
  
  public String getHome(){
    return home;
  }
  
  public boolean getProperty( String name, boolean defaultValue ){    
      // Boolean.parseBoolean accepts only "true", in any case, so a stored "yes" gives false even
      // when the default is true.
      return Boolean.parseBoolean( getProperty( name, Boolean.toString(defaultValue) ) );
  } 
  //first checks wellalin properties for match, then checks bias properties
  public String getProperty( String name ){
    // items must already be loaded by update(). A value from the stream overrides a platform
    // property of the same name.
    if(name==null) return null;
    String result = items.getProperty( name );
    if(result==null) return getBIASProperty(name, null);
    return result;
  }  
  public String getProperty( String name, String defaultvalue ){
    String result = getProperty( name );
    if( result == null ){
      return defaultvalue;
    }else{
      return result;
    }
  }
    
  protected String getBIASProperty( String name, String defaultValue ){
    if(defaultValue == null) {
        // A null default goes through the one-argument lookup, so an unset property returns null.
        return BIAS.getConfiguration().getProperty(name);
    } else {
        return BIAS.getConfiguration().getProperty(name, defaultValue);
    }
  }
 
  public String getSurveyImagesChainID(){
    return getProperty("wellalin.surveyimages.relay.chainid","YOUR_CHAIN_ID");
  }
  
  public String getSurveyImagesSecurityKey(){
    return getProperty("wellalin.surveyimages.relay.securitykey");
  }
  
  public String getSurveyImagesReferenceID(){
    return getProperty("wellalin.surveyimages.relay.referenceid","images");
  }
  
 
  public String getSurveyImagesDiscordWebhook(String ID){
    // For ID "alerts" the key read is "wellalin.discord.alerts". The stream is checked first, then
    // the platform properties.
    return getProperty("wellalin.discord." + ID, null);
  }
  /**
   * valueOf throws if database.wellalin.type is missing or is not a DBTYPE name.
   */
  public JdbcManager.DBTYPE getWellalinCoreDBType(){
    return JdbcManager.DBTYPE.valueOf( getBIASProperty("database.wellalin.type", null) );
  }
  
  public String getRoadwayImageService(){
    return getBIASProperty("wellalin.roadimageservice", "streetview");
  }
  
  public String getStraightLineDiagramService(){
    return getBIASProperty("wellalin.straightlinediagram", null);
  }  
  /**
   * A positive numeric state selects a US service id. Otherwise a state name is lower-cased and
   * looked up in AUSStates, and an unknown name throws. The derived class name is only a default,
   * and wellalin.customdriver overrides it.
   */
  public String getCustomizationDriver(){
    String clientId = null;
    // A positive stateId wins over the state name. When neither gives a clientId, defName stays
    // null and only wellalin.customdriver can supply a value.
    String state = options.getState();
    int stateId = options.getStateAsInt();
    if(stateId>0){
      Configuration_US_States usStates = new Configuration_US_States();
      clientId = usStates.getServiceID(stateId);
    }else if(state!=null){
      clientId = AUSStates.valueOf(state.toLowerCase()).packageID;
    }
    String defName = null;
    if(clientId!=null){
      // A client id X gives "gov.X.traffic.CustomizationDriver".
      defName = "gov." + clientId + ".traffic.CustomizationDriver";
    }
    return getBIASProperty("wellalin.customdriver", defName);
  }
  
  
  public String getDBTemplateDir(){
    // With home "/opt/tm/" and os "linux" this gives "/opt/tm/db/linux/".
    return getHome()+"db"+File.separatorChar+os+File.separatorChar;
  }
 
  public File getImportWizardDir(){
    return importWizardDir;
  }
  
  public File getVersioningDirectory(){
    return versioningDir;
  } 
  
  public String WEB_INF(){
    return web_inf;
  }
 
  
  public File getEmptyTemplateFile(String fileName){
    // A copy in the public templates folder overrides the one in WEB-INF. The WEB-INF file is
    // returned even if it does not exist.
    File result = new File(getPublicCustomPublicationTemplates(), fileName);
    if(result.exists()) return result;
    return new File(WEB_INF(), fileName);
  }
  
  public File getLogDir(){
    return logDir;
  }
  
  public File getStartupRecordFile(){
     // Only the path is built. Nothing is created here.
     return new File ( logDir, "started.txt" );
  }
  
  /**
   * Log file of an annual stats job, located in the log directory.
   * @param jobKey - the AnnualStatsJob keys string value.
   */
  public File getAnnualStatsJobLogFile( String jobKey ){
    return new File( logDir, jobKey + ".txt"  );
  }
  
  public  File getAnnualStatsHistoryDir(){
    return annualStatsHistoryDir;
  }
 
  public File getCustomizationAnnualPubsDir(){
    return customAnnualPubsDir;
  }
  
  public File getStationFinderQueriesDir(){
    return stationFinderQueriesDir;
  }
 
  
 
  public TrafficServerJarFiles getApplicationJarFiles(){
    return appJarFiles;
  }
  
  public String getJavac(){
    String javac = "javac";
    // Looks first in the bin folder beside java.home's parent, then in java.home/bin, trying
    // "javac" and then "javac.exe" in each.
    File javaHome = new File( System.getProperty("java.home") ); 
    File binDir = new File(javaHome, "bin");     
    File dir = new File( javaHome.getParentFile(), "bin" );
    File result = new File(dir, javac);
    if(!result.exists()){
      result = new File(dir, javac + ".exe");
    }     
    if(!result.exists()){ //not found in the parent directory, so try the java.home bin directory
      result = new File(binDir, javac);
    }
    if(!result.exists()){
      result = new File(binDir, javac + ".exe");
    }    
    // If no candidate exists, the last one tried (java.home/bin/javac.exe) is returned anyway, so
    // callers must check that it exists.
    return result.getAbsolutePath();
  }
  
  public File getVBVDBDir(){
    return options.getVBVDBDir();
  }
  
  public int getConfigurationStreamId(){
    return streamId;
  }
  
  public int getDataloaderStreamId(){
    return dataloaderStreamId;
  }
  
  public SpatialType getSpatialType(){
    return SPATIAL_TYPE;
  }
  
  public String getTemplateDir(){
    // vardir already ends with a separator, so "/opt/tm/var/" gives "/opt/tm/var/templates/".
    return getVariableDataDir() + "templates" + File.separatorChar;
  }  
  
  public ExtensionClassConfigurationFile getApplicationFeatureClasses(){
    return getExtensionConfigurationFile("features.txt");
  }
  
  public ExtensionClassConfigurationFile getExtensionConfigurationFile(String txtFilename){
    File result = new File (WEB_INF(), txtFilename);
    // Only the WEB-INF path is resolved here, and the file is not checked for existence.
    return new ExtensionClassConfigurationFile(result);     
  }
  
  public File getPublicCustomPublicationTemplates(){
    return publicCustomPublicationTemplates;
  }
  
  
  public File getBPADir(){
    // This and the other getters that build a File under vardir do not create the folder.
    return new File( getVariableDataDir(), "bpa");
  }
  
  public File getBrandingDir(){
    return brandingDir;    
  }
  
  public File getQCDailyReportDir(){
    return new File( getVariableDataDir(), "qcreports");        
  }
  
  public File getQCMonthlyReportDir(){
    return new File( getVariableDataDir(), "qcreportsmonthly"); 
  }
 
  public File getPackagesDir(){
    return packagesDir;    
  }
  
  public File getVehClassDir(){
    return new File( getVariableDataDir(), "vehclass");    
  }
  
  public String getCountDatabaseUrl(){
    return getBIASProperty("wellalin.countdbmap.url", "https://trafficdata.example/traffic/");
  }
  
  public String getCountServerLocalUrl(){
    return    getBIASProperty("wellalin.countdbmap.localserverurl", "/public/countserver");
  }
  
  public String getCountDatabaseMapUsername(){
    return   getBIASProperty("wellalin.countdbmap.username", "admin");
  }
  
  public String getCountDatabaseMapPassword(){
    return   getBIASProperty("wellalin.countdbmap.password", "admin");
  }
  
  public String getTempDir(){
    return tempDirName;
  }
   
  public String getVariableDataDir(){
    return vardir;
  }
  
  
  public File getRegionalHierarchyFile(){
    // When wellalin.regions is unset the file is vardir/regions/default.txt. A value "east"
    // selects regions/east.txt.
    String regionFile=getBIASProperty("wellalin.regions", "default") + ".txt";
   
    return new File(new File(vardir, "regions"), regionFile);
  }
 
  
  
  public String getRegionalHierarchyClassname(){
    return getBIASProperty("wellalin.regions.classname", null );
  }
  
  
  
  
  
  public File getResFolder(){
    return resFolder;
  }
  public File getJspDir(){
    return jspDir;
  }
  
  
  public File getPAUDir(){
    return new File(vardir, "pau");
  }
  
  public File getScreenMessage( String screen ){
    // The screen name plus ".txt" picks a file in the warnings folder. Existence is not checked.
    return new File(warningMessageDir, screen + ".txt");    
  }
 
  
  public File getGCFClassificationSynonymsFile(){
    return new File(WEB_INF(), "gcf_classificationsynonyms.properties");
  }
   
  public File getDataLoaderTempDir(){
    return new File(getVariableDataDir(),"dataloader");
  }

  
  public String getDataLoaderAfterCreateDirectoryCommand(){
    return getBIASProperty("wellalin.triggers.aftercreatedsdir", null);
  }
  
  public String getRTDataDir(){
    return rtDir;
  }
   
  public String getReportCacheDir(){
    return getVariableDataDir() + File.separatorChar + "reportcache" + File.separatorChar;
  }
  
  public File getReportHeaderTemplateDir(){
    return reportHeaderTemplateDir;
  }
  
  public File getFieldSheetsTemplateDir(){
    return fieldSheetsTemplateDir;
  }
  
  public File getPackagesHomeFolder(){
    return packagesDir;
  }
  
  public File getFeaturePackData(String fpID){
    // One subfolder per feature-pack id under vardir/fp, not created here.
    return new File(fpData, fpID);
  }
  
  
  public File getCustomLinksFolder(){
    return customLinks;
  }
    
  public File getUrbanAreasFolder(){
    return citiesFolder;
  }
  
  public File getRoutesFolder(){
    return routesFolder;
  }
  
  public ExtensionClassConfigurationFile getExternalDecodersFile(){
    return getExtensionConfigurationFile("decoders.txt");
  }
  
  
  
  public static class LanguageDefinition{
    /**
     * Used as the file name and the locale of a language file. The three built-in languages use
     * "en", "zh" and "es".
     */
    public String key;  //name of file, locale to use for file
    public int labelid; //what is displayed as the language name in the users native locale, e.g. UK - English, US - English, FR - français, ES - Español, DE - Deutsche... etc.
    /**
     * Set only when languages.txt gives a non-numeric value. labelid is then left at 0.
     */
    public String label;
    public LanguageDefinition(){}
    public LanguageDefinition(String key, int id){
      this.key = key;
      this.labelid = id;
    }    
  }
  public List<LanguageDefinition> getLanguages() throws Exception{
    List<LanguageDefinition> result = new ArrayList<LanguageDefinition>();
    // The built-in entries always come first. languages.txt only appends, so a key it repeats
    // appears twice in the list.
    result.add(new LanguageDefinition("en", 28));
    result.add(new LanguageDefinition("zh",29));
    result.add(new LanguageDefinition("es", 2235));
    File langFile = new File(WEB_INF(), "languages.txt");
    if(!langFile.exists()) return result;
    Properties p = PropertiesIO.load(langFile);
    // Properties iterates in hash order, so the order of the appended entries is not the order of
    // the file.
    for(Iterator<Map.Entry<Object, Object>> it = p.entrySet().iterator(); it.hasNext(); ){
      Map.Entry<Object, Object> e = it.next();
      LanguageDefinition ld = new LanguageDefinition();
      ld.key = e.getKey().toString();
      try{
        // A numeric value is taken as a label id. Any other text goes to label, including a number
        // too large for int.
        ld.labelid = Integer.parseInt(e.getValue().toString());
      }catch(Exception potential){
        //must be a language label, e.g. English
        ld.label = e.getValue().toString();
      }
      result.add(ld);
    }   
    return result;
  }
  
 
  public File getMenuFolder(String userName){
    // Gives reportcache/<user>/menu without creating it.
    return new File(getUserReportFolder(userName), "menu");
  }
  
  private File getUserReportFolder(String userName){
    return new File(getReportCacheDir(), userName);
  }
  
  public static class Key_And_Folder{
    /**
     * The folder is created by makeUserReportFolder. key stays null unless a cache-key subfolder
     * was requested.
     */
    public File  reportToFolder;
    public ReportCacheKey key;
    
    public File newTempFile(String name){
      return new File(reportToFolder, name);
    }
  }
  
  public Key_And_Folder makeUserReportFolder(User user, String reportSubFolder, boolean addCacheKeySubfolder){
        
    String requestid = null;
    // The subfolder name is the current time in milliseconds plus "_0", so two calls in the same
    // millisecond share one folder.
    if(addCacheKeySubfolder) requestid = (System.currentTimeMillis() + "_0");    
    return makeUserReportFolder(user, reportSubFolder, requestid);
  }
  
  public Key_And_Folder makeUserReportFolder(User user, String reportSubFolder, String cacheKeySubfolder){
    File userReportFolder = getUserReportFolder(user.getName());    
    Key_And_Folder result = new Key_And_Folder();
    // A null reportSubFolder writes straight into the user's folder under reportcache.
    result.reportToFolder = (reportSubFolder==null) ? userReportFolder : new File( userReportFolder, reportSubFolder );   
    if(cacheKeySubfolder!=null){    
      result.reportToFolder = new File(result.reportToFolder, cacheKeySubfolder);
      // The cache key is built from the user, sub-folder and request id, so it matches the folder
      // path just built.
      result.key = ReportCacheKey.generateKey(user.getName(), reportSubFolder, cacheKeySubfolder);
    }
    // The whole chain is created, including the user's folder.
    result.reportToFolder.mkdirs();
    return result;
  }
  
      
  public File getPackageBuilderFolder(User user){
    // The folder has no time-stamped subfolder, so every call for a user returns the same
    // packagebuilder folder.
    return makeUserReportFolder(user, "packagebuilder", false).reportToFolder;
  }  
 
  
 
  
  public File getClientLanguageFile(String lang){
    return new File(new File(getVariableDataDir(), "lang"), lang + ".properties" );
  }
  private Properties convert(WebContentList list){
    Properties result = new Properties();
    for(int i=0; i<list.size(); ++i){
      WebContent wc = list.getContent(i);
      try{
        // Each content's heading becomes a key and its description the value. A later duplicate
        // heading overwrites an earlier one.
        result.setProperty(wc.getHeading(), wc.getDescription());
      }catch(Exception ignore){
      } 
    }
    return result;        
  }
  /**
   * Default response time in milliseconds.
   */
  public long getReportTimeout(){
    try{
      // A missing value reaches parseLong as null, and both that and non-numeric text fall back to
      // one hour.
      return Long.parseLong(getProperty("reportcache.maxwaittime" ));
    }catch(Exception expected){
      return TimeUtils.MSEC_IN_HOUR;
    }
  }
  
  public long getReportCacheGarbagePeriod(){
    try{
      // Same fallback as getReportTimeout: unset or non-numeric gives one hour.
      return Long.parseLong(getProperty("reportcache.garbage" ));
    }catch(Exception expected){
      return TimeUtils.MSEC_IN_HOUR;
    }
  }
  
  public String getServername(){
    String result =  getBIASProperty("bias.chatserver.address","127.0.0.1");
    try{
      // Any configured address other than the loopback default is used as is. Only the default is
      // replaced by the local host name.
      if(!result.equals("127.0.0.1")) return result;
      return InetAddress.getLocalHost().getHostName();
    }catch(Exception e){
      // If the host name lookup fails, the loopback address is returned.
      return result;
    }
  }
  public String getServerId(){
    return getBIASProperty("wellalin.serverid", null);
  }
  public int getServerport(){
    // Defaults to 80. A non-numeric tomcat.port throws NumberFormatException.
    return Integer.parseInt( getBIASProperty("tomcat.port","80") );
  }
  public String getServiceUrl(){        
    StringBuilder sb = new StringBuilder(WimnetKeys.PROTOCOL + "://");
    sb.append(getServername());
    int port = getServerport();
    if(port!=80 && port!=443){
      sb.append( ':' );
      sb.append( port );
    }    
    sb.append( '/' );
    sb.append( getGCServiceID() ); //context
    sb.append( '/' );
    return sb.toString();
  }
  public String getWFSUrl(){
    // An explicit wellalin.wfs.url, from the stream or the platform properties, replaces the
    // derived service URL.
    String url = this.getProperty("wellalin.wfs.url");
    if(url!=null) return url;    
    return getServiceUrl() + "wfs.jsp";    
  }
  public String getImgRefForDownload(){
      // The service URL already ends with '/', so the resource folder is appended directly.
      StringBuilder sb = new StringBuilder( getServiceUrl() );
      sb.append( WimnetKeys.RES_DIR );
    return sb.toString();
  }
    
  public String getGoogleMap(){
    return BIAS.getConfiguration().getBiasResourceUrl() + "googlemap.jsp";
  }
  public String getGoogleMapKey(){
    return googleMapKey;    
  }
  public String getBingMapKey(){
      return this.bingMapKey;
  }
  
  public String getGCRampBalancing(){
    return BIAS.getConfiguration().getProperty("wellalin.rampbalancing.url", "/solvedex/rampbalancing");
  }
  public File getGooglePrivateDataFolder(){
    return new File(vardir, "kml");
  }
  
  public String getGooglePublicDataUrl(){
    return getBIASProperty("google.map.url", null);
  }
  
  public String getFHWATravelMonitoringKnowledgeBase(){
    return BIAS.getConfiguration().getBiasResourceUrl() + "fhwakb.jsp";
  }
  
  public static String getRSSNews(boolean xmlOrHTML){
    StringBuilder result = new StringBuilder();
    // Static, so it works without a Configuration. true gives the rss.jsp news query; false gives
    // the rss-traffic4.jsp page.
    result.append(BIAS.getConfiguration().getBiasResourceUrl());
    if(xmlOrHTML){
      result.append("rss.jsp?ap=wellalin&cs=news");
    }else{
      result.append("rss-traffic4.jsp");
    }    
    return result.toString();
  }
  
  public String  getKBSearch(){
    StringBuilder result = new StringBuilder();
    result.append(BIAS.getConfiguration().getBiasResourceUrl());
    result.append("kbsearch.xml");
    return result.toString();
  }  
  
  public String getRealtimeModeNewsFeed(String feedid){
    StringBuilder result = new StringBuilder();
    result.append(BIAS.getConfiguration().getBiasResourceUrl());
    // Feed id "x" gives the resource URL plus "rss-x.jsp".
    result.append("rss-");
    result.append(feedid);
    result.append(".jsp");
    return result.toString();
  }
  
  public String getScreenHelp(){
    return getBIASProperty("wellalin.help.url", SupportUrl.HELP_GATEWAY_PAGE);
  }
  
  public WellalinSupportClient getOnlineSupport(){
    return onlineSupport;
  }

  
  public double[] getDefaultLatLong(){
    // Index 0 is latitude, 1 longitude and 2 zoom. Each one is parsed on its own, so an unset or
    // bad value leaves just that slot at 0.0.
    double [] result = new double[3];
    try{
      result[0] = Double.parseDouble( getProperty("map_default_lat") );             
    }catch(Exception ignored){}
    try{
      result[1] = Double.parseDouble( getProperty("map_default_lng") );       
    }catch(Exception ignored){}
    try{
      // Zoom is read only from platform properties, while latitude and longitude also check the
      // configuration stream.
      result[2] = Double.parseDouble( getBIASProperty("map_default_zoom", null) );       
    }catch(Exception ignored){}
    return result;
  }
  
 
  public Configuration_ProgramOptions getProgramOptions(){
    return options;
  }
  
  public int getMaxExportDays(){
    return options.getMaxExportDays();
  }
  
  public int getMaxYearsOfActualData(){
    return options.getMaxYearsOfActualData();
  }

  public int getSegmentsCurrentYear(){
    return options.getSegmentsCurrentYear();
  }
  
  public String getArchiveDirectory(){
    return getVariableDataDir() + "archives" + File.separatorChar;
  }
  
  public String getEmailService(){
    return getBIASProperty("mail.smtp.host", null);
  }
 
  
  public String getHadoopCloudService(){
    return getBIASProperty("hadoop.host", null);
  }
  
  public String getLicenseFilename(){
    return getBIASProperty("license", null);
  }
  
  public long getPostedFileSizeLimit()throws Exception{
    return app.getConfiguration().getPostedFileSizeLimit();
  }
  
  
  public int getHadoopCloudServicePort(){
    // Defaults to 0 when hadoop.port is unset. A non-numeric value throws.
    return Integer.parseInt(getBIASProperty("hadoop.port", "0"));
  }
  
  public boolean canRegisterUsers(){
    return Boolean.parseBoolean(getBIASProperty("ldap.logonservice.canrequestaccess", "false") );
  }

  
  public String[] getServerLinkConfiguration4(){
    String ext = getBIASProperty("wellalin.serverpagetype", null);
    String _resFolder = getBIASProperty("wellalin.serverpageres", null);
    String _protocol = getBIASProperty("wellalin.serverpageprotocol","http");
    // The order is fixed as extension, service id, resource folder and protocol.
    // getPublicWebServer reads index 0.
    return new String[]{ext,getGCServiceID(),_resFolder,_protocol};
  }
  
 
  public String getGCServiceID(){
    return getBIASProperty("wellalin.serverpagehome", null);
  }
 
  public String getGCDomain(){
    return getBIASProperty("solvedex.domain", null);
  }
  
  public String getHTMLDocType(){
    return getBIASProperty("wellalin.html.doctype", "html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"");
  }
  
  //1 = jsp, 2 = asp/aspx, 0 = unknown
  public int getPublicWebServer(){
    String ext = this.getServerLinkConfiguration4()[0];
    // An unset extension counts as jsp, so the default answer is 1.
    if(ext==null) ext="jsp";    
    if(ext.equalsIgnoreCase("jsp")) return 1;
    if(ext.equalsIgnoreCase("asp")) return 2;
    if(ext.equalsIgnoreCase("aspx")) return 2;        
    return 0;
  }
   
  
  //call update when stream modifications detected
  public synchronized void update() throws Exception{
    // Swaps in a new Properties object built from the stream's current contents. Readers of items
    // see either the old set or the new one, never a merge.
    items = this.convert(app.getServices().getContentManagementService().search(streamId));
  }
 
  public enum PermStationIdSystem{
    numeric,
    alpha,
    other;
    public static PermStationIdSystem fromString(String value){
      try{
        // Matching is exact and case-sensitive. An unknown or null value throws inside valueOf and
        // falls back to alpha.
        return valueOf(value);
      }catch(Exception ex){
        return alpha; //default is alpha selection.
      }
    }    
  }
  
  
  /**
   * Five vehicle fields are always chosen; the two axle fields are added only when the options
   * allow axles.
   */
  public IVRIncludedFieldSelection getIVRForTMGFormatDownload(Pvr_options opts){
    IVRIncludedFieldSelection result = new IVRIncludedFieldSelection(opts);        
    result.VV.add(VehicleFieldsEnum.speed);
    result.VV.add(VehicleFieldsEnum.vclass);
    result.VV.add(VehicleFieldsEnum.naxles);
    result.VV.add(VehicleFieldsEnum.length);
    result.VV.add(VehicleFieldsEnum.mass);
    if(opts.allowAxles()){
      result.VA.add(AxleFieldsEnum.aspace);
      result.VA.add(AxleFieldsEnum.amass); 
    }      
      
    return result;
  }
  
  public IVRIncludedFieldSelection getIVRForWIMQC(){
    return getIVRForWIMQC(true);
  }
  
  public IVRIncludedFieldSelection getIVRForWIMQC(boolean addAxles){
     // The record option follows addAxles, so allowAxles() on the result agrees with whether axle
     // fields were added.
     IVRIncludedFieldSelection result = new IVRIncludedFieldSelection(addAxles ? Pvr_options.all : Pvr_options.allnoaxles);
     result.VV.add(VehicleFieldsEnum.vehicleid);
     result.VV.add(VehicleFieldsEnum.speed);
     result.VV.add(VehicleFieldsEnum.vclass);
     result.VV.add(VehicleFieldsEnum.naxles);
     result.VV.add(VehicleFieldsEnum.length);
     result.VV.add(VehicleFieldsEnum.qc);
     result.VV.add(VehicleFieldsEnum.mass); 
     result.VV.add(VehicleFieldsEnum.masslegal); 
     result.VV.add(VehicleFieldsEnum.masstare);
     if(addAxles){
       result.VA.add(AxleFieldsEnum.aspace);
       result.VA.add(AxleFieldsEnum.amass);
     } 
     // Unlike the default of true, QC is not taken from tags or vendor status for this selection.
     result.setQCFromTag_or_VendorStatus = false;
     return result;
  }
  
  public IVRIncludedFieldSelection getIVRForSurvey(Pvr_options pvr){
    IVRIncludedFieldSelection result = new IVRIncludedFieldSelection(pvr);
    result.VV.add(VehicleFieldsEnum.vehicleid);
    result.VV.add(VehicleFieldsEnum.speed);
    result.VV.add(VehicleFieldsEnum.vclass);
    result.VV.add(VehicleFieldsEnum.naxles);
    // This selection adds wbase and leaves out length and mass, and it adds only axle spacing, not
    // axle mass.
    result.VV.add(VehicleFieldsEnum.wbase);
    result.VV.add(VehicleFieldsEnum.qc);
    if(pvr.allowAxles()){
      result.VA.add(AxleFieldsEnum.aspace);
    }
    result.setQCFromTag_or_VendorStatus = false;
    return result;
  }
  
  public IVRIncludedFieldSelection noIVR(){
      // Selects no records and adds no fields.
      return new IVRIncludedFieldSelection(Pvr_options.none);
  }
  public static class IVRIncludedFieldSelection extends Configuration_CountBooks.VVFields{
    public final Pvr_options typeOfIVR;
    public IVRIncludedFieldSelection(Pvr_options typeOfIVR){
      this.typeOfIVR = typeOfIVR;
    }
    public boolean allowAxles(){
      // Follows the record option, so allnoaxles and only allnoaxles gives false.
      return typeOfIVR.allowAxles();
    }
    
    /**
     * Defaults that the field-selection getters above may change after construction.
     */
    public boolean removeTaggedRecords = false;   
    public boolean setQCFromTag_or_VendorStatus = true;
    
  }
  
  public static enum Tally_options{
    none(TallyDurationEnum.off){ 
      public List<WimnetTally> filter(List<WimnetTally> inputs){
        // Drops every tally and returns a new empty list.
        return new ArrayList<WimnetTally>();
      }
    },
    //removes the sub-period tallies from the list of inputs
    completehours(TallyDurationEnum.hr){ 
      // Keeps whole-period tallies in their input order, without sorting.
      public List<WimnetTally> filter(List<WimnetTally> inputs){        
        List<WimnetTally> result = new ArrayList<WimnetTally>();
        for(WimnetTally wt : inputs){
          if(!wt.isSubPeriod()) result.add(wt);
        }
       return result;
      }
    }, 
    subperiods(TallyDurationEnum.m15){
      public List<WimnetTally> filter(List<WimnetTally> inputs){
        List<WimnetTally> result = new ArrayList<WimnetTally>();
        for(WimnetTally wt : inputs){
          if(wt.isSubPeriod()) result.add(wt);
        }       
        // Only the sub-period list is sorted, using the WTComparator from WimnetTally.
        Collections.sort(result,new WimnetTally.WTComparator());
       return result;
      }
    };
    public final TallyDurationEnum TD;
    Tally_options(TallyDurationEnum td){
      this.TD = td;
    }
    public abstract List<WimnetTally> filter(List<WimnetTally> inputs);
    
    public static Tally_options compute(List<WimnetTally> inputs, Tally_options tallyOption){
      // An empty input gives none whatever was requested.
      if(inputs.size()==0) return none;
      if(tallyOption==completehours) return completehours; //default to the complete hour selection.
      //compute by looking at inputs.
      for(WimnetTally wt : inputs){
        // Any requested option other than completehours, including none and subperiods, is decided
        // from the inputs. A request for subperiods on data that is all hourly gives
        // completehours.
        if(wt.isSubPeriod()) return Tally_options.subperiods;
      }
      return Tally_options.completehours;
    }
  }
  
  public enum Pvr_options{
    none{
      // Pulls from no station and admits no vehicle.
      public boolean hasPVR(TrafficMonitoringStation stn){
        return false;
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return false;
      }
    },
    all{ //load all vbv data found on the station.
      public boolean hasPVR(TrafficMonitoringStation stn){
        // Only stations that report isVBV are read, and every vehicle on them is admitted.
        return stn.isVBV();
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return true;
      }
    },
    allnocv{
      public boolean hasPVR(TrafficMonitoringStation stn){
        // Every station is read, but only vehicles whose class the classifier calls commercial are
        // kept.
        return true;
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return vc.isCommercial(vehicle.getVehicleClass());
      }
    },
    wim{
      public boolean hasPVR(TrafficMonitoringStation stn){
        // Only stations that report isWIMStation are read, and every vehicle on them is admitted.
        return stn.isWIMStation();
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return true;
      }
    },
    
    allnoaxles{
      // The only option that refuses axle data. Station and vehicle choices are taken from all.
      public boolean allowAxles(){
        return false;
      }
      public boolean hasPVR(TrafficMonitoringStation stn){
        return all.hasPVR(stn);
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return all.allowVehicle(vc, vehicle);
      }
    },
    wimnocv{
      public boolean hasPVR(TrafficMonitoringStation stn){
        // Only WIM stations are read, and only commercial vehicle classes are kept.
        return stn.isWIMStation();
      }
      public boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle){
        return vc.isCommercial(vehicle.getVehicleClass());
      }
    };
    
    public abstract boolean hasPVR(TrafficMonitoringStation stn); //determine if records should be pulled from the station.
    public abstract boolean allowVehicle(VehicleClassifier vc, Vehicle vehicle); //should the vehicle be included?
    public boolean allowAxles(){
      return true;
    }
  }
  
 

 
  public static class CameraConfigOptions{
    private File cameraHome;
    public CameraConfigOptions(File cameraHome){
      this.cameraHome = cameraHome;
    }
    public File getCameraDir(){
      return cameraHome;
    }
    
    public File getIndexFile( int indexId ){
      // Index id 3 gives "3.index" in the camera folder. The camera list for the same id is
      // "3.cameras".
      return new File( cameraHome, indexId + ".index" );
    }
    public File getCameraIds( int indexId	 ){
      return new File( cameraHome, indexId + ".cameras" );
    }
    
    //counts consecutive index files starting at 0, up to 20
    public int getNumberOfIndexes(){
      // Stops at the first missing file: with 0.index, 1.index and 3.index present the result is
      // 2. The result never exceeds 20.
      int result = 0;
      for( int indexId=0; indexId<20; ++indexId ){
        File indexFile = getIndexFile(indexId);
        if( !indexFile.exists() ){        
          break;
        }else{
          ++result;
        }
      }		   
      return result;
    }
  }
  
  public CameraConfigOptions getCameraConfig(){
    return cameraOptions;
  }
  
  
  public List<NameDescriptionInterface> getWebContentMappingList(User user){
    List<NameDescriptionInterface>  result = new ArrayList<NameDescriptionInterface>();
    // Gives one entry per EnumMapType in declaration order, pairing the lower-case name with its
    // label in the user's language.
    for(EnumMapType type : EnumMapType.values()  ){
      NameDescriptionInterface wc = new NameDescriptionInterfaceImpl(type.name, LanguageLabel.getMessage(type.descriptionId, user));
      result.add(wc);
    }
    return result;
  }
  
  public enum EnumLRSType implements NameDescriptionInterface{
    /**
     * Only esri and tamu name a class. none and userdefined have a null class name, so callers
     * must handle null.
     */
    none("", null),
    esri("ESRI Layer", "com.wellalin.traffic.thirdparty.esri.ArcGISLinearReferencingService"),
    tamu("Texas A and M Uni.", "com.wellalin.traffic.thirdparty.tamu.TAMUGeoservicesReferencingService"),
    userdefined("My service", null);
    
    private final String desc;
    public final String lrsClassname;
    EnumLRSType(String d, String lrs){
      this.desc=d;
      this.lrsClassname = lrs;
    }
    
    public String getId(){
      return this.name();
    }

    public String getDescription(){
      return desc;
    }
    
    
    
  }
  
  
  public enum EnumMapType implements MessageLabel{
    GOOGLE("google", 1595),
    ESRI("esri", 1596),
    ESRI_FLEX("esriflex",1597),   
    LEAFLET("leaflet",1594);
    
    private String name;
    private int descriptionId;
    
    EnumMapType(String name, int descId){
      this.name = name;
      this.descriptionId = descId;
    }
    
    public static EnumMapType fromString(String value){
      for(EnumMapType type : values()){
        // The comparison is against the lower-case name, not the constant name, ignoring case. A
        // null or unknown value, such as "esri_flex", gives GOOGLE.
        if(type.name.equalsIgnoreCase(value)) return type;
      }
      return GOOGLE;
    }

    public String getId(){
      return name;
    }
    
    public int getMessageID(){
      return this.descriptionId;
    }
    
    public String toString(){
      // Returns the same name that fromString accepts, so a type turned to a string and back gives
      // the same constant.
      return name;
    }
  }
    
}
