package com.wellalin.traffic.common;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.UnitFormatter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class represents a configured logging position, including details and
 * direction (if appropriate) and specific logging paramaters.
 * <p>
 *
 * Each logging position holds logger properties, QA properties and reference
 * properties, stored with the prefixes "logger_", "qa_" and "ref_". The
 * properties are raw and custom, but some names are predefined.
 * <p>
 * <b>Reference properties:</b>
 * <ul>
 * <li><b>deslane</b> : true if it is a design lane
 * <li><b>description</b> : descriptr of the logging position, e.g. "Throgs Neck
 * I-95 NB front" or "WB Deggendorf Freeway "
 * <li><b>mfr</b> : ordinal of the {@link LanePurpose} of this position
 * <li><b>lanespan</b> : number of lanes included in this position
 * <li><b>speed</b> : speed limit of cars
 * <li><b>speedt</b> : speed limit of trucks
 * <li><b>peakp</b> : peak period
 * <li><b>monitored</b> : monitored status
 * <li><b>segmentid</b> : LRS Client SegmentID
 * <li>description can be set using either 1 or 2 params ( {@link #setDescription(String, String)} ) 
 * </ul>
 */
public class LoggingPosition implements Serializable {

    /**
     * The current serial version UID.
     */
    public final static long serialVersionUID = 3L;
    private final double[] latLong = new double[2];
    private int Id = 0;					// location ID
    private int channel = -1;			//channel at this location
    private String clientID;			//client ID for the location
    private TrafficMonitoringStation site;
    private int dirFrom;				// direction from
    private int dirTo;					// direction to
    private int laneId;					// lane number
    private LanePurpose lanePurpose = LanePurpose.mainlane;        // main lane etc...(purpose)
    private HashMap<String, String> m_Props = new HashMap<>();
    private SpeedLimiter speed;
    //
    // Power user properties
    //
    /**
     * "dir": direction of travel
     */
    public static final String DIRECTION_TO = "dir";
    /**
     * "dirfrom" : direction of travel
     */
    public static final String DIRECTION_FROM = "dirfrom";
    /**
     * "lane" : lane number
     */
    public static final String LANE = "lane";
    /**
     * "mfr": main front ramp
     */
    public static final String MAIN_FRONT_RAMP = "mfr";
    /**
     * "lanespan": lane weave width/span
     */
    public static final String LANESPAN = "lanespan";
    /**
     * "speed":speed limit
     */
    public static final String SPEED = "speed";
    /**
     * "speednt":speed limit at night for cars
     */
    public static final String SPEED_CAR_NIGHT = "speednt";
    /**
     * "speedt":truck speed limit
     */
    public static final String SPEED_TRUCK_DAY = "speedt";
    /**
     * "speedtnt":Truck speed limit at night
     */
    public static final String SPEED_TRUCK_NIGHT = "speedtnt";
    /**
     * "deslane":is this a design lane?
     */
    public static final String DESIGNLANE = "deslane";
    /**
     * "peakp":Peak period
     */
    public static final String PEAKPERIOD = "peakp";
    /**
     * "monitored": monitored status of this position
     */
    public static final String MONITORED = "monitored";
    /**
     * "wim":whether WIM data has been collected
     */
    public static final String WIM = "wim";
    /**
     * "cls":whether class data has been collected
     */
    public static final String CLS = "cls";
    /**
     * "flow":inbound vs outbound
     */
    public static final String FLOW = "flow";
    /**
     * "ref_latitude": reference location Latitude
     */
    public static final String LANE_LAT = "ref_latitude";
    /**
     * "ref_longitude": reference location Longitude
     */
    public static final String LANE_LONG = "ref_longitude";

    public LoggingPosition() {
    }

    /**
     * Creates a position with the given direction to, lane purpose and lane.
     *
     */
    public LoggingPosition(int toDirID, LanePurpose lp, int lane) {
        setDirectionTo(toDirID);
        setMainFrontRamp(lp);
        setLane(lane);
    }

    /**
     * Creates a position with the given directions, lane purpose and lane.
     *
     */
    public LoggingPosition(int fromDir, int toDirID, LanePurpose lp, int lane) {
        setDirectionFrom(fromDir);
        setDirectionTo(toDirID);
        setMainFrontRamp(lp);
        setLane(lane);
    }

    /**
     * This is called by {@link #LoggingPosition(com.wellalin.traffic.common.LoggingPosition, int)
     * LoggingPosition(LoggingPosition, int)}.
     */
    public LoggingPosition(int locid, int channelid) {
        Id = locid;
        channel = channelid;
    }

    /**
     * Creates another copy of this logging position but for another channel.
     * The property map is shared with the original.
     */
    public LoggingPosition(LoggingPosition lp, int channelid) {
        // Chained first so the new position takes the original's location ID and the given channel
        // before the other fields are copied.
        this(lp.Id, channelid);
        //other details can be copied
        setDBFields_V5(lp.clientID, Integer.toString(lp.dirFrom), Integer.toString(lp.dirTo), lp.laneId);
        this.lanePurpose = lp.lanePurpose;
        this.site = lp.site;
        // The speed limiter object itself is shared, so clearing it through setSpeed on one
        // position leaves the other's reference in place.
        this.speed = lp.speed;
        // The copy and the original share one property map, so a property set through either one
        // is seen by both; lane, directions, purpose, site and speed limiter are copied by value
        // or reference at this point only.
        this.m_Props = lp.m_Props;
    }

    /**
     * Sets the database fields for this LoggingPosition.
     */
    public void setDBFields_V5(String clientId, String dirFrom, String dirTo, int lane) {
        this.clientID = clientId;
        setDirections(dirFrom, dirTo);
        this.laneId = lane;
    }

    public void setSite(TrafficMonitoringStation s) {
        site = s;
    }

    /**
     * @return the site ID, or 0 if no site is set
     */
    public int getSiteId() {
        // A null site shows up as a NullPointerException and is reported as site ID 0.
        try {
            return site.getId();
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    /**
     * Sets the site ID, creating a site if none is set.
     */
    public void setSiteId(int value) {
        // A placeholder station is created so that the ID has somewhere to be stored.
        if (site == null) {
            TrafficMonitoringStation station = new TrafficMonitoringStation(0);
            setSite(station);
        }
        site.setId(value);
    }

    /**
     * @return the client Site ID. May be null.
     */
    public String getClientSiteId() {
        try {
            return site.getClientID();
        } catch (NullPointerException ex) {
            return null;
        }
    }

    public int getId() {
        return Id;
    }

    public void setId(int value) {
        Id = value;
        // The site is told to recompute whatever it derives from this position's ID.
        if (site != null) {
            site.recalculate();
        }
    }

    /**
     * @return client ID of the logging position
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * @param value client ID of the logging position
     */
    public void setClientID(String value) {
        clientID = value;
    }

    /**
     * @return channel assoc'd with this position
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Sets the channel assoc'd with this position.
     */
    protected void _setChannel(int value) {
        channel = value;
    }

    private String getReferenceProperty(String name) {
        return getProperty("ref_" + name);
    }

    private String getReferenceProperty(String name, String defaultValue) {
        String result = getProperty("ref_" + name);
        return result == null ? defaultValue : result;
    }

    private double getReferenceProperty(String name, double defaultValue) {
        try {
            return Double.parseDouble(getReferenceProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private long getReferenceProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(getReferenceProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Boolean.valueOf gives false for any text other than "true", ignoring case, so a set but
     * unrecognised value reads as false rather than the default.
     */
    private boolean getReferenceProperty(String name, boolean defaultValue) {
        String result = getReferenceProperty(name);
        if (result == null) {
            return defaultValue;
        }
        try {
            return Boolean.valueOf(getReferenceProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private void setReferenceProperty(String name, double value) {
        setProperty("ref_" + name, value);
    }

    private void setReferenceProperty(String name, int value) {
        setProperty("ref_" + name, value);
    }

    /**
     * Sets the named reference property to the indicated value. If the property
     * exists, the old value is overwritten. If value is null, the property is
     * removed; an empty value is ignored.
     * <p>
     * Note that for name= <i>mfr</i>, <i>value</i> <i>must</i> be a non-null
     * string representation of an integer, specifically a valid ordinal value of
     * the {@link LanePurpose} enum.
     *
     * @param name the name of the property to set
     * @param value the value of the property
     * @throws NumberFormatException for mfr if value is not a number
     */
    public void setReferenceProperty(String name, String value) {
        if (name.equals(MAIN_FRONT_RAMP)) {
            // The mfr entry never reaches the property map; it is kept in lanePurpose and written
            // back as ref_mfr by _getAllProps. A non-numeric value throws NumberFormatException
            // and an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
            lanePurpose = LanePurpose.values()[Integer.parseInt(value)];
        } else {
            setProperty("ref_" + name, value);
        }
    }

    /**
     * Sets the named reference property to the indicated value. If the property
     * exists, the old value is overwritten.
     */
    private void setReferenceProperty(String name, boolean value) {
        setProperty("ref_" + name, Boolean.toString(value));
    }

    /**
     * @return a description for this location similar to:
     * ("Inlet JFK I-95 NB rear") or ("Utica Avenue I-95 SB front")
     */
    public String getDescription() {
        return getReferenceProperty("description");
    }

    /**
     * @return the road of this position, or the site's road if not set
     */
    public String getRoad() {
        // A position without its own road falls back to the site; with no site set this throws
        // NullPointerException.
        String result = getReferenceProperty("road");
        if (result == null) {
            result = site.getRoad();
        }
        return result;
    }

    /**
     * @return the road class of this position, or the site's road class if not set
     */
    public String getRoadClass() {
        String result = getReferenceProperty("roadclass");
        if (result == null) {
            result = site.getRoadClass();
        }
        return result;
    }

    /**
     * Sets the description for this logging position to both termini joined by
     * " : ".
     *
     * @param fromTermini the starting terminus
     * @param toTermini the ending terminus
     * @see #setDescription(String)
     * @see #getDescription()
     */
    public void setDescription(String fromTermini, String toTermini) {
        setDescription(fromTermini + " : " + toTermini);
    }

    /**
     * Sets the description for this logging position.
     *
     * @param value a description for this location similar to: ("Inlet JFK I-95
     * NB rear") or ("Utica Avenue I-95 SB front")
     * @see #setDescription(String, String)
     * @see #getDescription()
     */
    public void setDescription(String value) {
        setReferenceProperty("description", value);
    }

    /**
     * @param toOrFrom direction to, if true, else direction from
     * @return the direction code. Note that this method is not dependent on TMG
     * properties.
     * @see #getDirectionTo(boolean)
     */
    public int getDirection(boolean toOrFrom) {
        return toOrFrom ? dirTo : dirFrom;
    }

    /**
     * @return the direction from as a string. Note that this method is not
     * dependent on TMG properties.
     */
    public String getDirectionFrom() {
        return Integer.toString(dirFrom);
    }

    /**
     * This takes values of directions in string format, either compass names or
     * integer codes, and sets them into this LoggingPosition. Values that cannot
     * be converted are ignored.
     *
     * @param from the direction from
     * @param to the direction to
     */
    public void setDirections(String from, String to) {
        // Each direction first tries a compass name, then an integer code; if both fail, the
        // previous value stays.
        try {
            dirTo = Compass.fromString(to).code();
        } catch (Exception ex) {
            try {
                dirTo = Integer.parseInt(to);
            } catch (Exception ex2) {
            }
        }
        try {
            dirFrom = Compass.fromString(from).code();
        } catch (Exception ex) {
            try {
                dirFrom = Integer.parseInt(from);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Attempt to set the direction from by a {@link Compass}
     */
    public void setDirectionFrom(Compass c) {
        setDirectionFrom(c.code());
    }

    /**
     * @param value set "direction-from" to be a direction or  an index
     */
    public void setDirectionFrom(int value) {
        dirFrom = value;
    }

    /**
     * @return the direction to as a string. Note that this method is not
     * dependent on TMG properties.
     * @see #setDirectionTo(int)
     */
    public String getDirectionTo() {
        return Integer.toString(dirTo);
    }

    /**
     * Convenience method to get the direction, throwing an exception if there is
     * no standard direction for this position.
     */
    public Compass getDirection() throws IllegalArgumentException {
        return Compass.fromCode(dirTo);
    }

    /**
     * The logging position has directions "from" and "to". This gets the "From" direction.
     * @return direction FROM as a compass or throws exception if problematic code.
     */
    public Compass getFromDirection() throws IllegalArgumentException {
        return Compass.fromCode(dirFrom);
    }

    /**
     * @return true if the direction to has the same value as the direction's
     * code - <i>unless:</i> there is an exception.
     */
    public boolean sameDirectionTo(Compass c) {
        try {
            return dirTo == c.code();
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Sets the direction to, and the direction from as its opposite.
     */
    public void setDirection(Compass compass) {
        dirTo = compass.code();
        // Direction from is set to the opposite of the compass direction, so one call sets both
        // ends of travel.
        dirFrom = compass.getOppositeDirection();
    }

    /**
     * @param useTMG if true, returns the TMG label of the direction of travel,
     * else just use {@link #getDirectionTo()}.
     */
    public String getDirectionTo(boolean useTMG) {
        if (useTMG) {
            int val = getTMGProperty(StationRecordFieldEnum.Direction_of_Travel_Code.fieldID2001, -1);
            return StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(val);
        }
        return getDirectionTo();
    }

    /**
     * @param value set "direction-to" to be a direction or WIM or some other value
     */
    public void setDirectionTo(int value) {
        dirTo = value;
    }

    /**
     * @return the main-lane designation (main/auxiliary/HOV etc.)
     */
    public LanePurpose getMFR() {
        return lanePurpose;
    }

    /**
     * @return LRS segmentID of this position, or the site's one if not set
     */
    public String getLRS_ClientSegmentID() {
        try {
            String result = getReferenceProperty("segmentid");
            // The position's own segment ID wins over the site's; a null site gives null through
            // the caught exception.
            return result != null ? result : site.getLRS_ClientSegmentID();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Sets the reference property "segmentid" to this value.
     *
     * @param value the LRS segment id for this position
     */
    public void setLRS_SegmentID(String value) {
        setReferenceProperty("segmentid", value);
    }

    /**
     * @return true if this position itself has an LRS_Client_segmentID.
     */
    public boolean hasLRS_ClientSegmentID() {
        return getReferenceProperty("segmentid") != null;
    }

    /**
     * Sets the main lane designation (main/auxiliary/HOV etc.).
     *
     * @param value main, auxlilary, rate, etc.
     * @see LanePurpose
     */
    public void setMainFrontRamp(LanePurpose value) {
        lanePurpose = value;
    }

    /**
     * @return the number of lanes included in this LoggingPosition (i.e. number
     * of lanes in the weave), 1 if not set.
     */
    public int getLaneSpan() {
        // The lane span is stored as text; a missing or non-integer value reads as 1.
        return (int) getReferenceProperty(LANESPAN, (long) 1);
    }

    /**
     * The number of lanes included in this LoggingPosition (i.e. number of
     * lanes in the weave).
     */
    public void setLaneSpan(int value) {
        setReferenceProperty(LANESPAN, value);
    }

    /**
     * @return the lane number.
     */
    public int getLaneAsInt() {
        return laneId;
    }

    /**
     * @return the lane number as a string.
     * @see #getLane(boolean) , #getLaneAsInt()
     */
    public String getLane() {
        return Integer.toString(laneId);
    }

    /**
     * @param useTMG if true, returns the TMG label of the lane of travel, else
     * just use {@link #getLane()} .
     * @return the lane number
     */
    public String getLane(boolean useTMG) {
        if (useTMG) {
            int val = getTMGProperty(StationRecordFieldEnum.Lane_of_Travel.fieldID2001, -1);
            return StationRecordFieldEnum.Lane_of_Travel.get2001Label(val);
        }
        return getLane();
    }

    /**
     * Sets the lane number for this LoggingPosition.
     *
     * @param value lane number
     */
    public void setLane(int value) {
        laneId = value;
    }

    /**
     * Based on the QA properties cls and wim.
     *
     * @return true if this lane collects WIM or class data.
     * @see #hasWIM()
     */
    public boolean hasClass() {
        // WIM implies class, so a WIM lane counts as class even if qa_cls is false or unset.
        if (hasWIM()) {
            return true;
        }
        return getQAProperty(CLS, false);
    }

    /**
     * Based on the QA property wim.
     *
     * @return true if this lane collects WIM data.
     * @see #hasClass()
     */
    public boolean hasWIM() {
        return getQAProperty(WIM, false);
    }

    /**
     * @param cls true if this location has or has had class collected.
     * @param wim true if this location has or has had WIM collected; this
     * implies class.
     */
    public void setHasClassWIM(boolean cls, boolean wim) {
        // WIM collection implies class collection, so cls is forced true whenever wim is true.
        if (wim) {
            cls = true;
        }
        setQAProperty(CLS, cls);
        setQAProperty(WIM, wim);
    }

    public void setIsDesignLane(boolean value) {
        setReferenceProperty(DESIGNLANE, value);
    }

    public boolean isDesignLane() {
        return getReferenceProperty(DESIGNLANE, false);
    }

    /**
     * Sets the flow of this position.
     *
     * @param flow {@link LoggingPositionFlow#NA},
     * {@link LoggingPositionFlow#IN}, {@link LoggingPositionFlow#OUT}
     */
    public void setFlow(LoggingPositionFlow flow) {
        setReferenceProperty(FLOW, flow.getId());
    }

    public LoggingPositionFlow getFlow() {
        // Missing or unrecognised flow codes read as NA.
        return LoggingPositionFlow.fromCode(getReferenceProperty(FLOW));
    }

    /**
     * @return the default speed limit.
     * @see #getSpeedLimit()
     */
    public double getSpeed() {
        return getSpeedLimit().getDefaultLimit();
    }

    /**
     * @return the default speed limit, rounded to an int.
     */
    public int getSpeedAsInt() {
        return (int) Math.rint(getSpeedLimit().getDefaultLimit());
    }

    /**
     * Sets a default speed value and resets the speed limit object.
     *
     * @param value speed limit
     */
    public void setSpeed(double value) {
        setReferenceProperty(SPEED, value);
        // Clearing the cached limiter makes the next getSpeedLimit rebuild it with the new
        // default.
        speed = null;
    }

    /**
     * @return the appropriate speed limit; note that the returns an object which
     * implements {@link SpeedLimiter} and may need to be item-checked or cast in
     * order to get actual details.
     */
    synchronized public SpeedLimiter getSpeedLimit() {
        // The limiter is built lazily and cached; setSpeed and setCarTruckDayNight clear the cache
        // so the next call rebuilds it from the current properties.
        if (speed == null) {

            try {
                // The site names a limiter class by its full name; a null site, a missing class or
                // a failed instantiation all fall through to the default TruckSpeedLimit below.
                String className = site.getSpeedLimiter();
                if (className != null) {
                    speed = (SpeedLimiter) Class.forName(className).newInstance();
                }
            } catch (Exception ex) {
            }

            if (speed == null) {
                speed = new TruckSpeedLimit();
            }

            speed.setData(getSpeedData());
        } else //sanity check
        if (speed.getDefaultLimit() == 0) {
            speed.setDefaultLimit(getReferenceProperty(SPEED, 0.0));
        }

        return speed;
    }

    /**
     * @return speed data for passing to a SpeedLimiter
     */
    public SpeedLimitData getSpeedData() {
        return new SpeedLimitData(this);
    }

    /**
     * @return the peak period, or null if not set or not valid
     */
    public PeakPeriod getPeakperiod() {
        try {
            String ref = getReferenceProperty(PEAKPERIOD, null);
            // Any text that is not a PeakPeriod constant name yields null, as does an unset value.
            return ref == null ? null : PeakPeriod.valueOf(ref);
        } catch (Exception ex) {
            return null;
        }
    }

    public void setPeakperiod(String value) {
        setReferenceProperty(PEAKPERIOD, value);
    }

    /**
     * @return true unless this status is {@link MonitoredStatus#notmonitored}
     */
    public boolean isMonitored() {
        return getMonitorStatus() != MonitoredStatus.notmonitored;
    }

    /**
     * @return the monitored status of the logging position.
     */
    public MonitoredStatus getMonitorStatus() {
        // An unset status reads as monitored, so only an explicit status can mark a position as
        // not monitored.
        String id = getReferenceProperty(MONITORED, MonitoredStatus.monitored.getId());
        return MonitoredStatus.fromId(id);
    }

    /**
     * Sets the {@link #MONITORED} property value
     *
     * @param status the status which should be stored.
     * @see #getMonitorStatus()
     */
    public void setMonitorStatus(MonitoredStatus status) {
        setReferenceProperty(MONITORED, status.getId());
    }

    /**
     * @return true if the logging position uses a positive direction - the true
     * code is <code>dirTo==1 || dirTo==3</code>
     */
    public boolean isPositiveDirection() {
        // Only direction codes 1 and 3 count as positive here; every other code, including 0 when
        // unset, is negative.
        return dirTo == 1 || dirTo == 3;
    }

    public boolean archived() {
        // Archived means a stored archive date above 0; missing or non-numeric dates read as 0.
        return getArchiveDate() > 0;
    }

    public long getArchiveDate() {
        return getProperty("proc_datearchive", 0L);
    }

    public void setArchiveDate(long value) {
        setProperty("proc_datearchive", value);
    }

    public double[] getLatLng() {
        return site.getLatLng();
    }

    public double getHeight() {
        return site.getHeight();
    }

    /**
     * Gets the lat/long for this channel.
     *
     * @return the coordinates of the channel.
     */
    public double[] getLocationLatLong() {
        return latLong;
    }

    public void setLatLng(double lat, double lng) {
        latLong[0] = lat;
        latLong[1] = lng;
    }

    /**
     * Shortcut method to get the LTPP ID value of the site.
     *
     * @return the LTPP ID of the site
     */
    public String getLTPPId() {
        return site.getLTPPId();
    }

    /**
     * @return an iterator over the names of all QA properties, with the qa_
     * prefix removed.
     */
    public Iterator<String> getQAProperties() {
        return getProperties("qa_");
    }

    /**
     * Returns a QA property as a string for an entry which has the usual "qa_"
     * prefix attached.
     *
     * @param name the property name without prefix
     * @return the value, or null if not set
     */
    public String getQAProperty(String name) {
        return getProperty("qa_" + name);
    }

    /**
     * Sets a QA property as a string and prepends "qa_".
     *
     * @param name the property name without prefix
     * @param value the value
     */
    public void setQAProperty(String name, String value) {
        setProperty("qa_" + name, value);
    }

    private void setQAProperty(String name, boolean value) {
        setProperty("qa_" + name, Boolean.toString(value));
    }

    /**
     * Returns a QA property as a double precision value, if it is set.
     *
     * @param name the property name without prefix
     * @param defaultValue the double value to return if none is set or it is not
     * numeric
     * @return the value of the property
     * @see #getQAProperty(java.lang.String)
     */
    public double getQAProperty(String name, double defaultValue) {
        return getProperty("qa_" + name, defaultValue);
    }

    /**
     * Returns a QA property as a boolean, if it is set.
     *
     * @param name for example "wim"
     * @param defaultValue the boolean value to return if none is set
     * @return the value of the property
     * @see #getQAProperty(java.lang.String)
     */
    private boolean getQAProperty(String name, boolean defaultValue) {
        return getProperty("qa_" + name, defaultValue);
    }

    /**
     * Returns a QA property as a string.
     *
     * @param name the property name without prefix
     * @param defaultValue the value to return if the requested name is not assigned
     * a value
     * @return the value of the property, if it exists, or the default value
     */
    public String getQAProperty(String name, String defaultValue) {
        return getProperty("qa_" + name, defaultValue);
    }

    /**
     * Convenience method to add a set of QA properties to this position. The
     * prefix "qa_" is added automatically.
     */
    public void addQAProperties(Properties props) {
        Iterator<Object> it = props.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next().toString();
            setQAProperty(name, props.getProperty(name));
        }
    }

    /**
     * @return a map of all logger properties beginning with logger_ , with the
     * logger_ removed.
     */
    public Map<String, String> getLoggerProperties() {
        return _getProperties("logger_");
    }

    /**
     * Returns a logger property as a string for an entry which has the usual
     * "logger_" prefix attached.
     *
     * @param name the property name without prefix
     * @param defaultValue the value to return if the requested name is not assigned
     * a value
     * @return the value of the property, if it exists, or the default value
     */
    public String getLoggerProperty(String name, String defaultValue) {
        return getProperty("logger_" + name, defaultValue);
    }

    /**
     * Sets a logger property as a string and prepends "logger_".
     *
     * @param name the property name without prefix
     * @param value the value
     */
    public void setLoggerProperty(String name, String value) {
        setProperty("logger_" + name, value);
    }

    /**
     * Convenience method to add a set of logger properties to this position. The
     * prefix "logger_" is added automatically.
     */
    public void addLoggerProperties(Properties props) {
        Iterator<Object> it = props.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next().toString();
            setLoggerProperty(name, props.getProperty(name));
        }
    }

    /**
     * Returns a TMG property as an int. Note that fields #4, #5 and #104 are
     * stored as direction to, lane and direction from intrinsically.
     *
     * @param id a TMG Station Record ID value
     * @param defaultValue the value to return if the requested ID is not assigned
     * a numeric value
     * @return the value if available, else the default value
     * @see StationRecordFieldEnum
     */
    public int getTMGProperty(int id, int defaultValue) {
        try {
            // TMG fields 4, 5 and 104 map onto the dirTo, laneId and dirFrom fields instead of
            // tmg_ properties, and the getters and setter below follow the same mapping.
            if (id == 4) {
                return dirTo;
            }
            if (id == 5) {
                return laneId;
            }
            if (id == 104) {
                return dirFrom;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
        return getProperty("tmg_" + id, defaultValue);
    }

    /**
     * Returns a TMG property as a string.
     *
     * @param id a TMG Station Record ID value
     * @param defaultValue the value to return if the requested ID is not assigned
     * a value
     * @return the value if available, else the default value
     * @see StationRecordFieldEnum
     */
    public String getTMGProperty(int id, String defaultValue) {
        if (id == 4) {
            return getDirectionTo();
        }
        if (id == 5) {
            return getLane();
        }
        if (id == 104) {
            return getDirectionFrom();
        }
        return getProperty("tmg_" + id, defaultValue);
    }

    /**
     * Sets a TMG property.
     *
     * @param id a TMG Station Record ID value
     * @param value the value
     */
    public void setTMGProperty(int id, int value) {
        // Writes to fields 4, 5 and 104 go to the fields, so no tmg_4, tmg_5 or tmg_104 entry is
        // ever written here.
        if (id == 4) {
            setDirectionTo(value);
        } else if (id == 5) {
            setLane(value);
        } else if (id == 104) {
            setDirectionFrom(value);
        } else {
            setProperty("tmg_" + id, value);
        }
    }

    /**
     * Call if these properties were loaded together by the DAO or other method.
     * The entry ref_mfr is removed from the given map and sets the lane purpose.
     *
     * @param props props to add to this position
     */
    public void _addAllProps(Map<String, String> props) {
        // ref_mfr is removed from the caller's map before the copy, so it never lands in m_Props
        // and the caller's map is changed by this call.
        String mfr = props.remove("ref_mfr");
        m_Props.putAll(props);
        if (mfr != null) {
            try {
                // A bad or out-of-range ordinal is ignored and the current lane purpose is kept.
                lanePurpose = LanePurpose.values()[Integer.parseInt(mfr)];
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Call to get all properties so they may be saved.
     *
     * @param addV4Props if true, references props similar to
     * {@link #DIRECTION_TO}, {@link #DIRECTION_FROM} and {@link #LANE} are
     * added.
     */
    public HashMap<String, String> _getAllProps(boolean addV4Props) {
        HashMap<String, String> result = new HashMap<>();
        result.putAll(m_Props);
        // ref_mfr is rebuilt from lanePurpose on every save, because the property map never holds
        // it.
        result.put("ref_mfr", Integer.toString(lanePurpose.getIndex()));
        // Directions and lane live in fields, not in the map, so they are added here only when the
        // older property layout is wanted.
        if (addV4Props) {
            result.put("ref_" + DIRECTION_TO, Integer.toString(dirTo));
            result.put("ref_" + DIRECTION_FROM, Integer.toString(dirFrom));
            result.put("ref_" + LANE, Integer.toString(laneId));
        }
        return result;
    }

    private String getProperty(String name) {
        return m_Props.get(name);
    }

    private void setProperty(String name, String value) {
        // A null value removes the entry, while an empty string leaves any existing value
        // untouched rather than clearing it.
        if (value == null) {
            removeProperty(name);
            return;
        }
        if (value.length() > 0) {
            m_Props.put(name, value);
        }
    }

    /**
     * Removes a property and its value.
     *
     * @param name property name, usually of the form ref_BLAH, qa_BAH etc.
     */
    public void removeProperty(String name) {
        m_Props.remove(name);
    }

    private void setProperty(String name, double value) {
        m_Props.put(name, Double.toString(value));
    }

    private void setProperty(String name, int value) {
        m_Props.put(name, Integer.toString(value));
    }

    private void setProperty(String name, long value) {
        m_Props.put(name, Long.toString(value));
    }

    private int getProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private boolean getProperty(String name, boolean defaultValue) {
        try {
            String value = getProperty(name);
            return value == null ? defaultValue : Boolean.valueOf(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private long getProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(getProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private double getProperty(String name, double defaultValue) {
        try {
            return Double.parseDouble(getProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private String getProperty(String name, String defaultValue) {
        try {
            String value = getProperty(name);
            return value == null ? defaultValue : value;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Same as _getAllProps, except only for strings beginning with the starts
     * string.
     */
    private HashMap<String, String> _getProperties(String startsWith) {
        HashMap<String, String> result = new HashMap<>();
        // Keys are matched on the raw prefix, and the prefix is cut off, so "qa_wim" becomes
        // "wim".
        Iterator<String> it = m_Props.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next().toString();
            if (name.startsWith(startsWith)) {
                result.put(name.substring(startsWith.length()), m_Props.get(name));
            }
        }
        return result;
    }

    private Iterator<String> getProperties(String startsWith) {
        return _getProperties(startsWith).keySet().iterator();
    }

    /**
     * Sets the direction (to) and lane props from a string of the form LANE
     * DIR_TO , e.g. "5 4". No error checking is done, so exceptions are caught.
     */
    public void fromLaneDirString(String value) {
        try {
            // With no space, indexOf returns -1 and substring throws, so the string is ignored; if
            // the lane parses but the direction fails, the lane is already changed.
            int midpoint = value.indexOf(' ');
            setLane(Integer.parseInt(value.substring(0, midpoint)));
            setDirectionTo(Integer.parseInt(value.substring(midpoint + 1)));
        } catch (Exception npe) {
        }
    }

    @Override
    public String toString() {
        return lanePurpose + " " + laneId + ", from " + dirFrom + " to " + dirTo;
    }

    /**
     * Class used to give speed data to a SpeedLimiter object since SLs
     * need to have access to properties in logging position.
     */
    public class SpeedLimitData {

        private LoggingPosition lp;

        private SpeedLimitData(LoggingPosition lp) {
            this.lp = lp;
        }

        /**
         * @return car day limit
         */
        public double getOverallDefaultLimit() {
            return lp.getReferenceProperty(SPEED, 0.0);
        }

        public double getCarDay() {
            return getOverallDefaultLimit();
        }

        public double getCarNight() {
            // Each limit falls back along a chain: car night and truck day to car day, truck night
            // to truck day, and car day to 0.
            return lp.getReferenceProperty(SPEED_CAR_NIGHT, getCarDay());
        }

        public double getTruckDay() {
            return lp.getReferenceProperty(SPEED_TRUCK_DAY, getCarDay());
        }

        public double getTruckNight() {
            return lp.getReferenceProperty(SPEED_TRUCK_NIGHT, getTruckDay());
        }

        /**
         * @return latitude and longitude of the station, or 0,0 for a position without one
         */
        public double[] getLatLng() {
            return lp.site == null ? new double[2] : lp.getLatLng();
        }

        /**
         * Sets the speed limits; null or empty values are left unchanged.
         *
         * @param format formatter used to parse the speeds
         * @param carDay car day limit
         * @param carNight car night limit
         * @param truckDay truck day limit
         * @param truckNight truck night limit
         */
        public void setCarTruckDayNight(UnitFormatter format, String carDay, String carNight, String truckDay, String truckNight) {
            // Null or empty inputs keep the stored limit, so only the given speeds change.
            if (carDay != null && carDay.length() > 0) {
                lp.setReferenceProperty(SPEED, format.parseSpeed(carDay));
            }
            if (carNight != null && carNight.length() > 0) {
                lp.setReferenceProperty(SPEED_CAR_NIGHT, format.parseSpeed(carNight));
            }
            if (truckDay != null && truckDay.length() > 0) {
                lp.setReferenceProperty(SPEED_TRUCK_DAY, format.parseSpeed(truckDay));
            }
            if (truckNight != null && truckNight.length() > 0) {
                lp.setReferenceProperty(SPEED_TRUCK_NIGHT, format.parseSpeed(truckNight));
            }
            // The cached limiter is dropped so the next getSpeedLimit builds one from the new
            // values.
            lp.speed = null;
        }
    }

    /**
     * This enum gives flows to the LoggingPosition. Each code returns 1, 0 or -1
     * for IN, NA and OUT respectively in the database.
     *
     * @see LoggingPosition#getFlow()
     * @see LoggingPosition#setFlow(com.wellalin.traffic.common.LoggingPosition.LoggingPositionFlow)
     */
    public enum LoggingPositionFlow implements NameDescriptionInterface {

        /**
         * Inbound flow
         */
        IN(1, "Inbound"),
        /**
         * No flow set
         */
        NA(0, "NA"),
        /**
         * Outbound flow
         */
        OUT(-1, "Outbound");
        private final short code;
        private final String description;

        LoggingPositionFlow(int code, String description) {
            this.code = (short) code;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getId() {
            return Short.toString(code);
        }

        /**
         * Convert a string into an enum value
         *
         * @param code integer version of the flow value
         * @return IN or OUT, whichever matches, otherwise NA
         */
        public static LoggingPositionFlow fromCode(String code) {
            try {
                // Non-numeric or null codes, and numbers matching no flow, all become NA.
                short shortCode = Short.parseShort(code);
                for (LoggingPositionFlow flow : LoggingPositionFlow.values()) {
                    if (flow.code == shortCode) {
                        return flow;
                    }
                }
                return NA;
            } catch (Exception ex) {
                return NA;
            }
        }
    }
}
