/*
 * Command that asks the security broker to link a screen or action identifier to a resource. It
 * reads three positional parameters and converts the first to ResourceType. The broker's first
 * argument is true only for action, and the broker's boolean result is returned as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

public class AddActionResource extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "assignactiontoresource";
        result.summaryInfo = "Assigns a web screen or action to a resource";
        result.isLongRunning = false;
        result.visibility = CommandVisibility.needsupport;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.returnValue = "Assignment was made";
    }
    
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        
        // valueOf is case sensitive and throws for any name other than screen or action, so
        // "Screen" fails before the broker is called.
        final ResourceType rt = ResourceType.valueOf(command.getParam(0));
        final String actionId = command.getParam(1);
        final String resId = command.getParam(2);
        boolean result = super.getService().getSecurityBroker().assignResourceToAction(rt == ResourceType.action, actionId, resId);
        // Yields "true" or "false"; the help states false is returned when actionid is not
        // registered.
        return Boolean.toString(result);
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {

        out.printCommandSyntax(getCommand(), "resourcetype,actionid,resourceid");
        
        out.printHelpParameter("resourcetype", ParamRequiredStatus.always, "Whether the actionid refers to a screen or action", null, ResourceType.values());
        out.printHelpParameter("actionid", ParamRequiredStatus.always, "The Traffic Server action id");
        out.printHelpParameter("resourceid", ParamRequiredStatus.always, "The resource id");
        out.println("If the actionid is not registered, the command returns false");

        out.printExample(
            getCommand()+" screen,status,myres",
                "Assigns the 'Data Loader Summary' screen to the resource 'myres'",
                "The resource 'myres' must have already been registered");
    }
    
    /**
     * The constant names are the accepted resourcetype values; getId returns the name and
     * getDescription the text shown beside it in the help.
     */
    enum ResourceType implements NameDescriptionInterface {
        screen("resourceid is a screen identifier"),
        action("resourceid is an action identifier");
        
        private String desc;
        ResourceType(final String d) {
            desc = d;
        }
        
        public String getId() {
            return name();
        }
        
        public String getDescription() {
            return desc;
        }
    }
}
