/*
 * Runs Station Finder searches for traffic monitoring stations and builds up the user's result
 * list across searches. A static entry point creates the helper and reads the search choices into
 * UIFormParameters from a request, a key/value map or a stored query. It then gets the result
 * group, cleared unless appending, and calls exec, which removes any ticked stations and
 * dispatches on the search type to one populate method. Each populate method fetches a
 * StationList, sometimes through a FilteredStationList that applies ByStationGroupFiltering. It
 * hands the list to the StationRecordCache chosen in the constructor: the user's private station
 * group when a user is given, otherwise a list held in memory by this helper. The privateGroup
 * field has to be assigned before exec, toList or toStationIDs run, because the database-backed
 * cache writes into that group by name and those getters read it.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RecognizedStructureType;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.ShapeType;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsIntersections;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerFeatureParser;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.ixnovia.io.StringTool;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 This class does a station search by whatever search criteria is 
  requested by the station finder.

  The user's final station list is compiled by starting with a blank list and adding, 
  removing and adding more stations. The list is kept in the user's private
  station group, or in memory when there is no user.
  
  @see com.wellalin.traffic.ps.PsSite
*/
public class SiteFinderHelper
{
    /**
     The key for the _sites form field
     */
    public static final String KEY_SITEIDS = "_sites";
    
    /**
     * Source of the persistence objects below and of the configuration and customization factory
     * used by the structure and group searches.
     */
    private WimnetServiceImpl          service;    
    private PsSurveySchedule           psSurvey;   
    private PsSite                     psStation; 
    private PsIntersections            psIntersections;
    private PsSiteGroup                psStationGroup;
    /**
     * Destination of every populate method's results; the constructor picks the implementation
     * once, so one helper never mixes database and in-memory storage.
     */
    private StationRecordCache         psStationGroupCache;
    /**
     * Set only by the static entry points; the constructor leaves it null, and execFromStoredQuery
     * never assigns it.
     */
    private UIFormParameters           params=null;
    /**
     * Result group for this helper; PrivateStationGroupCache.add reads its name, so it must be set
     * before any populate method runs.
     */
    private SiteGroup                  privateGroup;
    private User                       user;
    
    /**
     * Holds the count returned by the last populate method, which for most searches is the size of
     * the fetched list before it is merged into the cache, so it can differ from toList().size().
     */
    private int    LAST_RESULT_SIZE  =0;
    /**
     * @return how many results are obtained for the last query
     */
    public int getLastQueryResultSize()
    {
      return LAST_RESULT_SIZE;
    }
    
    /**
     * Only caches references to the persistence objects; no query runs here and privateGroup stays
     * unset.
     */
    public SiteFinderHelper(final User _user, WimnetServiceImpl s)
    {
      this.user = _user;      
      service = s;
      psSurvey = s.getPs().getPsSurveySchedule();
      psStation = s.getPs().getPsSite();
      psIntersections = s.getPs().getPsIntersections();
      psStationGroup = s.getPs().getPsSitegroup();
      // A null user gets an in-memory list that lives only as long as this helper, so results do
      // not carry over to another request.
      psStationGroupCache = (_user!=null) ? new PrivateStationGroupCache(_user, s) : new InMemoryCache();
    }
    
    /**
     Runs a single query and returns the object that runs the query
     @param appendOrReplace true to append
     @param propName the search type key, e.g. "bystationid" or "bycentroid"
     @param byStationValue the value passed to the query
     */
    public static SiteFinderHelper execByProperty(final boolean appendOrReplace, 
      final String propName, final String byStationValue, 
      final User user) throws Exception
    {
      // Builds parameters without a request: init is skipped, so only the fields set on the next
      // lines differ from the defaults.
      SiteFinderHelper sfh = new SiteFinderHelper(user, WimnetWebHelper.getWimnetService());      
      sfh.params = new UIFormParameters(null, user);
      sfh.params.appendOrStartOver = appendOrReplace;
      // No radius or DFO bounds are passed, so for lrs_id both DFO ends become -1 and
      // populateByLRSID keeps every match.
      sfh.params.setKeySearchByStationPropertyParams(
         propName, byStationValue, null,null,null, UnitFormatter.create(user));
      // Clears the group when not appending: appendOrReplace false gives clearFirst true, so the
      // result holds only this query's stations.
      sfh.privateGroup = sfh.getOrCreatePrivateGroup( sfh.params.getAppendOrStartOver() == false );
      sfh.exec(sfh.params, sfh.privateGroup.getName());
      return sfh;
    }

    // execnew runs the submitted form, execquery re-runs a stored query on a cleared list
    public static enum SFExecuteType {
      execnew, execquery;
	  /**
	   * A null exectype means a normal form submission; any other text goes through valueOf, which
	   * throws IllegalArgumentException for names other than execnew and execquery.
	   */
	  public static SFExecuteType fromParam(String param)   	  {
		  if(param==null) return execnew;
		  return SFExecuteType.valueOf(param);
	  }
    }
    
    public static SiteFinderHelper exec(BIASServletRequestWrapper request, User user) throws Exception
    {
      SiteFinderHelper sfh = new SiteFinderHelper(user, WimnetWebHelper.getWimnetService());
	  
      SFExecuteType execType = SFExecuteType.fromParam(request.getParameter("exectype"));
      // A stored query always starts from a cleared group, whatever its saved append setting says.
      if(execType==SFExecuteType.execquery) {
        String queryID = request.getParameter("queryid");
        StationFinderStoredQuery sfsq = StationFinderStoredQuery.loadFromID(queryID);
        sfh.params = sfsq.params;
        sfh.privateGroup = sfh.getOrCreatePrivateGroup(true);
      } else {
        sfh.params = new UIFormParameters(request, user);        
        // Parsing the form first matters, because the append checkbox it reads decides whether the
        // group is cleared.
        sfh.privateGroup = sfh.getOrCreatePrivateGroup( sfh.params.getAppendOrStartOver() == false );
      }
      
      sfh.exec(sfh.params, sfh.privateGroup.getName());
      return sfh;
    }

    /**
     * Leaves params null, so getUIFormParameters returns null on the helper returned here.
     */
    public static SiteFinderHelper execFromStoredQuery(User user, String queryID) throws Exception
    {
      StationFinderStoredQuery sfsq = StationFinderStoredQuery.loadFromID(queryID);
      SiteFinderHelper sfh = new SiteFinderHelper(user, WimnetWebHelper.getWimnetService());      
      sfh.privateGroup = sfh.getOrCreatePrivateGroup(true);
      sfh.exec(sfsq.params, sfh.privateGroup.getName());
      return sfh;
    }
    
    /**
     Executes the site finder query
     */
    public void exec(UIFormParameters userSelection, String privateGrpName) throws Exception
    {
      // The caller must already have created the group named privateGrpName; this method only
      // removes from it and adds to it.
      int result = 0;
      // Ticked stations are removed only when appending; when starting over, the group was already
      // cleared by getOrCreatePrivateGroup.
      if (userSelection.getAppendOrStartOver())
      {
        int[] siteids = userSelection.getStationsToRemoveAsInt();
        if (siteids.length > 0)
          psStationGroupCache.remove(siteids, privateGrpName);
      }
      // Taken from the table display choice, e.g. display_upto10000 gives 10000 and always_display
      // gives Integer.MAX_VALUE; only some populate methods pass it on to the query.
      int maxResults = userSelection.getTableDisplayOption().maxDisplay;
      // Types without a case (none, removeselected, publications) fall to default and leave the
      // count at 0, so removeselected only performs the removal above.
      switch (userSelection.getSearchType())
      {

        case stationids:
          result = populateByStationID(userSelection.getByStationValue(),userSelection.addLocations);
          break;

        case stationidstartingwith:
          result = populateBySearchKey(PsSiteSearchKey.BY_STATIONIDSTARTINGWITH,
                userSelection.getByStationValue(), maxResults);
          break;

        case stationidendingwith:

          result = populateBySearchKey(PsSiteSearchKey.BY_STATIONIDENDINGWITH,
                 userSelection.getByStationValue(), maxResults);
          break;

        case parentstationid:
          result = populateByParentStation(userSelection.getByStationValue());
          break;
          
        case allparents:
          result = populateByAllParents();
          break;
          
        case archived:
          result = populateByArchived();
          break;

        case locationid:
          result = populateByLocationClientId(userSelection.getByStationValue());
          break;
          
        case tmgstationid:
          // select stations with the given tmg station id
          result = populateByTMGStationID(userSelection.getByStationValue());
          break;

        // Both look up stations by the property key that getByStationProperty returns for the
        // chosen type.
        case ltppid:
        case cameraid:
          result = populatePropertyMatches(userSelection.getByStationProperty(), userSelection.getByStationValue(), maxResults);
          break;

        case lrs_id:
          result = populateByLRSID(userSelection.getByStationValue(), userSelection.getDFO());
          break;

        case lrs_idstartingwith:
          result = populateBySearchKey(PsSiteSearchKey.BY_LRSIDSTARTINGWITH, userSelection.getByStationValue(), maxResults);
          break;

        case roadnumber:
          result = populateBySearchKey(PsSiteSearchKey.BY_ROUTE, userSelection.getByStationValue(), maxResults);
          break;

        case roadnumberstartingwith:
          result = populateBySearchKey(PsSiteSearchKey.BY_ROUTESTARTINGWITH, userSelection.getByStationValue(), maxResults);
          break;

        case roadnumberendingwith:
          result = populateBySearchKey(PsSiteSearchKey.BY_ROUTEENDINGWITH, userSelection.getByStationValue(), maxResults);
          break;

        case roadname:
          result = populateBySearchKey(PsSiteSearchKey.BY_ROADNAME, userSelection.getByStationValue(), maxResults);
          break;

        case roadnamecontains:
          result = populateBySearchKey(PsSiteSearchKey.BY_ROADNAMECONTAINS, userSelection.getByStationValue(), maxResults);
          break;

        case descriptionstarts:
          result = populateBySearchKey(PsSiteSearchKey.BY_DESCRIPTIONSTARTINGWITH,
              userSelection.getByStationValue(), maxResults);
          break;

        case descriptionends:
          result = populateBySearchKey(PsSiteSearchKey.BY_DESCRIPTIONENDINGWITH,
              userSelection.getByStationValue(), maxResults);
          break;

        case descriptioncontains:

          result = populateBySearchKey(PsSiteSearchKey.BY_DESCRIPTIONCONTAINS,
              userSelection.getByStationValue(), maxResults);
          break;

        case exitno:
          result = populateBySearchKey(PsSiteSearchKey.BY_EXITNUMBER,
              userSelection.getByStationValue(), maxResults);
          break;

        case lanepurpose:
          result = populateBySearchKey(PsSiteSearchKey.BY_HASLANEPURPOSE,
              userSelection.getByStationValue(), maxResults);
          break;

        case locationcount:
          // Integer.parseInt throws NumberFormatException for blank or non-numeric input, and the
          // exception leaves exec before anything is added.
          result = populateByLocationCount(Integer.parseInt(userSelection.getByStationValue()));
          break;

        case directioncount:
          result = populateByDirectionCount(Integer.parseInt(userSelection.getByStationValue()));
          break;

        case city:
          result = populateBySearchKey(PsSiteSearchKey.BY_CITY, userSelection.getByStationValue(), maxResults);
          break;

        case intersections:
          result = populateByIntersection(maxResults);
          break;

        case classifications:
          // value should be classification method INT_VALUE
          result = populateByClassification(userSelection.getByStationValue(),maxResults);
          break;

        case year:
          result = populateBySearchKey(PsSiteSearchKey.BY_YEAR, userSelection.getByStationValue(), maxResults);
          break;

        case surveydeviceid:
          result = populateBySurveySearchKey(PsSurveySearchKey.BY_DEVICEID,
              userSelection.getByStationValue());
          break;

        case surveyprojectid:
          result = populateBySurveySearchKey(PsSurveySearchKey.BY_PROJECTID,
              userSelection.getByStationValue());
          break;

        case proximity:
          // The centroid searches pass activeStatus 0, meaning active and archived stations both
          // qualify.
          result = populateByCentroidStation(userSelection.getByStationValue(),
              userSelection.getCentroidRadiusKm(), userSelection.getRFC(), userSelection.getMonitoringType(),0, maxResults);
          break;

        case serialnumber:
          result = populatePropertyMatches(userSelection.getByStationProperty(), userSelection.getByStationValue(), 
            maxResults);
          break;

        case latlng:
          result = populateByCentroidCoordinate(userSelection.getByStationValue(),
             userSelection.getCentroidRadiusKm(), userSelection.getRFC(), 
             userSelection.getMonitoringType(),0, maxResults);
          break;

        case structureid:
          // The structure type description holds the numeric criteria ID that
          // populateByStructureType parses with Integer.parseInt.
          result = populateByStructureType(userSelection.getStructureTypeDesc(),
                  userSelection.getByStationValue(),
                  userSelection.getCentroidRadiusKm(),
                  userSelection.getRFC(), userSelection.getMonitoringType(),0, maxResults);
          break;
          
        case monitype:
        {
          // Each group search builds a fresh StationIdentification, because the filter decodes
          // every station ID into it and would otherwise share that decoded state.
          StationIdentification sid = service.getApplicationCustomizationFactory().newStationIdentification();
          RegionalHierarchy hierarchy = service.getApplicationCustomizationFactory().getRegionalHierarchy();

          ByStationGroupFiltering filter = new ByStationGroupFiltering(userSelection, hierarchy, sid);
        
          // Uses the primary group when one is chosen, otherwise the other group, otherwise null.
          result = populateByMonitype(userSelection.getMostImportantStationGroupSelected(), filter);
        }
        break;

        case allstations:
        {
          StationIdentification sid = service.getApplicationCustomizationFactory().newStationIdentification();
          RegionalHierarchy hierarchy = service.getApplicationCustomizationFactory().getRegionalHierarchy();

          ByStationGroupFiltering filter = new ByStationGroupFiltering(userSelection, hierarchy, sid);
        
          // Reached when no group was picked but a filter criterion was set; every station is
          // fetched and then narrowed by the filter.
          result = populateByStatewide(filter);
        }
        break;

        case stationgroup:
        {
          StationIdentification sid = service.getApplicationCustomizationFactory().newStationIdentification();
          RegionalHierarchy hierarchy = service.getApplicationCustomizationFactory().getRegionalHierarchy();
            
          ByStationGroupFiltering filter = new ByStationGroupFiltering(userSelection, hierarchy, sid);
          // Passes one or two group names; stations must belong to all of them.
          result = populateByGroups_Intersection(userSelection.getStationGroups(), filter);
        }
        break;

        case stationgroup_parent:
        {
          StationIdentification sid = service.getApplicationCustomizationFactory().newStationIdentification();
          RegionalHierarchy hierarchy = service.getApplicationCustomizationFactory().getRegionalHierarchy();
            
          ByStationGroupFiltering filter = new ByStationGroupFiltering(userSelection, hierarchy, sid);

          // The primary group was recognised as a region under a district, so the district's
          // regions are united and the other group narrows the result.
          result = populateByGroupsParent(userSelection.getParentStationGroup(), 
              userSelection.getOtherStationGroupName(), filter);
        }
        break;
          
        default: {}
      }
      // Recorded only after the switch completes; an exception from a populate method leaves the
      // previous count in place.
      LAST_RESULT_SIZE = result;
    }

    public SiteGroup getOrCreatePrivateGroup(boolean clearFirst) throws Exception
    {
      // Delegates to the cache, whose group and clearing behaviour depend on whether a user was
      // given.
      return psStationGroupCache.getOrCreatePrivateGroup( clearFirst );
    }
    
    /** Returns the name of the group where last Station Finder query results
        are added to
        */
    public String getPrivateStationGroupName() {
      // Throws NullPointerException when no static entry point or caller has assigned
      // privateGroup.
      return privateGroup.getName();
    }
    
    public SiteGroup _getPrivateStationGroup() {
      return privateGroup;
    }
    
    /** Returns the UIFormParameters selections used by this helper object*/
    public UIFormParameters getUIFormParameters()
    {
      return params;
    }

    /**
     Returns the list of output fields included in the generated station list
     */
    public static List<StationLAFRec.FieldNameEnum> getOutputFields(User user, boolean addGIS)
          throws Exception
    {
      // The five base fields come first in a fixed order; the three GIS fields are appended only
      // when addGIS is true.
      List<StationLAFRec.FieldNameEnum> fields = new ArrayList<StationLAFRec.FieldNameEnum>();
      fields.add(StationLAFRec.FieldNameEnum.road);
      fields.add(StationLAFRec.FieldNameEnum.routeid);
      fields.add(StationLAFRec.FieldNameEnum.rfc);
      fields.add(StationLAFRec.FieldNameEnum.city);
      fields.add(StationLAFRec.FieldNameEnum.desc);
      if (addGIS)
      {
        fields.add(StationLAFRec.FieldNameEnum.tmg_25);
        fields.add(StationLAFRec.FieldNameEnum.tmg_26);
        fields.add(StationLAFRec.FieldNameEnum.lrssectionlen);
      }
      return fields;
    }

    /** Returns the query result presented as a StationList object*/
    public StationList toList()
    {
      // Reads the accumulated result from the cache, not only the last query's matches.
      return psStationGroupCache.get(getPrivateStationGroupName());
    }
    /** Returns the query result presented as a list of station IDs*/
    public List<String> toStationIDs()
    {
      return psStationGroupCache.getStationIDs(getPrivateStationGroupName());
    }

    /**
     * A null value adds nothing and returns 0 without a query; otherwise the lookup runs with a
     * limit argument of -1 and every match is added.
     */
    private int populateBySearchKey(PsSiteSearchKey key, String value, int maxResults) throws Exception
    {
      if (value == null)
        return 0;
      StationList newValues = new StationList();
      psStation.getStations(key, value, false, false,-1, newValues);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }

    /**
     * Without a property name no query runs and 0 is returned; the count is the one reported by
     * getStationsWithProperty, not the list size.
     */
    private int populatePropertyMatches(String name, String value, int maxResults) throws Exception
    {
      int result = 0;
      if (name != null)
      {
        StationList filter = new StationList();
        result = psStation.getStationsWithProperty(name, value, true, filter);
        psStationGroupCache.add(filter);
      }
        return result;
    }
    /**
     split by , or space, and TRIM around values
     e.g.
     "   3008, 3009,  3010" 
     */
    private String[] parseTrim(String ids)
    {
      // A comma takes precedence over a space, so "3008, 3009 3010" splits into "3008" and "3009
      // 3010"; input with neither gives one item.
      String[] result = null;
      if (ids.indexOf(',') > -1)
        result = StringTool.split(ids, ',');
      else
      if (ids.indexOf(' ') > -1)
        result = StringTool.split(ids, ' ');
      else
        result = new String[] {ids};
      // Trimming each piece lets "3008, 3009" produce "3008" and "3009".
      for (int i = 0; i < result.length; i++)
        result[i] = result[i].trim();
      return result;
    }

    /**
     * Returns a STATIONLIST of TrafficMonitoringStation objects. 
     * If ID values passed is a list separated by SPACES or COMMAS
     * with more than three values and the searchBy key is BY_STATIONID,
     * then the list of stations will be retrieved in a single query.
     * Otherwise each ID is looked up on its own.
     */
    private StationList getSiteIDs(PsSiteSingleStationSearchKey searchBy, String IDs, boolean attachLocations) throws Exception
    {
      StationList result = new StationList();
      
      if (IDs == null)
        return result;
      String[] items = parseTrim(IDs);
      // More than three station IDs are fetched in one list query: four IDs make one query, three
      // IDs make three single lookups.
      if (searchBy==PsSiteSingleStationSearchKey.BY_STATIONID && items.length > 3)
      {
        psStation.getStations(PsSiteSearchKey.BY_STATIONIDLIST, items, true, attachLocations, -1, result);
        return result;
      }
      for (String ID : items)
      {
        // A failed lookup for one ID is dropped silently, so unknown IDs are skipped and the rest
        // are still returned.
        try 
        {
          TrafficMonitoringStation spn = psStation.getStation(searchBy, ID, attachLocations);
          result.add(spn);
        }
        catch (Exception e) {}
      }
      return result;
    }
    
    /**
     * An empty lookup returns 0 before the cache is touched.
     */
    private int populateByStationID(String stationIds, boolean attachLocations) throws Exception
    {
      StationList siteids = getSiteIDs(PsSiteSingleStationSearchKey.BY_STATIONID, stationIds, attachLocations);
      if (siteids.size() == 0)
        return 0;
      psStationGroupCache.add(siteids);
      return siteids.size();
    }

    /**
     * A blank or null value searches for every station that has a TMG ID; otherwise each given ID
     * is looked up alone, since the list query applies only to BY_STATIONID.
     */
    private int populateByTMGStationID(String tmgStationIds) throws Exception
    {
      // if blank, then return stations that have a TMG ID
      // if not blank, then look up each given TMG ID
      if (tmgStationIds == null)
          tmgStationIds = "";
      tmgStationIds = tmgStationIds.trim();
      if(tmgStationIds.length() == 0) {
          return populateBySearchKey(PsSiteSearchKey.BY_WITHTMGID, tmgStationIds,-1);
      } else {
          StationList siteids = getSiteIDs(PsSiteSingleStationSearchKey.BY_TMGID, tmgStationIds, false);
          if (siteids.size() == 0)
            return 0;
          psStationGroupCache.add(siteids);
          return siteids.size();
      }
    }

    /**
     * @param count number of locations at station
     */
    private int populateByLocationCount(int count) throws Exception
    {
      // The count was parsed in exec and is turned back into text because the search-key lookup
      // takes a string value.
      return populateBySearchKey(PsSiteSearchKey.BY_NUMLOCATIONS, 
               Integer.toString(count),-1);
    }

    /**
     * @param count number of directions at station
     */
    public int populateByDirectionCount(int count) throws Exception
    {
      return populateBySearchKey(PsSiteSearchKey.BY_NUMTODIRECTIONS,
               Integer.toString(count),-1);
    }

    /**
     * dfoStartEnd must hold two entries; getDFO supplies them.
     */
    private int populateByLRSID(String lrsIDs, double[] dfoStartEnd) throws Exception
    {
      if (lrsIDs == null)
        return 0;
      StationList siteids = new StationList();
      
      String[] items = parseTrim(lrsIDs);
      // All IDs collect into one list; a failed query for one ID is skipped and the others still
      // contribute.
      for (String lrsId : items)
      {
        try
          {
          psStation.getStations(PsSiteSearchKey.BY_LRSID, lrsId,
                false, false,-1, siteids);
        }
        catch (Exception e) {}
      }
      // A negative start disables the DFO range; the range keeps start <= DFO < end, and a
      // negative end leaves the upper side open.
      if (dfoStartEnd[0]>=0)
      {
        StationList filteredList = new StationList();
        for (TrafficMonitoringStation stn : siteids)
        {
          // With bounds 2.0 and 5.0 a station at 2.0 is kept and one at 5.0 is dropped; with a
          // start of 2.0 and an end of -1 every station from 2.0 up is kept.
          if (stn.getLRSDFO() >= dfoStartEnd[0] && (dfoStartEnd[1] < 0 || stn.getLRSDFO()< dfoStartEnd[1]))
            filteredList.add(stn);
        }
        siteids = filteredList;
      }
        
      psStationGroupCache.add( siteids);
      return siteids.size();
    }
    
    /**
     * The ID goes to the query unchanged, including null.
     */
    private int populateByParentStation(String stationId) throws Exception
    {
      StationList newValues = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_PARENTID, stationId, false, false,-1, newValues);
      psStationGroupCache.add( newValues);
      return newValues.size();
    }
    
    private int populateByAllParents() throws Exception
    {
      StationList newValues = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_ALLPARENTS, null, 
           false, false,-1, newValues);
      psStationGroupCache.add( newValues);
      return newValues.size();
    }
    
    private int populateByArchived() throws Exception
    {
      StationList newValues = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_ARCHIVED, null, 
           false, false,-1, newValues);
      psStationGroupCache.add( newValues);
      return newValues.size();
    }
    
    /**
     * Combines the station owning the location with the stations referencing it as a virtual
     * location.
     */
    private int populateByLocationClientId(String locationClientId) throws Exception
    {
      StationList matchingIds = new StationList();
      
      // 1. find by location client ID
      try{
          // All three steps sit in one try block: if the owner lookup fails nothing is added, and
          // if only the virtual lookup fails the first station is kept.
          LoggingPosition lp = psStation.getLoggingPositionFromOwnerId(locationClientId);
          TrafficMonitoringStation spn = psStation.getStation(PsSiteSingleStationSearchKey.BY_LOCID, 
              lp.getId(), false);
          matchingIds.add(spn);
          
          // 2. find by VIRTUALLOCID
          StationList newValues = new StationList();
          psStation.getStations(PsSiteSearchKey.BY_VIRTUALLOCID,
              lp.getId(), false, false, -1, newValues);
          for (int i=0; i<newValues.size(); i++) {
              spn = newValues.get(i);
              matchingIds.add(spn);
          }
      }
      catch (Exception e) {
      }
      
      // 3. combined
      psStationGroupCache.add( matchingIds );
      return matchingIds.size();
    }
    
    /**
     * Finds the stations of a group with the method of counting
     * given by the filter
     */
    private int populateByMonitype(String stationGroup, ByStationGroupFiltering filter) throws Exception
    {
      // The device type is passed to the query and is also checked again by the filter, together
      // with the other filter fields.
      StationList newValues = new FilteredStationList(filter);
      psStation.getStationsWithDeviceTypeId(
          stationGroup, filter.filterFields.moniType, false ,false, -1, newValues);
      psStationGroupCache.add( newValues );
      return newValues.size();
    }

    private int populateBySurveySearchKey(PsSurveySearchKey key, 
      String value) throws Exception
    {
      TrafficSurveyList surveys = new TrafficSurveyList();
      psSurvey.getSurveys(key, value, surveys);
      if (surveys.size()==0)
        return 0;
      // Several surveys at one station collapse into one ID through the set, so each station is
      // requested once.
      HashSet<String> sids = surveys.toStationIds();
      String[] stationIds = new String[sids.size()];
      sids.toArray(stationIds);
      
      StationList matchingIds = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_STATIONIDLIST, stationIds, false, false,-1, matchingIds);
      psStationGroupCache.add( matchingIds);
      
      return matchingIds.size();
    }

    /**
     Populate the list with every station in the system matching filter parameters
     @param filter A filter for stations
     */
    private int populateByStatewide(ByStationGroupFiltering filter)
        throws Exception
    {
      // Every station is requested and the filtered list keeps only those passing the filter.
      StationList newValues = new FilteredStationList(filter);
      psStation.getStations(PsSiteSearchKey.ALL,
                     null, false, false,-1, newValues);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }
        
    /**
     @param filter a filter for stations, can't be null
     */
    private int populateByGroups_Intersection(String[] stationGroups, 
       ByStationGroupFiltering filter) throws Exception
    {
      // add the stations that are in all of the given groups
      if (stationGroups!=null && stationGroups.length > 0)
      {
        StationList newValues = new FilteredStationList(filter);
        psStation
          .getStations(PsSiteSearchKey.BY_STATIONGROUPS_INTERSECTION
          , stationGroups, false, false, -1, newValues);
        psStationGroupCache.add(newValues);
        return newValues.size();
      }
      return 0;
    }

  /**
   * Group-search criteria; -1, 0 or null mean a criterion is not set.
   */
  public static class ByStationGroupFilterFields
  {
    public int roadFC = -1; 
    public String routeId = null;
    public String city = null;
    public int moniType = -1;
    public int activeStatus = 0; // 1=must be active, 2=must be inactive, 0=either
    // The filter for station segment length in kilometers.
    // -1 - unspecified.
    public final double[] segmentLengthBetweenKm = new double[] {-1,-1};
    public int hasLRSIDCode = -1; // -1 - unspecified, 0=must have, 1=must not have

    /**
     * init uses this to turn a search with no group into allstations; e.g. only roadclass 3 chosen
     * gives true.
     */
    public boolean isFiltered()
    {
      // Segment length and the LRS ID flag count as filters too.
      return roadFC > -1 || routeId != null || city != null || moniType > -1 
          || activeStatus > 0 || stationIdFields != null
          || segmentLengthBetweenKm[0] > -1 || segmentLengthBetweenKm[1] > -1 || hasLRSIDCode > -1;
    }
        
    /**
     * Array contents are copied element by element because both arrays are final, but
     * stationIdFields is shared by reference, so both copies point at the same field objects.
     */
    public void copyFrom( final ByStationGroupFilterFields source )
    {
      roadFC = source.roadFC;
      routeId = source.routeId;
      city = source.city;
      moniType = source.moniType;
      activeStatus = source.activeStatus;
      segmentLengthBetweenKm[0] = source.segmentLengthBetweenKm[0];
      segmentLengthBetweenKm[1] = source.segmentLengthBetweenKm[1];
      hasLRSIDCode = source.hasLRSIDCode;
      stationIdFields = source.stationIdFields;
      for( int i = 0; i < sisRawValues.length; i++ )
        sisRawValues[i] =source.sisRawValues[i];
    }

    // If null then disabled.
    public StationIdentification.StationIdentificationField[] stationIdFields;
    /**
     * init writes one raw value per station-ID field position, so it holds at most twenty of them.
     */
    private final String[]                                   sisRawValues =
            new String[20];

  }

    /**
     * An inner class, so it is created through a SiteFinderHelper instance.
     */
    class ByStationGroupFiltering
    {
      public ByStationGroupFiltering(UIFormParameters userSelection, 
        RegionalHierarchy hierarchy, StationIdentification sid)
      {
        // Copying keeps later changes to the form's fields from altering this filter, apart from
        // the shared stationIdFields array.
        this.filterFields.copyFrom( userSelection.filterFields );
        this.hierarchy = hierarchy;
        this.sid = sid;
      }
        
      public final ByStationGroupFilterFields filterFields = new ByStationGroupFilterFields();

      public RegionalHierarchy hierarchy;
      public StationIdentification sid;
        
      /**
       * Set only by populateByGroupsParent; null means no membership check.
       */
      public StationList otherGroup;
      
      /**
       * Checks run in order and the first failing criterion rejects the station; e.g. roadFC 3
       * rejects a class-2 station before its city is compared.
       */
      private boolean filter(TrafficMonitoringStation spn)
      {
        boolean result = true;
        if (otherGroup != null)
        {
          // Membership is checked by client ID against the loaded group list.
          if (otherGroup.hasSite(spn.getClientID()) == false)
          {
            return false;
          }
        }
          
        if( filterFields.roadFC > -1 )
        {
          // Road class must match exactly; roadFC 3 accepts only stations whose class value is 3.
          result = spn.getRoadClassAsInt() == filterFields.roadFC;
          if (result == false)
            return false;
        }
        if( filterFields.routeId != null )
        {
          // Route and city compare case-insensitively, and a station with no value fails once a
          // criterion is set.
          result = spn.getPostedRouteNumber() != null
            && spn.getPostedRouteNumber().equalsIgnoreCase( filterFields.routeId );
          if (result == false)
            return false;
        }
        if( filterFields.city != null )
        {
          result = spn.getCity() != null
            && spn.getCity().equalsIgnoreCase( filterFields.city );
          if (result == false)
            return false;
        }
        if( filterFields.moniType > -1 )
        {
          result = spn.getMethodOfTrafficVolumeCounting() == filterFields.moniType;
          if (result == false)
            return false;
        }
        
        // 0=either, 1=must be active, 2=must be inactive
        if ((filterFields.activeStatus==1 && spn.archived()) 
         || (filterFields.activeStatus==2 && spn.archived()==false))
          return false;
        
        // Both bounds are inclusive: with 1.0 and 3.0, a 0.5 km segment is rejected and a 3.0 km
        // segment kept.
        if( filterFields.segmentLengthBetweenKm[0] > -1 && spn.getLRS_SegmentLengthKm() < filterFields.segmentLengthBetweenKm[0] )
          return false;
        if( filterFields.segmentLengthBetweenKm[1] > -1 && spn.getLRS_SegmentLengthKm() > filterFields.segmentLengthBetweenKm[1] )
          return false;
        
        // Code 0 keeps only stations with an LRS ID, 1 only those without, and anything else skips
        // the check.
        switch( filterFields.hasLRSIDCode )
        {
          case 0:
            if( spn.getLRSId()==null )
              return false;
            break;
          case 1:
            if( spn.getLRSId()!=null )
              return false;
            break;
          default: // -1 = unspecified
        }
        
        // The naming-convention check comes last, so returning its outcome directly ends the
        // filter; decoding errors reject the station, and with no identification object the check
        // is skipped.
        if( filterFields.stationIdFields != null )
        {
          if( sid != null )
          {
            try
            {
              sid.decode( spn.getClientID(), hierarchy );
              if( sid.fieldsMatch( filterFields.stationIdFields, true ) )
              {
                return true;
              }
              return false;
            } catch( Exception ex )
            {
              return false;
            }
          }
        }
        return true;
      }
    }
  
  /**
   * Wraps a StationList so that stations offered to it are kept only when they pass the filter.
   */
  class FilteredStationList extends StationList
  {
    private ByStationGroupFiltering filter;
    
    public FilteredStationList( ByStationGroupFiltering filter )
    {
      this.filter = filter;
    }
    
    public boolean doFilterOther(Object value) throws Exception
    {
      // Casts the value, so the list must only be offered TrafficMonitoringStation objects.
      return doFilter((TrafficMonitoringStation) value);
    }


    public boolean doFilter(TrafficMonitoringStation station) throws Exception
    {
      // Passes a station on to the base class only when the filter accepts it; the method returns
      // false either way.
      if (filter.filter(station))
        super.doFilterOther(station);
      return false;
    }
  }
  
  
  /**
   * The storage behind the result list, implemented for the database-backed private group and for
   * memory.
   */
  interface StationRecordCache
  {
    void remove(int[] siteIDs, String privateGrpName) throws Exception;
    void add(StationList newValues) throws Exception;
    StationList get(String privateGrpName);
    List<String> getStationIDs(String privateGrpName);
    /** 
       @param clearFirst if set to TRUE, then the old contents of the group
       are cleared first.
       */
    SiteGroup getOrCreatePrivateGroup(boolean clearFirst) throws Exception;
  }

    /**
     * districtName is the district name; otherGroupName may be null when only the district was
     * chosen.
     */
    private int populateByGroupsParent(String districtName, String otherGroupName, 
       ByStationGroupFiltering filter) throws Exception
    {
      // stations must also be in the other group, if one was selected
      if (otherGroupName != null)
      {
        filter.otherGroup = new StationList();
        psStation.getStations(PsSiteSearchKey.BY_STATIONGROUP, otherGroupName, 
            false, false, -1, filter.otherGroup);
        // An empty other group means no station can pass, so the search stops with 0.
        if (filter.otherGroup.size() == 0)
          return 0;
      }
      // The district is looked up at hierarchy level 1; an unknown name returns 0.
      RegionalHierarchy.RegionDefinition district = filter.hierarchy.getFromName(1, districtName);
      if (district == null)
        return 0;
      // union of the station groups of all regions below the district
      List<RegionalHierarchy.RegionDefinition> stationGroups 
        = filter.hierarchy.getRegionDefinitionsOfParent(1, district.getRegionIndex());
      List<String> stationGroupIds = new ArrayList<String>();
      // Region names are matched to station groups by description and the group names collected
      // for the union query.
      for (int s = 0; s < stationGroups.size(); s++)
      {
        String stationGroupDesc = stationGroups.get(s).getName();
        // A region without a matching station group is skipped.
        try
        {
          SiteGroup stationGroup = psStationGroup.getSiteGroupByDescription(stationGroupDesc);
          stationGroupIds.add(stationGroup.getName());
        }
        catch (Exception e) {}
      }
      String[] sgIds = new String[stationGroupIds.size()];
      stationGroupIds.toArray(sgIds);
      StationList newValues = new FilteredStationList(filter);
      psStation.getStations(PsSiteSearchKey.BY_STATIONGROUPS_UNION, sgIds, 
          false, false, -1, newValues);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }

    /**
     * Each station ID given is used as a centre; a station at 0,0 is skipped, and the counts are
     * summed, so a station inside two circles counts twice in the total.
     */
    private int populateByCentroidStation(String stationIdAtCentroid, double radiusKm, 
      int roadFC, int moniType, int activeStatus, int maxResults) throws Exception
    {
      StationList stations = getSiteIDs(PsSiteSingleStationSearchKey.BY_STATIONID, stationIdAtCentroid, false);
      if (stations.size() == 0)
        return 0;
      int result = 0;
      for (TrafficMonitoringStation station : stations)
      {
        result += populateByCentroidCoordinate(station.getLatLng(), radiusKm, roadFC, 
            moniType, activeStatus, maxResults, false);
      }
      return result;
    }

    /**
     @param latlng latitude and longitude separated by a comma
     */
    private int populateByCentroidCoordinate(String latlng, double radiusKm, 
      int roadFC, int moniType, int activeStatus, int maxResults) throws Exception
    {
      // Coordinates typed by the user are searched even when they are 0,0, unlike centres taken
      // from stations or structures.
      double[] ll = StringTool.splitDouble(latlng, ",");
      return populateByCentroidCoordinate(ll, radiusKm, roadFC, moniType, activeStatus, maxResults, true);
    }

    /**
     Returns the stations inside the county boundary with the given name
     */
    public static StationList getByPrimaryRegionName(User user, String regionName) throws Exception
    {
      // Uses the configured county-boundary criteria and fails with a labelled exception when none
      // is configured.
      ConfigurationArcGISLayer.StationFinderSearchCriteria sc = WimnetWebHelper.getWimnetService()
        .getConfiguration().getProgramOptions()
        .getESRISearchCriteria(RecognizedStructureType.countyboundary);
      if (sc == null)
        throw new Exception(LanguageLabel.getMessage(2019, user, 
            RecognizedStructureType.countyboundary.getDescription()));
      StationList result = new StationList();
      SiteFinderHelper sfh = new SiteFinderHelper(user, WimnetWebHelper.getWimnetService());
      // Passes its own list and false for adding to the group, so area matches collect only in the
      // returned list.
      sfh.populateByStructureType(sc, regionName, 0.0, -1, -1, -1, result, false, -1);
      return result;
    }

    private int populateByStructureType(String stationFinderQueryID, String objectID, 
      double radiusKm, int roadFC, int moniType, int activeStatus, int maxResults) throws Exception
    {
      // A non-numeric criteria ID throws NumberFormatException; an unknown one returns 0.
      ConfigurationArcGISLayer.StationFinderSearchCriteria sc = service.getConfiguration()
        .getProgramOptions().getStationFinderSearchCriteria(Integer.parseInt(stationFinderQueryID));
      if (sc == null)
        return 0;
      return populateByStructureType(sc, objectID, radiusKm, roadFC, moniType, activeStatus, 
          null, true, maxResults);
    }

    /**
     Finds the structure in its GIS layer, then adds the stations near its points
     or inside its areas
     */
    private int populateByStructureType(ConfigurationArcGISLayer.StationFinderSearchCriteria sc, 
      String objectID, double radiusKm, int roadFC, int moniType, int activeStatus, 
      StationList stations, boolean addToPrivateStationGroup, int maxResults) throws Exception
    {
      // No configured layer for the criteria's feature name means nothing can be searched, so 0 is
      // returned.
      ConfigurationArcGISLayer layerDef = service.getConfiguration().getProgramOptions()
        .getESRILayer(sc.getFeatureName(), false);
      if (layerDef == null)
        return 0;
      StringBuilder where = new StringBuilder(sc.dbFieldName);
      where.append(" = ");
      // A numeric field gets a normalised number, so " 0042 " becomes 42 and "1E+3" becomes 1000,
      // and non-numeric text throws NumberFormatException; text fields get single quotes doubled,
      // so O'Brien becomes 'O''Brien'. A null ID becomes the text null.
      boolean isNumber = sc.getFieldType() != null && sc.getFieldType().isNumeric();
      if (isNumber)
        where.append(objectID == null ? null : new BigDecimal(objectID.trim()).toPlainString());
      else
      {
        where.append("'");
        where.append(objectID == null ? null : objectID.replace("'", "''"));
        where.append("'");
      }
      int result = 0;
      // A structure type may be both point and area, and the two blocks then both run and add up.
      if (sc.getStructureType().isShapeType(ShapeType.point))
      {
        // Each point found becomes a centre for a radius search; points at 0,0 are skipped.
        List<double[]> coordsOfStructure = ArcGISServerStandardQueries.getLatLong(layerDef.url, where.toString());
        for (double[] ll : coordsOfStructure)
        {
          result += populateByCentroidCoordinate(ll, radiusKm, roadFC, moniType, activeStatus, 
              maxResults, false);
        }
      }
      if (sc.getStructureType().isShapeType(ShapeType.area))
      {
        List<ArcGISServerFeatureParser.ArcRing> polygons = ArcGISServerStandardQueries
          .getPolygon(layerDef.url, where.toString());
        int failedRings = 0;
        for (ArcGISServerFeatureParser.ArcRing ring : polygons)
        {
          try
          {
            // A caller's list grows across rings while populateByArea returns its whole size, so
            // the count is the growth per ring: 5 stations after ring one and 8 after ring two
            // counts 3 for ring two.
            int before = (stations != null) ? stations.size() : 0;
            int found = populateByArea(ring.toLatLng(), roadFC, moniType, activeStatus, stations, 
                addToPrivateStationGroup, maxResults);
            if (stations != null)
              found = stations.size() - before;
            result += found;
          }
          catch (Exception e)
          {
            // A failing ring is counted and skipped, and the remaining rings are still searched.
            failedRings++;
          }
        }
      }
      return result;
    }

    /**
     @param includeNoCoords if false, a 0,0 coordinate finds nothing
     */
    private int populateByCentroidCoordinate(double[] ll, double radiusKm, int roadFC, 
      int moniType, int activeStatus, int maxResults, boolean includeNoCoords) throws Exception
    {
      // With includeNoCoords false, latitude and longitude both 0.0 return 0 without a query.
      if (!includeNoCoords && ll[0] == 0.0 && ll[1] == 0.0)
        return 0;
      // The query takes latitude, longitude and radius in one array, in that order.
      double[] lat_lng_radiusKm = new double[] {ll[0], ll[1], radiusKm};
      StationList newValues = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_CENTROID, lat_lng_radiusKm, 
          false, false, maxResults, newValues);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }

    private int populateByIntersection(int maxResults) throws Exception
    {
      // The intersections query builds its own list, which is added whole.
      StationList newValues = psIntersections.getStations(false, maxResults);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }

    private int populateByClassification(String value, int maxResults) throws Exception
    {
      StationList newValues = new StationList();
      // The value goes unchanged to the query; per the type's prompt, a blank value means every
      // classification method.
      psStation.getStations(PsSiteSearchKey.BY_CLASSDATA, value, false, false, maxResults, newValues);
      psStationGroupCache.add(newValues);
      return newValues.size();
    }

    /**
     @param lat_lng the polygon corners, at least three
     @param result the list to fill, a new one if null
     */
    private int populateByArea(List<double[]> lat_lng, int roadFC, int moniType, int activeStatus, 
      StationList result, boolean addToPrivateGroup, int maxResults) throws Exception
    {
      // Fewer than three corners cannot form a polygon, so 0 is returned without a query.
      if (lat_lng.size() < 3)
        return 0;
      if (result == null)
        result = new StationList();
      psStation.getStations(PsSiteSearchKey.BY_POLYGON, lat_lng, false, false, maxResults, result);
      // When adding, the whole list goes to the cache, including stations a caller's list held
      // before this call.
      if (addToPrivateGroup)
        psStationGroupCache.add(result);
      return result.size();
    }
  
 /**
  In-memory cache implementation
  */
  private class InMemoryCache implements StationRecordCache
  {
    /**
     * Accumulates every result of this helper; group-name arguments are ignored because there is
     * only one list.
     */
    private StationList allData = new StationList();
    private SiteGroup sg  = new SiteGroup();
    
    private InMemoryCache()
    {
      // The fixed name is what getPrivateStationGroupName reports when there is no user.
      sg.setName("memorymap");
    }
    
    public void remove(int[] siteIDs, String privateGrpName) throws Exception
    {
      for (int siteID : siteIDs)
      {
        // Removes by numeric station ID.
        allData.removeById(siteID);
      }
    }
    
    public void add(StationList newValues) throws Exception
    {
      // addUnique merges the new stations into the held list.
      allData.addUnique(newValues);
    }
    
    /**
     * @param clearFirst if set to TRUE, then the stations held in memory
     * are cleared first.
     */
    public SiteGroup getOrCreatePrivateGroup(boolean clearFirst) throws Exception
    {
      if (clearFirst)
        allData.clear();
      return sg;
    }
    
    public StationList get(String privateGrpName) {
      return allData;
    }
    
    public List<String> getStationIDs(String privateGrpName) {
      return allData.getClientIds();
    }
  }
  
  /**
   * Data access implementation
   */
  private class PrivateStationGroupCache implements StationRecordCache
  {
    private PsSiteGroup psSG;
    private User usr;
    private PrivateStationGroupManager psgm;
    
    private PrivateStationGroupCache(User _user, WimnetServiceImpl svc) {
      psSG = svc.getPs().getPsSitegroup();
      usr = _user;
      // The manager is built from the outer helper's user field, which the constructor set just
      // before creating this cache.
      psgm = svc.newPrivateStationGroupManager(user);
    }

    public void remove(int[] siteIDs, String privateGrpName) throws Exception
    {
      psSG.removeStationsFromGroup(usr, siteIDs, privateGrpName);
    }

    /** 
      @param clearFirst if set to TRUE, then the old station finder group
      is cleared first.
      */
    public SiteGroup getOrCreatePrivateGroup(boolean clearFirst) throws Exception {
      // Clearing and creating the station finder group are left to the private station group
      // manager.
      return psgm.getForStationFinder(clearFirst);
    }
    
    public StationList get(String privateGrpName) {
      // A failed query yields an empty list instead of an exception.
      StationList result = new StationList();
      try{
          psStation.getStations(PsSiteSearchKey.BY_STATIONGROUP, 
              privateGrpName, false, false, -1, result);
      }
      catch (Exception e)
      {
      }
      return result;
    }
    
    public List<String> getStationIDs(String privateGrpName) {
      List<Object> data;
      try{
          // Keys come back as objects and are converted with toString; a failure yields an empty
          // list.
          data = psStation.getStationKeys(PsSiteSingleStationSearchKey.BY_STATIONID, privateGrpName);
      }
      catch (Exception exNothing) {
          data = new ArrayList<Object>();
      }
      ArrayList<String> result = new ArrayList<String>();
      for (Object o : data) result.add(o.toString());
      return result;
    }

    public void add(StationList newValues) throws Exception
    {
      // Returns early so no bulk assignment is opened for an empty list.
      if (newValues.size() == 0)
        return;
      TimeUtils.now(true);
      // The outer helper's user owns the assignment, and every station is written into the group
      // named by the outer privateGroup field.
      PsSiteGroup.StationStationGroupAssignment ass 
        = psSG.newBulkAssignment(user, true, false);
      try
      {
        for (int i = 0; i < newValues.size(); i++)
        {
          TrafficMonitoringStation spn =  newValues.get(i);
          // A station that fails to be added is skipped so the rest of the batch continues.
          try{
            String comment = null;
            // A station's group-entry comment is carried over when present, otherwise null is
            // passed.
            if (spn.getCommentForGroupEntry() != null)
              comment = spn.getCommentForGroupEntry();
            ass.addStationToGroup(newValues.get(i).getId(), privateGroup.getName(), comment);
          }
          catch (Exception e) {}
        }
      }
      finally
      {
        // Closed in finally, so the assignment is closed even when an exception ends the loop.
        ass.close();
      }
    }
  }

  /** Label of this helper*/
  public String toString() { return "Station Finder"; }
  
  /**
   * Enumeration of all site finder search options
   */
  public static enum StationFinderSearchType implements NameDescriptionInterface, MessageLabel {
    /**
     * Each constant carries its form key, label number, input prompt and whether a value is
     * required; the two-argument form uses a prompt whose {0} getPrompt fills in.
     */
    stationids("bystationid", StationFieldEnum.stationId.getLabelId(), "Enter a station ID")
    ,stationidstartingwith("_startswith", 1354)
    ,stationidendingwith("_endswith", 1353)
    ,parentstationid("parent", StationFieldEnum.parentId.getLabelId(), "Enter a parent station ID")
    ,allparents("allparents", 1783, "Leave value field blank", false)
    ,archived("archived", 1602, "Leave value field blank", false)
    ,locationid("clientlocid", 1717, "Enter a location client ID")
    ,tmgstationid(TrafficMonitoringStation.TAG_TMGID, StationFieldEnum.TMGID.getLabelId(), "Enter a TMG Station ID")
    ,ltppid(TrafficMonitoringStation.TAG_LTPPID, StationFieldEnum.LTPP.getLabelId(), "Enter a LTPP ID")
    ,cameraid("cameraid", 1283, "Enter a camera ID")
    // LRS station section ID
    ,lrs_id(TrafficMonitoringStation.TAG_LRSID, StationFieldEnum.LRSId.getLabelId(), "Enter a LRS section ID")
    ,lrs_idstartingwith(TrafficMonitoringStation.TAG_LRSID + "_startswith", 1839) // use tag name + _startswith
        
    ,roadnumber("ref_roadno", StationFieldEnum.route.getLabelId(), "Enter a route number")
    ,roadnumberstartingwith("ref_roadno_startswith", 1828)
    ,roadnumberendingwith("ref_roadno_endswith", 2175)
    ,roadname("ref_road", StationFieldEnum.road.getLabelId(), "Enter a road name")
    ,roadnamecontains("ref_road_contains", 2154)
        
    ,descriptionstarts("ref_description_startswith", 2092)
    ,descriptionends("ref_description_endswith", 2091)
    ,descriptioncontains("ref_description_contains", 2127)

    ,exitno("ref_exitno", StationFieldEnum.exitNum.getLabelId(), "Enter an exit number")
    ,lanepurpose("mfr", 1279, "Enter a lane purpose ID")
    ,locationcount("locationcount", StationFieldEnum.numLanes.getLongLabelID()
        , "Enter a number of locations")
    ,directioncount("directioncount", 2254, "Enter a number of directions")    
    ,city("ref_city", StationFieldEnum.city.getLabelId(), "Enter a city name")

    ,intersections("intersections", 1769, "Leave value field blank", false)

    ,classifications("classifications", 2263, 
         "Method of Vehicle Classification (1, 2, or 3) or blank for all"
        , false)
    ,year("ref_datecreated", 1716, "Enter a year")
    ,surveydeviceid("surveydeviceid", 1715, "Enter a survey device ID")
    ,surveyprojectid("surveyprojectid", 1017, "Enter a survey project ID")
    ,proximity("bycentroid", 1370, "Enter a central station ID and radius") // station centroid search
    ,serialnumber("proc_serialnumber", 2252, "Enter a serial number of a logger")
    ,latlng("bylatlng", 1832, "Enter a latitude, longitude and radius")
    ,structureid("structureid", 1966, "Enter the structure ID and radius")
    ,none
    ,removeselected("removeselected", -1, null)
    ,monitype   // search by method of traffic monitoring
    ,allstations 
    ,stationgroup
    ,publications
    ,stationgroup_parent
    ;
    
    /** bundle label*/
    private int labelId;
    /** Prompt used to placed on HTML input*/
    private String prompt;
    /** UI key of this search type*/
    private String uiKey;

    /**
     * Constants without arguments get an empty key, label -1 and no prompt, and still require a
     * value through the three-argument constructor.
     */
    StationFinderSearchType() {this("", -1, null);}
    
    StationFinderSearchType(String uikey, int labelId, 
        String prompt, boolean stationPropertyNeedsValue)
    {
       this.uiKey=uikey;
       this.labelId = labelId;
       this.prompt = prompt;
       // Field initializers run before this constructor's body, so the false initializer below is
       // overwritten by the value passed here.
       this.stationPropertyNeedsValue = stationPropertyNeedsValue;
    }
    
    StationFinderSearchType(String uikey, int labelId, String prompt)
    {
      this(uikey, labelId, prompt, true);
    }
    
    StationFinderSearchType(String uikey, int labelId)
    {
      // getPrompt(3) on these types gives "Enter 3 characters or more".
      this(uikey, labelId, "Enter {0} characters or more");
    }
            
    /** UI key of this search type*/
    public String getByStationProperty() 
    {
      return uiKey;
    }
    /** 
     bundle label of this type.
     */
    public int getPropertyMatchesLabelId() { return labelId; }
    public int getMessageID()
    {
        return getPropertyMatchesLabelId();
    }    
    
    public String getPrompt(Object param) 
    {
      // Without a parameter the raw prompt, placeholder included, is returned.
      if (param != null)
        return MessageFormat.format(prompt, param);
      return prompt;
    }
    
    public String getId() { return this.name(); } 
    public String getDescription() { return prompt; }
    
    public static StationFinderSearchType getFromStationPropertySearchType(String searchId)
    {
      // Keys are matched exactly in declaration order, so an empty key matches none, the first
      // constant with an empty key.
      for (StationFinderSearchType t : values())
        if (searchId.equals(t.uiKey))
          return t;
      // Keys such as "structureid.7" match no constant exactly and fall to the structure type by
      // prefix; anything else gives none.
      if( searchId.startsWith(structureid.name()) )
        return structureid;
      return none;
    }
    
    /** True if this type has a bundle label */
    public boolean isByStationPropertyOrGroup() { return labelId > 0; }
    
    private boolean stationPropertyNeedsValue = false;
    public boolean stationPropertyNeedsValue() { return stationPropertyNeedsValue; }
    
    /**
     * cameraid is never offered, ltppid and tmgstationid need hasFHWA, and proximity, latlng and
     * lrs_id need hasGIS; all others are allowed.
     */
    public boolean isLicensed(boolean hasFHWA, boolean hasGIS)
    {
      // excluded permanently
      if (this == StationFinderSearchType.cameraid)
        return false;
            
      // remove certain options only if FHWA addon is turned off
      if ((this == StationFinderSearchType.ltppid
          || this == StationFinderSearchType.tmgstationid)
           && hasFHWA==false)
        return false;
            
      // remove GIS options
      if ((this == StationFinderSearchType.proximity
          || this == StationFinderSearchType.latlng
          || this == StationFinderSearchType.lrs_id)
           && hasGIS==false)
        return false;
            
      return true;
    }
         
    /** Returns the types that have a bundle label */
    public static StationFinderSearchType[] getByPropertySearchTypes()
    {
      // Keeps declaration order, so the list shows the types in the order the enum defines them.
      ArrayList<StationFinderSearchType> list = new ArrayList<StationFinderSearchType>();
      for (StationFinderSearchType sfst : values())
        if (sfst.isByStationPropertyOrGroup())
          list.add(sfst);
      StationFinderSearchType[] result = new StationFinderSearchType[list.size()];
      list.toArray(result);
      return result;            
    }
 }
  
  /** 
   A class for capturing user's selection in Station Finder
   All fields are pieces of data expected in HTML form submission.
  */
  public static class UIFormParameters
  {
    /**
     * Defaults used when the form omits an option: start over, map up to 1000 results, table up to
     * 10000.
     */
    private final boolean       DEFAULT_APPEND_OR_STARTOVER = false;
    private final ResultDisplayOption DEFAULT_SHOW_MAP = ResultDisplayOption.display_upto1000;
    private final ResultDisplayOption DEFAULT_SHOW_TABLE = 
      ResultDisplayOption.display_upto10000;
    
    private UIFormParamsAsStrings req;
    
    /** Returns the property/key matches used to find in the "find matches" view*/
    public String getByStationProperty() {
      // Structure searches append the type description, giving e.g. "structureid.7", which
      // setKeySearchByStationPropertyParams strips back to "7".
      if (queryType == StationFinderSearchType.structureid)
        return queryType.getByStationProperty()+"."+structureTypeDesc;
      return queryType.getByStationProperty();
    }

    /**
     * Used by fromProperties, which runs init itself.
     */
    private UIFormParameters() {}

    /** Create and initialize search option based on request parameters 
      @param request input servlet request
    @param user user that dispatches this search
      */
    public UIFormParameters(BIASServletRequestWrapper request, User user) 
      throws Exception
    {
      // A null request skips init, leaving the defaults, no backing parameter source and no
      // publication criteria.
      if (request!= null)
      {
        UnitFormatter uf = UnitFormatter.create(user);
        init(new UIFormParamsAsBIASRequest(request), uf);
      }
    }
    /** Gets query ID of a stored query (for re-opening this UI with selections)*/
    public String getQueryID() {return req.getParameter("queryid"); }
    
    /**
      Returns search parameters applied to a given set of key=value pairs,
      e.g. as created by toProperties
      @param params key->value pairs
     */
    public static UIFormParameters fromProperties(Map<String, String> params, User user)
      throws Exception
    {
      // Unit handling follows the units entry in the user's profile.
      return fromProperties(params, (String) user.getProfile().get("units"));
    }

    public static UIFormParameters fromProperties(Map<String, String> params, String units) throws Exception
    {
      // The formatter always uses "en" with the given units.
      UnitFormatter uf = UnitFormatter.create("en", units);
      
      UIFormParameters result = new UIFormParameters();
      result.init(new UIFormParamsAsMap(params), uf);
      return result;
    }
    
    private void setKeySearchByStationPropertyParams(String propertyMatches, 
      String value, String centroidradius, String dfoStart, String dfoEnd, UnitFormatter uf)
    {
      // The type comes from the key: an unknown key gives none, which keeps the value out of
      // byStationValue.
      queryType = StationFinderSearchType.getFromStationPropertySearchType(propertyMatches);
      
      // A]  by proximity: radius
      if (queryType == StationFinderSearchType.proximity
        || queryType == StationFinderSearchType.latlng)
        this.centroidRadiusKm = uf.parseMajorDistance(centroidradius);

      // B]  by station property:
      // e.g. site id, description contains value
      if (queryType!=StationFinderSearchType.removeselected && queryType != StationFinderSearchType.none)
        byStationValue = value;

      // C] by structure id
      if (queryType == StationFinderSearchType.structureid)
      {
        // Strips the type name and one separator, so "structureid.7" gives "7"; a bare
        // "structureid" throws StringIndexOutOfBoundsException.
        this.structureTypeDesc = propertyMatches.substring(StationFinderSearchType.structureid.name().length()+1);
        this.centroidRadiusKm = uf.parseMajorDistance(centroidradius);
      }
      
      // D] DFO range of the LRS section
      if (queryType == StationFinderSearchType.lrs_id)
      {
        // A missing end is -1, which leaves the DFO range open above when a start is given.
        DFOKm[0] = (dfoStart!=null)?uf.parseMajorDistance(dfoStart):-1;
        // Both DFO ends pass through the unit formatter, so they are stored in the major distance
        // unit the formatter returns.
        DFOKm[1] = (dfoEnd!=null)?uf.parseMajorDistance(dfoEnd):-1;
      }
    }
    
    /**
      Gets all parameters applied as a Properties.<br>
      Properties will contain all string key=value values, obtained from req
     */
    public Properties toProperties()
    {
      // Only keys with non-null values are copied; init must have run, since the keys come from
      // its parameter source.
      Properties result = new Properties();
      
      Iterator<String> keys = req.getKeys();
      while (keys.hasNext())
      {
        String key = keys.next();
        String value = req.getParameter(key);
        if (value != null)
          result.setProperty(key, value);
      }
      return result;
    }
    
    public void init(UIFormParamsAsStrings biasRequest, UnitFormatter uf) throws Exception
    {
      req = biasRequest;

      // Created before the branches so the three publication criteria exist whichever query type
      // is parsed.
      for (int id=0; id<pubCriteria.length; id++)
        pubCriteria[id] = new PubCriteria(id);

      // An empty target becomes "#"; "page.jsp?" keeps "page.jsp", and "page.jsp?a=1&b=2" keeps
      // "page.jsp" with a=1 and b=2 stored separately.
      onContinue = req.getParameter("oncontinue", "");
      if (onContinue.length()==0)
        onContinue = "#";
      // split the URL from its parameters
      int paramStartIndex = onContinue.indexOf('?');
      String url = null;
      if (paramStartIndex==-1)
        url = onContinue;
      else
      if (paramStartIndex==onContinue.length()-1)
        url = onContinue.substring(0, paramStartIndex);
      else
      {
        url = onContinue.substring(0, paramStartIndex);
        StringTokenizer st = new StringTokenizer(onContinue.substring(paramStartIndex+1), "&");
        while (st.hasMoreTokens())
        {
          String namevalue = st.nextToken();
          // Every parameter pair must contain '=', or substring throws
          // StringIndexOutOfBoundsException and init fails.
          int nvindex = namevalue.indexOf('=');
          onContinueParams.put(namevalue.substring(0, nvindex), namevalue.substring(nvindex+1));
        }
      }
      onContinue = url;

      // A form without _querytype is read as a group search.
      String byStationOrByGroup
        = req.getParameter("_querytype", "by_sitegroup");
      
      // selecting by station ID/property
      if (byStationOrByGroup.equals("by_site"))
      {
        // assertString throws when _propertymatches is missing, so a by_site form must name its
        // property.
        setKeySearchByStationPropertyParams(
          req.assertString("_propertymatches")
         , req.getParameter("value")
         , req.getParameter("centroidradius")
         , req.getParameter("dfo_start")
         , req.getParameter("dfo_end")
         , uf);
        addLocations = req.getParameter("addlocs", false); 
        // Removing ticked stations forces append, so the group is not cleared and exec runs the
        // removal.
        if (queryType != StationFinderSearchType.removeselected)
          appendOrStartOver = req.getParameter("appendtolist1", false);
        else
          appendOrStartOver = true;
        // fromId uses valueOf, so an unknown display option throws IllegalArgumentException.
        displayEmbeddedMap = ResultDisplayOption.fromId(req.getParameter("displaymap1"
             , DEFAULT_SHOW_MAP.getId()));
        displayEmbeddedTable = ResultDisplayOption.fromId(req.getParameter("displaytable1"
            , DEFAULT_SHOW_TABLE.getId()));
      } else
      if (byStationOrByGroup.equals("by_publication"))
      {
        queryType = StationFinderSearchType.publications;
        pub_year = req.getParameter("pub_year",0);
        for (int id=0; id<pubCriteria.length; id++)
        {
          pubCriteria[id].pubKey = req.getParameter("pubstat_"+id,null);
          // A missing or unparsable bound stays null, and the criterion counts as used only if one
          // bound is set.
          try{
              pubCriteria[id].valueFrom = Double.valueOf(
                req.getParameter("pubfrom_"+id,null));
          }
          catch (Exception e) {}
          try{
              pubCriteria[id].valueTo = Double.valueOf(
                req.getParameter("pubto_"+id,null));
          }
          catch (Exception e) {}
        }
      } else
      {
        // by "site group"
        queryType = StationFinderSearchType.stationgroup;
        // Empty strings count as unset through getString.
        primaryStationGroup = getString(req, "_sitegroup");
        if (primaryStationGroup != null)
        {
          // A primary group that resolves to a region parent turns the search into a district
          // search.
          district = StationGroupSelect.getRegionParentLevel(primaryStationGroup);
          if (district != null)
            queryType = StationFinderSearchType.stationgroup_parent;
        }

        otherStationGroup = getString(req, "_sitegroup2");

        // With no group and no district the type is none, which may become allstations once the
        // filters are read.
        if (primaryStationGroup == null
            && otherStationGroup == null
            && district == null)
          queryType = StationFinderSearchType.none;

        filterFields.roadFC = req.getParameter("roadclass", -1);
        filterFields.routeId = getString(req, "roadno");
        filterFields.city = getString(req, "city");
        filterFields.moniType = req.getParameter(TrafficMonitoringStation.TAG_MONITYPE, -1);
        // The device type alone decides the search with at most one group and no district; with
        // two groups the intersection search keeps it as a filter.
        if (filterFields.moniType > -1
            && numberOfGroupsSelected() < 2
            && queryType != StationFinderSearchType.stationgroup_parent)
          queryType = StationFinderSearchType.monitype;

        filterFields.activeStatus = req.getParameter("active", 0);
        double d1 = req.getParameter("seglmin", -1.0);
        // The number is turned back into text so the unit formatter can convert it; the default -1
        // leaves the bound unset.
        if( d1 > -1 )
          filterFields.segmentLengthBetweenKm[0] =uf.parseMajorDistance(Double.toString( d1 ));                
        double d2 = req.getParameter("seglmax", -1.0);
        if( d2 > -1 )
          filterFields.segmentLengthBetweenKm[1] =uf.parseMajorDistance(Double.toString( d2 ));
        filterFields.hasLRSIDCode = req.getParameter("haslrsidcode", -1);
            
        // The field array is read from a fresh identification object and edited in place below.
        filterFields.stationIdFields = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().newStationIdentification().getFields( null );
        // Extract values for station name parts, if they're enabled. They're left null otherwise.
        int matchFields = 0;
        if( filterFields.stationIdFields != null )
          for( int i = 0; i < filterFields.stationIdFields.length; i++ )
          {
            // Each field with a raw value takes it, and fields without one are cleared to null so
            // the matcher skips them.
            filterFields.sisRawValues[i] = req.getParameter("sis_"+i);
            if( filterFields.sisRawValues[i] != null && filterFields.stationIdFields[i] != null )
            {
              filterFields.stationIdFields[i].setValueFromString(filterFields.sisRawValues[i]);
              matchFields++;
            }
            else
              filterFields.stationIdFields[i] = null;
          }
        // No values at all disables the naming-convention check by nulling the whole array.
        if( matchFields == 0 )
          filterFields.stationIdFields = null;
           
        // no group selected but some filter set: search all stations with the filter
        if( queryType == StationFinderSearchType.none && filterFields.isFiltered() )
          queryType = StationFinderSearchType.allstations;

        appendOrStartOver = req.getParameter("appendtolist2", false);
        displayEmbeddedMap = ResultDisplayOption.fromId(req.getParameter("displaymap2"
            , DEFAULT_SHOW_MAP.getId()));
        displayEmbeddedTable = ResultDisplayOption.fromId(req.getParameter("displaytable2"
            , DEFAULT_SHOW_TABLE.getId()));        
      }
 
      // Each comma-separated ID must be a plain integer; "12,15,x,20" gives 12, 15 and 20, and "
      // 15" with a leading space is dropped too.
      String siteIds = req.getParameter(KEY_SITEIDS);
      if (siteIds != null)
      {
        try
        {
          StringTokenizer tokes = new StringTokenizer(siteIds, ",");
          while (tokes.hasMoreElements())
          {
            try{
              final int siteid = Integer.parseInt(tokes.nextToken());
              removeStations.add(siteid);
            }
            catch (Exception ignore) {}
          }
        }
        catch (Exception ignore) {}
      }
      // A search that resolves to none never appends and shows the map with its default limit.
      if (queryType==StationFinderSearchType.none)
      {
        appendOrStartOver = false;
        displayEmbeddedMap = DEFAULT_SHOW_MAP;
      }
    }
    private String getString(UIFormParamsAsStrings req, String name)
    {
      // Returns null both for a missing parameter and for an empty one.
      String result = req.getParameter(name, null);
      if (result != null && result.length() == 0)
        return null;
      return result;
    }
  
    private String         onContinue;
    private HashMap<String, String> onContinueParams = new HashMap<String, String>();        
    private boolean        appendOrStartOver =DEFAULT_APPEND_OR_STARTOVER;
    /* How results should be displayed to the user */
    private ResultDisplayOption displayEmbeddedMap=DEFAULT_SHOW_MAP;
    private ResultDisplayOption displayEmbeddedTable=DEFAULT_SHOW_TABLE;

    private StationFinderSearchType queryType = StationFinderSearchType.none;

    // option "by_site" ----------------
    private String byStationValue;
    private boolean  addLocations=false;
    private String   structureTypeDesc;
    private double   centroidRadiusKm; // also used by the structure ID search
    /**
     * Zeros until an lrs_id search sets both ends.
     */
    private final double[] DFOKm = new double[2];
    
    // if multiple tags are picked, then intersection is used
    private String district;
    /**
     * Set only for group searches; getMostImportantStationGroupSelected prefers it over
     * otherStationGroup.
     */
    private String   primaryStationGroup; // primary tag
    private String   otherStationGroup; // other tag to be intersected with primary tag

    // option "by_sitegroup" -------------
    private final ByStationGroupFilterFields filterFields = new ByStationGroupFilterFields();

    private final List<Integer> removeStations = new ArrayList<Integer>();
    private int pub_year; // used by option "publications"
    /**
     * Fixed at three criteria, filled by init from pubstat_0 to pubstat_2 and the matching from
     * and to fields.
     */
    private final PubCriteria[] pubCriteria =  new PubCriteria[3]; 
    
    public StationFinderSearchType getSearchType() { return queryType; }
    
    public String onContinue() {return onContinue; }
    public Iterator<Map.Entry<String, String>> onContinueParams() {return onContinueParams.entrySet().iterator(); }
    /**
     * The default "#" has length 1, so it counts as no continuation.
     */
    public boolean hasOnContinue() {return onContinue!=null && onContinue.length()>1; }
    
    public int getRFC() {return filterFields.roadFC; }
    public String getRouteId() {return filterFields.routeId; }
    public String getCity()          {return filterFields.city; }
    public int getMonitoringType()  { return filterFields.moniType; }
    
    public int getActiveStatus() { return filterFields.activeStatus; }
    public double[] getTrafficSegmentLengthBetween() { return filterFields.segmentLengthBetweenKm; }
    public int getHasLRSIDCode() { return filterFields.hasLRSIDCode; }

    
    /**
     Returns the value of the primary select.
     */
    public String getPrimaryRegionalGroupName(){
      return primaryStationGroup;
    }
    
    public String getOtherStationGroupName() {
        return otherStationGroup;
    }

    public String[] getStationGroups() {
      // Gives zero, one or two names, primary first.
      List<String> result = new ArrayList<String>();
      if (this.primaryStationGroup != null)
        result.add( this.primaryStationGroup );
      if (this.otherStationGroup  != null)
        result.add( this.otherStationGroup );
      String[] str = new String[result.size()];
      result.toArray(str);
      return str;
    }
    
    private int numberOfGroupsSelected() {
      int result = 0;
      if (primaryStationGroup != null) result++;
      if (otherStationGroup != null) result++;
      
      return result;
    }
    
    public String getGroupCommentTitle() {
      // Only the other group supplies a title; with just a primary group this returns null.
      if (this.otherStationGroup != null)
        return this.otherStationGroup;
      return null;
    }
    
    /** @return value of the most important stationgroup selected (or null)*/
    private String getMostImportantStationGroupSelected() {
      if (primaryStationGroup != null) return primaryStationGroup;
      if (otherStationGroup != null) return otherStationGroup;
      return null;
    }
      
    public String getParentStationGroup() { return district; }
    public int[] getStationsToRemoveAsInt()
    {
      // Copies the IDs read from _sites in form order.
      final int[] result = new int[removeStations.size()];
      for (int i=0; i<result.length; i++)
      {
        result[i] = removeStations.get(i);
      }
      
      return result;
    }

    public String getByStationValue() 
    {
      return byStationValue; 
    }
    public String getStructureTypeDesc() 
    {
      return structureTypeDesc;
    }
    public double getCentroidRadiusKm() { return centroidRadiusKm; }
    
    public double[] getDFO() { return DFOKm; }
    
    public boolean                getAppendOrStartOver() {return appendOrStartOver; }
    public int                    getPubYear() { return pub_year; }
    public PubCriteria[]          getAllCriteria() { return pubCriteria; }
    public ResultDisplayOption getMapDisplayOption() { return displayEmbeddedMap; }
    public ResultDisplayOption getTableDisplayOption() { return displayEmbeddedTable; }
    
  	/**
  	 * The index must lie between 0 and 19, or ArrayIndexOutOfBoundsException is thrown.
  	 */
  	public String getStationNamingConventionParameter( int index ) { return filterFields.sisRawValues[index]; }  	
}
  /**
   * Lets init read form values from a servlet request or from a plain map.
   */
  public interface UIFormParamsAsStrings
  {
    String getParameter(String name, String defaultValue);
    boolean getParameter(String name, boolean defaultValue);
    double getParameter(String name, double defaultValue);
    int getParameter(String name, int defaultValue);
    String getParameter(String name);
    String assertString(String name) throws Exception;
    Iterator<String> getKeys();
  }
  
  /**
   * Forwards every read to the request wrapper, which supplies its own defaults and conversions.
   */
  public static class UIFormParamsAsBIASRequest implements UIFormParamsAsStrings
  {
    private BIASServletRequestWrapper req;
    
    public UIFormParamsAsBIASRequest(BIASServletRequestWrapper req)
    {
      this.req = req;
    }
    
    public String getParameter(String name, String defaultValue) { return req.getParameter(name, defaultValue); }
    public boolean getParameter(String name, boolean defaultValue) { return req.getParameter(name, defaultValue); }
    public double getParameter(String name, double defaultValue) { return req.getParameter(name, defaultValue); }
    public int getParameter(String name, int defaultValue) {return req.getParameter(name, defaultValue); }
    public String getParameter(String name) { return req.getParameter(name); }
    
    public String assertString(String name) throws Exception {return req.assertString(name); }
    
    /**
     * Parameter names come from the wrapper's getParameterNames.
     */
    public Iterator<String> getKeys() {return req.getParameterNames(); }
  }
  public static class UIFormParamsAsMap implements UIFormParamsAsStrings
  {
    private Map<String, String> params;
    public UIFormParamsAsMap(Map<String, String> p) { params = p; }
    public String getParameter(String param, String deflt)
    {
      String result = getParameter(param);
      if (result == null)
        return deflt;
      return result;
    }

    public boolean getParameter(String param, boolean deflt)
    {
      try
      {
        final String v = getParameter(param);
        if (v == null)
          return deflt;
        // Only "true" and "on" in any case give true; any other present value, such as "yes",
        // gives false.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on");
      }
      catch (Exception ex)
      {
        return deflt;
      }
    }

    public double getParameter(String param, double deflt)
    {
      try
      {
        // A missing key passes null to the parser, which throws, so the default is returned;
        // unparsable text does the same.
        return Double.parseDouble(getParameter(param));
      }
      catch (Exception ex)
      {
        return deflt;
      }
    }

    public int getParameter(String param, int deflt)
    {
      try
      {
        // Missing or non-integer values return the default, e.g. "3.5" gives deflt.
        return Integer.parseInt(getParameter(param));
      }
      catch (Exception ex)
      {
        return deflt;
      }
    }

    public String getParameter(String name)
    {
      return params.get(name);
    }

    public String assertString(String name) throws Exception
    {
      String o = params.get(name);
      // Missing keys throw an exception naming the parameter.
      if (o == null)
        throw new Exception("Param not found: " + name);
      return o;
    }

    public Iterator<String> getKeys()
    {
      return params.keySet().iterator();
    }
  }
  /**
   * One publication criterion with an ID fixed at creation and key and bounds set later by init.
   */
  public static class PubCriteria
  {
    public final int ID;
    public String pubKey;
    public Double  valueFrom;
    public Double  valueTo;
    public PubCriteria(int id)
    {
      ID = id;
    }
    public boolean isUsed()
    {
      // Needs a key and at least one bound; a key with neither bound is ignored.
      return pubKey!=null && (valueFrom!=null || valueTo!=null);
    }
  }
  
  /**
   * Defines up to how many results are displayed to the user directly
   */
  public enum ResultDisplayOption implements NameDescriptionInterface
  {
    /**
     * Each option's maxDisplay is also the query limit exec passes on, so no_display passes -1 and
     * always_display passes Integer.MAX_VALUE.
     */
    no_display("Do not display", -1)
    ,display_upto1000("Display if less than 1,000 results", 1000)
    ,display_upto10000("Display if less than 10,000 results", 10000)
    ,always_display("Display all results", Integer.MAX_VALUE)
    ;
      
    private String desc;
    public final int maxDisplay;
    ResultDisplayOption(String title, int maxDisplay) 
    {
      desc = title;
      this.maxDisplay = maxDisplay;
    }
    
    public String getId() {return this.name(); }
    public String getDescription() {return desc; }
    
    public boolean canDisplay(int numberOfResults) 
    { 
      // A count equal to the limit still displays: 1000 results fit display_upto1000, while
      // no_display accepts no count of 0 or more.
      return numberOfResults<=this.maxDisplay;  
    }
    
    public static ResultDisplayOption fromId(String id)
    {
      // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
      // null.
      return ResultDisplayOption.valueOf(id);
    }
  }
    
}
