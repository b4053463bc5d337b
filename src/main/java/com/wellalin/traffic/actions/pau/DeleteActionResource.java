/*
 * Removes the link between a screen or action and a named resource through the security broker,
 * and returns the broker's true or false result as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class DeleteActionResource extends WellalinSystemCommand
{

  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "removeactionfromresource";
    result.summaryInfo = "Removes assignments of a web screen or action to a resource";
    result.isLongRunning = false;
    result.visibility = CommandVisibility.needsupport;
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    result.returnValue = "Assignment was removed";
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    // Enum.valueOf needs the exact constant name, so an unknown resource type throws
    // IllegalArgumentException before the broker is called.
    AddActionResource.ResourceType rt = AddActionResource.ResourceType.valueOf(command.getParam(0));
    String actionId = command.getParam(1);
    String resId = command.getParam(2);
    // The first argument is true only for the action type; every other resource type is passed as
    // false.
    boolean result = super.getService().getSecurityBroker().removeActionFromResource(rt == AddActionResource.ResourceType.action, actionId, resId);
    return Boolean.toString(result);
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "resourcetype,actionid,resourceid");

    out.printHelpParameter("resourcetype", ParamRequiredStatus.always, "Whether the actionid refers to a screen or action", null, AddActionResource.ResourceType.values());
    out.printHelpParameter("actionid", ParamRequiredStatus.always, "The Traffic Server action id");
    out.printHelpParameter("resourceid", ParamRequiredStatus.always, "The resource id");
    out.println("If the actionid is not registered, the command returns false");
    out.printExample(getCommand() + " screen,status,myres", "Removes the 'Data Loader Summary' screen from the resource 'myres'", "The resource 'myres' must have already been registered");
  }
}
