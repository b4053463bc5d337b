/*
 * Adds project-side fields to a TrafficSurvey: a geolocation ID, count type and classification
 * system ID are kept here, while survey ID, station info, coordinates and duration read and write
 * through the wrapped survey. asGeoLocation builds a fresh geocounter location from the survey's
 * station and coordinates.
 */
package solvedex.domod;

import com.wellalin.traffic.sytator.domod.StationInfo;
import com.wellalin.traffic.sytator.domod.TrafficSurvey;

/**
 * Wrapper class for TrafficSurvey.
 * 
 */
public class CountSurvey extends GCObject  {
    
    /**
     * Defaults to mid-block volume; setCountType also falls back to it on null.
     */
    private CountType countType = CountType.mb_vol;
    private long classificationSystemID;
    
// -- FROM CONNECTOR-api --
    /**
     * wraps a form.
     * 
     */
    public final TrafficSurvey data;

    
    /**
     * Creates a new TrafficSurvey with the given ID and wraps it.
     */
    public CountSurvey(long surveyid) { this(new TrafficSurvey(surveyid)); }
    public CountSurvey(TrafficSurvey parent) {  this.data = parent; }
  
    private long geolocid;

    
     /**
     * Changes the GeoLocation assigned to this survey.
     * @param value GeoLocationID
     * @see GeoLocation
     */
    public void changeGeoLocID(long value) { this.geolocid = value; }
    public long getGeoLocID() { return this.geolocid; }
    
    /**
     * The flag picks the ID: true uses the survey ID, false the assigned geolocation ID, which
     * stays 0 until changeGeoLocID is called.
     */
    public GeoLocation asGeoLocation(boolean surveyID_or_geolocID) { 
        GeoLocation result = new GeoLocation(GeoLocationType.geocounter, 
                (surveyID_or_geolocID) ? this.getSurveyID() : this.getGeoLocID(), 
                this.data.getStationInfo().stationid, 
                this.data.latitude, this.data.longitude);
        
        result.NAME_LONG = this.data.getStationInfo().description;
        return result;
    }
    
    public StationInfo getStationInfo() { return this.data.getStationInfo();  }
    public long getSurveyID() { return this.data.getSurveyID(); }

    /**
     * the count type for the data.
     * @return the type
     */
    public CountType getCountType() { return this.countType; }
    public void setCountType(CountType value) { 
        if (value == null) value = CountType.mb_vol;
        this.countType = value;
    }
    
    public void setClassificationSystem(long value) { this.classificationSystemID = value; }
    public long getClassificationSystem() { return this.classificationSystemID; }
    
    /**
     * @return number of hours
     */
    public int getCountDuration() { return this.data.hours; }
    /**
     * Writes hours straight into the wrapped survey.
     */
    public void setCountDuration(int hrs) { this.data.hours = hrs; }
    
}
