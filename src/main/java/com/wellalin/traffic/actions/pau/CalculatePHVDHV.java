/*
 * Computes a DHV value for every station in one station group for a given year and prints them as
 * a table. doPerform resolves the group from its description, loads the group's stations by the
 * group name, and builds one PeakHourFactoringProcess for the year. That process is reused for
 * each station, and every station gives one row.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.PeakHourFactoringProcess;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class CalculatePHVDHV extends WellalinSystemCommand {


    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "computephvdhv";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Computes a factored DHV value at a short term station";
        result.printResultOnCompletion = CompletionPrintOperation.printok;
        result.since = 139600;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(),"sitegroup,year");
        out.printHelpParameter("sitegroup",ParamRequiredStatus.always,"The station group containing the stations to be computed");
        out.printHelpParameter("year",ParamRequiredStatus.always,"Year of the statistics");
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        String sg_desc = command.getParam(0);
        int year = command.getParamAsInt(1);
        // The group is found by its description, but the station search uses the group's name.
        SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(sg_desc);
        StationList stations = new StationList();
        getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,sg.getName(),false,true,-1,stations);
        PeakHourFactoringProcess sl = new PeakHourFactoringProcess(getService(),year);
        consoleOut.printHeaderRow(new Object[] {"Station","DHV"});
        for (TrafficMonitoringStation tms : stations) {
            Object valueToPrint = null;
            // A failure for one station is printed in its DHV column as the exception itself, so
            // the remaining stations are still computed.
            try {
                double dhv = sl.getDHVValueFromPubs(tms);
                valueToPrint = dhv;
            } catch (Exception e) {
                valueToPrint = e;
            }
            consoleOut.printBodyRow(new Object[] {tms.getClientID(), valueToPrint});
        }

        // "ok" is returned even when some rows hold exceptions.
        return "ok";
    }
}
