/*
 * Implements the removestationsfromgroup command, which takes stations out of a target station
 * group found by its description. When a second group description is given, the stations of that
 * group are collected and only their ids are removed from the target. Otherwise every station is
 * removed from the target. The returned text is the count reported by the removal call.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class RemoveStationsFromGroup extends WellalinSystemCommand {
    
    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "removestationsfromgroup";
        result.visibility = CommandVisibility.ispublic;
        result.summaryInfo = "Removes all stations from a station group";
        result.returnValue = "Number of stations removed";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "targetgroupdesc,selectgroupdesc");
        out.printHelpParameter("targetgroupdesc", ParamRequiredStatus.always, "The description of the station group to remove members");
        out.printHelpParameter("selectgroupdesc", ParamRequiredStatus.notrequired, "If set only stations in this group will be removed, otherwise all stations will be removed from targetgroupdesc");        
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        SiteGroup targetgroup = getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(0));
        // A missing second parameter yields null, which selects the remove-all path.
        String selectgroupdesc = command.getParam(1, null);
        int result = 0;
        if (selectgroupdesc != null) {
            SiteGroup selectgroup = getService().getPs().getPsSitegroup().getSiteGroupByDescription(selectgroupdesc);
            StationList stations = new StationList();
            // The select group's name, not its description, keys the station search, and the
            // matching stations are gathered into the list before their ids are passed to the
            // removal.
            getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, selectgroup.getName(), false, false, -1, stations);
            result = getService().getPs().getPsSitegroup().removeStationsFromGroup(env.getUser(), stations.getIdsAsArray(), targetgroup.getName());
        } else {
            result = getService().getPs().getPsSitegroup().removeAllStationsFromGroup(env.getUser(), targetgroup.getName());
        }
        return Integer.toString(result);
    }

    
    
}
