/*
 * Holds the single traffic server object that links the web layer to the network database. It is
 * loaded once from configuration, which opens the spatial database factory and the station-segment
 * and owner stores, and creates the road network if it is absent. Request-handling code then asks
 * it for the current user, screen beans, export downloads built by reflection, and GeoJSON
 * converters chosen by geometry type. Paths, URL roots and temp directories come from the shared
 * service configuration, and each session caches its own user object in the HTTP session.
 */
package com.wellalin.trafficserver;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.geoserver.ToGCNetworkStation;
import com.wellalin.trafficserver.exports.TSDownload;
import com.wellalin.trafficserver.screens.ScreenBean;
import com.wellalin.trafficserver.screens.ScreenBeanInfo;
import com.wellalin.trafficserver.search.TrafficServerSpatialSearch;
import com.wellalin.trafficserver.search.TrafficServerTextSearch;
import com.ixnovia.apputils.CopyUtils;

import solvedex.KeyGenerator;
import solvedex.gcfuri.drivers.OSMLoader;
import solvedex.gcfuri.drivers.SimpleWebPageLoader;
import solvedex.opengeodb.OpenGeoNetworkDefinition;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.opengeodb.psimpl.PsOpenGeoDBFactory;
import solvedex.servlet.HttpRequestUtils;
import com.wellalin.traffic.ps.SOLVEDEXUserAuthService.SOLVEDEXAuthRealmUser;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.IdDesc;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;
import solvedex.traffic.network.io.GeoType_Additional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.HashMap;
import java.util.function.Function;

public class TrafficServer {

    private PsOpenGeoDBFactory psNetworkBuilder;
        
    private PsStationSegments psStationSegments;

    private PsNetworkOwners   psNetworkOwners;
    
    
    private KeyGenerator keyGen_VERY_RISKY;
    
    /**
     * Database alias passed to PsOpenGeoDBFactory when loadTS10 opens the network store.
     */
    private String NETWORK_DB_ALIAS = "geoserversync";
    
    private File networkCRAPFolder = null;

    
    private OpenGeoNetworkDefinition networkDef;

    private String secureUIRoot;
    
    private String roadNetworkRoot;
    
    private String publicUIRoot;

    private String wfsOffset;

    /**
     * Created during construction, so both search objects receive the server before loadTS10 has
     * set its other fields.
     */
    public final TrafficServerSearch search = new TrafficServerSearch(this);

    /**
     * Set only after loadTS10 finishes without error, so a failed load leaves it null and the next
     * instance() call tries again.
     */
    private static TrafficServer instance;
    	
    public static class TrafficServerSearch {
        public final TrafficServerTextSearch    text;
        public final TrafficServerSpatialSearch spatial;
        
        public TrafficServerSearch(TrafficServer trafficServer) {
            this.text    = new TrafficServerTextSearch(trafficServer);
            this.spatial = new TrafficServerSpatialSearch(trafficServer);
        }
        
    }

    
    /**
     * Synchronized and rechecks instance, so concurrent first callers build the server only once.
     * Checked exceptions from the database setup are rethrown wrapped in RuntimeException, and
     * runtime ones pass through unchanged.
     */
    private static synchronized TrafficServer loadTS10(Configuration config) {
        
        if (instance != null) {
            return instance;
        }
    	
    	String networkid = config.getProperty("networkbuilder.networkid");
    	
    	if (networkid == null) {
    	    throw new RuntimeException("networkbuilder.networkid not set");
    	}
    	
    	OpenGeoNetworkID networkID = OpenGeoNetworkID.fromString(networkid);
    	
    	final TrafficServer self = new TrafficServer();
    	
    	// The parsed ID's localGovID is overwritten before the definition is built, so the
    	// definition always uses "state" whatever the configured string held.
    	networkID.localGovID = "state";
    	
    	self.networkDef = new OpenGeoNetworkDefinition(networkID);

    	// Each root falls back to the service ID plus a fixed suffix; for a service ID of abc the
    	// secure root becomes /abc/10/secure.
    	self.secureUIRoot     = config.getProperty("networkbuilder.urloffset",             "/" + config.getGCServiceID() + "/10/secure" );
        self.roadNetworkRoot  = config.getProperty("networkbuilder.urlroadnetworkoffset",  "/" + config.getGCServiceID() + "/10/roadnetwork");
        self.publicUIRoot     = config.getProperty("networkbuilder.urlpublic",             "/" + config.getGCServiceID() + "/10/public" ); 
        self.wfsOffset        = config.getProperty("networkbuilder.wfs.address",           "https://gis.traffic-maps.example/geoserver/wfs" ); 
    	
    	self.keyGen_VERY_RISKY = new KeyGenerator();
    	
        self.networkCRAPFolder = new File(config.getVariableDataDir(), "networkdefs");
        
    	try {
    		
    		self.psNetworkBuilder = new PsOpenGeoDBFactory(self.NETWORK_DB_ALIAS, "com.postgre.PostGISSpatial" , self.keyGen_VERY_RISKY, self.networkCRAPFolder);
    		
    		self.psStationSegments = new PsStationSegments(self);
    		
    		// The road network is created only when the database has none for this organisation,
    		// so later startups reuse the existing one.
    		if (!self.psNetworkBuilder.getNetworkOperations().hasRoadNetwork(self.networkDef.orgID())) {
                self.psNetworkBuilder.getNetworkOperations().lazyCreate(self.networkDef);
            }
    		
    		self.psNetworkOwners = new PsNetworkOwners(self);
    		
    		// This check runs after the database work, so a missing domain still aborts the load
    		// after the network may have been created.
    		if(config.getGCDomain() == null) throw new RuntimeException("solvedex.domain is not set");

    	} catch (Exception e) {
    		if (e instanceof RuntimeException) {
    			throw (RuntimeException) e;
    		}
    		throw new RuntimeException(e);
    	}
        instance = self;
        return instance;
        
    }
    
    public OpenGeoNetworkID getOpenGeoNetworkID() {
        return networkDef.ID;
    }
    
    /**
     * The result of mkdir is ignored, so the directory is returned whether it was just created or
     * already existed; parent directories are not created.
     */
    public File getTempDir(String subDir) {
        File result = new File(getService().getConfiguration().getTempDir(), subDir);
        result.mkdir();
        return result;
        
    }

    /**
     * Each call builds a new downloader with its own cache, saving into a temp subdirectory named
     * by ID, with a ten-second timeout.
     */
    public Function<String, File> newDownloader(String ID) {
        File tdir = getTempDir(ID);
        SearchUrlAndSave result =  new SearchUrlAndSave(tdir, "trafficserver-agent", 10);
        return result;
    }
    

    
    // Downloads a URL into a temp file, reusing recently downloaded files.
    static class SearchUrlAndSave implements Function<String, File> {
        
        private final File tempDir;
        private final SimpleWebPageLoader sl;
        private final int timeoutSecs;
        /**
         * Maps each URL to the file it was saved into; an entry is reused only while that file
         * still exists on disk.
         */
        private final HashMap<String, File> cache = new HashMap<>();

        public SearchUrlAndSave(File d, String userAgent, int timeOut) {
            tempDir = d;
            sl = new SimpleWebPageLoader();
            sl.options.addUserAgent = userAgent;
            timeoutSecs = timeOut;
        }
        
        @Override
        public File apply(String url) {
            
            // A null URL yields null rather than an error.
            if (url== null) return null;
            File f = cache.get(url);
            if (f != null) {
                if (f.exists()) {
                    return f;
                }
            }
            try {
                // The cache is emptied once it holds more than ten entries: with eleven cached,
                // the next miss clears it and then stores one, leaving one entry.
                if (cache.size() > 10) {
                    cache.clear();
                }
                
                // A new temp file is made on every miss and is returned even when the download
                // reports failure. Only successful downloads are cached, so a failed URL is
                // fetched again next time.
                File tempFile = File.createTempFile("search_", ".dat", tempDir);
                boolean didDownload = sl.download(url, tempFile, timeoutSecs);
                if (didDownload) {
                    cache.put(url, tempFile);
                }
                
                return tempFile;
            }
            catch(Exception e) {
                // Any failure, including temp file creation, is rethrown unchecked with the URL as
                // its message.
                throw new RuntimeException(url, e);
            }
        }
        
    }

    /**
     * Created lazily on first use and then shared by every OSMLoader this server makes, so they
     * all share one download cache.
     */
    private java.util.function.Function<String, File> osmDL;


    public OSMLoader newOSMLoader() {
        if (osmDL == null) {
            osmDL = newDownloader("osm");
        }
        OSMLoader result = OSMLoader.createFrom(osmDL);
        return result;
    }
    

    public void debug(Exception e) {
        e.printStackTrace();
    }
    
    /**
     * Loads the export class named by pathitems[1] from the exports package, so pathitems needs at
     * least two items. For {"x", "Foo"} the class com.wellalin.trafficserver.exports.Foo is
     * loaded; it must extend TSDownload and have a public no-argument constructor, or reflection
     * throws.
     */
    public final void download(final String[] pathitems, final HttpServletRequest request, HttpServletResponse response, TrafficServerUser user) throws Exception {

        String className = "com.wellalin.trafficserver.exports." + pathitems[1];
        
        TSDownload  download = Class.forName(className, false, TrafficServer.class.getClassLoader()).asSubclass(TSDownload.class).getConstructor().newInstance();

        File tempDir = getTempDir("download");
        
        CallbackProgressMeter callback = new CallbackProgressMeter(getService().newProgressMeter(download, user.getBiasUser()));
        
        // The suffix follows isText: .txt for text exports, .dat otherwise.
        File tempFile = File.createTempFile("ts10_", download.isText() ? ".txt" : ".dat", tempDir);
        
        try {
            TSDownload.TSDownloadType fileInfo = download.execute(pathitems, request, response, this, tempFile, callback);
            
            // Content type and download headers are set from the export's result before the body
            // is written, since headers cannot change once the response is committed.
            response.setContentType(fileInfo.mime);
            
            HttpRequestUtils.setFileDownload(response, fileInfo.fileName, tempFile.length());
            
            if (download.isText()) {
                CopyUtils.copyAsText(tempFile, response.getWriter());
            } else {
                CopyUtils.copy(tempFile, response.getOutputStream());
            }
        } finally {
           tempFile.delete();
           callback.close();
        }
    }
    
    /**
     * Variant for writing into a page. The export gets a null response and a progress meter with
     * no user, and the file is always copied as text whatever isText says.
     */
    public final void download(final String[] pathitems, final HttpServletRequest request, PrintWriter out) throws Exception {

        String className = "com.wellalin.trafficserver.exports." + pathitems[1];
        
        TSDownload  download = Class.forName(className, false, TrafficServer.class.getClassLoader()).asSubclass(TSDownload.class).getConstructor().newInstance();

        File tempDir = getTempDir("download");
        
        CallbackProgressMeter callback = new CallbackProgressMeter(getService().newProgressMeter(download, null));
        
        File tempFile = File.createTempFile("ts10_", download.isText() ? ".txt" : ".dat", tempDir);
        
        try {
             download.execute(pathitems, request, null, this, tempFile, callback);
             CopyUtils.copyAsText(tempFile, out);
        } finally {
           tempFile.delete();
           callback.close();
        }
    }

    
    /**
     * Reads instance without locking and calls the synchronized loader only while it is still
     * null.
     */
    public static TrafficServer instance() {
        return (instance != null) ? instance : loadTS10(WimnetWebHelper.getWimnetService().getConfiguration());
    }

    public  PsOpenGeoFactory getPsOpenGeo() throws Exception {
        return psNetworkBuilder;
    }

    /**
     * Shared converters; ToGeoJSON_Station uses toGCNetworkStation to turn a looked-up station
     * into a network station.
     */
    public final Function<TrafficMonitoringStation , GCNetworkStation > toGCNetworkStation = new ToGCNetworkStation ();
    public final Function<SiteGroup               , GCNetworkStationList> toGCNetworkStationList = new ToGCNetworkStationList();
    

    public AbstractToGeoJSON getAsGeoJSON(IdDesc geotypeStr) {
        
        return getAsGeoJSON(geotypeStr.getId());
    }
        


    /**
     * A null type means network. Network and point are matched by their IDs first; any other
     * string goes to GeoType.valueOf, which throws IllegalArgumentException for an unknown name,
     * while GeoType values without a case here yield null.
     */
    public AbstractToGeoJSON getAsGeoJSON(String geotypeStr) {

        if (geotypeStr == null) {
            geotypeStr = GeoType_Additional.network.getId();
        }
        
        AbstractToGeoJSON result = null;
        if (geotypeStr.equals(GeoType_Additional.network.getId())) {
            result = new ToGeoJSON_Network();
        } else if (geotypeStr.equals(GeoType_Additional.point.getId())) {
            result = new ToGeoJSON_Point();
        } else {         
            GeoType gt  = GeoType.valueOf(geotypeStr);
            switch(gt) {
                case region:
                    result = new ToGeoJSON_Region();
                    break;
                    
                case city:
                    result = new ToGeoJSON_City();
                    break;
    
                case segment:
                    result = new ToGeoJSON_Segment();
                    break;

                case route:
                    result = new ToGeoJSON_Route();
                    break;

                case group:
                    result = new ToGeoJSON_Group();
                    break;

                case station:
                    result = new ToGeoJSON_Station();
                    break;
                    
                default:
                    break;
    
            }
        }
        // Each new converter gets its own printer and this server's database factory before it is
        // returned.
        if (result != null) {
            result.gcprinter = new  GCNetworkObjectGeoJsonPrinter ();
            result.ps = this.psNetworkBuilder;
        }
        return result; 
    }

    public PsNetworkOwners getPsNetworkOwners() {
        return psNetworkOwners;
    }
    

    public WimnetServiceImpl getService() {
        return WimnetWebHelper.getWimnetService();
    }

    public PsStationSegments getPsStationSegments() {
        return psStationSegments;
    }

    public String getCCSGroupID() {
        return getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
    }

    public String getWIMGroupID() {
        return getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_WIM();
    }

    public static boolean hasInit() {
        return WimnetWebHelper.hasInit();
    }

    public static Throwable notStartedReason() {
        return WimnetWebHelper.notStartedReason;
    }

    public static class TrafficServerVersion {
        public final String VERSION = "10.0";
        
        public int BUILD() {
            return 176900;
        }
    }
    
    private final TrafficServerVersion version= new TrafficServerVersion();

    public TrafficServerVersion VERSION() {
        return version;
    }
    
    public ScreenBeanInfo getScreenInfo(HttpServletRequest request) throws Exception {
        return getScreenInfo(request.getParameter("actionid"), request.getParameter("pageid"), request, ScreenBean.newParams(request));
    }

    public static class ServerBasicVersionInfo {
        public String serverName = "";
        public int serverPort = 80;
        public String serverId =null;
        public int BUILD;
        public TrafficServerUser user;
        
        
        private void set(Configuration config) {
            this.serverId = config.getServerId();
            this.serverName = config.getServername();
            this.serverPort = config.getServerport();
        }
    }
    
    /**
     * The user lookup sits outside the try. Errors while reading the build or configuration are
     * ignored, leaving the defaults: an empty server name, port 80 and a null ID.
     */
    public ServerBasicVersionInfo getServerBasicVersionInfo(HttpServletRequest request) {
        final ServerBasicVersionInfo result = new ServerBasicVersionInfo();
        

        result.user = getUser(request);
        
        
        try {
            result.BUILD = version.BUILD();
            result.set(this.getService().getConfiguration());
            
        } catch (Exception e) {
        }
        
        return result;
    }

    public String getServiceUIRoot() {
        return secureUIRoot;
    }

    public String  getRoadNetworkRoot() {     
        return roadNetworkRoot;
    }


    public String getOpenGIS_WFSOffset() {
        return this.wfsOffset;
    }
    
    public String getPublicUIRoot() {
        return publicUIRoot;
    }

    /**
     * The resource root is a relative step from the public root: with /abc/10/public it returns
     * /abc/10/public/../res.
     */
    public String getPublicResRoot() {
        return publicUIRoot + "/../res";
    }
    

    /**
     * Returns null when the request has no signed-in user. Otherwise it picks the page, loads the
     * screen bean whose class is named after result.pageID, and lets that bean fill the result.
     */
    public ScreenBeanInfo getScreenInfo(String actionID, String pageID, HttpServletRequest request, ScreenBean.ScreenBeanParams params) throws Exception {
        
        final String countServerOffset = "/" + getService().getConfiguration().getGCServiceID() + getService().getConfiguration().getCountServerLocalUrl();
        
        final ScreenBeanInfo result = new ScreenBeanInfo(countServerOffset, getService().getConfiguration().getGCDomain(), getRoadNetworkRoot(), getOpenGIS_WFSOffset());
        
        result.user = getUser(request);
        
        if (result.user == null) return null;

        final BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request); 

              
        
        // With neither page nor action, the newfeatures page is shown. With only an action, the
        // action ID is set, and a missing or failing title lookup just leaves the title unset.
        if (pageID == null) {
            if (actionID != null) {
                result.setActionID(actionID);
                
                try {
                    result._screenTitle = getService().getScreens().getDescriptor(actionID).getTitle(req);
                } catch (Exception e) {
                    
                }
            } else {
                result.setPageID("newfeatures");
            }
            
        } else {
            if (pageID != null) {
                result.setPageID(pageID);
            }
        }
                
        ScreenBean sb = null;
        
        // Any failure to find or build the screen class, including errors, is swallowed and the
        // result is returned without running a bean.
        try  {
            sb = Class.forName("com.wellalin.trafficserver.screens." + result.pageID, false, TrafficServer.class.getClassLoader()).asSubclass(ScreenBean.class).getConstructor().newInstance();
            // The bean needs its server set before exec runs.
            sb.trafficServer = this;
        } catch (Throwable e) {
        }
                
        if (sb != null) {
            sb.exec(params, result);
        }
            
        
         
        return result; 
    }

    /**
     * Uses getSession(false), so no session is created for anonymous requests; a session whose
     * principal is not a SOLVEDEXAuthRealmUser is invalidated.
     */
    public static TrafficServerUser getUser(HttpServletRequest r) {
        
        HttpSession s = r.getSession(false);
        
        if (s == null) return null;
        
        Principal p = r.getUserPrincipal();
        if (p instanceof SOLVEDEXAuthRealmUser) {
        
            final String SESSION_KEY = "trafficserver-10-user";
            
            // The user is built once per session and cached under this key, so later requests get
            // the cached object without logging in again.
            TrafficServerUser result = (TrafficServerUser) s.getAttribute(SESSION_KEY);
            
            if (result != null) return result;
            
            result = new TrafficServerUser((SOLVEDEXAuthRealmUser) p);
            
            try {
                // If the forced login fails, null is returned and nothing is cached, so the next
                // request tries again.
                result.biasUser = TrafficServer.instance().getService().getSecurityBroker().forceLoginV10(result.getName(), result.getUserID(), result.getOrgID(), s);
            } catch (Exception e) {
                return null;
            }
            s.setAttribute(SESSION_KEY, result);
            return result;
        }
        s.invalidate();
        return null;
    }



    
}
