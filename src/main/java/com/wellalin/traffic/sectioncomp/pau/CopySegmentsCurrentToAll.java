/*
 * Moves the current segment set into the all-segments history under a given year by calling
 * addCurrentToAll on the segments-all store, and returns the count that call reports as text. The
 * year is required, and the help text says the history must not already contain segments for that
 * year.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;

public class CopySegmentsCurrentToAll extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "copysegmentscurrenttoall";
        result.summaryInfo = "Copy segments current to all segments";
        result.contextInfo = "Run this command once at the end of the year after you have computed everything";
        result.visibility = CommandVisibility.ispublic;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.since = 88;
    }
    
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(),"year");
        out.printHelpParameter("year","Year to move current into. The history must not contain any segments having this year");
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        
        // Read with no default, unlike computesegments, which falls back to the previous year; a
        // missing year stops the command before anything is copied.
        int year = command.getParamAsInt(0);
        
        int number = super.getService().getPs().getSectionPubComputer().getPsSegmentsAll().addCurrentToAll(year);
        
        return Integer.toString(number);
    }    
}
