/*
 * Deletes one traffic factor table by its ID through the persistence layer, then writes a log
 * entry for the user under the action name 'deletevolumeprofile'.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class DeleteFactorTable extends WellalinSystemCommand
{

  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "deletefactors";
    result.summaryInfo = "Deletes a factor table";
    result.returnValue = null;
    result.visibility = CommandVisibility.needsupport;
    result.shouldLog = false;
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "tableid");

    out.printHelpParameter("tableid", ParamRequiredStatus.always, "The ID of the table (not its description)");
    out.printExample(super.getCommand(), "vp_1420058648973", "Delete factor table vp_1420058648973", null);
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    String name = command.getParam(0);
    getService().getPs().getPsTrafficFactors().delete(env.getUser(), name);
    // The log entry is written only after delete returns, so a delete that throws leaves no entry.
    super.log(env.getUser(), "deletevolumeprofile", name);
    return "ok";
  }
}
