/*
 * Rolls a survey cycle out to one station from five script parameters. doPerform parses the
 * station id, survey type, start year, month and cycle period, looks up the station, and passes
 * everything to _SurveyRules.doRolloutStation with the current user and progress meter. It returns
 * "ok" once the rollout call finishes without an exception.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._SurveyRules;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class AssignSurveyCycle extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "assignsurveycycles";
        result.summaryInfo = "Assigns a station a survey cycle";
        result.isLongRunning = false;
        result.shouldLog = true;
        result.returnValue = null;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        //02003,CLASS,1999,1,3
        String stationID    =  command.getParam(0);
        // valueOf needs the exact constant name, case included; any other text makes it throw
        // IllegalArgumentException before the station is looked up.
        TrafficSurveyType dataType = TrafficSurveyType.valueOf(command.getParam(1));
        // The year, month and period are parsed as integers before any lookup, so a non-numeric
        // value fails without touching the station.
        int year       = command.getParamAsInt(2);
        int month      = command.getParamAsInt(3);
        int cyclePeriod = command.getParamAsInt(4);

        // The station is found by its station id, the same key the help text calls the location
        // identifier.
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,stationID,false);
        _SurveyRules surveyRules = new _SurveyRules();
        // The rollout itself is left entirely to _SurveyRules, which receives the user, so any
        // checks on the schedule happen there.
        surveyRules.doRolloutStation(env.getUser(),dataType, year, month, cyclePeriod, station, meter);
        return "ok";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "stationid,type,year,month,cycleperiod");
        out.printHelpParameter("stationid",ParamRequiredStatus.always,"Location identifier");
        out.printHelpParameter("type", ParamRequiredStatus.always, "Type of Survey", "Must", TrafficSurveyType.values());
        out.printHelpParameter("year", ParamRequiredStatus.always, "The year the cycle starts");
        out.printHelpParameter("month",ParamRequiredStatus.always, "The month in which the count is to be conducted" );
        out.printHelpParameter("cycleperiod",ParamRequiredStatus.always,"The frequency the count is to be preformed in years");
    }
}
