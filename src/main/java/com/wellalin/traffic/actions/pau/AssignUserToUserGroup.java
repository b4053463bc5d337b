/*
 * Adds a user to a user group through the security broker, naming the group by its description.
 * The broker's boolean result is returned as text, "true" or "false", and the command prints that
 * return value on completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class AssignUserToUserGroup extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "assignusertogroup";
        result.summaryInfo ="Assigns a user to a user group";
        result.isLongRunning = false;
        result.visibility = CommandVisibility.needsupport;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Parameter 0 is the user name and parameter 1 the group description; the acting user from
        // the environment is passed as the first argument.
        boolean didAdd = super.getService().getSecurityBroker().addUserToUserGroupFromDesc(env.getUser(),command.getParam(0),command.getParam(1));
        return Boolean.toString(didAdd);
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(),"username,groupdesc");
        out.printHelpParameter("username", ParamRequiredStatus.always, "User name of the user to move into the group");
        out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "Description of the group to move the user into");
    }


}
