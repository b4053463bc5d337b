/*
 * Holds one traffic monitoring station: its identity, location, road and LRS references, its
 * logging positions (lanes tied to recorder channels), and a flat map of string settings. Most
 * settings live in that map under a namespace prefix (reference, processing, publication, 2001
 * TMG, load factor, logger, QA), and typed getters parse the stored text, falling back to a
 * default when a key is missing or will not parse. Every add, remove or channel change of a
 * logging position calls recalculate, which rebuilds the array that getPositionIdFromChannel uses
 * to map a channel to a position ID. LRS section data goes into a holder that keeps one entry per
 * station; segment start and end go into a HomogeneousTrafficSegmentForStation bound to this
 * station.
 */
package com.wellalin.traffic.common;

import com.caldelin.wim.culway.CulwayConst;
import com.caldelin.wim.culway.CulwayGroupOverloadAdjustment;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.adt.ADTFactory;
import com.ixnovia.apputils.LatLngPoint;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TrafficMonitoringStation implements GeoLocationReference,
		CoordinateObject, Serializable {
	public static final long serialVersionUID = 31L;
	public static final String REF_PREFIX = "ref_";
	public static final String PROC_PREFIX = "proc_";
	/**
	 * Publication values are stored as "pub_<year>.<statistic>"; the publication readers split the
	 * stripped key at the first dot to get year and statistic.
	 */
	private static final String REP_PREFIX = "pub_";
	public static final String TMG_PREFIX = "tmg_";
	public static final String GLF_PREFIX = "glf_";
	public static final String LOGGER_PREFIX = "logger_";
	public static final String QA_PREFIX = "qa_";

	/**
	 * These TAG_ constants are already full map keys that include the tmg_ prefix, so they go
	 * straight to getProperty/_setProperty, not through get2001TMGProperty(String), which adds the
	 * prefix itself.
	 */
	public static final String TAG_MONITYPE = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.fieldID2001;
	public static final String TAG_MONITYPE_CLASS = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.Method_of_Vehicle_Classification.fieldID2001;
	public static final String TAG_MONITYPE_WIM = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.Method_of_Truck_Weighing.fieldID2001;

	public static final String TAG_LRSID = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.LRS_Identification.fieldID2001;
	public static final String TAG_LRSDFO = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.LRS_Location_Point.fieldID2001;

	public static final String TAG_ROAD = "road";
	public static final String TAG_ROADNUM = "roadno";
	public static final String TAG_SEGMENTDFO_START = "dfostart";
	public static final String TAG_SEGMENTDFO_END = "dfoend";
	public static final String TAG_LOGGERSITEID = "loggersiteid";
	public static final String TAG_ROADCLASS = "roadclass";
	public static final String TAG_CITY = "city";
	public static final String TAG_REGION = "region";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_CAMERAID = "cameraid";
	public static final String TAG_PHYSICALITY = "real";
	public static final String TAG_PARENTSTATION = "parent";
	public static final String TAG_DATECREATED = "datecreated";
	public static final String TAG_DATEARCHIVED = "datearchive";
	public static final String TAG_TMGID = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.TMG_Station_ID.fieldID2001;
	public static final String TAG_LTPPID = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.LTPP_Site_Identification.fieldID2001;
	public static final String TAG_ROUTEALT1 = TrafficMonitoringStation.TMG_PREFIX
			+ StationRecordFieldEnum.Concurrent_Signed_Route_Number.fieldID2001;
	public static final String TAG_ROUTEALT2 = "ref_roadno2";
	public static final String TAG_ROUTEALT3 = "ref_roadno3";
	public static final String TAG_EXITNO = "exitno";
	public static final String TAG_SEGMENTID = "segmentid";
	public static final String TAG_GEOLOCID = "geolocid";
	public static final String TAG_STATE = "state";
	public static final String TAG_HEIGHT = "height";
	public static final String TAG_ROTATION = "rotate";
	public static final String TAG_MAPREF = "mapref";
	public static final String TAG_MAPBOOK = "mapbook";
	public static final String TAG_MANAGEDBY = "managedby";
	public static final String TAG_STATUSNOTE = "statusnote";
	public static final String TAG_IPADDRESS = "ipaddress";
	public static final String TAG_SURVEYID = "surveyid";
	public static final String TAG_SURVEYCYCLE = "scycle";
	public static final String TAG_DATEUPDATED = "dateupdated";
	public static final String TAG_DATEVALIDATED = "datevalid";
	public static final String TAG_SERIALNUMBER = "serialnumber";
	public static final String TAG_FILEFORMAT = "fileformat";
	public static final String TAG_VOLESTMETHOD = "volestmethod";
	public static final String TAG_CORRECTION = "correction";
	public static final String TAG_TIMECORRECT = "timecorrection";
	public static final String TAG_OVERRIDECLASS = "overrideclassification";
	public static final String TAG_EMULATOR = "emulator";
	public static final String TAG_SPEEDLIMITER = "speedlimiter";
	public static final String TAG_TARECALC = "tarecalculatorclass";
	public static final String TAG_VEHICLECLASSIFIER = "vehicleclassifierclass";
	public static final String TAG_EXCLUDEDUPLICATEFILES = "excludeduplicatesfile";
	public static final String TAG_EXCLUDEFAILURES = "excludefailures";
	public static final String TAG_EXCLUDEFAILURESTLY = "excludefailurestly";
	public static final String TAG_TREATDUPLICATESTLY = "excludeduplicatestly";
	public static final String TAG_TAREFRACTIONMINGROUPMASS = "tarefractionminmass";
	public static final String TAG_DECONCATENATIONLENGTH = "deconcatlength";
	public static final String TAG_SPEEDRANGE = "speedrange";
	public static final String TAG_SPEEDRANGETLY = "speedrangetly";
	public static final String TAG_MINAXLECOUNT = "minaxlecount";
	public static final String TAG_MAXAXLECOUNT = "maxaxlecount";
	public static final String TAG_IGNOREMASS = "ignoremass";
	public static final String TAG_IGNORESPEED = "ignorespeed";
	public static final String TAG_IGNORESPEEDTLY = "ignorespeedtly";
	public static final String TAG_DATASTORAGETYPE = "sitedatatype";
	public static final String TAG_ISSPEED = "hasspeed";
	public static final String TAG_USEDUALSTATION = "usedual";
	public static final String TAG_STLAYOUT = "stlayout";
	public static final String TAG_FACTORYEAR = "factoryear";
	public static final String _TAG_ACF = "acfprofile";
	public static final String _TAG_ANNUALGROWTH = "annualprofile";
	public static final String _TAG_TRUCKPROFILE = "truckprofile";
	private int _dbStationKey;
	private int _physicality = 0; // 0 = physical, 1 = virtual, 2 = not
									// monitored
	private String _loggerId;
	/**
	 * getRelationships returns this list itself, so callers add to and remove from the station's
	 * own relationships.
	 */
	private final List<TrafficMonitoringStationRelationship> relationships = new ArrayList<TrafficMonitoringStationRelationship>();
	/**
	 * Built by setParentStationId, which copies the client ID held at that moment as the child ID;
	 * set the client ID first or the relationship records a null child.
	 */
	private TrafficMonitoringStationRelationship _parentStation;
	private TrafficSurveyList _surveys;
	private String _cameraId;
	private String _roadName;
	private final RouteNumberList _routes = new RouteNumberList(this);
	private String _description;
	private String _primaryRegionID;
	private String _primaryRegionDesc;
	private String _city;
	private int _roadSystemType;
	private int _roadClass;
	private int _moniType;
	private int symbolID;
	private long _dateCreated;
	private long _dateArchived;
	/**
	 * Every setLRS call on this holder overwrites the single stored ID and distance, whatever
	 * compass direction is passed.
	 */
	private final TrafficMonitoringStationLRSId _lrsSection = new TMSLRSId_OnePerStation();

	private final HomogeneousTrafficSegmentForStation segment;

	/**
	 * Holds both the lower-cased client ID and the coordinates; getCoordinate hands out this
	 * object, not a copy.
	 */
	private final StationCoordinates _ID = new StationCoordinates();
	/**
	 * Transient, like associatedError and associatedReference, so it is dropped when the station
	 * is serialized and is null after deserialization.
	 */
	private transient String _commentForGroupEntry = null;
	private final LoggingPositionList m_LoggingPositions = new LoggingPositionList();
	/**
	 * Every key carries a namespace prefix; values are text, and _setProperty removes a key rather
	 * than storing null.
	 */
	private Map<String, String> m_Props = new HashMap<String, String>();
	private StreamList streams;
	/**
	 * Start as sentinels and are only replaced when recalculate runs, which happens when a
	 * position is added, removed or moved to another channel.
	 */
	private int maxChannel = Integer.MIN_VALUE;
	private int minChannel = Integer.MAX_VALUE;
	/**
	 * Indexed by channel minus minChannel and holding the logging position ID on that channel; a
	 * single -1 slot stands for "no table" when there are no positions or the channel range is too
	 * wide.
	 */
	private int[] loggingPositionIdsFromChannels;
	private transient Throwable associatedError;
	public transient Object associatedReference; 
	/**
	 * Creates locs positions with IDs 0 to locs-1 and channel and lane both set to ID+1, with no
	 * directions. For locs = 2 the positions are (ID 0, channel 1) and (ID 1, channel 2), so the
	 * lookup becomes min 1, max 2, table [0, 1]. Each addPosition rebuilds the table as it goes.
	 */
	public TrafficMonitoringStation(int locs) {
		this.streams = new StreamList(this);
		for (int i = 0; i < locs; i++)
			addPosition(i, i + 1, i + 1, null, null);
		// Assigned after the positions are added; the final segment field is only used by the LRS
		// segment methods, not by the position code.
		this.segment = new HomogeneousTrafficSegmentForStation(this);
	}

	/**
	 * Logging positions can be added and removed from sites, this updates after
	 * any changes
	 */
	protected void recalculate() {
		// With no positions the table is one -1 slot and minChannel/maxChannel keep whatever
		// values they held before.
		if (this.size() == 0) { // no logging positions, no channel lookup
			this.loggingPositionIdsFromChannels = new int[1];
			this.loggingPositionIdsFromChannels[0] = -1;
			return;
		}
		// The maximum search starts from 0 while the minimum starts from Integer.MAX_VALUE, so
		// maxChannel ends at least 0.
		this.maxChannel = 0;
		this.minChannel = Integer.MAX_VALUE;
		for (LoggingPosition lp : this.m_LoggingPositions) {
			if (lp.getChannel() > this.maxChannel)
				this.maxChannel = lp.getChannel();
			if (lp.getChannel() < this.minChannel)
				this.minChannel = lp.getChannel();
		}
		// Example: channels 3, 5 and 4 give min 3, max 5 and a 3-slot table [id on 3, id on 4, id
		// on 5]. A channel inside the range with no position keeps the default 0; when two
		// positions share a channel, the one later in the list overwrites the earlier.
		final int numberOfChannels = this.maxChannel - this.minChannel + 1;
		// one slot per channel from the lowest to the highest, holding the
		// logging position ID on that channel
		if (numberOfChannels < 500) {
			this.loggingPositionIdsFromChannels = new int[numberOfChannels];
			for (LoggingPosition lp : this.m_LoggingPositions) {
				int index = lp.getChannel() - this.minChannel;
				this.loggingPositionIdsFromChannels[index] = lp.getId();
			}
		} else { // channel range too wide for a lookup table
			this.loggingPositionIdsFromChannels = new int[1];
			this.loggingPositionIdsFromChannels[0] = -1;
		}
	}

	/**
	 * @return original channel by logging position ID for the positions moved
	 *         to new channels, or null if nothing was changed
	 **/
	public Map<Integer, Integer> recalculateIfVirtualAndNonUniqueChannelIDs() throws Exception {
		// Only virtual stations (physicality 1) get renumbered; any other station returns null
		// without looking at channels.
		if (this.isVirtual() == false)
			return null;
		// Counts table slots holding a positive ID; slots with 0 (empty channel or position ID 0)
		// or -1 are not counted. If the count equals the number of positions, each position is
		// taken to own its channel.
		int countUniqueChannelIDs = 0;
		for (int locID : this.loggingPositionIdsFromChannels)
			if (locID > 0)
				countUniqueChannelIDs++;
		if (countUniqueChannelIDs == this.m_LoggingPositions.size())
			return null; // Unique channels for all logging positions

		// Maps each moved position's ID to the channel it had before the move, so callers can
		// translate data recorded on the old channel.
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		// New channels are handed out above the current maximum so they cannot collide with any
		// channel in use. Example: A (ID 1, ch 1), B (ID 2, ch 1), C (ID 3, ch 2) give table [2,
		// 3]; A finds 2 on its channel, is recorded as {1: 1} and moved to channel 3; B and C
		// match and stay.
		int nextChannelID = this.maxChannel + 1;
		for (LoggingPosition lp : this.m_LoggingPositions) {
			// Reads the table built before this loop, so a position counts as the owner of its
			// channel only if it was the last one written there by recalculate; this call throws
			// when the channel is outside the table.
			int lpid = this.getPositionIdFromChannel(lp.getChannel());
			if (lpid != lp.getId()) {
				// this position shares its channel with another
				result.put(lp.getId(), lp.getChannel());
				lp._setChannel(nextChannelID);
				nextChannelID++;
			}
		}
		// Rebuilds the table with the moved channels; for the example above it becomes min 1, max
		// 3, [2, 3, 1].
		this.recalculate();
		return result;
	}

	/**
	 * Returns a new array of {min, max}; before any recalculate it holds the sentinel values.
	 */
	public int[] getMinMaxChannels() {
		return new int[] { this.minChannel, this.maxChannel };
	}

	/**
	 * Example: with min 3 and table [7, 0, 9], channel 5 gives slot 2 and ID 9, channel 4 gives 0
	 * (no position), and channel 8 is out of bounds and goes to channelNotFound; the trailing
	 * return 0 is reached only if that helper returns without throwing.
	 */
	public int getPositionIdFromChannel(int channel) throws Exception {
		try {
			return this.loggingPositionIdsFromChannels[channel
					- this.minChannel];
		} catch (ArrayIndexOutOfBoundsException ex) {

		}
		ThrowWimnetException.channelNotFound(channel, this);
		return 0;
	}

	/**
	 * Find a logging position whose client location code matches the id
	 * string, ignoring case
	 * 
	 */
	public LoggingPosition getPositionFromClientId(String clientId)
			throws Exception {
		// Linear scan in list order; positions with a null client code are skipped, and when
		// nothing matches locationNotFound is called, with null returned only if it does not
		// throw.
		for (LoggingPosition lp : this.m_LoggingPositions) {
			String c = lp.getClientID();
			if ((c != null) && c.equalsIgnoreCase(clientId) == true)
				return lp;
		}
		ThrowWimnetException.locationNotFound(clientId, clientId);
		return null;
	}

	/**
	 * Linear scan returning the first position on the channel, whereas the lookup table keeps the
	 * last one when channels are shared.
	 */
	public LoggingPosition getPositionFromChannel(int channel) throws Exception {
		for (LoggingPosition lp : this.m_LoggingPositions) {
			if (lp.getChannel() == channel)
				return lp;
		}
		ThrowWimnetException.channelNotFound(channel, this);
		return null;
	}

	/**
	 * Find a logging position by destination direction and lane
	 */
	public LoggingPosition getPositionFromDirTo(int dirTo, int lane)
			throws Exception {
		// Returns the first position, in list order, whose lane matches and whose destination
		// direction code equals dirTo.
		for (LoggingPosition lp : this.m_LoggingPositions) {
			if (lp.getLaneAsInt() == lane)
				if (dirTo == lp.getDirection(true))
					return lp;
		}
		ThrowWimnetException.locationNotFound(Integer.toString(dirTo),
				Integer.toString(lane));
		return null;
	}

	public LoggingPositionList getLoggingPositions() {
		return this.m_LoggingPositions;
	}

	/**
	 * Sorts the logging positions by a comparator and returns their IDs
	 */
	public int[] getSortedLocIds(Comparator<LoggingPosition> comparator) {
		// Sorts the station's own list in place, so getPosition(index) and later iteration follow
		// the new order too.
		this.m_LoggingPositions.sortBy(comparator);
		return this.m_LoggingPositions.toArray();
	}

	/**
	 * @return true if destination directions has more than two distinct
	 *         directions
	 */
	public boolean isIntersection() {
		// Example: destinations north and south give 2 distinct values, so false; adding east
		// makes 3, so true.
		return this.m_LoggingPositions.destinationDirectionsAsSet().size() > 2;
	}

	/**
	 * Builds a new list holding just the positions whose isMonitored is true; the station's list
	 * is left as it is.
	 */
	public LoggingPositionList getMonitoredPositions() {
		LoggingPositionList result = new LoggingPositionList();
		for (LoggingPosition pos : this.m_LoggingPositions)
			if (pos.isMonitored())
				result._addPosition(pos);
		return result;
	}

	public LoggingPosition getPosition(int index) {
		return this.m_LoggingPositions.getPosition(index);
	}

	public LoggingPosition getPositionById(int locid) {
		return this.m_LoggingPositions.getPositionById(locid);
	}

	/**
	 * Attaches each position to this station before adding it and rebuilds the lookup once after
	 * the whole batch rather than once per position.
	 */
	public void _addPositions(LoggingPositionList list) {
		for (LoggingPosition value : list) {
			value.setSite(this);
			this.m_LoggingPositions._addPosition(value);
		}
		this.recalculate();
	}

	/**
	 * Direction names are passed through to setDirections as given, including null.
	 */
	public LoggingPosition addPosition(int locid, int channelid, int laneId,
			String dirFrom, String dirTo) {
		LoggingPosition value = new LoggingPosition(locid, channelid);
		value.setSite(this);
		value.setLane(laneId);
		value.setDirections(dirFrom, dirTo);
		this._addPosition(value);
		return value;
	}

	public LoggingPosition addPosition(int locid, int channelid, int laneId,
			int dirFrom, int dirTo) {
		LoggingPosition value = new LoggingPosition(locid, channelid);
		value.setSite(this);
		value.setLane(laneId);
		// Only positive direction codes are applied; 0 or a negative value leaves that direction
		// unset on the new position.
		if (dirTo > 0)
			value.setDirectionTo(dirTo);
		if (dirFrom > 0)
			value.setDirectionFrom(dirFrom);
		this._addPosition(value);
		return value;
	}

	public void _addPosition(LoggingPosition value) {
		this.m_LoggingPositions._addPosition(value);
		this.recalculate();
	}

	/**
	 * The lookup table is rebuilt after removal, so channel lookups stop finding the removed
	 * position.
	 */
	public void removePositionById(int locid) {
		LoggingPosition lp = this.m_LoggingPositions.getPositionById(locid);
		this.m_LoggingPositions._remove(lp);
		this.recalculate();
	}

	public void removeAllPositions() {
		this.m_LoggingPositions.clear();
		this.recalculate();
	}

	/**
	 * Same channel skips the rebuild; any other value moves the position and rebuilds the table.
	 */
	public void setPositionChannel(LoggingPosition lp, int channelId) {
		if (lp.getChannel() == channelId)
			return; // unchanged
		lp._setChannel(channelId);
		this.recalculate();
	}

	/**
	 * Always one more than the number of logging positions, e.g. 4 positions give 5.
	 */
	public int getNumberOfStreams() {
		return this.size() + 1;
	}

	public StreamList getStreams() {
		return this.streams;
	}

	public void addStreams(StreamList value) throws Exception {
		this.streams._addAll(value);
	}

	public int size() {
		return this.m_LoggingPositions.size();
	}

	/**
	 * The associated error is transient and is not kept across serialization.
	 */
	public boolean hasAssociatedError() {
		return this.associatedError != null;
	}

	public void setAssociatedError(Throwable e) {
		this.associatedError = e;
	}

	public Throwable getAssociatedError() {
		return this.associatedError;
	}

	// /////////////////// ID & Location ///////////////////

	public void setId(int value) {
		// The database key is separate from the client ID; toString and relationships use the
		// client ID, not this key.
		this._dbStationKey = value;
	}

	public int getId() {
		return this._dbStationKey;
	}

	/**
	 * Stored lower-case, with null or empty text stored as null, so getClientID returns lower-case
	 * or null.
	 */
	public void setClientID(String value) {
		this._ID.ID = this.toLwrCase(value);
	}

	public String getClientID() {
		return this._ID.ID;
	}

	/**
	 * Sets the three core database fields in order; setDBFields_V5 relies on the client ID being
	 * set here first.
	 */
	public void setDBFields_V4(int siteId, String clientId, int physicality) {
		this.setId(siteId);
		this.setClientID(clientId);
		this.setPhysicality(physicality);
	}

	public void setDBFields_V5(int siteId, String clientId, int physicality,
			String loggerSiteId, String parentStationId, String cameraId,
			String road, String postedRouteNumber, String description,
			String city, int roadClass, int methodOfTrafficVolumeCounting,
			double speedLimit, Date createDate, Date archiveDate,
			int CompassPD, String lrs_Id_PD, double lrs_dfoKM_PD,
			String lrs_Id_CD, double lrs_dfoKM_CD, double segmentStartKm,
			double segmentEndKm, double lng, double lat) {
		// The order matters: the client ID must be set before setParentStationId copies it as the
		// child ID, and setSpeedLimit only reaches positions that already exist. Null dates leave
		// the stored dates unchanged. The coordinate parameters arrive as lng then lat and are
		// passed to setLatLng as lat then lng.
		this.setDBFields_V4(siteId, clientId, physicality);
		this.setLoggerSiteId(loggerSiteId);
		this.setParentStationId(parentStationId);
		this.setCameraId(cameraId);
		this.setRoad(road);
		this.setPostedRouteNumber(postedRouteNumber);
		this.setDescription(description);
		this.setCity(city);
		this.setRoadClass(roadClass);
		this.setMethodOfTrafficVolumeClassCounting(
				methodOfTrafficVolumeCounting, false);
		this.setSpeedLimit(speedLimit);
		if (createDate != null)
			this.setCreatedDate(createDate.getTime());
		if (archiveDate != null)
			this.setArchiveDate(archiveDate.getTime());
		// With CompassPD 0 only the primary direction's ID and distance are stored; otherwise see
		// setLRS_Station.
		this.setLRS_Station(CompassPD, lrs_Id_PD, lrs_dfoKM_PD, lrs_Id_CD,
				lrs_dfoKM_CD);
		this.setLRS_TrafficSegment(segmentStartKm, segmentEndKm);
		this.setLatLng(lat, lng);
	}

	public void setCommentForGroupEntry(String value) {
		this._commentForGroupEntry = value;
	}

	public String getCommentForGroupEntry() {
		return this._commentForGroupEntry;
	}

	public int getSymbolID() {
		return symbolID;
	}

	public String getLoggerSiteId() {
		return this._loggerId;
	}

	public void setLoggerSiteId(String value) {
		// Lower-cased like the client ID, with empty text stored as null.
		this._loggerId = this.toLwrCase(value);
	}

	public String getSurveyId() {
		return this.getReferenceProperty(TAG_SURVEYID);
	}

	public void setSurveyId(String value) {
		// A null survey ID is ignored here, leaving any stored value, whereas setReferenceProperty
		// with null would remove the key.
		if (value == null)
			return;
		this.setReferenceProperty(TAG_SURVEYID, value);
	}

	public TrafficSurveyList getSurveys() {
		return this._surveys;
	}

	public void setSurveys(TrafficSurveyList value) {
		this._surveys = value;
	}

	public List<TrafficMonitoringStationRelationship> getRelationships() {
		return relationships;
	}

	public void setParentStationId(String value) {
		// Null or empty clears the parent; otherwise a new relationship replaces any earlier one,
		// with the parent ID lower-cased.
		if ((value == null) || (value.length() == 0))
			this._parentStation = null;
		else {
			this._parentStation = new TrafficMonitoringStationRelationship();
			this._parentStation.setParentId(this.toLwrCase(value));
			this._parentStation.setChildId(this.getClientID());
		}
	}

	private String toLwrCase(String value) {
		// Empty text maps to null rather than to an empty string, so callers testing for null
		// catch both cases.
		return ((value == null) || (value.length() <= 0) ? null : value
				.toLowerCase());
	}

	public String getParentStationId() {
		return this._parentStation != null ? this._parentStation
				.getParentId() : null;
	}

	public boolean hasParentStation() {
		return this._parentStation != null;
	}

	public void clearReferenceProperty(String name) {
		// Removes only the ref_ key; a property with the same name under another prefix is
		// untouched.
		this.m_Props.remove(REF_PREFIX + name);
	}

	/**
	 * Returns names with the ref_ prefix stripped, taken from a snapshot of the map.
	 */
	public Iterator<String> getReferenceProperties() {
		return this.getProperties(REF_PREFIX);
	}

	public String getReferenceProperty(String name) {
		return this.getReferenceProperty(name, null);
	}

	private String getReferenceProperty(String name, String defaultValue) {
		return this.getProperty(REF_PREFIX + name, defaultValue);
	}

	/**
	 * Parses the stored text as a double and truncates it, e.g. "12.9" gives 12; missing or
	 * unparsable text gives defaultValue.
	 */
	protected long getReferenceProperty(String name, long defaultValue) {
		return this.getProperty(REF_PREFIX + name, defaultValue);
	}

	public void setReferenceProperty(String name, String value) {
		this._setProperty(REF_PREFIX + name, value);
	}

	public void setReferenceProperty(String name, long value) {
		this.setProperty(REF_PREFIX + name, value);
	}

	public void setReferenceProperty(String name, double value) {
		this.setProperty(REF_PREFIX + name, value);
	}

	public void setMapRef(String book, String ref) {
		// A null book or reference removes that key rather than storing null.
		this.setReferenceProperty(TAG_MAPBOOK, book);
		this.setReferenceProperty(TAG_MAPREF, ref);
	}

	public String getMapRef() {
		return this.getReferenceProperty(TAG_MAPREF, null);
	}

	public String getMapBook() {
		return this.getReferenceProperty(TAG_MAPBOOK, null);
	}

	public String getManagedBy() {
		return this.getReferenceProperty(TAG_MANAGEDBY, null);
	}

	public String getStatusNote() {
		return this.getReferenceProperty(TAG_STATUSNOTE, null);
	}

	public String getLRSId() {
		// The compass argument 0 is ignored by the one-per-station holder, which returns its only
		// entry.
		return this._lrsSection.getLRSId(0);
	}

	public double getLRSDFO() {
		return this._lrsSection.getLRSDFO(0);
	}

	public void setLRS_Station(String lrs_SectionId, double lrs_dfoKM) {
		// Compass 0 makes the five-argument form skip the opposite-direction call and store these
		// values once.
		this.setLRS_Station(0,
				lrs_SectionId, lrs_dfoKM, lrs_SectionId, lrs_dfoKM);
	}

	public void setLRS_Station(int compassDir_PD, String lrs_SectionId_PD,
			double lrs_dfoKM_PD, String lrs_SectionId_CD, double lrs_dfoKM_CD) {
		// A compass direction of 0 means a single LRS entry for both directions. Otherwise the
		// second ID and distance are stored against the opposite direction, before the primary
		// direction's, so a holder with one entry per station keeps the primary direction's.
		if (compassDir_PD != 0)
			this._lrsSection.setLRS(
					Compass.getOppositeDirection(compassDir_PD),
					lrs_SectionId_CD, lrs_dfoKM_CD);
		this._lrsSection.setLRS(compassDir_PD, lrs_SectionId_PD, lrs_dfoKM_PD);
	}

	public TrafficMonitoringStationLRSId getLRS() {
		return this._lrsSection;
	}

	public void copyFrom(HomogeneousTrafficSegment segment) {
		// Copies the given segment's values into this station's segment object.
		this.segment.copyFrom(segment);
	}

	public void copyTo(HomogeneousTrafficSegment result) {
		// Copies this station's segment values into the caller's segment.
		result.copyFrom(this.segment);
	}

	public String getLRS_ClientSegmentID() {
		return this.segment.getClientSegmentID();
	}

	public void setLRS_ClientSegmentID(String value) {
		this.segment.setClientSegmentID(value);
	}

	public double getLRS_SegmentDFOStart() {
		return this.segment.StartKm;
	}

	public double getLRS_SegmentDFOEnd() {
		return this.segment.EndKm;
	}

	public double getLRS_SegmentLengthKm() {
		return this.segment.getLengthKm();
	}

	public void setLRS_TrafficSegment(double startKm, double endKm) {
		// The start and end are written as given; nothing here checks that start is below end.
		this.segment.StartKm = startKm;
		this.segment.EndKm = endKm;
	}

	// /////////////////// route & signage //////////

	public String getPostedRouteNumber() {
		// Held by the route list as its primary route; alternate routes are reached through
		// getRoutes.
		return this._routes.getPrimaryRouteNumber();
	}

	public void setPostedRouteNumber(String value) {
		this._routes.setPrimaryRouteNumber(value);
	}

	public RouteNumberList getRoutes() {
		return this._routes;
	}

	public String getExitNumber() {
		return this.getReferenceProperty(TAG_EXITNO);
	}

	public void setExitNumber(String value) {
		this.setReferenceProperty(TAG_EXITNO, value);
	}

	// ///////////////////////////////////////////////

	public String getTMGID() {
		// TAG_TMGID already carries the tmg_ prefix, so no prefix is added here.
		return this.getProperty(TAG_TMGID, null);
	}

	public void setTMGID(String value) {
		this._setProperty(TAG_TMGID, value);
	}

	public String getLTPPId() {
		return this.getProperty(TAG_LTPPID, null);
	}

	public void setLTPPId(String value) {
		this._setProperty(TAG_LTPPID, value);
	}

	public void addReferenceProperties(Map<String, String> ref) {
		// Keys are stored under ref_ with their values' toString; null values are skipped, so they
		// leave any existing value in place.
		if (ref == null)
			return;
		Iterator<String> it = ref.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next().toString();
			Object prop = ref.get(name);
			if (prop != null)
				this.setReferenceProperty(name, prop.toString());
		}
	}

	public String getLatitude() {
		// Latitude and longitude read here are the text copies under ref_ keys, kept apart from
		// the numeric coordinates set by setLatLng(double, double).
		return this.getReferenceProperty(TAG_LATITUDE);
	}

	public String getLongitude() {
		return this.getReferenceProperty(TAG_LONGITUDE);
	}

	public void _setLatLng(String lat, String lng) throws Exception {
		// Writes only the text reference properties; the numeric coordinates in the station
		// coordinates object are not changed.
		this.setReferenceProperty(TAG_LATITUDE, lat);
		this.setReferenceProperty(TAG_LONGITUDE, lng);
	}

	public void setLatLng(LatLngPoint pt) {
		this.setLatLng(pt.latitude, pt.longitude);
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		return this._ID;
	}

	public void setLatLng(double lat, double lng) {
		// Updates the numeric coordinates only; the ref_latitude and ref_longitude text is left as
		// it was.
		this._ID.setLatLng(lat, lng);
	}

	public double[] getLatLng() {
		return this._ID.toLatLngHeight();
	}

	@Override
	public long getGeoLocationID() {
		// A missing key parses the default "0" and gives 0; stored text that is not a whole number
		// makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(this.getReferenceProperty(TAG_GEOLOCID, "0"));
	}

	public StationCoordinates copyCoordinates() {
		// Returns a separate object so callers can change it without moving this station.
		StationCoordinates result = new StationCoordinates();
		result.copyFrom(this._ID);
		return result;
	}

	public double getHeight() {
		return this._ID.altitude;
	}

	public double getRotation() {
		// Reads ref_rotate as a double, defaulting to 0.0 when absent or unparsable.
		return this.getProperty(REF_PREFIX + TAG_ROTATION, 0.0);
	}

	public String getState() {
		return this.getReferenceProperty(TAG_STATE);
	}

	public void setState(String value) {
		this.setReferenceProperty(TAG_STATE, value);
	}

	public String getCameraId() {
		return this._cameraId;
	}

	public void setCameraId(String value) {
		this._cameraId = value;
	}

	// ////////////////////////////////////////////

	public void setSurveyCycleCode(String dataType, int cycleCode)
			throws Exception {
		// Each data type has its own key, e.g. dataType "vol" is stored as "proc_scycle_vol".
		String propName = "scycle_" + dataType;
		this.setProcessingProperty(propName, cycleCode);
	}

	public int getSurveyCycleCode(String dataType) {
		String propName = "scycle_" + dataType;
		return (int) this.getProcessingProperty(propName, 0);
	}

	public TrafficSurveyCycle getSurveyCycle(String dataType) throws Exception {
		// A cycle code of 0, which is also the default when nothing is stored, gives null rather
		// than a cycle object.
		int cycleCode = this.getSurveyCycleCode(dataType);
		if (cycleCode == 0)
			return null;
		TrafficSurveyCycle result = new TrafficSurveyCycle();
		result.setCode(cycleCode);
		return result;
	}

	// ///////////////////////////////////////////////

	public void setDefaultPrimaryRegion(String desc) {
		// Changes only the description; the current region ID is passed back in unchanged.
		this.setDefaultPrimaryRegion(this._primaryRegionID, desc);
	}

	public void setDefaultPrimaryRegion(String id, String prName) {
		this._primaryRegionID = id;
		this._primaryRegionDesc = prName;
	}

	public String getPrimaryRegionID() {
		return this._primaryRegionID;
	}

	public String getPrimaryRegionName() {
		return this._primaryRegionDesc;
	}

	public void setCity(String value) {
		this._city = value;
	}

	public String getCity() {
		return this._city;
	}

	public String getRoad() {
		return this._roadName;
	}

	public void setRoad(String value) {
		this._roadName = value;
	}

	public String getRoadClass() {
		return Integer.toString(this._roadClass);
	}

	public int getRoadClassAsInt() {
		return this._roadClass;
	}

	public int getRoadClassAsInt(int defaultValue) {
		return this._roadClass;
	}

	public int getFunctionalSystem() {
		// Falls back to the road class when no positive system type is set; e.g. system type 0 and
		// road class 4 give 4, system type 2 gives 2.
		return this._roadSystemType > 0 ? this._roadSystemType
				: this.getRoadClassAsInt();
	}

	public void setFunctionalSystem(int value) {
		this._roadSystemType = value;
	}

	public void setRoadClass(int value) {
		this._roadClass = value;
	}

	public String getDescription() {
		return this._description;
	}

	public void setDescription(String value) {
		this._description = value;
	}

	public void setDescription(String fromTermini, String toTermini) {
		// Joins the two termini with " : ", e.g. "A" and "B" give "A : B".
		this.setDescription(fromTermini + " : " + toTermini);
	}

	public int getMethodOfTrafficVolumeCounting() {
		return this._moniType;
	}

	public void setMethodOfTrafficVolumeClassCounting(int method,
			boolean hasClassAlso) {
		// The same method code is stored as the classification method only when hasClassAlso is
		// true; otherwise any stored classification method is left unchanged.
		this.setMethodOfTrafficVolumeCounting(method);
		if (hasClassAlso)
			this.setProperty(TAG_MONITYPE_CLASS, method);
	}

	public void setMethodOfTrafficVolumeCounting(int method) {
		this._moniType = method;
	}

	public boolean isContinuousMonitoring() {
		// Only method code 3 counts as continuous; every other code, including 0, reads as
		// short-term.
		return this.getMethodOfTrafficVolumeCounting() == 3;
	}

	public boolean isShortTermMonitoring() {
		return !this.isContinuousMonitoring();
	}

	public void setIsShortOrContinuousMonitoring(boolean shortOrCont,
			boolean hasClassAlso) {
		// true gives method code 2 (short-term) and false gives 3 (continuous), matching
		// isContinuousMonitoring.
		this.setMethodOfTrafficVolumeClassCounting(
				shortOrCont ? 2 : 3,
				hasClassAlso);
	}

	public boolean isWIMStation() {
		// Compares the stored 2001 weighing method with 0; when nothing is stored the field's own
		// default is used.
		return this.get2001TMGProperty(StationRecordFieldEnum.Method_of_Truck_Weighing) > 0;
	}

	public boolean isClassStation() {
		// A weigh station also counts as a classification station whatever its classification
		// method.
		if (this.isWIMStation())
			return true;
		return this
				.get2001TMGProperty(StationRecordFieldEnum.Method_of_Vehicle_Classification) > 0;
	}

	public boolean isSpeedStation() {
		// Any stored text other than "true" (ignoring case) reads as false.
		return this.getProcessingProperty(TAG_ISSPEED, false);
	}

	public boolean isVolumeStation() {
		return this._moniType > 0;
	}

	public boolean isTurningMovement() {
		// True as soon as one position's destination is not the opposite of its origin; a position
		// whose direction lookup throws IllegalArgumentException is skipped rather than ending the
		// check.
		for (LoggingPosition lp : this.getLoggingPositions()) {
			try {
				if (lp.getDirection().getOppositeDirection() != lp
						.getFromDirection().code())
					return true;
			} catch (IllegalArgumentException ex) {

			}
		}
		return false;
	}

	public String toDatatypeString() {
		return DataStorageCode.toCode(this);
	}

	// ///////////////////////////////////////
	public void setVolClassWIM(boolean permOrPortable, boolean vol,
			boolean cls, boolean wim) {
		// Example: permanent with volume, class and WIM gives volume and class method 3 and
		// weighing method 5; portable gives 2 and 4. A flag that is false stores 0, and the class
		// method is stored only if cls is true, taking the volume code.
		int methodOfVol = 0;
		int methodOfWIM = 0;
		if (vol)
			methodOfVol = permOrPortable ? 3 : 2;
		if (wim)
			methodOfWIM = permOrPortable ? 5 : 4;
		this.setMethodOfTrafficVolumeClassCounting(methodOfVol, cls);
		this.set2001TMGProperty(StationRecordFieldEnum.Method_of_Truck_Weighing,
				methodOfWIM);
	}

	// /////////////////////////////////////

	public double getDefaultLimit() {
		// Reads the first position's limit; any exception, such as no positions, gives 0.0.
		try {
			return this.getPosition(0).getSpeedLimit().getDefaultLimit();
		} catch (Exception ex) {

		}
		return 0.0;
	}

	/**
	 * Sets the speed limit on every logging position; ignored unless positive
	 * 
	 * @param speedKM
	 */
	public void setSpeedLimit(double speedKM) {
		// Zero or negative speeds are ignored; positions added after this call do not receive the
		// limit.
		if (speedKM <= 0.0)
			return;
		for (LoggingPosition lp : this.m_LoggingPositions) {
			lp.setSpeed(speedKM);
		}
	}

	// ///////////// Publication

	public int getValueBand() {
		// The key is "pub__band", which has no dot, so the publication readers skip it.
		return this.getProperty(REP_PREFIX + "_band", -1);
	}

	public void setValueBanding(int bandId) {
		this.setProperty(REP_PREFIX + "_band", bandId);
	}

	/**
	 * One record is made per stored key, not per year. Example: "pub_2019.aadt" = "1234" gives a
	 * record for year 2019, statistic "aadt", with a summary value 1234.
	 */
	public List<AnnualPublicationStationRecord> getPublications() {
		List<AnnualPublicationStationRecord> result = new ArrayList<AnnualPublicationStationRecord>();
		Iterator<String> it = this.getProperties(REP_PREFIX);
		while (it.hasNext()) {
			String name = it.next();
			int posToYearEnd = name.indexOf('.');
			if (posToYearEnd > -1) {
				// The year is parsed outside the try, so a key whose year part is not a number
				// makes this method throw NumberFormatException.
				String year = name.substring(0, posToYearEnd);
				String property = name.substring(posToYearEnd + 1);
				String valueAll = this.getProperty(REP_PREFIX + name);
				AnnualPublicationStationRecord apsr = new AnnualPublicationStationRecord(
						Integer.parseInt(year), this.getClientID(), property);
				// A value that does not parse as a double drops just that record.
				try {
					AnnualPublicationLaneRecord summary = new AnnualPublicationLaneRecord();
					summary.setAsSummaryRec();
					summary.value = Double.parseDouble(valueAll);
					apsr.addRecord(summary);
					result.add(apsr);
				} catch (Exception ex) {

				}
			}
		}
		return result;
	}

	public Number getPublication(int year, String statistic) {
		// Double.MAX_VALUE marks "absent or unparsable" and becomes null; a stored value of
		// exactly Double.MAX_VALUE also comes back as null.
		double result = this.getProperty(REP_PREFIX + year + "." + statistic,
				Double.MAX_VALUE);
		return result != Double.MAX_VALUE ? result : null;
	}

	public void addPublication(int year, String statistic, double value) {
		this.setProperty(REP_PREFIX + year + "." + statistic, value);
	}

	/**
	 * Collects the text before the first dot of each publication key; a non-numeric year makes
	 * parseInt throw.
	 */
	public Set<Integer> getPublicationYears() {
		HashSet<Integer> result = new HashSet<Integer>();
		Iterator<String> it = this.getProperties(REP_PREFIX);
		while (it.hasNext()) {
			String name = it.next();
			int posToYearEnd = name.indexOf('.');
			if (posToYearEnd > -1) {
				String year = name.substring(0, posToYearEnd);
				result.add(Integer.parseInt(year));
			}
		}
		return result;
	}

	/**
	 * Collects the text after the first dot, so a statistic containing dots keeps them, e.g.
	 * "2019.a.b" gives "a.b".
	 */
	public Set<String> getPublicationStatistics() {
		HashSet<String> result = new HashSet<String>();
		Iterator<String> it = this.getProperties(REP_PREFIX);
		while (it.hasNext()) {
			String name = it.next();
			int posToYearEnd = name.indexOf('.');
			if (posToYearEnd > -1) {
				String property = name.substring(posToYearEnd + 1);
				result.add(property);
			}
		}
		return result;
	}

	// //////////////// Processing ///////////////////////

	public Iterator<String> getProcessingProperties() {
		return this.getProperties(PROC_PREFIX);
	}

	public String getProcessingProperty(String name) {
		return this.getProperty(PROC_PREFIX + name, null);
	}

	public String getProcessingProperty(String name, String defaultValue) {
		return this.getProperty(PROC_PREFIX + name, defaultValue);
	}

	/**
	 * Parsed as a double then truncated to long, e.g. "1500.7" gives 1500.
	 */
	public long getProcessingProperty(String name, long defaultValue) {
		return this.getProperty(PROC_PREFIX + name, defaultValue);
	}

	/**
	 * Parsed with Boolean.valueOf, so anything other than "true" in any case reads as false.
	 */
	public boolean getProcessingProperty(String name, boolean defaultValue) {
		return this.getProperty(PROC_PREFIX + name, defaultValue);
	}

	public void setProcessingProperty(String name, boolean value) {
		// Stored as the text "true" or "false", which the boolean getter reads back.
		this._setProperty(PROC_PREFIX + name, Boolean.toString(value));
	}

	public void setProcessingProperty(String name, String value) {
		// A null value removes the processing key.
		this._setProperty(PROC_PREFIX + name, value);
	}

	public void setProcessingProperty(String name, long value) {
		this.setProperty(PROC_PREFIX + name, value);
	}

	public void addProcessingProperties(Map ref) {
		// Each key is stored by its toString under proc_ with the value's text; null values are
		// skipped.
		if (ref == null)
			return;
		Iterator<Object> it = ref.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next().toString();
			Object prop = ref.get(name);
			if (prop != null)
				this.setProcessingProperty(name, prop.toString());
		}
	}

	// ///////////////////////////////
	public boolean usesMultipleCounters() {
		// The layout defaults to 1, so a station with no layout set is treated as using a single
		// counter.
		return this.numberOfSTCounters(1) > 1;
	}

	public int numberOfSTCounters(int defaultValue) {
		// Example: layout "2" gives 2; a missing layout or text such as "x" gives defaultValue.
		String result = this.getSTLayout();
		if (result == null)
			return defaultValue;
		int layout = defaultValue;
		try {
			layout = Integer.parseInt(result);
		} catch (Exception ex) {

		}
		return layout;
	}

	public void setSTLayout(String value) {
		this.setProcessingProperty(TAG_STLAYOUT, value);
	}

	public String getSTLayout() {
		return this.getProcessingProperty(TAG_STLAYOUT);
	}

	// ///////////////////////////////////

	// ///////////////// Physicality and Status ////////////////
	public boolean isPhysical() {
		// Physicality codes follow the field comment: 0 physical, 1 virtual, 2 not monitored.
		return this.getPhysicality() == 0;
	}

	public boolean isVirtual() {
		return this.getPhysicality() == 1;
	}

	public boolean isNotMonitored() {
		return this.getPhysicality() == 2;
	}

	public void setPhysicality(int value) {
		this._physicality = value;
	}

	public int getPhysicality() {
		return this._physicality;
	}

	// // ///////////// Dates ////////////////////

	public boolean createdDateIsSet() {
		// Counts as set only when nonzero and later than the traffic counting epoch from
		// TimeUtils.
		return (this.getCreatedDate() != 0)
				&& (this.getCreatedDate() > TimeUtils.TRAFFIC_COUNTING_EPOCH()
						.getTimeInMillis());
	}

	public long getCreatedDate() {
		return this._dateCreated;
	}

	public void setCreatedDate(long value) {
		this._dateCreated = value;
	}

	public long getUpdatedDate() {
		return this.getProcessingProperty(TAG_DATEUPDATED, 0);
	}

	public void setUpdatedDate(long value) {
		this.setProcessingProperty(TAG_DATEUPDATED, value);
	}

	public boolean archived() {
		// Any positive archive time counts as archived; 0, the default, means not archived.
		return this.getArchiveDate() > 0;
	}

	public long getArchiveDate() {
		return this._dateArchived;
	}

	public void setArchiveDate(long value) {
		this._dateArchived = value;
	}

	// //////////////// Processing properties
	// ///////////////////////////////////////////////

	public boolean hasDualStation() {
		// An empty stored ID counts the same as none.
		String dsid = this.getDualStationId();
		return (dsid != null) && (dsid.length() > 0);
	}

	public String getDualStationId() {
		return this.getProcessingProperty(TAG_USEDUALSTATION, null);
	}

	public void setDualStationId(String value) {
		this.setProcessingProperty(TAG_USEDUALSTATION, value);
	}

	// /////
	public boolean valid(long compare) {
		// Example: valid date 1000 gives true for 999 and 1000, false for 1001; with no valid date
		// stored, every time passes.
		long validdate = this.getValidDate();
		if (validdate == 0) // no validdate set
			return true;
		return compare <= validdate;
	}

	public long getValidDate() {
		return this.getProcessingProperty(TAG_DATEVALIDATED, 0);
	}

	public void setValidDate(long value) {
		this.setProcessingProperty(TAG_DATEVALIDATED, value);
	}

	public boolean validDateIsSet() {
		return this.getValidDate() > 0;
	}

	// //////////////////////////////////////
	public String getFileFormatReader() {
		return this.getProcessingProperty(TAG_FILEFORMAT, null);
	}

	public void setFileFormatReader(String value) {
		this.setProcessingProperty(TAG_FILEFORMAT, value);
	}

	// ////////////////////////////////////
	public String getVolumeEstimationMethod() {
		// Falls back to the ADTFactory default method when no method is stored.
		return this.getProcessingProperty(TAG_VOLESTMETHOD,
				ADTFactory.EST_METHOD_DEFAULT);
	}

	public void setVolumeEstimationMethod(String value) throws Exception {
		this.setProcessingProperty(TAG_VOLESTMETHOD, value);
	}

	public String getVehicleClassifier() {
		return this.getProcessingProperty(TAG_VEHICLECLASSIFIER, "");
	}

	public void setVehicleClassifier(String value) {
		this.setProcessingProperty(TAG_VEHICLECLASSIFIER, value);
	}

	public String getTareCalculator() {
		return this.getProcessingProperty(TAG_TARECALC, null);
	}

	public String getSpeedLimiter() throws Exception {
		return this.getProcessingProperty(TAG_SPEEDLIMITER, null);
	}

	// /////////////////////////////////////
	public boolean getOverrideIncomingClassification() {
		// isTrue turns a missing value into false, so override is off unless "true" is stored.
		return this.isTrue(this
				.getProcessingProperty(TAG_OVERRIDECLASS));
	}

	public void setOverrideIncomingClassification(boolean override) {
		this.setProcessingProperty(TAG_OVERRIDECLASS,
				Boolean.toString(override));
	}

	// ///////////////////////////////////////////////////////////////////
	public VehicleCorrectionTypeEnum getCorrection() {
		// Any exception from the key lookup, including a missing setting, leaves NO_CORRECTION.
		VehicleCorrectionTypeEnum result = VehicleCorrectionTypeEnum.NO_CORRECTION;
		try {
			result = VehicleCorrectionTypeEnum
					.getByKey(this.getProcessingProperty(TAG_CORRECTION));
		} catch (Exception ex) {

		}
		return result;
	}

	public boolean useCorrection() {
		return this.getCorrection() != VehicleCorrectionTypeEnum.NO_CORRECTION;
	}

	public void setCorrection(String value) {
		this.setProcessingProperty(TAG_CORRECTION, value);
	}

	// //////////////////////////////////////////////////////////////

	public void setTimecorrection(int value) {
		// The int widens to the long overload and is stored as whole-number text.
		this.setProcessingProperty(TAG_TIMECORRECT, value);
	}

	///////////////////////////////////////////////////
	public int getFactorYear() {
		// Stored as text and read through the long getter, then narrowed; 0 when absent.
		return (int) this.getProcessingProperty(TAG_FACTORYEAR, 0);
	}

	// ///////////////////////////////////////////////////////////////////

	public enum DataStorageType implements MessageLabel {
		vbv(false, 16, 0x0203),
		vbvnocars(false, 16, 0x0202),
		vehicletallies(true, 40, 0x0201),
		axles(true, 2, 0x0562);
		private boolean tallyorVeh;
		public final int maxLanes;
		private final int msgID;

		DataStorageType(boolean tallyorVeh, int maxLanes, int msgID) {
			this.tallyorVeh = tallyorVeh;
			this.maxLanes = maxLanes;
			this.msgID = msgID;
		}

		public String getId() {
			return this.name();
		}

		public boolean isTallyStorage() {
			return this.tallyorVeh;
		}

		public boolean isPerVehicleStorage() {
			return !this.tallyorVeh;
		}
		
		@Override
		public int getMessageID() {
			return this.msgID;
		}
	}

	public int getTimecorrection() {
		return (int) this.getProcessingProperty(TAG_TIMECORRECT, 0);
	}

	// /////////////////////////////////////////////////////////////////
	public DataStorageType getDataStorageType() {
		// The stored text must be an exact constant name; a missing value gives vehicletallies,
		// while an unknown name makes valueOf throw IllegalArgumentException.
		return DataStorageType.valueOf(this.getProcessingProperty(
				TAG_DATASTORAGETYPE,
				DataStorageType.vehicletallies.getId()));
	}

	public void setDataStorageType(DataStorageType value) {
		// An enum's toString here is its name, which is what valueOf in the getter expects.
		this.setProcessingProperty(TAG_DATASTORAGETYPE,
				value.toString());
	}

	public boolean isVBV() {
		// True for vbv and vbvnocars, the two per-vehicle kinds.
		return this.getDataStorageType().isPerVehicleStorage();
	}

	/** -1 without logging positions, otherwise -2 */
	public int getBiDirectionality() {
		if (this.m_LoggingPositions.size() == 0)
			return -1;
		int countDirections = 0;
		int[] directions = new int[10];
		for (LoggingPosition lp : this.getLoggingPositions())
		{

			Integer dirc = lp.getDirection(true);
			int dirCode = dirc.intValue();

			if ((dirCode >= 1) && (dirCode <= 8)) {
				int mainCompassPoint = Compass.getMainCompassPoint(dirCode);
				directions[mainCompassPoint]++;
				if (directions[mainCompassPoint] == 1) {
					countDirections++;
				}
			} else
				return -2;
		}
		if (countDirections > 2)
			return -2;
		return -2;

	}

	public boolean isDataStorageAxleCounts() {
		return this.getDataStorageType() == DataStorageType.axles;
	}

	public boolean isTalliesOnly() {
		// True for vehicletallies and axles, the two tally kinds.
		return this.getDataStorageType().isTallyStorage();
	}

	public boolean excludeCars() {
		return this.getDataStorageType() == DataStorageType.vbvnocars;
	}

	public boolean excludeDuplicateFiles() {
		// Defaults to true, so duplicate files are excluded unless "false" (or other non-true
		// text) is stored.
		return this
				.getProcessingProperty(TAG_EXCLUDEDUPLICATEFILES, true);
	}

	// ////////////////////////////////////////////////////////////////////

	public Iterator<String> get2001TMGProperties() {
		return this.getProperties(TMG_PREFIX);
	}

	public String get2001TMGProperty(String name) {
		// Adds the tmg_ prefix to the name, unlike the TAG_ constants that already carry it.
		return this.getProperty(TMG_PREFIX + name, null);
	}

	public void add2001TMGProperties(Map<String, String> tmg) {
		if (tmg == null)
			return;
		// A null value in the map removes that key through _setProperty, unlike the reference and
		// processing adders that skip nulls.
		for (Map.Entry<String, String> key : tmg.entrySet())
			this._setProperty(TMG_PREFIX + key.getKey(), key.getValue());
	}

	public int get2001TMGProperty(StationRecordFieldEnum field) {
		// The field's default text is parsed first; if it does not parse, 0 is the default. The
		// stored value is read as a double and truncated, so "3.0" gives 3.
		int defaultValue = 0;
		try {
			defaultValue = Integer.parseInt(field
					.get2001DefaultValueAsString());
		} catch (Exception ex) {

		}
		return this.getProperty(
				TMG_PREFIX + field.fieldID2001, defaultValue);
	}

	public String get2001TMGProperty(StationRecordFieldEnum field,
			String defaultValue) {
		return this.getProperty(TMG_PREFIX + field.fieldID2001, defaultValue);
	}

	public void set2001TMGProperty(StationRecordFieldEnum field, int value) {
		// Stored as decimal text under tmg_ plus the field's 2001 ID.
		this.set2001TMGProperty(field.fieldID2001, Integer.toString(value));
	}

	public void set2001TMGProperty(StationRecordFieldEnum field, String value) {
		this.set2001TMGProperty(field.fieldID2001, value);
	}

	public void set2001TMGProperty(int fieldID2001, String value) {
		this._setProperty(TMG_PREFIX + fieldID2001, value);
	}

	// ///////////////////////////////
	public Iterator<String> getGLFProperties() {
		return this.getProperties(GLF_PREFIX);
	}

	public String getGLFProperty(String name) {
		return this.getProperty(GLF_PREFIX + name, null);
	}

	public void clearGLFProperties() {
		// Removes exactly the keys getLoadFactors reads: tare, max and threshold for steer, drive
		// and trailer groups with 1 to 4 axles, then the tolerances, corrections and the
		// adjustments flag.
		for (int axles = 1; axles < 5; axles++) {
			this.m_Props.remove(GLF_PREFIX + "steer_tare_" + axles);
			this.m_Props.remove(GLF_PREFIX + "drive_tare_" + axles);
			this.m_Props.remove(GLF_PREFIX + "trail_tare_" + axles);
			this.m_Props.remove(GLF_PREFIX + "steer_max_" + axles);
			this.m_Props.remove(GLF_PREFIX + "drive_max_" + axles);
			this.m_Props.remove(GLF_PREFIX + "trail_max_" + axles);
			this.m_Props.remove(GLF_PREFIX + "steer_thresh_" + axles);
			this.m_Props.remove(GLF_PREFIX + "drive_thresh_" + axles);
			this.m_Props.remove(GLF_PREFIX + "trail_thresh_" + axles);
		}
		this.m_Props.remove(GLF_PREFIX + "gvm_tol");
		this.m_Props.remove(GLF_PREFIX + "tare_tol");
		this.m_Props.remove(GLF_PREFIX + "gvm_cor");
		this.m_Props.remove(GLF_PREFIX + "use_adjustments");
		for (int i = 0; i < 3; i++) {
			this.m_Props.remove(GLF_PREFIX + CulwayConst.groupTolerance(i));
			this.m_Props.remove(GLF_PREFIX + CulwayConst.groupCorrection(i));
		}
	}

	public CulwayLocationLoadFactors getLoadFactors() {
		CulwayLocationLoadFactors result = new CulwayLocationLoadFactors();
		// Reads each group's tare, max load and threshold for 1 to 4 axles, defaulting to 0.0 when
		// absent or unparsable.
		for (int axles = 1; axles < 5; axles++) {
			result.getSteerGroup().setTare(
					axles,
					this.getProperty(GLF_PREFIX + "steer_tare_" + axles, 0.0));
			result.getDriveGroup().setTare(axles,
					this.getProperty(GLF_PREFIX + "drive_tare_" + axles, 0.0));
			result.getTrailerGroup().setTare(
					axles,
					this.getProperty(GLF_PREFIX + "trail_tare_" + axles, 0.0));
			result.getSteerGroup().setMaxLoad(axles,
					this.getProperty(GLF_PREFIX + "steer_max_" + axles, 0.0));
			result.getDriveGroup().setMaxLoad(axles,
					this.getProperty(GLF_PREFIX + "drive_max_" + axles, 0.0));
			result.getTrailerGroup().setMaxLoad(axles,
					this.getProperty(GLF_PREFIX + "trail_max_" + axles, 0.0));
			result.getSteerGroup().setThreshold(axles,
					this.getProperty(GLF_PREFIX + "steer_thresh_" + axles, 0.0));
			result.getDriveGroup().setThreshold(axles,
					this.getProperty(GLF_PREFIX + "drive_thresh_" + axles, 0.0));
			result.getTrailerGroup()
					.setThreshold(
							axles,
							this.getProperty(GLF_PREFIX + "trail_thresh_"
									+ axles, 0.0));
		}
		// Defaults when unset: GVM tolerance 0.1, tare tolerance 0.2, GVM correction 1.0,
		// adjustments off.
		result.setGVMOverloadTolerance(this.getProperty(GLF_PREFIX + "gvm_tol",
				0.1));
		result.setTareTolerance(this.getProperty(GLF_PREFIX + "tare_tol", 0.2));
		result.setGVMOverloadCorrection(this.getProperty(GLF_PREFIX + "gvm_cor",
				1.0));

		result.setUseAdjustments(this.getProperty(GLF_PREFIX
				+ "use_adjustments", false));

		// One adjustment per group index 0 to 2, defaulting to tolerance 1.0 and correction 0.1;
		// the flag is read above first so each group gets the stored on/off state.
		for (int i = 0; i < 3; i++) {
			CulwayGroupOverloadAdjustment a = new CulwayGroupOverloadAdjustment();
			a.setTolerance(this.getProperty(GLF_PREFIX
					+ CulwayConst.groupTolerance(i), 1.0));
			a.setCorrectionFactor(this.getProperty(GLF_PREFIX
					+ CulwayConst.groupCorrection(i), 0.1));
			result.getGroup(i).setAdjustment(a, result.useAdjustments());
		}

		return result;
	}

	public void setLoadFactors(CulwayLocationLoadFactors result) {
		// Per-axle values are written as Double.toString text, which the double getter parses
		// back.
		for (int axles = 1; axles < 5; axles++) {
			this.setProperty(GLF_PREFIX + "steer_tare_" + axles, result
					.getSteerGroup().getTare(axles));
			this.setProperty(GLF_PREFIX + "drive_tare_" + axles, result
					.getDriveGroup().getTare(axles));
			this.setProperty(GLF_PREFIX + "trail_tare_" + axles, result
					.getTrailerGroup().getTare(axles));
			this.setProperty(GLF_PREFIX + "steer_max_" + axles, result
					.getSteerGroup().getMaxLoad(axles));
			this.setProperty(GLF_PREFIX + "drive_max_" + axles, result
					.getDriveGroup().getMaxLoad(axles));
			this.setProperty(GLF_PREFIX + "trail_max_" + axles, result
					.getTrailerGroup().getMaxLoad(axles));
			this.setProperty(GLF_PREFIX + "steer_thresh_" + axles, result
					.getSteerGroup().getThreshold(axles));
			this.setProperty(GLF_PREFIX + "drive_thresh_" + axles, result
					.getDriveGroup().getThreshold(axles));
			this.setProperty(GLF_PREFIX + "trail_thresh_" + axles, result
					.getTrailerGroup().getThreshold(axles));
		}
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so
		// Double.parseDouble in getLoadFactors can read the text back; values are cut to four
		// places, e.g. 0.123456 becomes "0.1235".
		DecimalFormat df = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		this._setProperty(GLF_PREFIX + "gvm_tol",
				df.format(result.getGVMOverloadTolerance()));
		this._setProperty(GLF_PREFIX + "tare_tol",
				df.format(result.getTareTolerance()));
		this._setProperty(GLF_PREFIX + "gvm_cor",
				df.format(result.getGVMOverloadCorrection()));
		for (int i = 0; i < 3; i++) {
			this._setProperty(GLF_PREFIX + CulwayConst.groupTolerance(i),
					df.format(result.getGroup(i).getAdjsutment().getTolerance()));
			this._setProperty(GLF_PREFIX + CulwayConst.groupCorrection(i),
					df.format(result.getGroup(i).getAdjsutment()
							.getCorrectionFactor()));
		}
		this._setProperty(GLF_PREFIX + "use_adjustments",
				String.valueOf(result.useAdjustments()));

	}

	// ///////////////////////////////////////////////

	public Iterator<String> getLoggerProperties() {
		return this.getProperties(LOGGER_PREFIX
				+ this.getFileFormatReader() + ".");
	}

	public String getLoggerProperty(String name) {
		return this.getProperty(LOGGER_PREFIX + this.getFileFormatReader()
				+ "." + name);
	}

	public String getLoggerProperty(String name, String defaultValue) {
		try {
			String value = this.getLoggerProperty(name);
			return value != null ? value : defaultValue;
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	public boolean getLoggerProperty(String name, boolean defaultValue) {
		try {
			String vv = this.getLoggerProperty(name);
			if (vv == null)
				return defaultValue;
			return Boolean.valueOf(vv);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	/**
	 * A missing key makes parseDouble throw, which is caught, so both missing and unparsable text
	 * give defaultValue.
	 */
	public double getLoggerProperty(String name, double defaultValue) {
		try {
			return Double.parseDouble(this.getLoggerProperty(name));
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	/**
	 * Integer.parseInt does not accept decimal text here, so "3.0" gives defaultValue.
	 */
	public int getLoggerProperty(String name, int defaultValue) {
		try {
			return Integer.parseInt(this.getLoggerProperty(name));
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	public void setLoggerProperty(String name, String value) {
		// A null value is ignored and leaves any stored value, unlike _setProperty which would
		// remove it.
		if (value != null)
			this._setProperty(LOGGER_PREFIX + this.getFileFormatReader()
					+ "." + name, value);
	}

	public void setLoggerProperty(String name, int value) {
		this.setLoggerProperty(name, Integer.toString(value));
	}

	public void addLoggerProperties(Map props) {
		// Values are cast to String, so a map holding another value type throws
		// ClassCastException; null values are ignored by setLoggerProperty.
		Iterator<Object> it = props.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next().toString();
			this.setLoggerProperty(name, (String) props.get(name));
		}

	}

	// ///////////////////////////////////////////////////////

	public boolean usesVendorCodeForQC(VehicleStatusRecordEnum statusRec) {
		// Stored in the logger namespace as "vdr.<status id>", so it follows the current file
		// format reader.
		return this.getLoggerProperty("vdr." + statusRec.getId(), false);
	}

	public void setUseVendorCode(VehicleStatusRecordEnum statusRec,
			boolean value) {
		this.setLoggerProperty("vdr." + statusRec.getId(),
				Boolean.toString(value));
	}

	public double getVendorCodeTolerance(VehicleStatusRecordEnum statusRec) {
		// The tolerance sits beside the flag as "vdr.<status id>.val", defaulting to 0.0.
		return this.getLoggerProperty("vdr." + statusRec.getId() + ".val", 0.0);
	}

	// //////////////////////////////////////
	public String getIPAddress() {
		return this.getProcessingProperty(TAG_IPADDRESS);
	}

	public void setIPAddress(String value) {
		this.setProcessingProperty(TAG_IPADDRESS, value);
	}

	// //////////////////////////////////////////////////////////////////////

	public Iterator<String> getQAProperties() {
		return this.getProperties(QA_PREFIX);
	}

	public String getQAProperty(String name) {
		return this.getProperty(QA_PREFIX + name);
	}

	public double getQAProperty(String name, double defValue) {
		try {
			return Double.parseDouble(this.getProperty(QA_PREFIX + name));
		} catch (Exception ex) {

		}
		return defValue;
	}

	public int getQAProperty(String name, int defaultValue) {
		try {
			// Parsed as a double and truncated, so "3.7" gives 3 and "3" gives 3.
			return (int) Double.parseDouble(this.getProperty(QA_PREFIX + name));
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	public boolean getQAProperty(String name, boolean defaultValue) {
		// Anything other than "true" in any case reads as false; absent gives defaultValue.
		return this.getProperty(QA_PREFIX + name, defaultValue);
	}

	public String getQAProperty(String name, String defaultValue) {
		try {
			String value = this.getProperty(QA_PREFIX + name);
			return value != null ? value : defaultValue;
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	public void setQAProperty(String name, boolean value) {
		this.setQAProperty(name, Boolean.toString(value));
	}

	public void setQAProperty(String name, double value) {
		this.setQAProperty(name, Double.toString(value));
	}

	public void setQAProperty(String name, String value) {
		this._setProperty(QA_PREFIX + name, value);
	}

	public void addQAProperties(TrafficMonitoringStation from) {
		// Copies each QA setting from the other station under the same name, overwriting matching
		// names here and leaving other QA names in place.
		Iterator<String> it = from.getQAProperties();
		while (it.hasNext()) {
			String name = it.next();
			String prop = from.getQAProperty(name);
			if (prop != null)
				this.setQAProperty(name, prop);
		}
	}

	public void addQAProperties(Map ref) {
		if (ref == null)
			return;
		Iterator<Object> it = ref.keySet().iterator();
		while (it.hasNext()) {
			Object name = it.next();
			Object prop = ref.get(name);
			if (prop != null)
				this.setQAProperty(name.toString(), prop.toString());
		}
	}

	// //////////////////////////////////////////
	public static enum TreatmentOfTallyClockFaults implements
			NameDescriptionInterface {

		/**
		 * The constants carry a leading underscore because true and false are reserved in Java;
		 * getId drops it and fromId adds it back, e.g. "fail" maps to _fail.
		 */
		_true("Exclude"), 
		_false("Allow"), 
		_fail("Fail file");
		private String d;

		TreatmentOfTallyClockFaults(String desc) {
			d = desc;
		}

		@Override
		public String getDescription() {
			return d;
		}

		@Override
		public String getId() {
			return this.name().substring(1);
		}

		public static TreatmentOfTallyClockFaults fromId(String value) {
			return valueOf("_" + value);
		}
	}

	public TreatmentOfTallyClockFaults getTreatmentOfTallyClockFaults() {
		// Reads the QA key named by TAG_TREATDUPLICATESTLY, defaulting to "true" (exclude); text
		// that names no constant makes valueOf throw and the result falls back to _true.
		TreatmentOfTallyClockFaults result = TreatmentOfTallyClockFaults._true;
		try {
			String value = this.getQAProperty(TAG_TREATDUPLICATESTLY, "true");
			return TreatmentOfTallyClockFaults.fromId(value);
		} catch (Exception ex) {
		}
		return result;
	}

	public boolean ignoreTallyClockFaults() {
		return this.getTreatmentOfTallyClockFaults() == TreatmentOfTallyClockFaults._false;
	}

	/** Clock faults are excluded. Alternative is 'fail-on' */
	public boolean excludeTallyClockFaults() {
		return this.getTreatmentOfTallyClockFaults() == TreatmentOfTallyClockFaults._true;
	}

	public boolean failOnTallyClockFaults() {
		return this.getTreatmentOfTallyClockFaults() == TreatmentOfTallyClockFaults._fail;
	}

	public boolean excludeTallyQAFails() {
		return this.getQAProperty(TAG_EXCLUDEFAILURESTLY, false);
	}

	public boolean useSpeedTly() {
		// The stored flag means "ignore", so the result is its negation: unset gives true.
		return !this.getQAProperty(TAG_IGNORESPEEDTLY, false);
	}

	public void setIgnoreSpeedTly(boolean value) {
		this.setQAProperty(TAG_IGNORESPEEDTLY, value);
	}

	/** Check vehicle mass greater than zero, default is true */
	public boolean checkMass() {
		// Stored inverted as the ignore-mass flag, so unset means mass is checked.
		return !this.getQAProperty(TAG_IGNOREMASS, false);
	}

	/**
	 * True to check the mass, false to ignore mass errors
	 */
	public void setCheckMass(boolean value) {
		// Stores the negation, keeping the ignore-style key the getter reads.
		this.setQAProperty(TAG_IGNOREMASS, !value);
	}

	/** Check vehicle speed within range, default is true */
	public boolean checkSpeed() {
		return !this.getQAProperty(TAG_IGNORESPEED, false);
	}

	/** True to check vehicle speed, false to ignore speed errors */
	public void setCheckSpeed(boolean value) {
		this.setQAProperty(TAG_IGNORESPEED, !value);
	}

	public boolean excludeVBVQAFails() {
		return this.getQAProperty(TAG_EXCLUDEFAILURES, false);
	}

	public void setExcludeVBVQAFails(boolean value) {
		this.setQAProperty(TAG_EXCLUDEFAILURES, value);
	}

	public double getTareFractionForMinMass() {
		return this.getQAProperty(TAG_TAREFRACTIONMINGROUPMASS, 0.0);
	}

	public void setTareFractionForMinMass(double value) {
		this.setQAProperty(TAG_TAREFRACTIONMINGROUPMASS, value);
	}

	public void setSpeedRange(double upper, double lower) {
		this.setQAProperty(TAG_SPEEDRANGE, upper);
	}

	public double getSpeedRangeUpper() {
		return this.getSpeedRange();
	}

	public double getSpeedRangeLower() {
		return this.getSpeedRange();
	}

	private double getSpeedRange() {
		// Defaults to 0.5 when no speed range is stored.
		return this.getQAProperty(TAG_SPEEDRANGE, 0.5);
	}

	public int getMinAxleCount() {
		// Parsed as a double and truncated, defaulting to 2 axles.
		return this.getQAProperty(TAG_MINAXLECOUNT, 2);
	}

	public int getMaxAxleCount(int defaultValue) {
		return this.getQAProperty(TAG_MAXAXLECOUNT, defaultValue);
	}

	// ////////////////
	public Map<String, String> _getAllProperties() {
		// Returns the live map, so changes by the caller go straight into this station's settings.
		return this.m_Props;
	}

	public void _addAllProperties(Map<String, String> props) {
		// Copies every entry as given, bypassing the null-removal rule of _setProperty.
		this.m_Props.putAll(props);
	}

	public String getProperty(String name) {
		return this.m_Props.get(name);
	}

	private int getProperty(String name, int defaultValue) {
		// Every numeric getter goes through the double parser and then narrows, so "12.9" read as
		// int gives 12.
		return (int) this.getProperty(name, (double) defaultValue);
	}

	private long getProperty(String name, long defaultValue) {
		return (long) this.getProperty(name, (double) defaultValue);
	}

	private double getProperty(String name, double defaultValue) {
		try {
			// A missing key passes null to parseDouble, which throws and is caught, so missing and
			// unparsable text both give defaultValue.
			return Double.parseDouble(this.getProperty(name));
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	private String getProperty(String name, String defaultValue) {
		try {
			String value = this.getProperty(name);
			return value != null ? value : defaultValue;
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	private boolean getProperty(String name, boolean defaultValue) {
		try {
			String value = this.getProperty(name);
			if (value == null)
				return defaultValue;
			return Boolean.valueOf(value);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	private void setProperty(String name, double value) {
		this._setProperty(name, Double.toString(value));
	}

	private void setProperty(String name, long value) {
		this._setProperty(name, Long.toString(value));
	}

	protected void _setProperty(String name, String value) {
		// Null means remove, so the map never gains a null value through this method.
		if (value != null)
			this.m_Props.put(name, value);
		else
			this.m_Props.remove(name);
	}

	private Iterator<String> getProperties(String startsWith) {
		// Copies matching entries into a new map and returns an iterator over its keys with the
		// prefix stripped, e.g. "ref_state" becomes "state"; later changes to the station do not
		// affect the iteration.
		HashMap<String, String> result = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> it = this.m_Props.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String name = e.getKey();
			if (name.startsWith(startsWith))
				result.put(name.substring(startsWith.length()), e.getValue());
		}
		return result.keySet().iterator();
	}

	private boolean isTrue(String property) {
		try {
			// A null property throws NullPointerException in toLowerCase, which is caught and
			// gives false.
			return Boolean.valueOf(property.toLowerCase()).booleanValue();
		} catch (NullPointerException ex) {

		}
		return false;
	}

	@Override
	public String toString() {
		return this.getClientID();
	}

	// ///////////////////////////////////
	class TMSLRSId_OnePerStation extends TrafficMonitoringStationLRSId {
		/**
		 * Keeps a single ID and distance and ignores every compass argument, so whichever setLRS
		 * call runs last wins.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public String getLRSId(int compassDir) {
			return TMSLRSId_OnePerStation.this._lrsID;
		}

		@Override
		public double getLRSDFO(int compassDir) {
			return TMSLRSId_OnePerStation.this._lrsDFO;
		}

		@Override
		public String getLRSId(boolean NE_or_SW) {
			return TMSLRSId_OnePerStation.this._lrsID;
		}

		@Override
		public void setLRS(int compassDir, String lrs_SectionId,
				double lrs_dfoKM) {
			this._lrsID = lrs_SectionId;
			this._lrsDFO = lrs_dfoKM;
		}

		private String _lrsID;
		private double _lrsDFO;
	}

	// ///////////////////////////////////
	class TMSLRSId_OneEachDirection extends TrafficMonitoringStationLRSId {
		/**
		 * Keeps two entries: slot 0 for directions that Compass.positiveDirection accepts and slot
		 * 1 for the rest, along with the compass code each slot was last set with.
		 */
		private static final long serialVersionUID = 1L;

		private TMSLRSId_OneEachDirection(TrafficMonitoringStation stn) {
			this.station = stn;
		}

		private TrafficMonitoringStation station;

		@Override
		public String getLRSId(boolean NE_or_SW) {
			return this._lrsID[NE_or_SW ? 0 : 1];
		}

		@Override
		public String getLRSId(int compassDir) {
			return this._lrsID[Compass.positiveDirection(compassDir) ? 0 : 1];
		}

		@Override
		public double getLRSDFO(int compassDir) {
			return this._lrsDFO[Compass.positiveDirection(compassDir) ? 0 : 1];
		}

		@Override
		public void setLRS(int compassDir, String id, double km) {
			// Both directions of a pair share a slot, so for example a later opposite-direction
			// call goes to the other slot while a same-sign call overwrites this one.
			int index = Compass.positiveDirection(compassDir) ? 0 : 1;
			this._lrsID[index] = id;
			this._lrsDFO[index] = km;
			this._compassID[index] = compassDir;
		}

		private final String _lrsID[] = new String[2];
		private final double _lrsDFO[] = new double[2];
		private final int _compassID[] = new int[2];
	}
}
