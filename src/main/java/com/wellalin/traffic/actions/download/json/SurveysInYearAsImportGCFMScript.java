/*
 * Writes a GCFM script importing every survey in a required year for the stations SiteFinderHelper
 * selects from the request. Each survey becomes a GC URI using the configured service id and the
 * optional addobs flag, and the script gets a title, a count comment and the user's email as
 * author when one can be read.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;

public class SurveysInYearAsImportGCFMScript extends TrafficServerJSONHandler {

  @Override
  protected void describe( JSONInputParamDescription result ) {
    result.setInfo( "Surveys conducted in a year as GCFM script", JSONInputParamDescription.InputQueryType.surveys, false, true, "gcfmscript" );
  };

  @Override
  public void writeJSON( BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json ) throws Exception {    
    int year = request.assertInt("year");
    boolean addObservations = request.getParameter("addobs", false);
    
	SiteFinderHelper stationFinder = SiteFinderHelper.exec(request, request.getUser());
	
    // Get surveys for the given year
    Object[] sparam = new Object[2];
    // Index 0 holds the station ids and index 1 the year, the order the BY_STATIONIDS_YEAR search
    // receives.
    sparam[0] = stationFinder.toStationIDs();
    sparam[1] = year;
    TrafficSurveyList surveys = new TrafficSurveyList();
    service.getPs().getPsSurveySchedule().getSurveys( PsSurveySearchKey.BY_STATIONIDS_YEAR, sparam, surveys );
    
    // Build GC URIs for the given surveys
    String serviceID = service.getConfiguration().getGCServiceID();
    ArrayList<String> gcuris = new ArrayList<>();
    for( TrafficSurvey s : surveys ) {
      gcuris.add(GCFUriBuilderForTrafficServer.toSurveyURI(serviceID, s.getSurveyId(), addObservations));
    }

    GCFMScriptWriter writer = new GCFMScriptWriter( json );
    try{
      String author = getAuthor(request);
      
      // The comment line reads, for example, "40 surveys in 2020"; the count is taken after the
      // search.
      writer.printTitleAndComment( serviceID + " surveys statistics", surveys.size() + " surveys in " + year, new GCFMTrafficServerVersionSupplier(), author );
      writer.printImportGCFs( gcuris, null );
    }finally{
      // Closing in finally keeps the writer closed even if printing throws.
      writer.close();
    }
  }
  
  /**
   * Returns the user's email, or null when any exception occurs while reading it; the region
   * script reuses this.
   */
  protected static String getAuthor(BIASServletRequestWrapper request){
    // Set the script author if possible
    try{
      return request.getUser().getEmail();
    }catch(Exception eAuthor){
      return null;
    }
  }
}
