/*
 * Runs the growth factor report for one year over a history of earlier years and a station group
 * category. It writes the report's log to a temporary file and returns that file's path. doPerform
 * reads the optional parameters with defaults, sets the remaining report options as constants, and
 * calls _GrowthFactorReport.doReport with the current user and progress meter.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.report.impl._GrowthFactorReport;

import java.io.File;

public class CalculateGrowthFactors extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "calcgrowth";
        result.summaryInfo = "Calculates growth factors";
        result.returnValue ="Log file with results";
        result.isLongRunning = true;
        result.visibility = CommandVisibility.needsupport;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        _GrowthFactorReport report = new _GrowthFactorReport();
        command.getParam(0,"default");
        int yearTo = command.getParamAsInt(1);
        // Without a category parameter, the id of StationGroupCategory.regn is used; the text must
        // match a constant name for valueOf.
        StationGroupCategory cat = StationGroupCategory.valueOf(command.getParam(2,StationGroupCategory.regn.getId()));
        int history = command.getParam(3,20);
        // The history defaults to 20 years, so year 2020 with no history gives a range from 2000
        // to 2020.
        int yearFrom = yearTo - history;
        // The maximum growth rate defaults to 0.0 when the parameter is absent.
        double maxGrowthRate = command.getParam(4,0.0);
        boolean adjacentCountsOrYearRange = true;
        boolean actualOrAll = true;
        String stationGroupName = null;
        // The report writes into this temporary file, and its absolute path is the command's
        // result.
        File debugFile = env.createTempFile("txt");
        report.doReport(cat,yearFrom,yearTo,stationGroupName,"aadt",adjacentCountsOrYearRange,actualOrAll,maxGrowthRate,debugFile,env.getUser(),meter);
        return debugFile.getAbsolutePath();
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(),"method,year,category,history,maxgrowth");
        out.printHelpParameter("method",ParamRequiredStatus.always,"The method to use. In this version just use the word 'default'");
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year to calculate");
        out.printHelpParameter("category",ParamRequiredStatus.notrequired,"Station group category to use",null, StationGroupCategory.values());
        out.printHelpParameter("history",ParamRequiredStatus.notrequired,"The number of years prior to 'year' to consider. The default is 20");
        out.printHelpParameter("maxgrowth",ParamRequiredStatus.notrequired,"A value to clip the maximum growth rates to");
    }



}
