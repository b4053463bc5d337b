/*
 * Implements "createstationgroup", which creates a public station group from a description, a
 * category, an optional year and an optional group key. doPerform first looks for a group with the
 * same description; if one exists it returns null and creates nothing. Otherwise it calls
 * doProcessNoPolygon and returns the new group's name.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;

/**
 * Creates a new station group
 */
public class CreateStationGroup extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "createstationgroup";
        result.visibility = CommandVisibility.ispublic;
        result.summaryInfo = "Creates a new public station group";
        result.returnValue = "Name of the station group";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        String description = command.getParam(0);
        int year = 0;
        // The year stays 0 when the third parameter is missing or not an integer, because any
        // exception from parsing it is discarded.
        try { year = command.getParamAsInt(2); } catch (Exception e) {}
        String groupName = null;
        // The group key stays null when the fourth parameter is left out.
        try { groupName = command.getParam(3); } catch (Exception e) {};
        SiteGroup sg = null;
        // A failed lookup is treated the same as finding no group, so the command goes on to
        // create one.
        try {
            sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(description);
        } catch (Exception e) {}
        // An existing description makes the command return null, so repeating the command does not
        // create duplicate groups.
        if (sg != null)
            return null;
        sg = getService().getNewStationGroup().doProcessNoPolygon(
                groupName,
                description,
                StationGroupCategory.valueOf(command.getParam(1)),
                year,
                true,
                env.getUser(),
                null
        );
        return sg.getName();
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        // The help builds its option list from every StationGroupCategory constant, so new
        // categories appear in the help without changes here.
        StationGroupCategory[] sgc = StationGroupCategory.values();
        String[] names = new String[sgc.length];
        String[] desc = new String[sgc.length];
        for (int i = 0; i < sgc.length; i++) {
            names[i] = sgc[i].name();
            desc[i] = sgc[i].getDescription();
        }
        out.printCommandSyntax(getCommand(), "description,category[,year[,groupkey]]");
        out.printHelpParameter("description", ParamRequiredStatus.always, "The description of the station group");
        out.printHelpParameter("category", ParamRequiredStatus.always, "The category of the station group, which must match one of the following category types",
                names, desc);
        out.printHelpParameter("year", ParamRequiredStatus.notrequired, "The year of the station group - you can ignore this or set to zero if a year is not relevant");
        out.printHelpParameter("groupkey", ParamRequiredStatus.notrequired, "The database key to give the station group. If none is supplied, the server will generate a key");
    }

}
