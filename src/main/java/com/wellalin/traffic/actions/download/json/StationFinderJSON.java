/*
 * Turns traffic monitoring stations, surveys, survey projects, station groups and intersection
 * layouts into nested maps and lists that a JSON writer serializes. writeJSON runs a station
 * search from the request and then renders the result in one of two shapes: a plain array of
 * property maps, or a GeoJSON FeatureCollection of point features. Both shapes get their station
 * properties from toStationProperties, and flags there append annual statistics, surveys, layout
 * and logging positions. Survey helpers produce either a flat map or a JSONPoint with nested
 * sections, and toGeoJSON turns those points into features. No state is shared between calls, and
 * each method builds fresh maps.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyCoordinateSourceEnum;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.common.TurningMovementIntersection;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;
import com.ixnovia.io.json.SimpleJSONWriter;
import com.ixnovia.math.Geodesy;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handler for the station search request. It keeps no instance state, so its conversion helpers
 * are static and can be called without an instance.
 */
public class StationFinderJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Search for stations", JSONInputParamDescription.InputQueryType.stations, false, true, "station");
        result.addInputParam("exectype", "Execution type", null);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, TrafficServerJSONHandler.JSONOutputFormat outputFormat, SimpleJSONWriter writer) throws Exception  {

        boolean addAADT = false;
        boolean addSurvey = false;
        boolean addLayout = false;
        boolean addLocations = false;

        User user = null;
        // If getUser throws, the exception is swallowed and the search runs with a null user
        // instead of failing the request.
        try {
            user = request.getUser();
            // this may not work from jsonserver
        } catch (Exception ex) {
        }
        SiteFinderHelper stationFinder = SiteFinderHelper.exec(request, user);
        StationList sts = stationFinder.toList();

        Object result = null;

        // Only geojson and trafficserver are handled. Any other output format leaves result null,
        // and that null is what reaches the writer.
        switch (outputFormat) {
            case geojson:  result = formatGeoJSON(sts, addAADT, addSurvey, addLayout, addLocations); break;
            case trafficserver:  result = formatTrafficServer(sts, addAADT, addSurvey, addLayout, addLocations); break;
        }

        writer.writeObject(result);
    }

    public enum AddPubBehavior { none, aadt_p, aadt_l, summary_p };
    
    /**
     * Single-station entry point that picks the same shapes as writeJSON. For any format other
     * than these two it returns null, so callers must check the result.
     */
    public static Map<String, Object> toJSON(TrafficMonitoringStation station, 
            boolean addAADT, boolean addSurvey, boolean addLayout, boolean addLocations, TrafficServerJSONHandler.JSONOutputFormat outputFormat) throws Exception {
        switch (outputFormat) {
            case geojson:  return toGeoJSON(station, addAADT, addSurvey, addLayout, addLocations);
            case trafficserver:  return toTrafficServerJSON(station, addAADT, addSurvey, addLayout, addLocations);
        }
        return null;
    }


    /**
     * Produces a plain JSON array with one property map per station, in the list's iteration
     * order. An empty list gives an empty array.
     */
    protected static List<Map<String, Object>> formatTrafficServer(StationList sts, boolean addAADT, boolean addSurvey, boolean addLayout, boolean addLocations) throws Exception {
        ArrayList<Map<String, Object>> stations = new ArrayList<Map<String, Object>>();
        for (TrafficMonitoringStation station : sts) {
            stations.add(toTrafficServerJSON(station, addAADT, addSurvey, addLayout, addLocations));
        }
        return stations;
    }

    /**
     * Wraps each station as a GeoJSON point feature and returns the FeatureCollection map. An
     * empty list yields a collection whose features array is empty.
     */
    public static Map<String, Object> formatGeoJSON(StationList sts, boolean addAADT, boolean addSurvey, boolean addLayout, boolean addLocations) throws Exception {
        ArrayList<Map<String, Object>> stations = new ArrayList<Map<String, Object>>();
        for (TrafficMonitoringStation station : sts) {
            stations.add(toGeoJSON(station, addAADT, addSurvey, addLayout, addLocations));
        }
        return FeatureCollection.toMap(stations);
    }

   
    /**
     * In the trafficserver shape the property map is the whole station object, so latitude and
     * longitude go in as ordinary keys because there is no separate geometry object to hold them.
     */
    protected static Map<String, Object> toTrafficServerJSON(TrafficMonitoringStation station, boolean addAADT, boolean addSurveys, boolean addLayout, boolean addLocations) throws Exception {
       return toStationProperties(station, true, addAADT, addSurveys, addLayout, addLocations);
    }

    /**
     * Builds the property map shared by both output shapes, and the TreeMap keeps its keys in
     * alphabetical order. addCoordinate is true for the trafficserver shape and false for GeoJSON,
     * where the position lives in the feature geometry instead. Each add flag appends one key:
     * annualstats, surveys, layoutData or locations.
     */
    protected static SortedMap<String, Object> toStationProperties(TrafficMonitoringStation station, boolean addCoordinate, boolean addAADT, boolean addSurveys, boolean addLayout, boolean addLocations) throws Exception {
        SortedMap<String, Object> m = new TreeMap<String, Object>();
           
        m.put("transmetricid", station.getId());
        m.put("stationid", notNull(station.getClientID()));
        m.put("monitype", station.getMethodOfTrafficVolumeCounting());
        m.put("dsc", DataStorageCode.toCode(station));
        
        m.put("route", notNull(station.getPostedRouteNumber()));
        m.put("description", notNull(station.getDescription()));
        m.put("exitnum", notNull(station.getExitNumber()));
        
        m.put("primaryregion", notNull(station.getPrimaryRegionName()));
        m.put("city", notNull(station.getCity()));
        
        m.put("road", notNull(station.getRoad()));
        m.put("rfc", station.getRoadClassAsInt());
        m.put("lrsid", notNull(station.getLRSId()));
        m.put("lrsmeasure", station.getLRSDFO());
        m.put("mapref", notNull(station.getMapRef()));


        if (addCoordinate) {
            // getLatLng returns latitude at index 0 and longitude at index 1, the order read here
            // and in createPointFeature.
            double[] latLng = station.getLatLng(); // possibly slow and should do once and pass to functions
            m.put("latitude", latLng[0]);
            m.put("longitude", latLng[1]);
        }

        if (addAADT){
            Map<String, ArrayList<HashMap<String, Number>>> jsonAnnualPubs = toPublicationProperties(station);
            // The key is left out entirely when the station has no publications, rather than
            // written as an empty object.
            if (jsonAnnualPubs.size() > 0) { m.put("annualstats", jsonAnnualPubs); }
        }

        if (addSurveys) {
            // With no survey collection the surveys key is omitted, while an empty collection
            // still yields an empty array.
            if (station.getSurveys() != null) {
                m.put("surveys", toSurveyProperties_Crappy(station.getSurveys()));
            }
        }

        if (addLayout) {
            TurningMovementIntersection intData = new TurningMovementIntersection(station);
            intData.setShowInfo();
            m.put("layoutData", toStationLayoutProperties(intData));
        }

        if (addLocations) {
            ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
            // Each logging position becomes one map, and dirto and dirfrom come from getDirection
            // called with true and with false.
            for (LoggingPosition lp : station.getLoggingPositions()) {
                HashMap<String, Object> lpm = new HashMap<String, Object>();
                lpm.put("transmetricid", lp.getId());
                lpm.put("channelid", lp.getChannel());
                lpm.put("clientid", lp.getClientID());
                lpm.put("speed", lp.getSpeedAsInt());
                lpm.put("lane", lp.getLaneAsInt());
                lpm.put("dirto", lp.getDirection(true));
                lpm.put("dirfrom", lp.getDirection(false));
                lpm.put("description", notNull(lp.getDescription()));
                // A position with no MFR gets purpose 0 instead of failing on the null.
                lpm.put("purpose", lp.getMFR() != null ? lp.getMFR().getIndex() : 0);
                locations.add(lpm);
            }
            m.put("locations", locations);
        }
        
        return m;
    }

    /**
     * Groups publication records by their property name. For example, records (P, 2019, 500) and
     * (P, 2020, 520) yield {"P": [{"year": 2019, "value": 500}, {"year": 2020, "value": 520}]}.
     * Entries within a list follow the order getPublications returns, and a station with no
     * records gives an empty map.
     */
    public static Map<String, ArrayList<HashMap<String, Number>>> toPublicationProperties(TrafficMonitoringStation station) {
        HashMap<String, ArrayList<HashMap<String, Number>>> jsonAnnualPubs = new HashMap<String, ArrayList<HashMap<String, Number>>>();
        for (AnnualPublicationStationRecord rec : station.getPublications()) {
            ArrayList<HashMap<String, Number>> dataOneStatistic = jsonAnnualPubs.get(rec.getProperty());
            // The first record of a property creates and registers its list, and later records of
            // the same property append to that list.
            if (dataOneStatistic == null) {
                dataOneStatistic = new ArrayList<HashMap<String, Number>>();
                jsonAnnualPubs.put(rec.getProperty(), dataOneStatistic);
            }
            HashMap<String, Number> annualValue = new HashMap<String, Number>();
            annualValue.put("year", rec.getYear());
            annualValue.put("value", rec.getOverallValue());
            dataOneStatistic.add(annualValue);
        }

        return jsonAnnualPubs;
    }

    /**
     * Builds a GeoJSON FeatureCollection of surveys. Each survey becomes a JSONPoint placed at the
     * coordinate that the given source picks, and toGeoJSON then turns the points into features.
     */
    static public Map<String, Object> toSurveyProperties_GEOJSON(Iterable<TrafficSurvey> surveys, TrafficSurveyCoordinateSourceEnum sourceOfCoordinate) {
            ArrayList<JSONPoint> points = new ArrayList<JSONPoint>();
        for (TrafficSurvey survey : surveys) {
            JSONPoint s = toJSONPoint(survey, sourceOfCoordinate);
            points.add(s);
        }
        return toGeoJSON(points);
    }
    
    /**
     * Array form of the flat survey map, with one entry per survey in iteration order.
     */
    static public List<Map<String, Object>> toSurveyProperties_Crappy(Iterable<TrafficSurvey> surveys) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (TrafficSurvey survey : surveys) {
            Map<String, Object> s = toSurveyProperties_Crappy(survey);
            result.add(s);
        }
        return result;
    }

    /**
     * Flat survey map used for the surveys key of station output. Times are formatted directly
     * with formatAsISO8601, unlike toJSONPoint, which passes them through getTimeStr. Several keys
     * repeat others: starttime equals starttime_actual, and finishtime equals finishtime_sched,
     * both being the retrieve time computed by the default computer.
     */
    static public Map<String, Object> toSurveyProperties_Crappy(TrafficSurvey survey) {
        // The computer fetched here supplies both the computed finish time and the mobile status,
        // so those values follow the same rule.
        TrafficSurveyFieldRetrieveTimeComputer methodOfComputation = TrafficSurveyFieldRetrieveTimeComputer.getDefault(null); // for now assume default is UI formula

        Map<String, Object> s = new HashMap<String, Object>();
        s.put("surveyid", survey.getSurveyId());
        s.put("stationid", survey.getStationId());
        s.put("sequenceid", survey.sequenceId);
        s.put("surveyidclient", survey.getClientSurveyId());
        s.put("projectid", survey.getProjectId());
        s.put("road", survey.stationInfo.road);
        s.put("description", survey.stationInfo.description);
        s.put("primaryregion", survey.stationInfo.primaryRegion);
        s.put("area", survey.stationInfo.area);
        s.put("direction", survey.stationInfo.direction);
        s.put("speedkph", survey.stationInfo.speedKph);
        s.put("lanes", survey.stationInfo.lanes);

        s.put("hours", survey.getDurationHours());

        s.put("notes", survey.getOfficeNotes());

        s.put("datatype", survey.getTypeOfSurvey());
        s.put("pricing_client", survey.pricing.client);
        s.put("retrievenotes", null); // for now
        s.put("placenotes", null); // for now
        
        s.put("starttime", TimeUtils.formatAsISO8601(survey.field.getActualStart()));
        s.put("finishtime", TimeUtils.formatAsISO8601(methodOfComputation.computeRetrieveTime(survey)));

        s.put("starttime_sched", TimeUtils.formatAsISO8601(survey.getScheduledStartTime()));
        s.put("starttime_actual", TimeUtils.formatAsISO8601(survey.field.getActualStart()));
        s.put("finishtime_sched", TimeUtils.formatAsISO8601(methodOfComputation.computeRetrieveTime(survey)));
        s.put("finishtime_actual", TimeUtils.formatAsISO8601(survey.field.getActualEnd()));

        s.put("counters", survey.field.actualCountersUsed);
        s.put("countersplanned", survey.expectedNumberOfCounters);
        s.put("counterconfig", survey.counterConfig); // not sure what this is, needed?
        s.put("camerafacing", survey.field.cameraFacing);

        // Device ids are read from six slots, indexes 0 to 5, and each is written under its own
        // key whether or not it holds a value.
        s.put("deviceid", survey.field.getDeviceId(0));
        s.put("deviceid2", survey.field.getDeviceId(1));
        s.put("deviceid3", survey.field.getDeviceId(2));
        s.put("deviceid4", survey.field.getDeviceId(3));
        s.put("deviceid5", survey.field.getDeviceId(4));
        s.put("deviceid6", survey.field.getDeviceId(5));

        // latitude and longitude come from the survey's own coordinate, while station_latitude and
        // station_longitude come from the station info, so the two pairs can differ.
        s.put("latitude", survey.getLatLongHeight()[0]);
        s.put("longitude", survey.getLatLongHeight()[1]);

        s.put("station_latitude", survey.stationInfo.latLongHeight.latitude);
        s.put("station_longitude", survey.stationInfo.latLongHeight.longitude);

        s.put("fieldtech", survey.field.tech_install);
        s.put("fieldtech_retrieve", survey.field.tech_retrieve); // for now (or it will be contractor coordinator)

        s.put("officestatus", survey.getOfficeStatus().getStatusId());
        // officestatus is the stored office status id, while mobilestatus is derived from the
        // survey by the computer.
        s.put("mobilestatus", methodOfComputation.getFieldStatus(survey).getId());

        return s ;
    }
    
    /**
     * Builds a survey point for GeoJSON. Its ID is the survey id as text, its position comes from
     * the chosen coordinate source, and its properties hold flat keys plus nested stationinfo,
     * notes, pricing, timeframe and devices sections. The computer from getDefault(null) drives
     * the scheduled end, the mobile status and surveydurationrule.
     */
    static public JSONPoint toJSONPoint(TrafficSurvey survey, TrafficSurveyCoordinateSourceEnum sourceOfCoordinate) {
        TrafficSurveyFieldRetrieveTimeComputer methodOfComputation = TrafficSurveyFieldRetrieveTimeComputer.getDefault(null); // for now assume default is UI formula

        // The array has latitude first and longitude second, the layout that setLatLng and
        // createPointFeature read.
        double[] latLng = sourceOfCoordinate.getCoordinate(survey).toLatLngHeight();

        JSONPoint result = new JSONPoint();  // location taken from the chosen coordinate source
        result.ID = Integer.toString(survey.getSurveyId());
        result.latLng.setLatLng(latLng);

        Map<String, Object> s = result.properties;

        s.put("sequenceid", survey.sequenceId);
        s.put("projectid", survey.getProjectId());
        s.put("surveyidclient", survey.getClientSurveyId());
        s.put("datatype", survey.getTypeOfSurvey());
        s.put("fieldtech", survey.field.tech_install);
        s.put("fieldtech_retrieve", survey.field.tech_retrieve); // for now (or it will be contractor coordinator)
        int officestatus = survey.getOfficeStatus().getStatusId();
        String mobilestatus = methodOfComputation.getFieldStatus(survey).getId();
        s.put("officestatus", officestatus);
        s.put("mobilestatus", mobilestatus);
        // Joins both statuses into one value, so a mobile status id m with office status 4 gives
        // "m_4".
        s.put("mobileofficestatus", mobilestatus + "_" + officestatus);

        s.put("surveydurationrule", methodOfComputation.getId());
        s.put("counters", survey.field.actualCountersUsed);
        s.put("countersplanned", survey.expectedNumberOfCounters);
        s.put("counterconfig", survey.counterConfig); // not sure what this is, needed?
        s.put("camerafacing", survey.field.cameraFacing);
        // Writes the length of the loaded file id array, so loadedFileIDs must be non-null here.
        s.put("filesloadedcount", survey.loadedFileIDs.length);
        s.put("timeframe_days", survey.getDurationDays());
        s.put("timeframe_hours", survey.getDurationHours());

        // These four times go through getTimeStr, so a time at or below one day's milliseconds is
        // written as null instead of a date near the epoch. The timeframe section below formats
        // the same times without that check.
        s.put("timeframe_schedule_start", getTimeStr(survey.getScheduledStartTime()));
        s.put("timeframe_schedule_end", getTimeStr(methodOfComputation.computeRetrieveTime(survey)));
        s.put("timeframe_actual_start", getTimeStr(survey.field.getActualStart()));
        s.put("timeframe_actual_end", getTimeStr(survey.field.getActualEnd()));

        s.put("stationid", survey.getStationId());
        s.put("description", survey.stationInfo.description);
        s.put("road", survey.stationInfo.road);
        s.put("route", survey.stationInfo.route);
        s.put("speedkph", survey.stationInfo.speedKph);
        s.put("primaryregion", survey.stationInfo.primaryRegion);

        Map<String, Object> stationInfo = new HashMap<String, Object>();
        stationInfo.put("stationid", survey.getStationId());
        stationInfo.put("description", survey.stationInfo.description);
        stationInfo.put("road", survey.stationInfo.road);
        stationInfo.put("route", survey.stationInfo.route);
        stationInfo.put("lrsid", survey.stationInfo.lrsid);
        stationInfo.put("lrsdfokm", survey.stationInfo.lrsdfokm);
        stationInfo.put("city", survey.stationInfo.city);
        stationInfo.put("primaryregion", survey.stationInfo.primaryRegion);
        stationInfo.put("direction", survey.stationInfo.direction);
        stationInfo.put("area", survey.stationInfo.area);
        stationInfo.put("speedkph", survey.stationInfo.speedKph);
        stationInfo.put("exitno", survey.stationInfo.exitno);
        stationInfo.put("lanes", survey.stationInfo.lanes);

        // GeoJSON order is used here: longitude at index 0 and latitude at index 1.
        double[] station_longLat = new double[2];
        station_longLat[0] = survey.stationInfo.latLongHeight.longitude;
        station_longLat[1] = survey.stationInfo.latLongHeight.latitude;

        stationInfo.put("coordinates", station_longLat);

        DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Stays -1 unless both the station and the field coordinate are set, which marks the
        // distance as unknown.
        double distanceMeters = -1f;
        
        if (survey.stationInfo.latLongHeight.isSet() && survey.field.latLongHeight.isSet()) {
            distanceMeters = Geodesy.GreatCircleDistance(survey.stationInfo.latLongHeight.getLatitude(), survey.stationInfo.latLongHeight.getLongitude(),
                    survey.field.latLongHeight.getLatitude(), survey.field.latLongHeight.getLongitude());
        }
        
        // Rounds to two decimals by formatting and reparsing, e.g. 123.456 becomes 123.46 and the
        // unset -1 becomes -1.0. The format uses root-locale symbols, so the decimal separator is
        // always a point that parseDouble reads.
        stationInfo.put("distancem", Double.parseDouble(df2.format(distanceMeters)) );
            
        s.put("stationinfo", stationInfo);

        Map<String, Object> notes = new HashMap<String, Object>();
        notes.put("office", survey.getOfficeNotes());
        notes.put("place", survey.field.surveyStartComment);
        notes.put("retrieve", survey.field.surveyEndComment);
        // Writes the alarm code's ordinal position in its enum, so reordering that enum's
        // constants changes the numbers written here.
        notes.put("alarm", survey.field.alarmCode.ordinal()); // todo: may be better to look up label
        s.put("notes", notes);

        HashMap<String, Object> pricing = new HashMap<String, Object>();
        pricing.put("client", survey.pricing.client);
        pricing.put("invoiceid", survey.getInvoiceID());
        s.put("pricing", pricing);

        Map<String, Object> timeframe = new HashMap<String, Object>();
        timeframe.put("hours", survey.getDurationHours());
        // Each timeframe pair is [start, end]. schedule holds the scheduled start and the computed
        // retrieve time, and actual holds the field start and end.
        timeframe.put("schedule", new String[] { TimeUtils.formatAsISO8601(survey.getScheduledStartTime()), TimeUtils.formatAsISO8601(methodOfComputation.computeRetrieveTime(survey)) });
        timeframe.put("actual", new String[] { TimeUtils.formatAsISO8601(survey.field.getActualStart()), TimeUtils.formatAsISO8601(survey.field.getActualEnd()) });
        s.put("timeframe", timeframe);

        ArrayList<String> devices = new ArrayList<String>();
        // Null slots are dropped, so devices lists only the set ids in slot order. For example,
        // ids in slots 0 and 3 give a two-element list.
        for (String devid : survey.field.get6DeviceIds()) {
            if (devid != null) {
              devices.add(devid);
            }
        }
        s.put("devices", devices);

        return result ;
    }

    /**
     * Returns null for 0 and any value up to one day after the epoch, and formats later values as
     * ISO 8601.
     */
    private static String getTimeStr(long value) {
       if (value <= TimeUtils.MSEC_IN_DAY) { return null; }
       return TimeUtils.formatAsISO8601(value);
    }
    
    /**
     * Writes one entry per StationGroupFieldEnum constant, keyed by its id, with the value that
     * constant reads from the group. Adding a constant adds a key with no change here, and if two
     * constants share an id the later one wins.
     */
    public static Map<String, Object> toStationGroupProperties(SiteGroup sg) {
        Map<String, Object> s = new HashMap<String, Object>();

        for (StationGroupFieldEnum field : StationGroupFieldEnum.values()) {
            s.put(field.getId(), field.getValue(sg));
        }

        return s;
    }
    
    /**
     * List form, with one map per group in input order.
     */
    public static List<Map<String, Object>> toStationGroupsProperties(List<? extends SiteGroup> groups) {
        ArrayList<Map<String, Object>> s = new ArrayList<Map<String, Object>>();
        for (SiteGroup group : groups) {
            Map<String, Object> grps = toStationGroupProperties(group);
            s.add(grps);
        }
        
        return s;
    }

    /**
     * Flat project map. projectid2 and projectid3 come from the indexed getter with 1 and 2. The
     * scheduling fields are read from the project's station group, with dates formatted as ISO
     * 8601.
     */
    private static Map<String, Object> toSurveyProjectProperties(TrafficSurveyProject project) {
        Map<String, Object> s = new HashMap<String, Object>();
        
        s.put("projectid", project.getSurveyProjectId());
        s.put("projectid2", project.getSurveyProjectId(1));
        s.put("projectid3", project.getSurveyProjectId(2));
        s.put("projectidgc", project.getGCSurveyProjectID());
        
        s.put("description", project.getDescription());
        s.put("clientid", project.getSurveyClientID());
        s.put("countgranularity", project.getCountTimeGranularity());
        
        s.put("purpose", project.getStationGroup().getPurpose());
        s.put("icon", project.getStationGroup().getIcon());
        s.put("year", project.getYear());
        
        s.put("startafter", TimeUtils.formatAsISO8601(project.getStationGroup().getSurveyStartAfter()));
        s.put("finishbefore", TimeUtils.formatAsISO8601(project.getStationGroup().getSurveyFinishBefore()));
        s.put("dueby", TimeUtils.formatAsISO8601(project.getStationGroup().getSurveyResultsDueBy()));
        s.put("surveyreviewer", project.getStationGroup().getSurveyReviewerAssigned());
        s.put("surveydurationrule", project.getRetrieveComputer().getId());

        s.put("contractorid", project.getStationGroup().getSurveyContractorID());
        s.put("surveyclientid", project.getStationGroup().getSurveyClientID());
        TrafficSurveyType surveydata = project.getDataType();
        // A project without a data type writes null here instead of failing on getId.
        s.put("surveydata", surveydata != null ? surveydata.getId() : null);
        s.put("surveyhours", project.getStationGroup().getSurveyDurationHrs());

        s.put("active", project.isCurrent());
        
        return s;
    }
    
    /**
     * One map per project, in list order.
     */
    public static List<Map<String, Object>> toSurveyProjectsProperties(List<TrafficSurveyProject> projects) {
        ArrayList<Map<String, Object>> s = new ArrayList<Map<String, Object>>();
        for (TrafficSurveyProject group : projects) {
            Map<String, Object> sp = toSurveyProjectProperties(group);
            s.add(sp);
        }            
        return s;
    }

    /**
     * Builds the intersection layout, keyed by direction numbers 1 to 8 as strings, plus a
     * "rotate" key. Each present road becomes a leg with visible set to true, its name, and lanes
     * fixed at 1. The to-road loop runs second and writes the same keys, so a direction with both
     * a from and a to road keeps the to-road leg: from road A and to road B at direction 3 leave
     * "3" naming B.
     */
    public static Map<String, Object> toStationLayoutProperties(TurningMovementIntersection intData) throws Exception {
        int[] from_dirs = new int[]{ 1, 2, 3, 4, 5, 6, 7, 8 };
        int[] to_dirs = from_dirs;           
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (int f : from_dirs) {
            if (intData.hasRoadFrom(f)) {
                data.put(Integer.toString(f), toLeg(intData.getRoadFrom(f), 1));
            }
        }
        for (int f : to_dirs) {
            if (intData.hasRoadTo(f)) {
                data.put(Integer.toString(f), toLeg(intData.getRoadTo(f), 1));
            }
        }
        data.put("rotate", intData.rotation);
        return data;
    }

    /**
     * visible is always true. name is omitted for a null road name, and lanes is omitted for a
     * count of zero or less.
     */
    private static HashMap<String, Object> toLeg(String roadname, int lanes) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("visible", true);
        if (roadname != null) { result.put("name", roadname); }
        if (lanes > 0) { result.put("lanes", lanes); }
        return result;
    }

    /**
     * GeoJSON shape of a station: a point feature whose id is the station's client id. Its
     * properties omit latitude and longitude because the geometry already holds them.
     */
    public static Map<String, Object> toGeoJSON(TrafficMonitoringStation station, 
            boolean addAADT, boolean addSurveys, boolean addLayout, boolean addLocations) throws Exception {

        Map<String, Object> result = createPointFeature(station.getClientID(), station.getLatLng());
        SortedMap<String, Object> properties = toStationProperties(station, false, addAADT, addSurveys, addLayout, addLocations);
        result.put("properties", properties);
        return result;
    }

    /**
     * Takes [latitude, longitude] and writes GeoJSON geometry, which puts longitude first, so
     * input [45.5, -73.6] becomes coordinates [-73.6, 45.5]. Only the first two entries are read,
     * so a height at index 2 is dropped.
     */
    public static Map<String, Object> createPointFeature(String id, double[] latLong) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("type", "Feature");
        result.put("id", id);
        HashMap<String, Object> geometry = new HashMap<String, Object>();
        geometry.put("type", "Point");
        double[] longLat = new double[2];
        longLat[0] = latLong[1]; // longitude
        longLat[1] = latLong[0]; // latitude
        geometry.put("coordinates", longLat);
        result.put("geometry", geometry);
        return result;
    }

    private static Object notNull(Object value) {
        return value != null ? value : null;
    }

    /**
     * Turns survey points into a FeatureCollection. Each point's ID becomes the feature id, and
     * its properties map is attached as the same object.
     */
    public static Map<String, Object> toGeoJSON(Iterable<JSONPoint> pm) {

        ArrayList<Map<String, Object>> stations = new ArrayList<Map<String, Object>>();

        for (JSONPoint pt : pm) {
            Map<String, Object> ptFeature = createPointFeature(pt.ID, pt.getCoordinate().toLatLngHeight());
            ptFeature.put("properties", pt.properties);
            stations.add(ptFeature);
        }

        return FeatureCollection.toMap(stations);
    }


    /**
     * Holds a map with type "FeatureCollection" and the given features. toMap builds one and
     * returns that map, so callers only ever handle the plain map.
     */
    static public class FeatureCollection {
        final private HashMap<String, Object> result = new HashMap<String, Object>();

        public FeatureCollection(Object features) {
            result.put("type", "FeatureCollection");
            result.put("features", features);
        }

        static public Map<String, Object> toMap(Object features) { FeatureCollection fc = new FeatureCollection(features); return fc.result; }
    }

    /**
     * A point with an id, a coordinate and a free-form property map. The coordinate and properties
     * references are final, but their contents are filled in after construction, as toJSONPoint
     * does.
     */
    static public class JSONPoint implements CoordinateObject {
        public String ID;
        public final LatLongCoordinate latLng = new LatLongCoordinate(); // implicit coordinate of the point
        public final Map<String, Object> properties = new HashMap<String, Object>();

        @Override
        public LatLongCoordinate getCoordinate() {
            return latLng;
        }
    }
}
