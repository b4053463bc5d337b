/*
 * Builds TrafficSurvey objects from a GeoJSON feature collection. The static entry parses a file
 * and uses a default factory. The instance method walks the features in order, asks the factory
 * for one survey per feature ID, fills it from the feature's properties and appends it to the
 * caller's list. Nested property objects such as pricing, notes, stationinfo and timeframe are
 * read only when present. Timestamps are read as UTC epoch milliseconds.
 */
package com.wellalin.traffic.sytator.client.qry;

import com.wellalin.traffic.sytator.domod.TrafficSurvey;
import com.wellalin.traffic.sytator.domod.TrafficSurveyFieldAlarm;
import com.wellalin.traffic.sytator.domod.TrafficSurveyStatus;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.JSONArrayFacade;
import com.ixnovia.io.json.JSONObjectFacade;

import sytator.domod.PointObject;
import sytator.domod.SurveyFieldStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;

/**
* Parse TrafficSurvey records from JSON
 * 
 */
public class TrafficSurveyJSONParser  {
    /**
     * Lets the caller choose how a survey is created from its feature ID. The parser then fills
     * whatever object is returned.
     */
    public interface TrafficSurveyFactory {
        public TrafficSurvey newTrafficSurvey(long surveyId);
    }


    private TrafficSurveyFactory factory;

	public TrafficSurveyJSONParser(TrafficSurveyFactory factory) {
        this.factory = factory;
	}

    public static List<TrafficSurvey> toSurveys_GeoJSON(File geojsonFile) throws Exception {
        new GeoJSONParser();
        GeoJSONFeatureCollection geoJSON = (GeoJSONFeatureCollection) GeoJSONParser.parse(geojsonFile);
        TrafficSurveyJSONParser parser = new TrafficSurveyJSONParser(new DefaultTrafficSurveyFactory());
        List<TrafficSurvey> result = new ArrayList<TrafficSurvey>();
        parser.toSurveys_GeoJSON(geoJSON,result);
        return result;
    }
    
	/**
	 * Surveys are appended in feature order. If one feature throws, the loop stops, but surveys
	 * already added stay in result.
	 */
	public void toSurveys_GeoJSON(GeoJSONFeatureCollection geojson, List<TrafficSurvey> result) throws Exception {
        for (GeoJSONFeature feature : geojson) {
            TrafficSurvey survey = factory.newTrafficSurvey(feature.getID_AsLong());
            this.toSurvey_GeoJSON(feature,survey);
            result.add(survey);
	}
    }

    private void toSurvey_GeoJSON(GeoJSONFeature obj, TrafficSurvey result) throws Exception {
        this.setLatLong(obj, result);
        result.sequenceId = obj.properties.getInt("sequenceid",0);
        result.projectid = obj.properties.getString("projectid");
        result.clientSurveyId = obj.properties.getString("surveyidclient");
        try {
            // The status string is used as an ordinal into TrafficSurveyStatus.values(), so "2"
            // selects the third constant. A missing value, a non-numeric value or an out-of-range
            // index all fall back to STATUS_UNKNOWN.
            result.officeStatus = TrafficSurveyStatus.values()[Integer.parseInt(obj.properties.getString("officestatus"))];
        } catch (Exception ex) {
            result.officeStatus = TrafficSurveyStatus.STATUS_UNKNOWN;
        }
        // INVALID's name is passed as the fallback key for mobilestatus.
        result.setFieldStatus(SurveyFieldStatus.decodeKey(obj.properties.getString("mobilestatus",SurveyFieldStatus.INVALID.name())));
        result.datatype = obj.properties.getString("datatype");
        result.expectedNumberOfCounters = obj.properties.getInt("countersplanned",0);
        result.place.actualCountersUsed = obj.properties.getInt("counters",0);
        result.place.counterconfig = obj.properties.getString("counterconfig");
        result.place.camerafacing = obj.properties.getInt("camerafacing",0);
        JSONObjectFacade pricing = obj.properties.getObject("pricing");
        if (pricing!=null) {
            result.pricing_client = pricing.getDouble("client");
            result.pricing_invoiceid = pricing.getString("invoiceid");
        }
        JSONArrayFacade devices = obj.properties.getArray("devices");
        if (devices!=null) {
            // Each device string goes into the counterid slot with the same index. A failing
            // entry, such as an index past counterid's length, is skipped silently and the loop
            // continues.
            for (int i=0;i<devices.size();i++) {
            try {
                result.place.counterid[i] = devices.getString(i);
                }
            catch (Exception ex) {
            }
            }
        }
        JSONObjectFacade notes = obj.properties.getObject("notes");
        if (notes!=null) {
            result.officeNotes = notes.getString("office");
            result.retrieve.notes = notes.getString("retrieve");
            result.place.notes = notes.getString("place");
            // The alarm value is an ordinal index into TrafficSurveyFieldAlarm.values(). This line
            // has no catch around it.
            result.alarmCode = TrafficSurveyFieldAlarm.values()[notes.getInt("alarm",0)];
                    }
        result.place.fieldtech = obj.properties.getString("fieldtech");
        JSONObjectFacade stationInfo = obj.properties.getObject("stationinfo");
        if (stationInfo!=null) {
            result.stationInfo.stationid = stationInfo.getString("stationid");
            result.stationInfo.description = stationInfo.getString("description");
            result.stationInfo.road = stationInfo.getString("road");
            result.stationInfo.route = stationInfo.getString("route");
            result.stationInfo.lrsid = stationInfo.getString("lrsid");
            result.stationInfo.lrsdfokm = stationInfo.getDouble("lrsdfokm",0D);
            result.stationInfo.city = stationInfo.getString("city");
            result.stationInfo.primaryRegion = stationInfo.getString("primaryregion");
            // The direction already held by stationInfo is passed as the fallback value.
            result.stationInfo.direction = stationInfo.getInt("direction",result.stationInfo.direction);
            result.stationInfo.area = stationInfo.getString("area");
            result.stationInfo.speedkph = stationInfo.getDouble("speedkph",0D);
            result.stationInfo.exitno = stationInfo.getString("exitno");
            JSONArrayFacade coords = stationInfo.getArray("coordinates");
            if (coords!=null) {
                // GeoJSON stores positions as [longitude, latitude], so index 1 is passed as the
                // first argument and index 0 as the second.
                result.stationInfo.setLatLng(coords.getDouble(1), coords.getDouble(0));
            }
    }
        else {
            // Without a stationinfo object, the station ID and description come from the feature's
            // top-level name and description.
            result.stationInfo.stationid = obj.properties.getString("name");
            result.stationInfo.description = obj.properties.getString("description");
        }
        JSONObjectFacade timeFrame = obj.properties.getObject("timeframe");
        if (timeFrame!=null) {
            // hours is read outside the try, so a failure there leaves the method. Failures while
            // reading actual are swallowed, and if the second entry fails, place.actualTime keeps
            // its newly set value.
            result.hours = timeFrame.getInt("hours");
            try {
            JSONArrayFacade actual = timeFrame.getArray("actual");
            result.place.actualTime = UTC(actual.getString(0));
            result.retrieve.actualTime = UTC(actual.getString(1));
        }
        catch (Exception ex) {
        }
        }
    }

    /**
     * Reads fixed character positions in the pattern yyyy-MM-ddTHH:mm:ss.SSS: year 0-4, month 5-7,
     * day 8-10, hour 11-13, minute 14-16, second 17-19, millis 20-23. The month is reduced by one
     * for Calendar's zero-based months. null gives 0, and a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private long UTC(String gcDateStr) {
        if (gcDateStr==null)
            return 0;
        // A zero-offset zone means the fields are read as UTC, with no local-time shift.
        SimpleTimeZone GMT = new SimpleTimeZone(0,"GMT+00:00");
        GregorianCalendar  gc = new GregorianCalendar(GMT);
        gc.set(Integer.parseInt(gcDateStr.substring(0,4)), Integer.parseInt(gcDateStr.substring(5,7))-1,  Integer.parseInt(gcDateStr.substring(8,10)),  Integer.parseInt(gcDateStr.substring(11,13)),  Integer.parseInt(gcDateStr.substring(14,16)),  Integer.parseInt(gcDateStr.substring(17,19)));
        // The six-field set leaves MILLISECOND as it was from construction, the current time.
        // Setting it here keeps the current milliseconds out of the result.
        gc.set(Calendar.MILLISECOND, Integer.parseInt(gcDateStr.substring(20,23)));
        return gc.getTimeInMillis();
    }
        
    private void  setLatLong(GeoJSONFeature feature, PointObject result) {
        // The survey's point is set from the center of the feature's geometry.
        result.setFrom(feature.geometry.getCenter());
    }

    private static class DefaultTrafficSurveyFactory implements TrafficSurveyFactory {
        @Override
        public TrafficSurvey newTrafficSurvey(long surveyID) {
            return new TrafficSurvey(surveyID);
        }

    }
}
