/*
 * Serves a JSON list of surveys picked by a query type from the request, adds station details and,
 * on request, loaded file ids, then renders them as traffic-server properties or GeoJSON.
 * writeJSON picks a QueryTypeKey, which fills a TrafficSurveyList from the survey schedule store;
 * project ids starting with "mesc_" are sent to MESCProject instead. The list is then wrapped in K
 * and passed to kludgeLatLong, which fetches the matching stations and copies their location and
 * road details onto surveys through updateSurvey. When file counts are asked for,
 * AppendFilesToSurvey receives file lists keyed by survey id and stores their ids on the surveys.
 */
package com.wellalin.traffic.actions.download.json;

import bias.app.UserProfile;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.download.SurveysXMLDownload;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyCoordinateSourceEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiPredicate;

public class SurveysInProjectJSON extends TrafficServerJSONHandler {

  /**
   * Declares the inputs writeJSON reads; the defaults given here for qt (byprojectid) and cs
   * (fieldthenstation) are the same values writeJSON falls back to.
   */
  @Override
  protected void describe( JSONInputParamDescription result ) {
    result.setInfo( "Return all surveys in a project", JSONInputParamDescription.InputQueryType.surveys, false, true, "survey" );
    result.addInputParam( "qt", "Query type", QueryTypeKey.byprojectid.name() );
    result.addInputParam( "projectid", "Project ID (if qt = byprojectid)", null );
    result.addInputParam( "invoiceid", "Invoice ID (if qt = byinvoiceid)", null );
    result.addInputParam( "region", "Invoice ID (if qt = byregion)", null );
    result.addInputParam( "lat", "Latitude (if qt = byactivecoordinate)", null );
    result.addInputParam( "lng", "Longitude (if qt = byactivecoordinate)", null );
    result.addInputParam( "radiuskm", "Radius in km (if qt = byactivecoordinate)", null );
    result.addInputParam( "addfilecount", "Whether to add the number of files loaded for each survey", Boolean.FALSE );
    result.addInputParam( "cs", "Coordinate source", TrafficSurveyCoordinateSourceEnum.fieldthenstation.name() );
  };

  // note MESC query types below are treated as project Ids
  // (the client doesn't know the difference)... kludge
  enum MESCProject {
      
    /**
     * Surveys open for assignment; the search takes an empty parameter array.
     */
    mesc_schedopen {
      @Override
      public String getDescription( UserProfile up ) {
        return "Open for assignment";
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = new Object[ 0 ];
        ps.getSurveys( PsSurveySearchKey.BY_MESC_AVAILABLE, params, result );
      }
    },
    /**
     * Searches by the requesting user's name plus the SCHEDULED status id, in that order, for the
     * BY_MESC_ASSIGNED key.
     */
    mesc_sched {
      @Override
      public String getDescription( UserProfile up ) {
        return "Scheduled for " + up.getFullName();
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = {request.getUser().getName(), SurveyFieldStatus.SCHEDULED.getId() };
        ps.getSurveys( PsSurveySearchKey.BY_MESC_ASSIGNED, params, result );
      }
    },
    /**
     * Same search key and user as mesc_sched, but with the PLACED status id, so only the status
     * separates the two lists.
     */
    mesc_in_service {
      @Override
      public String getDescription( UserProfile up ) {
        return "Installed by " + up.getFullName();
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = {request.getUser().getName(), SurveyFieldStatus.PLACED.getId() };
        ps.getSurveys( PsSurveySearchKey.BY_MESC_ASSIGNED, params, result );
      }
    },
    /**
     * Surveys due for retrieval, found with no parameters.
     */
    mesc_time_ret {
      @Override
      public String getDescription( UserProfile up ) {
        return "Due for retrieval";
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = new Object[ 0 ];
        ps.getSurveys( PsSurveySearchKey.BY_MESC_TIME_TO_GET, params, result );
      }
    },
    mesc_allopen {
      @Override
      public String getDescription( UserProfile up ) {
        return "All currently open";
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = new Object[ 0 ];
        ps.getSurveys( PsSurveySearchKey.BY_MESC_ALLOPEN, params, result );
      }
    },
    mesc_allactive {
      @Override
      public String getDescription( UserProfile up ) {
        return "All currently active";
      }

      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception {
        Object[] params = new Object[ 0 ];
        ps.getSurveys( PsSurveySearchKey.BY_MESC_ALLACTIVE, params, result );
      }
    };
    /**
     * Builds a job-category site group named after the constant, so a client sending projectid
     * "mesc_sched" sees that same string as the project name; the description may include the
     * user's full name.
     */
    public final TrafficSurveyProject createProject( UserProfile up ) {
      SiteGroup sg = new SiteGroup();
      sg.setCategory( StationGroupCategory.job );
      sg.setName( this.name() );
      sg.setDescription( getDescription( up ) );
      return new TrafficSurveyProject( sg );
    }

    public abstract String getDescription( UserProfile up );

    public abstract void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, TrafficSurveyList result ) throws Exception;
  }

  /**
   * Each constant reads its own request parameters and fills the given list; byregion and
   * bygroupname hand the work to SurveysXMLDownload rather than passing psKey to the schedule
   * search.
   */
  enum QueryTypeKey {
    byprojectid( PsSurveySearchKey.BY_PROJECTID ) {
          @Override
          public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception {
            String projectid = request.assertString( "projectid" );
            // MESCProject.valueOf throws IllegalArgumentException when the id does not name a
            // constant, so "mesc_foo" fails the request instead of being looked up as an ordinary
            // project id.
            if( projectid.startsWith( "mesc_" ) ) {
              // its mesc... kludge... would be nice to generalise this... maybe
              MESCProject mesc = MESCProject.valueOf( projectid );
              mesc.getSurveys( request, ps, result );
            } else {
              ps.getSurveys( byprojectid.psKey, projectid, result );
            }
          }
    },
    byactivecoordinate( PsSurveySearchKey.BY_ACTIVECOORDINATE ) {
          @Override
          public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception {
            // Index order is the contract with the search: 0 latitude, 1 longitude, 2 radius in
            // kilometres; all three are required.
            double[] lat_long_radiuskm = new double[3];
            lat_long_radiuskm[0] = request.assertDouble( "lat" );
            lat_long_radiuskm[1] = request.assertDouble( "lng" );
            lat_long_radiuskm[2] = request.assertDouble( "radiuskm" );

            ps.getSurveys( QueryTypeKey.byactivecoordinate.psKey, lat_long_radiuskm, result );
          }
    },
    bydailyworkplan( PsSurveySearchKey.BY_FIELDTECH ) {
          @Override
          public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception {
            
            // Holds year, userid, month and date in that order; year and userid are required,
            // while month defaults to 0 and date to 1.
            Object[] user_date = new Object[4];

            user_date[0] = request.assertInt( "year" );
            user_date[1] = request.assertString( "userid" );
            user_date[2] = request.getParameter( "month", 0 );
            user_date[3] = request.getParameter( "date", 1 );

            ps.getSurveys( bydailyworkplan.psKey, user_date, result );
          }
    },
    byinvoiceid( PsSurveySearchKey.BY_INVOICEID ) {
    	@Override
    	public void getSurveys(BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result) throws Exception {
    	  String invoiceid = request.assertString("invoiceid");
    	  ps.getSurveys( byinvoiceid.psKey, invoiceid, result );
    	}
    	
    	
    },
    byregion( PsSurveySearchKey.BY_YEARMONTH_ETC ) {
      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception {      
        String groupDesc = request.assertString("groupdesc");
        // A missing year parameter means the current year.
        int year = request.getParameter("year", TimeUtils.currentYear() );

        // The group is found by description here; bygroupname below differs only in looking it up
        // by name from "groupname".
        SiteGroup region = psG.getSiteGroupByDescription(groupDesc);
        SurveysXMLDownload sd = new SurveysXMLDownload( request.getUser() );
        sd.getSurveysInRegionForYear(region, year, ps, result); 
      }

    },
    bygroupname( PsSurveySearchKey.BY_YEARMONTH_ETC ) {
      @Override
      public void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception {      
        String groupName  = request.assertString("groupname");
        int year = request.getParameter("year", TimeUtils.currentYear() );

        SiteGroup region = psG.getSiteGroup(groupName);
        SurveysXMLDownload sd = new SurveysXMLDownload( request.getUser() );
        sd.getSurveysInRegionForYear(region, year, ps, result); 
      }

    }            ;

    public abstract void getSurveys( BIASServletRequestWrapper request, PsSurveySchedule ps, PsSiteGroup psG, TrafficSurveyList result ) throws Exception;
    public final PsSurveySearchKey psKey;

    /**
     * Stores the search key each constant was declared with.
     */
    QueryTypeKey( PsSurveySearchKey key ) {
      psKey = key;
    }
  };

  /**
   * Query type, file-count flag and coordinate source are read leniently, then surveys are
   * fetched, enriched with stations, optionally given file ids and finally written in the
   * requested format.
   */
  @Override
  public void writeJSON( BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json ) throws Exception {
    QueryTypeKey queryType = QueryTypeKey.byprojectid;
    boolean addSurveyAnalysis = false;
    try {
      // A missing or unknown qt makes valueOf throw, which is swallowed, so byprojectid stays in
      // force.
      queryType = QueryTypeKey.valueOf( request.getParameter( "qt" ) );
    } catch( Exception e ) {
    }
    try {
      // A missing or malformed addfilecount leaves file counting off.
      addSurveyAnalysis = request.assertBoolean( "addfilecount" );
    } catch( Exception e ) {
    }

    TrafficSurveyCoordinateSourceEnum sourceOfCoordinate = TrafficSurveyCoordinateSourceEnum.fieldthenstation;
    try {
      // An absent or unknown cs keeps fieldthenstation.
      sourceOfCoordinate = TrafficSurveyCoordinateSourceEnum.valueOf( request.getParameter( "cs" ) );
    } catch( Exception e ) {
    }
    
    TrafficSurveyList surveys = new TrafficSurveyList();

    // Failures in the query itself are not caught and end the request.
    queryType.getSurveys( request, service.getPs().getPsSurveySchedule(), service.getPs().getPsSitegroup(), surveys );
    
    try{
      // station details are optional - drop out if they can't be added
      kludgeLatLong( new K(surveys), service.getPs().getPsSite(), service.getPs().getPsSitegroup() );
    }
    catch(Exception e) {   }

    // Files are attached after the station step so both kinds of detail are on the surveys before
    // formatting.
    if( addSurveyAnalysis ) {
      AppendFilesToSurvey appendFilesToSurvey = new AppendFilesToSurvey( surveys );
      service.getPs().getPsFileControl().getFilesBySurveyIds( surveys.toSurveyIds(), appendFilesToSurvey );
    }

    Object result = null;
    // Only trafficserver and geojson build a result; any other format leaves result null, and null
    // is what gets written.
    switch( outputFormat ) {
      case trafficserver:
        result = StationFinderJSON.toSurveyProperties_Crappy( surveys );
        break;
      case geojson:
        result = StationFinderJSON.toSurveyProperties_GEOJSON( surveys, sourceOfCoordinate );
        break;
    }
    json.writeObject( result );
  }

  /**
   * Callback for getFilesBySurveyIds: for each survey id and its file list it stores the file ids
   * on that survey and returns true on every call.
   */
  static class AppendFilesToSurvey implements BiPredicate<Integer, TrafficDataFileList> {

    private final TrafficSurveyList surveys;

    public AppendFilesToSurvey( TrafficSurveyList surveys ) {
      this.surveys = surveys;
    }

    @Override
    public boolean test( Integer ID, TrafficDataFileList files ) {
      TrafficSurvey survey = surveys.getSurveyById( ID );
      survey.setLoadedFileIDs( files.getIds() );
      return true;
    }
  }

  /**
   * Gathers distinct station ids, loads those stations in one BY_STATIONIDLIST search, attaches
   * primary regions when psG is given, then pushes each station back onto matching surveys;
   * nothing happens when there are no ids or psS is null.
   */
  public static void kludgeLatLong( TrafficSurveyList.KludgeLatLong surveys, PsSite psS, PsSiteGroup psG ) throws Exception {
    // Add station location and details to the surveys
    // that have station ID attached
    List<String> stationIDs = surveys.getStationIDs();
    if( stationIDs.size() > 0 && psS != null ) {
      // The station search takes a String array, so the list is copied into one of the same size.
      String[] stations = new String[stationIDs.size()];
      stationIDs.toArray( stations );
      StationList s = new StationList();
      psS.getStations( PsSiteSearchKey.BY_STATIONIDLIST, stations, surveys.getExtendedProperties(), surveys.getLocationData(), -1, s );
      
      if(psG != null) // may not need the region
        psG.attachPrimaryRegions( s );
      
      for( TrafficMonitoringStation stn : s ) {
        surveys.setLatLongForStationID( stn );
      }
    }
  }

  /**
   * Copies latitude and longitude with height 0 and the station's descriptive fields onto the
   * survey; speed and direction come from the first position only, and lanes is the position
   * count, so a station with 3 positions gives lanes 3 and position 0's speed.
   */
  public static void updateSurvey( TrafficSurvey ts, TrafficMonitoringStation station ) {
    double[] ll = station.getLatLng();
    ts.setLocation( ll[0], ll[1], 0 );
    ts.stationInfo.road = station.getRoad();
    ts.stationInfo.route = station.getPostedRouteNumber();
    ts.stationInfo.lrsid = station.getLRSId();
    ts.stationInfo.lrsdfokm = station.getLRSDFO();
    ts.stationInfo.exitno = station.getExitNumber();
    ts.stationInfo.city = station.getCity();
    ts.stationInfo.description = station.getDescription();
    ts.stationInfo.primaryRegion = station.getPrimaryRegionName();

    // With no positions, speed, direction and lanes on the survey are left as they were.
    if( station.size() > 0 ) {
      ts.stationInfo.speedKph = station.getPosition( 0 ).getSpeed();
      ts.stationInfo.direction = station.getPosition( 0 ).getDirection( true );
      ts.stationInfo.lanes = station.size();
    }
  }

  /**
   * Adapter over any iterable of surveys; both flag methods return true, so kludgeLatLong always
   * requests extended properties and location data.
   */
  public static class K implements TrafficSurveyList.KludgeLatLong{
    private Iterable<? extends TrafficSurvey> parent;
    
    protected K(Iterable<? extends TrafficSurvey> tsl){
      parent = tsl;
    }
    

    @Override
    public List<String> getStationIDs() {
      // The set drops duplicates, so two surveys at the same station give one id; the returned
      // order follows the HashSet and is not fixed.
      HashSet<String> stationIDs = new HashSet<>();
      for( TrafficSurvey survey : parent ) {
        stationIDs.add( survey.getStationId() );
      }
      ArrayList<String> result = new ArrayList<>();
      result.addAll( stationIDs );
      return result;
    }

    @Override
    public List<String> getStationIDsWithNoLatLong() {
      // Only surveys whose latLongHeight is not yet set contribute, again deduplicated.
      HashSet<String> stationIDs = new HashSet<>();
      for( TrafficSurvey survey : parent ) {
        if( !survey.stationInfo.latLongHeight.isSet() ) {
          stationIDs.add( survey.getStationId() );
        }
      }
      ArrayList<String> result = new ArrayList<>();
      result.addAll( stationIDs );
      return result;
    }
    
    @Override
    public boolean getLocationData(){
      return true;
    }
    
    @Override
    public boolean getExtendedProperties(){
      return true;
    }

    @Override
    public void setLatLongForStationID( TrafficMonitoringStation station ) {
      // Every survey whose station id matches, ignoring case, is updated, so surveys sharing a
      // station all get its details.
      for( TrafficSurvey ts : parent ) {
        // The match ignores case, so "abc1" and "ABC1" refer to the same station.
        if( ts.getStationId().equalsIgnoreCase( station.getClientID() ) ) {
          updateSurvey( ts, station );
        }
      }
    }
        
  }

}
