/*
 * Installs a business process under a given id from a class name through the BPM service. It then
 * clears every cached report menu, so that menus built before the install are discarded.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class BPAInstall extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "bpminstall";
        result.visibility = CommandVisibility.experimental;
        result.summaryInfo = "Installs a new business process";
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        getService().getBPM().install(command.getParam(0),command.getParam(1),env.getUser());
        // Clearing the menu cache after the install lets menus rebuilt later reflect the newly
        // registered process.
        getService().getReporter().getCache().deleteAllMenus();
        return null;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(),"processid,classname");
        out.printHelpParameter("processid",ParamRequiredStatus.always,"An id to give the business process");
        out.printHelpParameter("classname",ParamRequiredStatus.always,"The java class name of the new business process you are registering");
    }
}
