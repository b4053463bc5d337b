/*
 * Implements the "tidystation" command, a set of bulk clean-up operations on station records
 * chosen by the first parameter. Road, route, LRS section id and city renames are passed to the
 * store's referencing and city services; the other operations are done here. The fromdirs
 * operation runs every logging position through an UpdateLocationDir filter, which fills in a
 * missing 'from' direction and collects the changed positions so they can be saved afterwards. The
 * group operations load a station group's members, compute new field values into a map keyed by
 * station id, and write them through a ModifyStationPropertyTransaction that is closed in a
 * finally block.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteDemangler;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TidyStationData extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "tidystation";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Performs various data clean-up operations on the station records";
    result.returnValue = "Number of records affected";
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
  {
    int result = 0;

    // valueOf needs the exact constant name, such as demangledesc, and any other text throws
    // before any record is touched; param1 and param2 are read only by the branches that use them.
    TidyStationDataType op = TidyStationDataType.valueOf(command.getParam(0));

    switch (op)
    {
      case fromdirs :
        result = tidyAllLocFromDirs(env.getUser(), meter);
        break;

      case road :
        result = super.getService().getPs().getPsStationRoadReferencing().changeRoadNames(env.getUser(), command.getParam(1), command.getParam(2));
        break;
      case route :
        result = super.getService().getPs().getPsStationRoadReferencing().changeRouteNames(env.getUser(), command.getParam(1), command.getParam(2));
        break;
      case lrsid :
        result = super.getService().getPs().getPsStationRoadReferencing().changeLRSSectionId(env.getUser(), command.getParam(1), command.getParam(2));
        break;
      case road2route :
        result = super.getService().getPs().getPsStationRoadReferencing().swapRouteForRoad(env.getUser(), command.getParam(1));
        break;
      case city :
        result = super.getService().getPs().getPsCity().updateCityName(env.getUser(), command.getParam(1), command.getParam(2));
        break;
      case demangledesc :
        result = demangleStations(env.getUser(), command.getParam(1));
        break;
      case moveroad2desc :
        result = moveRoad2Desc(env.getUser(), command.getParam(1), StationFieldEnum.road, StationFieldEnum.description);
        break;
      case movedesc2road :
        result = moveRoad2Desc(env.getUser(), command.getParam(1), StationFieldEnum.description, StationFieldEnum.road);
        break;
    }
    // Each branch yields a count of affected records, which is returned as text as the command's
    // return value.
    return Integer.toString(result);
  }

  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "tidytype,param1,param2");
    out.printHelpParameter("tidytype", ParamRequiredStatus.always, "The type of tidying operation", null, TidyStationDataType.values());
    out.printHelpParameter("param1", ParamRequiredStatus.depends,  "Value depends on the tidytype parameter");
    out.printHelpParameter("param2", ParamRequiredStatus.depends, "Value depends on the tidytype parameter");
    out.printExample(getCommand(), TidyStationDataType.demangledesc+",ALL", "Tidies the road, route and description field for each station in 'All Stations'" , null);
    out.printExample(getCommand(), TidyStationDataType.movedesc2road+",ALL", "Moves the description field of each station in 'All Stations' to the road field" , null);
  }

  /**
   * Each constant carries the meaning of param1 and param2 for its operation, or null where that
   * parameter is not used; getDescription turns these into help text.
   */
  enum TidyStationDataType implements NameDescriptionInterface
  {
    fromdirs(null, null, "Computes a 'from' direction for every station based on their 'to' direction"),
    road("fromroad", "toroad", "Finds all stations with road = 'fromroad' and sets their road field to 'toroad'"),
    route("fromroute", "toroute", "Finds all stations with route = 'fromroute' and sets their route field to 'toroute'"),
    lrsid("fromlrsid", "tolrsid", "Finds all stations with LRS Section ID = 'fromlrsid' and sets their LRS Section ID field to 'tolrsid'"),
    road2route("fromroad", null, "Finds all stations with road = 'fromroad' and sets their route field to 'fromroad'"),
    city("fromcity", "tocity", "Finds all stations with city = 'fromcity' and sets their city field to 'tocity'"),
    demangledesc("a station group's description", null, "Finds all stations in the station group called 'stationgroup' and separates route information from description field"),
    moveroad2desc("a station group's description", null, "Finds all stations in the station group called 'stationgroup' and moves their road field into their description field"),
    movedesc2road("a station group's description", null, "Finds all stations in the station group called 'stationgroup' and moves their description field into their road field")
    ;

    private String param1, param2;
    private String whatItDoes;

    TidyStationDataType(String param1Info, String param2Info, String whatItDoes)
    {
      param1 = param1Info;
      param2 = param2Info;
      this.whatItDoes = whatItDoes;
    }

    public String getId()
    {
      return name();
    }

    public String getDescription()
    {
      // param2 is described only when param1 is present. For road the text ends ". param1 is
      // fromroad. param2 is toroad", while fromdirs gets only its sentence.
      StringBuilder result = new StringBuilder(whatItDoes);
      if (param1!=null)
      {
        result.append(". param1 is ");
        result.append(param1);
        if (param2!=null)
        {
          result.append(". param2 is ");
          result.append(param2);
        }
      }
      return result.toString();
    }
  }

  /**
   * Works in two phases, each with its own progress target. The first phase scans every logging
   * position through the filter, counting up to the total number of positions. The second resets
   * the target to the number of positions collected and saves each one. History updates are turned
   * off so that per-position progress does not fill the meter's history. Returns how many
   * positions were saved.
   */
  private int tidyAllLocFromDirs(User user, WimnetProgressMeter meter) throws Exception
  {
    PsSite ps = getService().getPs().getPsSite();
    meter.setAddProgressUpdatesToHistory(false);
    UpdateLocationDir filter = new UpdateLocationDir(meter);

    int countPositions;

    countPositions = ps.numberOfLoggingPositions();
    meter.setProgressTarget(countPositions);
    ps.getLoggingPositions(true, filter);

    meter.setProgressTarget(filter.toChange.size());
    for (int i=0;i<filter.toChange.size();i++)
    {
      meter.progress(i);
      LoggingPosition lp = filter.toChange.get(i);
      ps.updateLocation(user, lp, true, true);
    }
    return filter.toChange.size();
  }

  /**
   * Filter handed to getLoggingPositions; each position arrives in doFilterOther, which advances
   * the meter and examines it. toChange holds the positions whose 'from' direction was filled in,
   * and tidyAllLocFromDirs reads it after the scan.
   */
  class UpdateLocationDir extends VehicleFilter
  {
    public ArrayList<LoggingPosition> toChange;
    private int totalExamined = 0;
    private WimnetProgressMeter meter;

    public UpdateLocationDir(WimnetProgressMeter meter)
    {
      toChange = new ArrayList<LoggingPosition>();
      this.meter = meter;
    }

    protected boolean doFilterOther(Object lp) throws Exception
    {
      totalExamined++;
      meter.progress(totalExamined);

      return examineAndAdd((LoggingPosition)lp);
    }

    private boolean examineAndAdd(LoggingPosition lp)
    {
      //filter stations here where there's a destination direction but the departure direction isn't set
      if ((lp.getDirectionTo()!=null) && (lp.getDirectionFrom()==null))
      {
        try
        {
          // The 'from' direction becomes the opposite of the position's direction; if this throws,
          // the position is left out of toChange and is never saved.
          int oppositeDir = lp.getDirection().getOppositeDirection();
          lp.setDirectionFrom(oppositeDir);
          toChange.add(lp);
        }
        catch (Exception e)
        {
        }
        return true;
      }
      else
      {
        return false;
      }
    }
  }
    /**
     * Looks up a station group by name when the flag is true and by description when it is false.
     * It then loads the group's member stations into the caller's list by the group's name and
     * returns the group.
     */
    public static SiteGroup getGroupAndStation(boolean groupIDIsNameOrDesc, String groupID, boolean extendedProperties, boolean attachLocations, User user, StationList result) throws Exception
    {
      SiteGroup grp = null;
      if (groupIDIsNameOrDesc)
        grp = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupID);
      else
        grp = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroupByDescription(groupID);

      WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, grp.getName(), extendedProperties, attachLocations, -1, result);
      return grp;
    }

  private int demangleStations(User user, String groupDesc) throws Exception
  {
    // Only stations whose demangle result reports success are kept, keyed by station id.
    HashMap<Integer, SiteDemangler.RoadOrRouteAndDescription> infoToUpdate = new HashMap<Integer, SiteDemangler.RoadOrRouteAndDescription>();
    StationList stations = new StationList();
    getGroupAndStation(false, groupDesc, false, false, user, stations);

    SiteDemangler sd = new SiteDemangler();
    for (TrafficMonitoringStation tms : stations)
    {
      SiteDemangler.RoadOrRouteAndDescription result = sd.deMangleRoadDescription(tms.getRoad(), tms.getDescription());
      if (result.result)
        infoToUpdate.put(tms.getId(), result);
    }

    // No transaction is opened when nothing needs changing.
    if (infoToUpdate.size()==0) return 0;
    PsSite.ModifyStationPropertyTransaction mspt = super.getService().getPs().getPsSite().modifyStationProperties(user);
    try
    {
      for (Map.Entry<Integer, SiteDemangler.RoadOrRouteAndDescription> e: infoToUpdate.entrySet())
      {
        // Values are upper-cased before writing. The description gets the remaining text, and the
        // split-off part goes into the road field when isRoadOrRoute is true and into the route
        // field otherwise.
        mspt.modify(e.getKey(), StationFieldEnum.description, e.getValue().description.toUpperCase());
        if (e.getValue().isRoadOrRoute())
          mspt.modify(e.getKey(), StationFieldEnum.road, e.getValue().roadOrRoute.toUpperCase());
        else
          mspt.modify(e.getKey(), StationFieldEnum.route, e.getValue().roadOrRoute.toUpperCase());
      }
    }
    finally
    {
      // Closing in finally ends the transaction even when a modify call throws partway through.
      mspt.close();
    }
    // Returns the number of stations changed, not the number of field writes, which is two per
    // station.
    return infoToUpdate.size();
  }

  /**
   * Despite the parameter names, road is the source field and description is the target;
   * movedesc2road passes them the other way round. For each station with a non-null source value,
   * that value's text overwrites the target and the source is then set to null. For example, a
   * station whose road is 'US 50' ends with description 'US 50' and no road.
   */
  private int moveRoad2Desc(User user, String groupDesc, StationFieldEnum road, StationFieldEnum description) throws Exception
  {
    HashMap<Integer, String> newDescriptions = new HashMap<Integer, String>();
    // Here the group is looked up by description only.
    SiteGroup grp = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
    StationList stations = new StationList();
    super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, grp.getName(), false, false, -1, stations);
    for (TrafficMonitoringStation tms : stations)
    {
      Object roadValue = road.getValue(tms);
      if (roadValue!=null)
        newDescriptions.put(tms.getId(), roadValue.toString());
    }

    if (newDescriptions.size()==0) return 0;
    PsSite.ModifyStationPropertyTransaction mspt = super.getService().getPs().getPsSite().modifyStationProperties(user);
    try
    {
      for (Map.Entry<Integer, String> e: newDescriptions.entrySet())
      {
        mspt.modify(e.getKey(), description, e.getValue());
      }
      // Every target write is issued before any source is cleared, all within the same
      // transaction.
      for (Map.Entry<Integer, String> e: newDescriptions.entrySet())
          mspt.modify(e.getKey(), road, null);
    }
    finally
    {
      mspt.close();
    }
    return newDescriptions.size();
  }
}
