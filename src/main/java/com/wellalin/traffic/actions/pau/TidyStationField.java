/*
 * Implements the experimental "formatfield" command, which either normalises one field value or
 * repairs approach directions. doPerform reads the field type from the first parameter and the
 * value from the second. The three formatting types pass the value through the application's
 * customisation factory and return the normalised text. The two direction types set each logging
 * position's 'from' direction to the opposite of its 'to' direction, save the position, and return
 * a count.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class TidyStationField extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "formatfield";
    result.visibility = CommandVisibility.experimental;
    result.summaryInfo = "Converts a station field value into a consistent format";
    result.isLongRunning = false;
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    result.returnValue = "Values modified";
  }

    public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "fieldtype,fieldvalue");
    out.printHelpParameter("fieldtype", ParamRequiredStatus.always, "The type of field to format", null, FormatFieldType.values());
    out.printHelpParameter("fieldvalue", ParamRequiredStatus.always, "The value of the field to format");
    out.printExample(getCommand(), FormatFieldType.route+",i-35", "Formats the route 'i-35' into the common route format" , null);
    out.printExample(getCommand(), FormatFieldType.stationdirfrom+",015354", "Sets all the approach directions in station '015354' to be the opposite of the destinations" , null);
    out.printExample(getCommand(), FormatFieldType.groupdirfrom+",My group", "Sets all the approach directions for all stations in group 'My group' to be the opposite of their respective destinations" , null);
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
  {
    FormatFieldType fieldtype = FormatFieldType.valueOf(command.getParam(0));
    String fieldValue = command.getParam(1);
    String result = null;
    switch (fieldtype)
    {
      case stationid :
        StationIdentification sid = super.getService().getApplicationCustomizationFactory().newStationIdentification();
        sid.decode(fieldValue, super.getService().getApplicationCustomizationFactory().getRegionalHierarchy());
        result = sid.toStationId(0);
        break;
      case route :
        RouteNumberingConvention rnc = super.getService().getApplicationCustomizationFactory().getRouteNumberingConvention();
        RouteNumber rn = new RouteNumber();
        RouteNumberingConvention.RouteParseSuccessType success = rnc.parse(fieldValue, rn);
        // Only a perfect parse is re-formatted by the convention; any other outcome returns the
        // RouteNumber's own text form of whatever the parse filled in.
        if (success == RouteNumberingConvention.RouteParseSuccessType.perfect)
          result = rnc.format(rn);
        else
          result = rn.toString();

        break;
      case lrsid :
        RoadwaySectionIdentificationSystem rsi = super.getService().getApplicationCustomizationFactory().getRoadwaySectionIdentification();
        rsi.fromLRSId(fieldValue);
        result = rsi.toString();

        break;
      case stationdirfrom :
        //sets the "from" of the station to be the opposite direction of the "to"
        String stationID = command.getParam(1);
        TrafficMonitoringStation tms = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        // The result is the number of this station's positions that were saved.
        int count = correctStationApproachOrDestination(env.getUser(), tms.getLoggingPositions(), true);
        result = Integer.toString(count);
        break;
      case groupdirfrom :
        String groupDesc = command.getParam(1);
        // No break follows, so control falls into default, which only breaks.
        count = setApproachOrDestinationForGroup(env.getUser(), groupDesc, true);
        result = Integer.toString(count);
      default :
        break;
    }
    //depending on the field type, execute some kind of thing and set the result.
    return result;
  }

  /**
   * Returns the size of the group's position list, so positions whose correction threw are counted
   * too, while the station path returns the saved count.
   */
  private int setApproachOrDestinationForGroup(User user, String desc, boolean setAorD) throws Exception
  {
    SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(desc);
    LoggingPositionList list = super.getService().getPs().getPsSite().getLoggingPositionList(sg.getName());
    correctStationApproachOrDestination(user, list, setAorD);
    return list.size();
  }

  /**
   * When setAorD is true, 'from' is derived from 'to'; when false, 'to' is derived from 'from'.
   * Each position is saved on its own. Any exception while parsing, setting or saving skips that
   * position without stopping the loop. With five positions of which one throws, the result is 4.
   */
  private int correctStationApproachOrDestination(User user, LoggingPositionList list, boolean setAorD) throws Exception
  {
    int result = 0;
    for (LoggingPosition lp : list)
    {
      try
      {
        if (setAorD)
        {
          Compass c = Compass.fromString(lp.getDirectionTo());
          lp.setDirectionFrom(c.getOppositeDirection());
        }
        else
        {
          Compass c = Compass.fromString(lp.getDirectionFrom());
          lp.setDirectionTo(c.getOppositeDirection());
        }

        super.getService().getPs().getPsSite().updateLocation(user, lp, true, true);
        result++;
      }
      catch (Exception e)
      {
        //carry on
      }
    }
    return result;
}

  /**
   * getId returns the constant name, which is exactly the text that valueOf in doPerform accepts;
   * the help output lists these values.
   */
  private enum FormatFieldType implements NameDescriptionInterface
  {
    stationid("Station Id"),
    route("Route number"),
    lrsid("LRS Id"),
    stationdirfrom("Correct approach directions in one station"),
    groupdirfrom("Correct approach directions for all stations in a group");
    private String desc;

    private FormatFieldType(String desc)
    {
      this.desc = desc;
    }

    public String getDescription()
    {
      return desc;
    }

    public String getId()
    {
      return name();
    }

  }

}
