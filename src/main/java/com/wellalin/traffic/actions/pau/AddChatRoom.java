package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * This PAU Command works with the Wellalin Real Time Server.
 * 
 * Adds a Wellalin Server station to the Real Time connector, so that it is available over Real Time connections.
*/

public class AddChatRoom extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "addrtserverstation";
        result.visibility = CommandVisibility.experimental;
        result.summaryInfo = "Adds a station to the Wellalin Real Time connector";
        result.returnValue = null;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "stationid");
        out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station Id");
    }

    @Override
    protected String doPerform(
        PAUCommandStructure command, 
        ScriptExecutionEnvironment env, 
        MonitorDisplay consoleOut, 
        WimnetProgressMeter meter) throws Exception {                
        
        final String stationId = command.getParam(0);        
        final String description = "Live connection to "+stationId;
        // The room is created as not permanent.
        final boolean makePerm = false;
        super.getService().getApplication().getServices().getChatService().addRoom(env.getUser(), stationId, description, makePerm);
        // A null return prints only "ok", as set by printResultOnCompletion.
        return null;        
    }

}
