/*
 * Deletes every station group in the cmper category whose year equals the single integer
 * parameter. It prints each deleted group's description and returns a count. Each match is removed
 * by group name through its own _DeleteSiteGroup action, and all of these share the command's
 * progress meter.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteSiteGroup;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;

/**
 * Deletes the Computation Error Station Groups for a given year
 */

public class DeleteComputationErrorGroups extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "deleteerrorgroups";
    result.summaryInfo = "Deletes the Computation Error Station Groups for a given year.";
    result.contextInfo = "Use this to delete Computation Error Station Groups in a given year.";
    result.isLongRunning = false;
    result.shouldLog = true;

    result.returnValue = null;
    result.since = 159600;
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    int year = command.getParamAsInt(0);
    // All groups of the category are fetched first and then filtered by exact year in the loop. A
    // year with no groups returns 'Deleted 0 Station Groups'.
    SiteGroupList sgl = getService().getPs().getPsSitegroup().getSiteGroupsByCategory(env.getUser(), true, StationGroupCategory.cmper);
    int numDeleted = 0;
    for (SiteGroup sg : sgl)
    {
      if (sg.getYear() == year)
      {
        _DeleteSiteGroup ds = new _DeleteSiteGroup();
        // Deletion goes by group name; the description is used only for the console line.
        ds.doProcess(env.getUser(), sg.getName(), meter);
        consoleOut.println("Deleted " + sg.getDescription());
        numDeleted++;
      }
    }

    return "Deleted " + numDeleted + " Station Groups";
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "year");
    out.printHelpParameter("year", ParamRequiredStatus.always, "The year of Computation Error Station Groups to delete");
    out.printExample(getCommand(), "2023", "Deletes all the Computation Error Station Groups in 2023",null);
  }
}
