/*
 * Holds one report job: the report name, its owner, the time range, what it targets (one station
 * stream, a site group or no site), free-form string arguments, and an optional vehicle
 * classifier, per-location time filters and an event filter. Each request is built by one of three
 * static factories, which assign an id, fill in the fields and, for station streams, resolve the
 * classifier, then the time filters, then the event filter. That order matters because the filters
 * read the station, its site id and its location ids, which are set first. Typed parameter
 * accessors read the Properties args, either requiring a value or falling back to a default.
 * Writing the request as text, to a file or to a stream is handed to ReportRequestIO.
 */
package com.wellalin.traffic.report;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.Stream.STREAM_TYPE;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EnumExportEventFilters;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.ixnovia.io.StringTool;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings("deprecation")
public class ReportRequest implements Serializable 
{
    static private final long serialVersionUID = 1;
    
    /**
     * Counter shared by every instance in the process; createId takes and increments it while
     * holding the class lock, so requests in one service run get distinct suffixes.
     */
    static private long ID = 0;
    
    /**
     * Request kinds stored in requestType; getSite looks a station up by id only for
     * REQUEST_SITESTREAM.
     */
    public static final int REQUEST_SITESTREAM = 0;
    public static final int REQUEST_SITEGROUP = 1;
    public static final int REQUEST_NONSITE = 2;

    // The request types under the names Report and ReportInfo read them by.
    public static final int TYPE_ONESITE = REQUEST_SITESTREAM;
    public static final int TYPE_SITEGROUP = REQUEST_SITEGROUP;
    public static final int TYPE_NONSITES = REQUEST_NONSITE;

    
    /**
     * Built by createId as the service init time, an underscore and the counter value, so an init
     * time of 1700 with counter 5 gives "1700_5".
     */
    private String id;
    private String name;
    private User owner;

    private String sitegroup;
    
    /**
     * Station for the request; it can be null for a station-stream request until getSite fetches
     * it by clientId, and the result is kept here.
     */
    private TrafficMonitoringStation sitenav;
    private String clientId;
    private int siteId;
    private String streamId;
    /**
     * Defaults to SITE; the site-group factory sets DIRECTION_TO instead.
     */
    private STREAM_TYPE streamType = Stream.STREAM_TYPE.SITE;

		
    /**
     * Each factory replaces a null argument set with an empty Properties, so the accessors below
     * can read it without a null check unless setArgs later stores null.
     */
    private Properties args;
    private long fromTime;
    private long toTime;
    private long created = TimeUtils.now(true);
    /**
     * Line separator for the output; each factory uses "\r\n" when given null.
     */
    private String EOL;
    
    private VehicleClassifier vehClassifier;
    private String vehClassId;
    /**
     * Becomes true in setVehicleClassifier when the requested classifier id differs, ignoring
     * case, from the station's own and the station reports isVBV.
     */
    private boolean shouldReclassify;
    
    private String timeFilterId;
    private int timeFilterMode;
    /**
     * Keyed by location id; null means no time filtering, which is what shouldTimeFilter tests.
     */
    private HashMap<Integer, TimeFilter> timeFilters;
    private String eventFilterId;
    private VehicleFilter eventFilter;
    /**
     * Turned into the event filter's mode: true gives 0, false gives 1.
     */
    private boolean excludeFailuresOrExcludePasses;
    
    private String userTxnId;
    private boolean shouldCombine;
    private int requestType;
    
    /**
     * Only the type and the creation time are set here; the id stays null until createId runs,
     * which each factory does first.
     */
    public ReportRequest(int requestType)
    {
        this.requestType = requestType;
    }
    
    /**
     * No station, stream or filters are set, and results are not combined.
     */
    public static ReportRequest createNonSite(String reportName, User owner, long fromTime, long toTime, Properties args, String EOL)
    throws Exception
    {
        ReportRequest result = new ReportRequest(ReportRequest.REQUEST_NONSITE);
        result.createId();
        result.name = reportName;
        if(args == null)
            result.args = new Properties();
        else
            result.args = args;
        result.fromTime = fromTime;
        result.toTime = toTime;
        
        result.owner = owner;
        result.sitegroup = null;
        result.sitenav = null;
        result.streamId = null;
        result.streamType = Stream.STREAM_TYPE.SITE;
        result.shouldCombine = false;
        
        if(EOL == null)
            result.EOL = "\r\n";
        else
            result.EOL = EOL;
        
        
        return result;
    }

    /**
     * Only the group name is stored, with no station, so getLocIds returns an empty array and
     * setTimeFilter puts no entries in the time filter map.
     */
    public static ReportRequest createSiteGroup(String reportName, User owner, String sitegroup, long fromTime, long toTime, String timeFilterId, int timeFilterMode, Properties args, String EOL)
    throws Exception
    {
        ReportRequest result = new ReportRequest(ReportRequest.REQUEST_SITEGROUP);
        result.createId();
        result.name = reportName;
        if(args == null)
            result.args = new Properties();
        else
            result.args = args;
        result.fromTime = fromTime;
        result.toTime = toTime;
        
        result.owner = owner;
        result.sitegroup = sitegroup;  
        result.sitenav = null;
        result.streamId = null;
        result.streamType = Stream.STREAM_TYPE.DIRECTION_TO;
        result.shouldCombine = true;
        
        if(EOL == null)
            result.EOL = "\r\n";
        else
            result.EOL = EOL;
        
        // A null or empty filter id leaves timeFilters null, so the report runs without time
        // filtering.
        result.setTimeFilter(timeFilterId, timeFilterMode);
        
        return result;
    }

    public static ReportRequest createSiteStream
    (String reportName, User owner,
            TrafficMonitoringStation site, String streamid, STREAM_TYPE streamType, boolean shouldCombine,
            long fromTime, long toTime,
            String classifierId,
            String timeFilterId, int timeFilterMode, String eventFilterId, boolean excludeFailuresOrExcludePasses,
            Properties args, String EOL)
    throws Exception
    {
        ReportRequest result = new ReportRequest(ReportRequest.REQUEST_SITESTREAM);
        result.createId();
        result.name = reportName;
        if(args == null)
            result.args = new Properties();
        else
            result.args = args;
        result.fromTime = fromTime;
        result.toTime = toTime;
        
        result.owner = owner;   
        result.sitegroup = null;
        // The station is stored before the classifier and filters are set up, because they read
        // sitenav and siteId; streamId and streamType must also be set before setTimeFilter, since
        // getLocIds uses them.
        result.setStation(site);
        result.streamId = streamid;
        result.streamType = streamType;
        result.setShouldCombineResults(shouldCombine);
        
        if(EOL == null)
            result.EOL = "\r\n";
        else
            result.EOL = EOL;
        
        // An explicit classifier id takes priority; otherwise the station's own is used. If both
        // are null, no classifier is loaded and getVehicleClassifier reports it as not found.
        if(classifierId != null)
            result.setVehicleClassifier(classifierId);
        else if(site != null)
            result.setVehicleClassifier(site.getVehicleClassifier());
        
        result.setTimeFilter(timeFilterId, timeFilterMode);
        // setEventFilter reads the first monitored position of getSite(), so it needs a station
        // whenever an event filter id is given.
        result.setEventFilter(eventFilterId, excludeFailuresOrExcludePasses);
        
        
        return result;
    }

    
    
    /**
     * The counter is read and incremented inside the synchronized block; building the string
     * afterwards needs no lock because it only uses the local copy.
     */
    public String createId()
    throws Exception
    {
        long next;
        synchronized(ReportRequest.class)
        {
            next = ID++;
        }
        id = this.getService().getInitTime() + "_" + next;
        return getId();
    }
    
    public String getId()
    {
        return id;
    }


    
    public int getRequesttype()
    {
        return requestType;
    }

    
    public boolean shouldCombineResults()
    {
        return shouldCombine;
    }

    public void setShouldCombineResults(boolean value)
    {
        this.shouldCombine = value;
    }

    public String getReportname()
    {
        return name;
    }

    public void setReportname(String value)
    {
        this.name = value;
    }

    /**
     * Wraps the plain name in a new User, replacing any owner set by a factory.
     */
    public void setOwner(String owner)
    {
        this.owner = new User(owner);
    }
    
    /**
     * Returns the owner's name, so an owner must have been set before this is called.
     */
    public String getOwner()
    {
        return owner.getName();
    }
    
    public User getUser()
    {
        return owner;
    }
    public String getEOL()
    {
        return EOL;
    }
    public void setEOL(String value)
    {
        this.EOL = value;
    }


    
    /**
     * The stream type picks the location ids out of the station's streams for streamId. Any
     * exception, including one from a null station, gives an empty array, so loops over the ids
     * simply run zero times.
     */
    public int[] getLocIds()
    {
        try 
        {
            return this.streamType.getLocIDs(this.sitenav.getStreams(), this.streamId);
        } 
        catch (Exception ex) 
        {
            return new int[0];
        }
    }

    /**
     * Stores ids only and leaves sitenav alone; if a station is already held, getSite keeps
     * returning it rather than looking up this stationId.
     */
    public void setStream(String stationId, int siteId, String streamid, STREAM_TYPE streamType)
    {
        this.streamType = streamType;
        this.streamId = streamid;
        
        this.clientId = stationId;
        this.siteId = siteId;
    }

    

    
    
    /**
     * Fetches the station lazily by client id, only for station-stream requests with no station
     * yet and a non-null clientId. The result is cached in sitenav. For other request kinds the
     * stored value is returned as is.
     */
    public TrafficMonitoringStation getSite()
    throws Exception
    {
        if(this.sitenav == null && this.requestType == REQUEST_SITESTREAM)
        {
            if(clientId != null)
            {
            	sitenav = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, clientId, true);
            }
        }
        return sitenav;
    }

    
    /**
     * A null station leaves sitenav, clientId and siteId unchanged.
     */
    private void setStation(TrafficMonitoringStation spn)
    {
        if(spn == null)
            return;
        sitenav = spn;
        clientId = spn.getClientID();
        siteId = spn.getId();
    }

    
    public String getStationId()
    {
        return clientId;
    }
    
    public int getSiteId()
    {
        return siteId;
    }
    
    public void setSitegroup(String value)
    {
        this.sitegroup = value;
    }
    public String getSitegroup()
    {
        return sitegroup;
    }
    
    public String getStreamId()
    {
        return streamId;
    }
    
    /**
     * Enum ordinal of the stream type, for callers that want a number.
     */
    public int getStreamType()
    {
        return streamType.ordinal();
    }
    
    public STREAM_TYPE getStreamTypeEnum()
    {
        return streamType;
    }
    
    
    /**
     * Calendar year of the start time, as TimeUtils.newCalendar interprets the millisecond value.
     */
    public int getYear()
    {
        return TimeUtils.newCalendar(fromTime).get(Calendar.YEAR);
    }
    
    
    public long getFromTime()
    {
        return fromTime;
    }
    
    public void setFromTime(long value)
    {
        fromTime = value;
    }
    
    public long getToTime()
    {
        return toTime;
    }

    public void setToTime(long value)
    {
        toTime = value;
    }
    
    public long getCreated()
    {
        return created;
    }
    
    public void setCreated(long value)
    {
        created = value;
    }
    
    public String getUserTxnId()
    {
        return userTxnId;
    }
    
    public void setUserTxnId(String value)
    {
        userTxnId = value;
    }
    
    public boolean isPartOfTransaction()
    {
        return userTxnId != null;
    }
    
    public Properties getArgs()
    {
        return args;
    }
    
    public void setArgs(Properties value)
    {
        args = value;
    }
    
    public boolean shouldReclassify()
    {
        return shouldReclassify;
    }
    
    /**
     * When no classifier was loaded, the last requested id is passed to the not-found error, so
     * the message names the classifier that failed.
     */
    public VehicleClassifier getVehicleClassifier()
    throws Exception
    {
        if(vehClassifier == null)
            ThrowWimnetException.vehicleClassifierNotFound(vehClassId);
        
        return vehClassifier;
    }
    
    /**
     * A null id only clears shouldReclassify and leaves any classifier already loaded. Otherwise
     * the id is recorded before the lookup, and the classifier is assigned only after the lookup
     * and init both succeed. For example, station classifier "A" and request "a" compare equal, so
     * no reclassification is flagged.
     */
    public void setVehicleClassifier(String classifierId)
    throws Exception
    {
        if(classifierId == null)
        {
            shouldReclassify = false;
            return;
        }
        
        if(sitenav != null && !classifierId.equalsIgnoreCase(sitenav.getVehicleClassifier()) && sitenav.isVBV())
            this.shouldReclassify = true;
        
        this.vehClassId = classifierId;
        try
        {
            VehicleClassifier vc = getService().getUDVCQuery().getClassifier(classifierId);
            vc.init(sitenav, getArgs());
            vehClassifier = vc;
        }catch(Exception ex)
        {
        }
    }

    /**
     * Returns an empty string rather than null when no time filter was chosen.
     */
    public String getTimeFilter()
    {
        return timeFilterId != null ? timeFilterId : "";
    }

    public int getTimeFilterMode()
    {
        return timeFilterMode;
    }

    /**
     * Two failure paths: no time filtering was set up at all, or the map has no entry for this
     * location id.
     */
    public TimeFilter getTimeFilter(int locid)
    throws Exception
    {
        if(!shouldTimeFilter())
            ThrowWimnetException.timeFilterDoesNotExist(locid, "");
        
        TimeFilter tf = timeFilters.get(locid);
        if(tf == null)
            ThrowWimnetException.timeFilterDoesNotExist(locid, timeFilterId);
        
        return tf;
    }
    
    private WimnetServiceImpl getService()
    {
        return WimnetWebHelper.getWimnetService();
    }
    
    /**
     * A null or empty name returns without changing anything. Otherwise the name and mode are
     * stored and a fresh empty map is created before any lookup, so shouldTimeFilter reports true
     * even if the group lookup then fails and the map stays empty. Entries are built per location
     * id according to the group's level.
     */
    public void setTimeFilter(String filterGroupName, int mode)
    throws Exception
    {
        if(filterGroupName == null) 
        	return;
        
        if(filterGroupName.length() == 0)
        	return;
        
        timeFilterId = filterGroupName;
        timeFilterMode = mode;
    
        timeFilters = new HashMap<Integer, TimeFilter>();
        
        TimeFilter tf;
        int[] locids = this.getLocIds();
        
        PsTimeFilters ps = getService().getPs().getPsTimeFilters();
        
        try
        {
        	TimeFilterGroup tfg = getService().getPs().getPsTimeFilters().getGroup(filterGroupName);
            
	        switch(tfg.getLevel())
	        {
	            // Each location gets its filter from the hierarchy. If lookup or init fails, a
	            // blank LOCATION filter with the same name takes its place, so every location id
	            // still gets an entry.
	            case SECONDARY:
	            {
	                for(int i = 0; i < locids.length; i++)
	                {
	                    tf = null;
	                    try
	                    {
	                    	tf = ps.getHierarchyForLocation(timeFilterId, locids[i]);
	                        tf.init(this.sitenav, this.getArgs());
	                    }
	                    catch(Exception ex)
	                    {
	                    	tf = new TimeFilter(timeFilterId, TimeFilterGroupLevel.LOCATION);
	                    }
	                    tf.setMode(timeFilterMode);
	                    timeFilters.put(locids[i], tf);
	                }
	                break;
	            }
	            // Filters are stored per location, with the location id passed to the lookup as a
	            // string; the same fallback applies as in the hierarchy case.
	            case LOCATION:
	            {
	                for(int i = 0; i < locids.length; i++)
	                {
	                    tf = null;
	                    try
	                    {
	                        tf = ps.getByNameAndObjectId(timeFilterId, Integer.toString(locids[i]), TimeFilterGroupLevel.LOCATION);
	                        tf.init(this.sitenav, this.getArgs());
	                    }
	                    catch(Exception ex)
	                    {
	                        tf = new TimeFilter(timeFilterId, TimeFilterGroupLevel.LOCATION);
	                    }
	                    tf.setMode(timeFilterMode);
	                    timeFilters.put(locids[i], tf);
	                }
	                break;
	            }
	            // One station-level filter, looked up by siteId, is shared by all locations: with
	            // location ids 3 and 4, both keys map to the same object. There is no per-location
	            // fallback, so a lookup failure skips to the outer catch with no entries added.
	            case STATION:
	            {
	                tf = ps.getByNameAndObjectId(timeFilterId, Integer.toString(siteId), TimeFilterGroupLevel.STATION);
	                tf.setMode(timeFilterMode);
	
	                for(int i = 0; i < locids.length; i++)
	                    timeFilters.put(locids[i], tf);
	
	                break;
	            }
	        }
        }
        catch(Exception ex)
        {
            
        }
    }

    /**
     * True once setTimeFilter received a non-empty name, even if no location ended up with a
     * filter.
     */
    public boolean shouldTimeFilter()
    {
        return timeFilters != null;
    }

    public boolean shouldEventFilter()
    {
        return eventFilter != null;
    }

    
    
    public String getEventFilterId()
    {
        return eventFilterId;
    }

    public VehicleFilter getEventFilter()
    {
        return eventFilter;
    }

    public boolean excludeFailuresOrExcludePasses()
    {
        return this.excludeFailuresOrExcludePasses;
    }

    /**
     * The id is mapped to a filter class name through EnumExportEventFilters and instantiated by
     * reflection. An unknown id or a failed creation is caught, which leaves eventFilter and the
     * stored id and flag as they were.
     */
    public void setEventFilter(String eventFilterId, boolean excludeFailuresOrExcludePasses)
    throws Exception
    {
        if(eventFilterId == null)
            return;

        try
        {
            EnumExportEventFilters ef = EnumExportEventFilters.fromId(eventFilterId);
        	this.eventFilter = (VehicleFilter)Class.forName(ef.getFilterClassName()).newInstance();
        }
        catch(Exception ex)
        {
            
        }
        
        if(this.eventFilter != null)
        {
            eventFilter.setMode(excludeFailuresOrExcludePasses ? 0 : 1);
            // Binds the filter to the first monitored position of the station; getSite() must
            // return a station with at least one position.
            eventFilter.setLocId(getSite().getMonitoredPositions().getPosition(0).getId());
            this.eventFilter.init(getSite(), getArgs());
            
            // The id and flag are stored only after the filter has been configured and initialised
            // without an exception.
            this.eventFilterId = eventFilterId;
            this.excludeFailuresOrExcludePasses = excludeFailuresOrExcludePasses;
        }
        
    }

    
    /**
     * A missing value and an empty value are both reported through parameterNotFound under the
     * same name.
     */
    public String assertString(String name)
    throws WimnetException
    {
        String result = this.args.getProperty(name);
        if(result == null)
        {
            ThrowWimnetException.parameterNotFound(name);
            return null;
        }

        if(result.length() == 0)
            ThrowWimnetException.parameterNotFound(name);
        
        return result;
    }

    
    
    
    /**
     * A missing value makes Double.parseDouble(null) throw a NullPointerException, and bad text
     * throws NumberFormatException; both are caught and reported as parameter not found. For
     * example, "2.5" gives 2.5.
     */
    public double assertDouble(String name)
    throws WimnetException
    {
        try
        {
            return Double.parseDouble(this.args.getProperty(name));
        }
        catch(Exception ex1)
        {
            ThrowWimnetException.parameterNotFound(name);
        }
        return 0;
    }

    /**
     * Works like assertDouble but uses Integer.parseInt, so "7" gives 7, while "7.0" or a missing
     * value is reported as not found.
     */
    public int assertInt(String name)
    throws WimnetException
    {
        try
        {
            return Integer.parseInt(this.args.getProperty(name));
        }
        catch(Exception ex1)
        {
            ThrowWimnetException.parameterNotFound(name);
        }
        return 0;
    }

    /**
     * "on" in any case counts as true; otherwise Boolean.valueOf is true only for "true", ignoring
     * case, so "yes" or "1" give false rather than an error.
     */
    public boolean assertBoolean(String name)
    throws WimnetException
    {
        String value = assertString(name);

        try
        {
            if(value.equalsIgnoreCase("on"))
                return true;
            
            return Boolean.valueOf(value);
        }
        catch(Exception ex1)
        {
            ThrowWimnetException.parameterNotFound(name);
        }

        return false;
    }

    
    /**
     * A missing or empty parameter falls back to the default, but a present value such as "no"
     * still returns false.
     */
    public boolean getParameter(String name, boolean defaultValue)
    {
        try
        {
            return this.assertBoolean(name);
        }catch(Exception ex)
        {
            return defaultValue;
        }
    }
    

    /**
     * A missing value makes parseInt(null) throw, and bad text such as "abc" throws too; both are
     * caught and return the default.
     */
    public int getParameter(String name, int defaultValue)
    {
        try
        {
            return Integer.parseInt(getParameter(name));
        }catch(Exception ex)
        {
            return defaultValue;
        }
    }
    /**
     * Null reaches Double.parseDouble and throws, which is caught, so a missing parameter returns
     * the default just as bad text does.
     */
    public double getParameter(String name, double defaultValue)
    {
        try
        {
            return Double.parseDouble(getParameter(name));
        }catch(Exception ex)
        {
            return defaultValue;
        }
    }

    /**
     * Only a missing value uses the default; an empty string is returned as is.
     */
    public String getParameter(String name, String defaultValue)
    {
        String result = getParameter(name);
        if(result == null)
            return defaultValue;
        
        return result;
    }

    /**
     * Reads the raw map entry and casts it, so a non-String value stored directly into args would
     * cause a ClassCastException here.
     */
    public String getParameter(String name)
    {
        return (String)this.getArgs().get(name);
    }
    
    
    
    /**
     * Returns null when the parameter is missing; otherwise StringTool.split breaks the value on
     * the '|' character.
     */
    public String[] getParameters(String param)
    {
        String all = getParameter(param);
        if(all == null)
            return null;
        
        return StringTool.split(all, '|');
    }


    public Iterator<Object> getParameterNames()
    {
        return getArgs().keySet().iterator();
    }

    /**
     * Returns the request as written by ReportRequestIO, and falls back to Object's default text
     * if writing throws.
     */
    @Override
    public String toString()
    {
        ReportRequestIO io = new ReportRequestIO();
        try
        {
            return io.write(this);
        }
        catch (Exception ex)
        {
            return super.toString();
        }
    }
    
    public void writeFile(String file)
    throws Exception
    {
        ReportRequestIO io = new ReportRequestIO();
        io.write(this, file);
    }
    
    public void writeStream(OutputStream out)
    throws Exception
    {
        ReportRequestIO io = new ReportRequestIO();
        io.write(this, out);
    }
}
