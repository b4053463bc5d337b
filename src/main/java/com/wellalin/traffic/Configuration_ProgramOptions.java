/*
 * Reads and writes the traffic server's named program options, where every option is one content
 * item in a single content-management topic, keyed by its option name with the value as text.
 * Getters read from config.items and fall back to a fixed or license-based default when a key is
 * missing or unparsable. Setters go through updateContentVariable, which updates, creates or
 * deletes the topic item. A written value is not put into config.items here; refresh() calls
 * config.update() and then notifies the service. The inner PresentationOptions and
 * DefaultReportData share this instance's config and writer, and ArcGIS layers and station-finder
 * criteria are stored under keys built from a numeric index.
 */
package com.wellalin.traffic;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.security.User;

import com.wellalin.traffic.actions._UpdateOptions;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.RecognizedStructureType;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Program options and settings held in Configuration, with presentation options
 * and default report data grouped in inner classes.
 * <p/>
 * Each option is stored as a content item in the configuration topic.
 */

public class Configuration_ProgramOptions
{
    /**
     * Every setter writes through this store, and topicid names the one topic that holds every
     * option item.
     */
    private final ContentManagementService cms;
    private final int topicid;
    /**
     * All getters read from this configuration's items, so what they return depends on when
     * config.items was last reloaded.
     */
    private final Configuration config;
    /**
     * Its name is stamped as owner only on items this class creates; updates to existing items
     * leave the owner unchanged.
     */
    private final User adminUser;
    private final DefaultReportData defaultReportData;
    private final PresentationOptions screenOptions;

    /**
     * Taken from the license's company ID; used by getOnlineUrl and as the fallback brand ID in
     * getDataloaderRoot.
     */
    private final String orgID;
    /**
     * Consulted only by getSteerWeightClass, to pick a default when no valid steer class is
     * stored.
     */
    private final TrafficServerLicense lic;

    public Configuration_ProgramOptions(Configuration config, TrafficServerLicense license, User adminUser, 
            ContentManagementService cms, int topicid)
    {
        this.cms = cms;
        this.topicid = topicid;
        this.config = config;
        this.adminUser = adminUser;
        // Both inner helpers receive this before orgID and lic are assigned; their constructors
        // only keep the reference, so they read nothing yet.
        this.defaultReportData = new DefaultReportData(this);
        this.screenOptions = new PresentationOptions(this);
        this.orgID = license.getCompanyId();
        this.lic = license;
        initFromConfig();
    }

    private void initFromConfig() {
    }

    /**
     * A missing key makes parseInt(null) throw, and text such as "12a" or " 5" (parseInt does not
     * trim) also throws; every failure returns defaultValue.
     */
    private int getConfigItemAsInt(String propName, int defaultValue) {
        try {
            return Integer.parseInt(config.items.getProperty(propName));
        } catch (Exception ex) { return defaultValue; }
    }

    /**
     * Only a missing key yields defaultValue; any stored text other than "true" in any case parses
     * to false, so a stored "yes" or "1" reads as false even when the default is true.
     */
    private boolean getConfigItemAsBoolean(String propName, boolean defaultValue) {
        try {
            String v = config.items.getProperty(propName);
            if( v == null ) return defaultValue;
            return Boolean.parseBoolean(v);
        } catch (Exception ex) { return defaultValue; }
    }

    /**
     * Applied to relay values before storing and to tokens split from the LRS option, so what
     * comes back here decides whether a stored item is kept or deleted.
     */
    private String toNull(String value) {
        return Nullifier.nullify(value);
    }

    /**
     * Maximum number of stations selected when preparing MEPDG input.
     */
    public int getMaxNumberOfStationsInMEPDGPrepare() {
        // Falls back to 200 when the option is unset or not an integer.
        return getConfigItemAsInt("mepdg_maxprep", 200);
    }

    /**
     * Sets the maximum number of stations selected when preparing MEPDG input.
     */
    public void setMaxNumberOfStationsInMEPDGPrepare(int value) throws Exception {
        // Stored as decimal text through the int overload of updateContentVariable.
        updateContentVariable("mepdg_maxprep", value); }

    /**
     * Maximum number of years of data used when preparing MEPDG input.
     */
    public int getMaxNumberOfYearsInMEPDGPrepare() {
        return getConfigItemAsInt("mepdg_maxyears", 10);
    }

    /**
     * Sets the maximum number of years of data used when preparing MEPDG input.
     */
    public void setMaxNumberOfYearsInMEPDGPrepare(int value) throws Exception {
        updateContentVariable("mepdg_maxyears", value);
    }

    /**
     * How far into the future by default should surveys set the planned re-count date?
     */
    public int getSurveyRecountDefaultMonths() {
        return getConfigItemAsInt("surv_recountmonths", 2);
    }

    /**
     * How far into the future by default should surveys set the planned re-count date?
     */
    public void setSurveyRecountDefaultMonths(int value) throws Exception {
        updateContentVariable("surv_recountmonths", value);
    }

    /**
     * Stored as "true" or "false" text; unset reads as false.
     */
    public boolean canLoadRawDataViaWeb() {
        return getConfigItemAsBoolean("canloadrawdataviaweb", false);
    }

    public void setCanLoadRawDataViaWeb(boolean value) throws Exception {
        updateContentVariable("canloadrawdataviaweb", Boolean.toString(value));
    }

    public boolean canAssignUDVCToStations() {
        return getConfigItemAsBoolean("canudvcstation", false);
    }

    public void setCanAssignUDVCToStations(boolean value) throws Exception {
        updateContentVariable("canudvcstation", Boolean.toString(value));
    }

    /**
     * Uses config.getProperty with a boolean default rather than getConfigItemAsBoolean, keyed by
     * the enum constant's name; unset means protected (true).
     */
    public boolean getDownloadIsProtected(DownloadProtection item) {
        return config.getProperty(item.name(), true);
    }

    public void setDownloadIsProtected(DownloadProtection item, boolean value) throws Exception {
        updateContentVariable(item.name(), value);
    }

    /**
     * Constant names are used verbatim as option keys, so renaming a constant orphans the value
     * already stored under the old name.
     */
    public static enum DownloadProtection {
        stationcontentisprotected
    }

    public boolean canEditWeights() {
        return getConfigItemAsBoolean("caneditweights", false);
    }

    public void setCanEditWeights(boolean value) throws Exception {
        updateContentVariable("caneditweights", Boolean.toString(value));
    }

    public boolean shouldBackupStations() {
        return getConfigItemAsBoolean("shouldbackupstations", false);
    }

    public void setShouldBackupStations(boolean value) throws Exception {
        updateContentVariable("shouldbackupstations", Boolean.toString(value));
    }

    public boolean showChannelsInReports() {
        return getConfigItemAsBoolean("showchannelsinreports", false);
    }

    public void setShowChannelsInReports(boolean value) throws Exception {
        updateContentVariable("showchannelsinreports", Boolean.toString(value));
    }

    /**
     * Returns null when no classifier class is stored; there is no built-in default.
     */
    public String getVehicleClassifier() {
        return config.items.getProperty("vehicleclassifierclass");
    }

    public void setVehicleClassifier(String value) throws Exception {
        updateContentVariable("vehicleclassifierclass", value);
    }

    /**
     * Returned by getTareCalculatorClass when no tarecalculatorclass option is stored.
     */
    private String CLASS_DEFAULT_TARE_CALC = "org.elnorel.wimnet.TareWeightCalculator";
    public String getTareCalculatorClass() {
        return config.items.getProperty("tarecalculatorclass", CLASS_DEFAULT_TARE_CALC);
    }

    public void setTareCalculatorClass(String className) throws Exception {
        updateContentVariable("tarecalculatorclass", className);
    }

    public void setESALCalculatorClass(String value) throws Exception {
        updateContentVariable("esacalculatorclass", value);
    }

    /**
     * Reads the same esacalculatorclass key that setESALCalculatorClass writes; null when unset.
     */
    public String getESALCalculatorClass() {
        return config.items.getProperty("esacalculatorclass");
    }

    private String CLASS_DEFAULT_LEGAL_CALC = "com.caldelin.wim.culway.CulwayLegalLoadCalculator";
    /**
     * Not configurable: always returns the fixed class name held in CLASS_DEFAULT_LEGAL_CALC.
     */
    public String getDefaultLegalCalculatorClass() {
        return CLASS_DEFAULT_LEGAL_CALC;
    }

    private String CLASS_DEFAULT_GROUPTHRESH = "gov.zaltato.wimnet.MRWACRPGroupThresholdCalculator";
    /**
     * Null gives the default class; one specific stored class name in a different package is
     * translated to that same default class name; any other stored text is returned unchanged.
     */
    public String getGroupThresholdCalculatorClass() {
        String result = config.items.getProperty("thresholdcalculatorclass");
        if (result == null) {
            result = CLASS_DEFAULT_GROUPTHRESH;
        } else if (result.equals("org.mrwa.wimnet.MRWACRPGroupThresholdCalculator")) {
            result = "gov.zaltato.wimnet.MRWACRPGroupThresholdCalculator";
        }
        return result;
    }

    public void setGroupThresholdCalculatorClass(String value) throws Exception {
        updateContentVariable("thresholdcalculatorclass", value);
    }

    public void setSteerWeightClassID(String value) throws Exception {
        updateContentVariable("steerweightclassid", value);
    }

    /**
     * A stored name is matched with valueOf, which is case-sensitive; an unknown name throws, is
     * swallowed, and falls through to the license default, like a missing key. Example: stored
     * "Foo" on a license where only hasAus() is true yields SixAxleSemi.
     */
    public TargetSteerAxleVehicle getSteerWeightClass() {
        String steerweightclassid = config.items.getProperty("steerweightclassid");
        TargetSteerAxleVehicle targetSteer = null;
        if( steerweightclassid != null ) {
            try {
            targetSteer = TargetSteerAxleVehicle.valueOf(steerweightclassid);
            } catch (Exception e) { }
        }
        if( targetSteer == null ) {
            // License checks run in this order, so a license reporting both FHWA and Aus gets
            // FiveAxleSemi; with none of the three, Class09 is used.
            if( lic.hasFHWA() ) targetSteer = TargetSteerAxleVehicle.FiveAxleSemi;
            else if( lic.hasAus() ) targetSteer = TargetSteerAxleVehicle.SixAxleSemi;
            else if( lic.hasRSA() ) targetSteer = TargetSteerAxleVehicle.SevenAxleMulti;
            else targetSteer = TargetSteerAxleVehicle.Class09;
        }
        return targetSteer;
    }

    public void setRoadFCSystem(String roadfcsystem) throws Exception {
        updateContentVariable("roadfcsystem", roadfcsystem);
    }
    public String getRoadFCSystem() {
        return config.items.getProperty("roadfcsystem");
    }

    public boolean getUseTMG2013ClassGroups() {
        return getConfigItemAsBoolean("tmg16classgroups", false);
    }

    public void setUseTMG2013ClassGroups(boolean tmg16classgroups) throws Exception {
        updateContentVariable("tmg16classgroups", tmg16classgroups);
    }

    /**
     * Unset reads as true.
     */
    public boolean getDriveRightOrLeft() {
        return getConfigItemAsBoolean("drive_right", true);
    }

    /**
     * True when traffic drives on the right, false when on the left.
     */
    public void setDriveRightOrLeft(boolean drive_right) throws Exception {
        updateContentVariable("drive_right", drive_right);
    }



    public void setMaxExportDays(int max_export_days) throws Exception {
        updateContentVariable("max_export_days", max_export_days);
    }

    public int getMaxExportDays() {
        // Falls back to 366 days when unset or unparsable.
        return getConfigItemAsInt("max_export_days", 366);
    }



    public Configuration.EnumMapType getMapRenderingEngine() {
        // A missing map_engine passes "google" to fromString; other stored text is passed as is.
        return Configuration.EnumMapType.fromString(config.items.getProperty("map_engine", "google"));
    }

    public void setMapRenderingEngine(String map_engine) throws Exception {
        updateContentVariable("map_engine", map_engine);
    }

    public int getMapMaxAutoZoom() {
        // Returns -1 when the option is unset or not an integer.
        return getConfigItemAsInt("map_maxautozoom", -1);
    }

    public void setMapMaxAutoZoom(int map_maxautozoom) throws Exception {
        updateContentVariable("map_maxautozoom", map_maxautozoom);
    }



    /**
     * Sets for how many years actual data is held.
     */
    public void setMaxYearsOfActualData(int max_actual_years) throws Exception {
        updateContentVariable("max_actual_years", max_actual_years);
    }

    /**
     * For how many years actual data is held.
     */
    public int getMaxYearsOfActualData() {
        // Falls back to 8 years when unset or unparsable.
        return getConfigItemAsInt("max_actual_years", 8);
    }



    public void setProvisionalDataYear(int provisionaldatayear) throws Exception {
        updateContentVariable("provisionaldatayear", provisionaldatayear);
    }

    /**
     * The first year for which data is provisional. See getLockedDataYear().
     */
    public int getProvisionalDataYear() {
        // Returns 0 when unset, which makes getLockedDataYear return -1.
        return getConfigItemAsInt("provisionaldatayear", 0);
    }

    public void setShowRegionAndRouteOnDataCoverage(boolean showRegionAndRoute) throws Exception {
        updateContentVariable("showregroutedc", showRegionAndRoute);
    }

    public boolean showRegionAndRouteOnDataCoverage() {
        return getConfigItemAsBoolean("showregroutedc", true);
    }

    /**
     * List of System (locked) property names separated by commas
     */
    public void setLockedStationProps(String csvList) throws Exception {
        updateContentVariable("lockedstationprops", csvList);
    }

    public String getLockedStationProps() {
        // Returns an empty string rather than null when unset.
        return config.items.getProperty("lockedstationprops", "");
    }

    public int getMaxNumberOfYearsForNoCountEstimate() {
        return getConfigItemAsInt("maxyearsfornocount", 3);
    }

    public void setMaxNumberOfYearsForNoCountEstimate(int maxyearsfornocount) throws Exception {
        updateContentVariable("maxyearsfornocount", maxyearsfornocount);
    }

    public void setPAUMaxStationEditThreshold(int paustationthresh) throws Exception {
        updateContentVariable("paustationthresh", paustationthresh);
    }

    public int getPAUMaxStationEditThreshold() {
        // Falls back to 10 when unset or unparsable.
        return getConfigItemAsInt("paustationthresh", 10);
    }

    /**
     * The last locked year, i.e. the year before the provisional data year.
     */
    public int getLockedDataYear() {
        try {
            // Provisional year Y gives locked year Y-1; with the option unset this is 0 - 1 = -1.
            return getProvisionalDataYear() - 1;
        } catch (Exception ex) { return 0; }
    }

    public int getSegmentsCurrentYear() {
        // Returns 0 when unset or unparsable.
        return getConfigItemAsInt("segmentscurrentyear", 0);
    }

    public void setSegmentsCurrentYear(int segmentscurrentyear) throws Exception {
        updateContentVariable("segmentscurrentyear", segmentscurrentyear);
    }

    public void setVBVDBDir(String value) throws Exception {
        // A null value is ignored, so this setter cannot delete the stored option.
        if (value == null) return;

        // A relative path is resolved against the process working directory by getAbsolutePath
        // before storing, so the stored value is always absolute.
        File vbvHome = new File(value);
        updateContentVariable("vbvdbhome", vbvHome.getAbsolutePath());
    }

    public File getVBVDBDir() {
        // Uses the string-default getProperty of Configuration; when unset the database directory
        // is "db" under config.getVariableDataDir().
        String result = config.getProperty("vbvdbhome", null);
        if (result == null) {
            return new File(config.getVariableDataDir(), "db");
        }
        return new File(result);
    }

    public void setDataloaderRoot(String value) throws Exception {
        // A null value makes the File constructor throw NullPointerException before anything is
        // stored.
        File root = new File(value);
        updateContentVariable("dlroot", root.getAbsolutePath());
    }

    /**
     * Resolution order: the dataloader home BIAS property wins, then the stored dlroot option,
     * then "processor" under config.getHome(); a value written by setDataloaderRoot is ignored
     * while the BIAS property is set.
     */
    public File getDataloaderRoot() {

        String dlroot = config.getBIASProperty("wellalin.dataloader.home", null);
        if (dlroot != null) {
            // The company ID BIAS property is preferred, with orgID as fallback; every "{0}" in
            // the home path is replaced by it. Example: "/data/{0}/dl" with brand "abc" becomes
            // "/data/abc/dl".
            String brandID = config.getBIASProperty("wellalin.license.companyid", orgID);
            if (brandID != null)
                dlroot = dlroot.replace("{0}", brandID);
            return new File(dlroot);
        }

        dlroot = config.getProperty("dlroot", null);
        if (dlroot != null) return new File(dlroot);

        return new File(config.getHome(), "processor");
    }

    public File getDataloaderContentRoot()
    {
        // Content goes in the "_img" subdirectory of whichever root getDataloaderRoot resolves.
        return new File(getDataloaderRoot(), "_img");
    }

    public String getOrgID()
    {
        return orgID;
    }

    public String getOnlineUrl(boolean addForwardSlash) {
        // Appends the org ID to a fixed base address and a trailing slash when asked; a null org
        // ID is appended as the text "null" by string concatenation.
        return "https://au-trafficserver.example/" + getOrgID() + (addForwardSlash? "/":"");
    }

    public void setState(String value) throws Exception {
        updateContentVariable("state", value);
    }

    public int getStateAsInt() {
        // Unset or non-numeric state text yields 0; for example "53" gives 53 and "WA" gives 0.
        String state = getState();
        if (state == null) return 0;
        try {
            return Integer.parseInt(state);
        } catch (Exception ex) { return 0; }
    }

    public String getState() {
        return config.items.getProperty("state");
    }

    public String getFieldTeamGroupname() {
        return config.items.getProperty("ftgroupname");
    }
    public void setFieldTeamGroupname(String ftgroupname) throws Exception {
        updateContentVariable("ftgroupname", ftgroupname);
    }

    public boolean getOpenConnapi() {
        return getConfigItemAsBoolean("openconnapi", false);
    }
    public void setOpenConnapi(boolean openconnapi) throws Exception {
        updateContentVariable("openconnapi", openconnapi);
    }

    public String getRouteNumberingFormatTokens() {
        return config.items.getProperty("routefmt");
    }
    public void setRouteNumberingFormatTokens(String value) throws Exception {
        updateContentVariable("routefmt", value);
    }

    public void setDefaultLat(double lat) throws Exception {
        updateContentVariable("map_default_lat", lat);
    }
    public void setDefaultLng(double lng) throws Exception {
        updateContentVariable("map_default_lng", lng);
    }
    /**
     * Missing keys parse as "0"; if latitude parses and longitude does not, latitude is kept and
     * longitude keeps whatever LatLngPoint's constructor set.
     */
    public LatLngPoint getDefaultLatLng() {
      LatLngPoint result = new LatLngPoint();
      try {
          result.latitude = Double.parseDouble(config.items.getProperty("map_default_lat", "0"));
          result.longitude = Double.parseDouble(config.items.getProperty("map_default_lng", "0"));
      } catch (Exception e) { }
      return result;
    }

    public String getCustomizationDriverConfig() {
        return config.items.getProperty("customconfig", null);
    }
    public void setCustomizationDriverConfig(String value) throws Exception {
        updateContentVariable("customconfig", value);
    }

    public Configuration.PermStationIdSystem getPermStationIdSystem() {
        // A missing perm_naming passes the alpha constant's name to fromString.
        return Configuration.PermStationIdSystem.fromString(config.items.getProperty("perm_naming",
                Configuration.PermStationIdSystem.alpha.name()));
    }
    public void setPermStationIdSystem(String perm_naming) {
        try
        {
            // The input is normalised through fromString and stored as the constant's name; any
            // exception, from parsing or storing, is swallowed and leaves the option as it was.
            Configuration.PermStationIdSystem pss = Configuration.PermStationIdSystem.fromString(perm_naming);
            updateContentVariable("perm_naming", pss.name());
        }
        catch (Exception e) { }
    }

    public DefaultReportData getDefaultReportData() { return defaultReportData; }

    public void setCurrentBranding(String brand_id) {
        // Unlike most setters, a failed write is swallowed rather than thrown to the caller.
        try
        {
            updateContentVariable("brand_id", brand_id);
        }
        catch (Exception e) { }
    }
    public void setRelaySupplyChainID(String value) {
        try
        {
            // The key is the TSProgramOption constant's name; the value passes through toNull
            // first, and a null result deletes the stored item.
            updateContentVariable(_UpdateOptions.TSProgramOption.gcrelaychainid.name(), toNull(value));
        }
        catch (Exception e) { }
    }
    public String getRelaySupplyChainID() {
        return config.items.getProperty(_UpdateOptions.TSProgramOption.gcrelaychainid.name(), null);
    }
    public boolean hasRelaySupplyChainID() {
        // True whenever any value is stored under the relay chain key.
        return getRelaySupplyChainID() != null;
    }
    public void setRelaySupplyChainToken(String token) {
        try
        {
            // Same pattern as the chain ID: toNull, then a null result deletes the item, and
            // failures are swallowed.
            updateContentVariable(_UpdateOptions.TSProgramOption.gcrelaytoken.name(), toNull(token));
        }
        catch (Exception e) { }
    }
    public String getRelaySupplyChainToken() {
        return config.items.getProperty(_UpdateOptions.TSProgramOption.gcrelaytoken.name(), null);
    }
    public String getCurrentBranding() {
        return config.items.getProperty("brand_id");
    }


    public int numberOfESRILayers() {
        // Fixed by MAX_ESRI_LAYER, so valid layer indexes run 0 to 6; station-finder indexes run 0
        // to 9.
        return MAX_ESRI_LAYER;
    }
    public int numberOfStationFinderQueries() {
        return MAX_ESRI_SEARCH_CRITERIA;
    }

    public boolean hasESRILayer(int regIndex)
    {
        // Built without station-finder criteria; existence depends only on the layer's "_desc"
        // key.
        return getESRILayer(regIndex, false) != null;
    }

    private ConfigurationArcGISLayer getESRILayer(int regIndex, boolean addStationFinderInfo)
    {
        // Keys are "layer_<index>_desc", "_server" and "_ids"; without a description the index
        // counts as empty whatever the other two hold.
        String featureName = config.items.getProperty("layer_" + regIndex + "_desc");
        if (featureName == null) return null;

        ConfigurationArcGISLayer result = new ConfigurationArcGISLayer(featureName, regIndex);
        String server = config.items.getProperty("layer_" + regIndex + "_server");
        int layerID = 0;
        try {
            // The ids option defaults to "0" and must be a single integer after trimming; " 5 "
            // gives 5, while "5,6" is reported through configError and leaves layerID at 0.
            String layerIds = config.items.getProperty("layer_" + regIndex + "_ids", "0");
            layerID = Integer.parseInt(layerIds.trim());
        } catch (Exception ex) { config.configError(ex); }

        // The server may be null here when only the description is stored.
        result.url.setService(server, layerID);
        if( addStationFinderInfo ) {
            addStationFinderSearchCriteria(result);
        }

        return result;
    }

    public void setESRILayer(int regIndex, String desc, String server, int id) throws Exception {
        // Each value is written as its own item; a null desc deletes only the description key,
        // which hides the layer while its server and ids items remain.
        updateContentVariable("layer_" + regIndex + "_desc", desc);
        updateContentVariable("layer_" + regIndex + "_server", server);
        updateContentVariable("layer_" + regIndex + "_ids", id);
    }

    public List<ConfigurationArcGISLayer> getESRILayers(boolean addStationFinderInformation) {
        ArrayList<ConfigurationArcGISLayer> result = new ArrayList<ConfigurationArcGISLayer>();
        // Empty indexes are skipped, so list positions match layer indexes only when there are no
        // gaps.
        for (int i = 0; i < numberOfESRILayers(); i++) {
            ConfigurationArcGISLayer ed = getESRILayer(i, addStationFinderInformation);
            if( ed != null ) result.add(ed);
        }
        return result;
    }

    public ConfigurationArcGISLayer.StationFinderSearchCriteria getStationFinderSearchCriteria(int sfindex)
    {
        String sfFeatureName = config.items.getProperty("sfsearch_" + sfindex + "_layerdesc");
        if( sfFeatureName == null ) return null;

        // The throwaway layer gets index -1; only its criterion, read from the "sfsearch_<index>_"
        // keys, is returned.
        ConfigurationArcGISLayer arcLayer = new ConfigurationArcGISLayer(sfFeatureName, -1);
        return addSearchCriteria(arcLayer, sfindex);
    }

    private ConfigurationArcGISLayer.StationFinderSearchCriteria addSearchCriteria(ConfigurationArcGISLayer arcLayer, int sfindex) {
        ConfigurationArcGISLayer.StationFinderSearchCriteria result = arcLayer.addStationFinderSearchCriteria(sfindex);
        result.dbFieldName = config.items.getProperty("sfsearch_" + sfindex + "_dbfieldname");
        // A missing field type defaults to "0", but non-numeric stored text throws
        // NumberFormatException out to the caller uncaught.
        result.setFieldType( Integer.parseInt(config.items.getProperty("sfsearch_" + sfindex + "_dbfieldtype", "0")));
        result.setStructureType(config.items.getProperty("sfsearch_" + sfindex + "_stype"));
        result.dbFieldDescription = config.items.getProperty("sfsearch_" + sfindex + "_dbfielddesc");
        return result;
    }

    public ConfigurationArcGISLayer getESRILayer(String featureName, boolean addStationFinderInfo) {

        // Scans indexes 0 to 6 and returns the lowest index whose feature name equals featureName
        // case-sensitively; null when none matches.
        for (int index = 0; index < MAX_ESRI_LAYER; index++) {
            ConfigurationArcGISLayer result = getESRILayer(index, addStationFinderInfo);
            if (result != null && result.getFeatureName().equals(featureName))
                return result;
        }
        return null;
    }

    public void setESRISearchCriteria(int sindex, String layerName, String dbfieldname, String dbfielddesc, String stype, int dbfieldtype) throws Exception {
        // The five keys form one criterion; a null string argument deletes its key, and
        // dbfieldtype is stored as decimal text.
        updateContentVariable("sfsearch_" + sindex + "_layerdesc", layerName);
        updateContentVariable("sfsearch_" + sindex + "_dbfieldname", dbfieldname);
        updateContentVariable("sfsearch_" + sindex + "_dbfieldtype", dbfieldtype);
        updateContentVariable("sfsearch_" + sindex + "_stype", stype);
        updateContentVariable("sfsearch_" + sindex + "_dbfielddesc", dbfielddesc);
    }

    public void removeESRISearchCriteria(int sindex) throws Exception {
        // Each null write deletes its key; a key the lookup cannot find is left alone, and the
        // freed index becomes available again to getNextAvailableStationFinderSearchCriteria.
        updateContentVariable("sfsearch_" + sindex + "_layerdesc", null);
        updateContentVariable("sfsearch_" + sindex + "_dbfieldname", null);
        updateContentVariable("sfsearch_" + sindex + "_dbfieldtype", null);
        updateContentVariable("sfsearch_" + sindex + "_stype", null);
        updateContentVariable("sfsearch_" + sindex + "_dbfielddesc", null);
    }


    public Configuration.EnumLRSType getLRSType()
    {
      // A missing lrs_type makes valueOf(null) throw NullPointerException and an unknown name
      // throws IllegalArgumentException; both are swallowed and leave none.
      Configuration.EnumLRSType result = Configuration.EnumLRSType.none;
      try
      {
        String lrs_type = config.items.getProperty("lrs_type");
        result = Configuration.EnumLRSType.valueOf(lrs_type);
      }
      catch (Exception e) { }
      return result;
    }

    public void setLRSType(String value) throws Exception {
        updateContentVariable("lrs_type", value);
    }

    public void setSQLViewerMaxRecords(int value) throws Exception {
        updateContentVariable("sqlv_maxrec", value);
    }

    public int getSQLViewerMaxRecords() {
        // Falls back to 10000 records when unset or unparsable.
        return getConfigItemAsInt("sqlv_maxrec", 10000);
    }


    /**
     * LRS configuration for an ESRI LRS service.
     */
    public ConfigurationArcGISLayer.FeatureToLRSInfo getESRILRSInfo()
    {
      // Reads the default "lrs_config" option through the named overload.
      return getESRILRSInfo("lrs_config");
    }


    /**
     * Parses the same "|"-separated format as getESRILRSInfo(String) but skips the first field
     * (layer and where clause), adding only the field matches into the caller's result. Returns
     * true if at least one match was added. Example: "L;W|A;B|C" adds A mapped to StationFieldEnum
     * B, while "C", having no second token, fails, is reported through configError and skipped.
     */
    public boolean getESRILRSInfo_UpdateMatchingFieldsOnly(ConfigurationArcGISLayer.FeatureToLRSInfo result)
    {
        String lrsConfig = config.items.getProperty("lrs_config");
        if( lrsConfig == null ) return false;

        String [] configFields = StringTool.split( lrsConfig, '|');
        if (configFields.length < 2 || configFields[0] == null) return false;
        boolean r = false;
        for (int i = 1; i < configFields.length; i++) {
            try {
                String[] itemMatchInfo = StringTool.split(configFields[i], ';');
                StationFieldEnum fieldEnum = StationFieldEnum.valueOf(itemMatchInfo[1]);
                // Each match is "featureField;StationFieldEnum name" with an optional third token
                // that is passed through toNull; a name that is not a StationFieldEnum constant
                // fails valueOf and the entry is skipped.
                result.add(itemMatchInfo[0], fieldEnum, itemMatchInfo.length > 2 ? toNull(itemMatchInfo[2]) : null);
                r = true;
            } catch (Exception possible) {
               config.configError(possible);
            }
        }
        return r;
    }

    /**
     * Reads the LRS configuration stored under the given option name.
     */
    public ConfigurationArcGISLayer.FeatureToLRSInfo getESRILRSInfo(String paramName)
    {
        // Returns null when the option is unset, has fewer than two "|" fields, has a null or
        // empty first field, or names a layer that getESRILayer(String, false) cannot find.
        String lrsConfig = config.items.getProperty(paramName);
        if( lrsConfig == null ) return null;

        String [] configFields = StringTool.split( lrsConfig, '|');
        if (configFields.length < 2 || configFields[0] == null) return null;

        // The first field is "layerName;whereClause", and only the layer name is required.
        String [] lrsFeatureName_WhereClause = StringTool.split( configFields[0], ';');
        if( lrsFeatureName_WhereClause.length == 0 ) return null;

        ConfigurationArcGISLayer lrsLayer = getESRILayer(toNull(lrsFeatureName_WhereClause[0]), false);
        if( lrsLayer == null ) return null;

        ConfigurationArcGISLayer.FeatureToLRSInfo result = new ConfigurationArcGISLayer.FeatureToLRSInfo(lrsLayer);
        // The where clause is kept only when present and toNull does not reduce it to null.
        if( lrsFeatureName_WhereClause.length > 1 ) result.SQL_WHERE = toNull(lrsFeatureName_WhereClause[1]);
        // Match entries use the same format as in getESRILRSInfo_UpdateMatchingFieldsOnly; unlike
        // that method, the result is returned even when every entry fails.
        for (int i = 1; i < configFields.length; i++) {
            try {
                String[] itemMatchInfo = StringTool.split(configFields[i], ';');
                StationFieldEnum fieldEnum = StationFieldEnum.valueOf(itemMatchInfo[1]);

                result.add(itemMatchInfo[0], fieldEnum, itemMatchInfo.length > 2 ? toNull(itemMatchInfo[2]) : null);
            } catch (Exception possible) {
               config.configError(possible);
            }
        }
        return result;
    }

    public String getLRSConfig() {
      return config.items.getProperty("lrs_config");
    }

    public void setLRSConfig(String lrsConfig) throws Exception {
        updateContentVariable("lrs_config", lrsConfig);
    }


    /**
     * Fixed upper bounds for every index scan over layer and station-finder keys.
     */
    private int MAX_ESRI_LAYER = 7;
    private int MAX_ESRI_SEARCH_CRITERIA = 10;

    private void addStationFinderSearchCriteria(ConfigurationArcGISLayer arcLayer) {
        // Scans all ten criterion indexes and attaches each one whose layer description equals the
        // layer's feature name ignoring case, so one layer can collect several criteria.
        for (int sfindex = 0; sfindex < MAX_ESRI_SEARCH_CRITERIA; sfindex++) {
            String sfFeatureName = config.items.getProperty("sfsearch_" + sfindex + "_layerdesc");
            if( sfFeatureName == null || !sfFeatureName.equalsIgnoreCase(arcLayer.getFeatureName()) ) continue;
            this.addSearchCriteria(arcLayer, sfindex);
        }
    }

    public List<ConfigurationArcGISLayer.StationFinderSearchCriteria> getAllStationFinderSearchCriteria()
    {
        List<ConfigurationArcGISLayer.StationFinderSearchCriteria> result = new ArrayList<ConfigurationArcGISLayer.StationFinderSearchCriteria>();
        // Each index with a stored layer description yields a temporary layer (index 0), to which
        // every criterion sharing that description ignoring case is attached and then copied into
        // the result.
        for (int sfindex = 0; sfindex < MAX_ESRI_SEARCH_CRITERIA; sfindex++) {
            String featureName = config.items.getProperty("sfsearch_" + sfindex + "_layerdesc");
            if( featureName != null ) {
                ConfigurationArcGISLayer tempArcLayer = new ConfigurationArcGISLayer(featureName, 0);
                addStationFinderSearchCriteria(tempArcLayer);
                result.addAll( tempArcLayer.stationFinderSearch );
            }
        }

        return result;
    }

    public int getNextAvailableStationFinderSearchCriteria() throws Exception
    {
        // Returns the lowest index 0 to 9 with no layer description, reusing gaps first; throws
        // once all ten are in use.
        for (int sfindex = 0; sfindex < MAX_ESRI_SEARCH_CRITERIA; sfindex++) {
            String featureName = config.items.getProperty("sfsearch_" + sfindex + "_layerdesc");
            if( featureName == null ) return sfindex;
        }
        throw new Exception("No more available search criteria");
    }

    public ConfigurationArcGISLayer.StationFinderSearchCriteria getESRISearchCriteria(RecognizedStructureType structureType)
    {
       // Enum identity comparison; the first match in getAllStationFinderSearchCriteria order
       // wins, and null means no criterion has that structure type.
       for (ConfigurationArcGISLayer.StationFinderSearchCriteria def : getAllStationFinderSearchCriteria() ) {
           if( def.getStructureType() == structureType ) return def;
       }
       return null;
    }

    public ConfigurationArcGISLayer.StationFinderSearchCriteria getESRIPrimaryRegionLayer()
    {
        // The primary region layer is whichever criterion carries the countyboundary structure
        // type.
        return getESRISearchCriteria(RecognizedStructureType.countyboundary);
    }


    public PresentationOptions getPresentationOptions() {
        return screenOptions;
    }

    /**
     * Groups display options stored under "pres_" keys; the private constructor means only the
     * outer class creates it, and it reads and writes through the outer instance.
     */
    public class PresentationOptions {
        private Configuration_ProgramOptions programOptions;

        private PresentationOptions(Configuration_ProgramOptions programOptions) {
            this.programOptions = programOptions;
        }

        public String getStateFlagBannerImg() {
            return programOptions.config.items.getProperty("pres_bannerimg");
        }
        public void setStateFlagBannerImg(String value) throws Exception {
            programOptions.updateContentVariable("pres_bannerimg", value);
        }

        public int getStateFlagBannerImgOffsetPx() {
            // Falls back to 15 pixels when unset or unparsable.
            return programOptions.getConfigItemAsInt("pres_bannerimgoffset", 15);
        }

        public void setStateFlagBannerImgOffsetPx(int value) throws Exception {
            programOptions.updateContentVariable("pres_bannerimgoffset", value);
        }

        public int getStationListDescriptionLength() {
            // Falls back to 25 when unset or unparsable.
            return programOptions.getConfigItemAsInt("pres_slistdesclen", 25);
        }
        public void setStationListDescriptionLength(int value) throws Exception {
            programOptions.updateContentVariable("pres_slistdesclen", value);
        }

        public boolean showSurveyIdOrDeviceId() {
            return programOptions.getConfigItemAsBoolean("pres_stasurvid", false);
        }
        public void setShowSurveyIdOrDeviceId(boolean value) throws Exception {
            programOptions.updateContentVariable("pres_stasurvid", value);
        }

        public boolean surveyAnalysisShowsCompletedSurveys() {
            return programOptions.getConfigItemAsBoolean("pres_survanlscs", true);
        }

        public void setSurveyAnalysisShowsCompletedSurveys(boolean value) throws Exception {
            programOptions.updateContentVariable("pres_survanlscs", value);
        }

        public boolean showHintsWithoutText() {
            return programOptions.getConfigItemAsBoolean("pres_showhints", false);
        }

        public void setShowHintsWithoutText(boolean value) throws Exception {
            programOptions.updateContentVariable("pres_showhints", value);
        }

        public void setPublicationsFields(String value) throws Exception {
            programOptions.updateContentVariable("pres_pubfields", value);
        }
        public String getPublicationsFields() {
            return programOptions.config.items.getProperty("pres_pubfields");
        }

        public void setReportDisclosure(String value) throws Exception {
            programOptions.updateContentVariable("pres_repdisc", value);
        }
        public String getReportDisclosure() {
            return programOptions.config.items.getProperty("pres_repdisc");
        }

        public void setStationListFields(String value) throws Exception {
            programOptions.updateContentVariable("pres_stafields", value);
        }
        public String getStationListFields() {
            return programOptions.config.items.getProperty("pres_stafields");
        }
        public boolean hasStationListFields() {
            String sl = getStationListFields();
            // Stored text shorter than three characters counts as no fields, so "ab" gives false
            // and "a,b" gives true.
            if (sl == null || sl.length() < 3) return false;
            return true;
        }
     }



    /**
     * Holds default station group names under "sg_" keys and standard time filter names under
     * "tf_" keys, through the outer instance.
     */
    public class DefaultReportData {
        private Configuration_ProgramOptions programOptions;

        private DefaultReportData(Configuration_ProgramOptions programOptions) {
            this.programOptions = programOptions;
        }

        public String getStationGroup_Permanent() {
            return programOptions.config.items.getProperty("sg_perm");
        }
        public void setStationGroup_Permanent(String value) throws Exception {
            programOptions.updateContentVariable("sg_perm", value);
        }

        public String getStationGroup_Review() {
            return programOptions.config.items.getProperty("sg_review");
        }
        public void setStationGroup_Review(String value) throws Exception {
            programOptions.updateContentVariable("sg_review", value);
        }

        public String getStationGroup_WIM() {
            return programOptions.config.items.getProperty("sg_wim");
        }
        public void setStationGroup_WIM(String value) throws Exception {
            programOptions.updateContentVariable("sg_wim", value);
        }

        public String getStationGroup_Bike() {
            return programOptions.config.items.getProperty("sg_bike");
        }
        public void setStationGroup_Bike(String value) throws Exception {
            programOptions.updateContentVariable("sg_bike", value);
        }

        public boolean isDefaultStationGroup(String stationGroupName) {
            // Compares with exact equals against all four stored group names; an unset group is
            // null and never matches, since equals(null) is false.
            if( stationGroupName == null ) return false;
            if( stationGroupName.equals( getStationGroup_Permanent() ) ) return true;
            if( stationGroupName.equals( getStationGroup_WIM() ) ) return true;
            if( stationGroupName.equals( getStationGroup_Bike() ) ) return true;
            if( stationGroupName.equals( getStationGroup_Review() ) ) return true;
            return false;
        }

        public String getTimeFilter_VOL() {
            return getTimeFilter(StandardTimeFilterEnum.vol);
        }
        public String getTimeFilter_CLASS() {
            return getTimeFilter(StandardTimeFilterEnum.cls);
        }
        public String getTimeFilter_WIM() {
            return getTimeFilter(StandardTimeFilterEnum.wim);
        }
        public String getTimeFilter_Holidays() { return getTimeFilter(StandardTimeFilterEnum.hol); }
        public String getTimeFilter_PATRWorkflow() { return getTimeFilter(StandardTimeFilterEnum.wfl); }
        public String getTimeFilter_BalancingWorkflow() { return getTimeFilter(StandardTimeFilterEnum.bal); }

        /**
         * The key is "tf_" followed by the constant's name, e.g. hol reads "tf_hol"; pmi has no
         * shortcut getter and is reached only through this method.
         */
        public String getTimeFilter(StandardTimeFilterEnum tf) {
            return programOptions.config.items.getProperty("tf_" + tf.getId());
        }
        public void setTimeFilter(StandardTimeFilterEnum tf, String value) throws Exception {
            programOptions.updateContentVariable("tf_" + tf.getId(), value);
        }
    }

    /**
     * Each constant pairs a message ID, returned through MessageLabel, with the level at which
     * that standard filter applies; getId returns the constant's name, which is used in option
     * keys, so renaming a constant orphans its stored filter.
     */
    public static enum StandardTimeFilterEnum implements MessageLabel {
        vol(1708, TimeFilterGroupLevel.STATION),
        cls(1709, TimeFilterGroupLevel.STATION),
        wim(1706, TimeFilterGroupLevel.LOCATION),
        hol(1788, TimeFilterGroupLevel.WORLD), // holidays
        pmi(2055, TimeFilterGroupLevel.STATION),
        wfl(2194, TimeFilterGroupLevel.STATION),
        bal(2255, TimeFilterGroupLevel.STATION);

        public final TimeFilterGroupLevel standardLevel;
        private int msgID;

        private StandardTimeFilterEnum(int msgID, TimeFilterGroupLevel lv) { this.msgID = msgID; standardLevel = lv; }

        public String getId() { return name(); }
        @Override
        public int getMessageID() { return msgID; }
    }

    /**
     * Reloads the configuration and notifies the service that options have changed.
     */
    public void refresh() throws Exception {
        // The configuration is updated before the service is notified, so code run on the
        // notification starts only after config.update() has returned.
        config.update();
        WimnetWebHelper.getWimnetService().programOptionsHaveChanged();
    }

    public void save() throws Exception {
        // Setters have already written each item, so saving writes nothing more and only performs
        // the reload and notification.
        refresh();
    }


    public String getFeatureOption(String name) {
        return config.items.getProperty(name);
    }

    public String getFeatureOption(ApplicationFeature feature, String name) {
        // The key is the feature's info ID, an underscore, then name; ID "x" and name "y" read
        // "x_y". setFeatureOption takes the full key, so a feature-scoped write must pass that
        // combined name.
        return config.items.getProperty(feature.getInfo().getId() + "_" + name);
    }

    public void setFeatureOption(String name, String value) throws Exception {
        updateContentVariable(name, value);
    }


    private void updateContentVariable(String name, int value) throws Exception {
        // Numeric and boolean values are stored as their toString text, e.g. 42 as "42", and read
        // back by the matching parse in the getters.
        updateContentVariable(name, Integer.toString(value));
    }

    private void updateContentVariable(String name, double value) throws Exception {
        // Double.toString keeps enough digits for getDefaultLatLng's parseDouble to recover the
        // same value, e.g. -31.95 stored as "-31.95".
        updateContentVariable(name, Double.toString(value));
    }

    private void updateContentVariable(String name, boolean value) throws Exception {
        updateContentVariable(name, Boolean.toString(value));
    }

    // A null value deletes the stored item; a missing item is created.
    private void updateContentVariable(String name, String value) throws Exception {
        // Only the first hit of the topic search is used; any exception from search or
        // getContent(0) counts as no item and goes to the create path.
        WebContent item = null;
        try {
            item = cms.search(topicid, name).getContent(0);
            if( value == null ) {
                // A failure while deleting is also caught, and with a null value the method then
                // returns quietly without deleting.
                cms.deleteContentItem(topicid, item.getId());
                return;
            }
        } catch (Exception expected) {
            if( value == null ) return;
            // A new item holds the value in its description, is owned by adminUser and is not
            // indexed; a failure from put reaches the caller, since this catch block does not
            // guard it.
            item = new WebContent();
            item.setName(name);
            item.setDescription(value);
            item.setOwner(adminUser.getName());
            item.setShouldIndex(false);
            int id = cms.put(topicid, item);
            item.setId(id);
            return;
        }
        // An existing item keeps its name and owner; only the description and the indexing flag
        // are rewritten, and update failures reach the caller.
        item.setDescription(value);
        item.setShouldIndex(false);
        cms.update(topicid, item);
    }


}
