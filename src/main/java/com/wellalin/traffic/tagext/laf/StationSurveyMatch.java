/*
 * Groups one or more surveys for a station with their project descriptions, stored as parallel
 * lists in insertion order. Station and group relationship are public fields assigned from
 * outside.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.ps.PsSiteGroup;

import java.util.ArrayList;

class StationSurveyMatch { 
    
    /**
     * Adds the first pair straight away, so get(0) in the getters always has an element.
     */
    public StationSurveyMatch(TrafficSurvey trafficSurvey, String projectDesc) {
        add(trafficSurvey, projectDesc);
    }
    
    public void add(TrafficSurvey survey, String projectDesc) {
        this.surveys.add(survey);
        this.projectDescs.add(projectDesc);        
    }

    public String getStationId() {
       return surveys.get(0).getStationId();
    }
    
    public final ArrayList<TrafficSurvey> surveys=new ArrayList<TrafficSurvey>();
    
    
    public String getProjectId() {
      return surveys.get(0).getProjectId();
    }
    
    
    /**
     * Indexed in parallel with surveys: entry i describes survey i.
     */
    public ArrayList<String> projectDescs=new ArrayList<String>();
    
    public TrafficMonitoringStation station;
    
    /**
     * Lowercased region name; returns "" when the station or its region name is null.
     */
    public String getPrimaryRegionName() {
        try {
            return station.getPrimaryRegionName().toLowerCase();
        }
        catch (NullPointerException npe) {
            return "";
        }
    }
    
    public PsSiteGroup.StationStationGroup inProjectRelationship=null;
}
