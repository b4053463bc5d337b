/*
 * Implements the pubfindzero command, which searches one year's publications of a given statistic
 * and feeds the matching records through a PrintZeroPub filter that writes to the console. The
 * optional third parameter picks the output format handed to that filter. The filter is closed in
 * a finally block once the search ends or fails.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleFilter;

public class PubsFindZeros extends WellalinSystemCommand {
    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "pubfindzero";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Finds stations that have a publication with a zero value";
        result.returnValue = null;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        int year = command.getParamAsInt(0);
        String property = command.getParam(1);
        // Format stays 0 when the third parameter is absent or not an integer, since any exception
        // while reading it is ignored; the help lists 0 for station ids only and 1 for a deletepub
        // script.
        int format = 0;
        try {
            format = command.getParamAsInt(2);
        }
        catch (Exception e) {}
        // No station group is chosen here, so null is passed to getRecords.
        String stationGroupName = null;

        VehicleFilter filter = new PrintZeroPub(consoleOut, format);

        try {
            getService().getPs().getPsPublications().getRecords(stationGroupName, year, property, null, false, filter);
        }
        finally {
            // Runs even when getRecords throws, so the filter's close step always happens.
            filter.close();
        }
        return null;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "year,property[,format]");
        out.printHelpParameter("year", "The year of publications to search");
        out.printHelpParameter("property", "The published statistic.");
        String[] keys = {"0", "1"};
        String[] info = {"print station id only", "print as a PAU 'deletepub' script file"};
        out.printHelpParameter("format", ParamRequiredStatus.notrequired, "The format to print the result in. This defaults to '0'", keys, info);
    }
}
