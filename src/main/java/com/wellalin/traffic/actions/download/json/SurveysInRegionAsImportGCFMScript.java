/*
 * Writes a GCFM script that imports the surveys of one station group. If "groupdesc" is given, the
 * group is found by description and the recent surveys of its stations are used; otherwise
 * "groupname" is required and surveys are fetched by project id. Each survey becomes a GC URI
 * built from the configured service id and the addobs flag, and the writer prints a title, a
 * comment with the survey count and the import list.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.List;

public class SurveysInRegionAsImportGCFMScript extends TrafficServerJSONHandler {

  @Override
  protected void describe( JSONInputParamDescription result ) {
    result.setInfo( "Most recent surveys conducted in a region as GCFM script", JSONInputParamDescription.InputQueryType.surveys, false, true, "gcfmscript" );
  };

 
  /**
   * Holder for values gathered during one request; surveys starts empty, so a group with no
   * surveys yields a script with no imports.
   */
  static class SurveysInRegionAsImportGCFMScriptInputs {
    SiteGroup stationGroup = null;
    String groupIdentifier = null;
    boolean addObservations = false;
    TrafficSurveyList surveys = new TrafficSurveyList();
  }

  @Override
  public void writeJSON( BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json ) throws Exception {
    SurveysInRegionAsImportGCFMScriptInputs inputs = new SurveysInRegionAsImportGCFMScriptInputs();

    inputs.groupIdentifier  = request.getParameter("groupdesc");
    // groupdesc wins when present; groupname is only asserted, and so only required, when
    // groupdesc is absent.
    if(inputs.groupIdentifier!=null){
      inputs.stationGroup = service.getPs().getPsSitegroup().getSiteGroupByDescription(inputs.groupIdentifier);
      // The group's name is used as the station lookup key, and the resulting keys feed the
      // recent-surveys search.
      List<Object> sparam = service.getPs().getPsSite().getStationKeys(
          PsSiteSingleStationSearchKey.BY_STATIONID, inputs.stationGroup.getName());
      service.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_STATIONIDS_RECENT, sparam, inputs.surveys);
    }else{
      inputs.groupIdentifier  = request.assertString("groupname");
      inputs.stationGroup = service.getPs().getPsSitegroup().getSiteGroup(inputs.groupIdentifier);
      service.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, inputs.stationGroup.getName(), inputs.surveys);
    }
    
    // addobs is optional and stays false when missing.
    inputs.addObservations = request.getParameter("addobs", inputs.addObservations);

    String serviceID = service.getConfiguration().getGCServiceID();

    // Build GC URIs for the given surveys
    ArrayList<String> gcuris = new ArrayList<>();
    for( TrafficSurvey s : inputs.surveys ) {
      gcuris.add( GCFUriBuilderForTrafficServer.toSurveyURI( serviceID, s.getSurveyId(), inputs.addObservations ) );
    }

    GCFMScriptWriter writer = new GCFMScriptWriter( json );
    // The finally block closes the writer even if printing fails.
    try{
      String author = SurveysInYearAsImportGCFMScript.getAuthor(request);

      // The comment line reads, for example, "12 surveys with raw data in " followed by the
      // service id.
      writer.printTitleAndComment( inputs.stationGroup.getDescription(), inputs.surveys.size() + " surveys with raw data in " + serviceID, new GCFMTrafficServerVersionSupplier(), author );
      writer.printImportGCFs( gcuris, null );
    }finally{
      writer.close();
    }
  }

}
