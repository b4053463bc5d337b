/*
 * Implements "createtimefilter", which adds a time filter through _TimeFilterAdd and returns the
 * new filter's integer key as text. The level is given by a single character, the description is
 * required, and the key is optional. printHelpUsage lists each TimeFilterGroupLevel by its
 * character id and its lowercased name.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._TimeFilterAdd;
import com.wellalin.traffic.common.TimeFilterGroupLevel;

public class CreateTimeFilter extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "createtimefilter";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Creates a new time filter";
        result.isLongRunning = false;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.returnValue = "Time filter primary key";
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Only the first character of the level parameter is used, so "xyz" is read as 'x'; an
        // empty parameter makes charAt throw.
        char level = command.getParam(0).charAt(0);
        String desc = command.getParam(1);
        // The key is optional and defaults to null when the third parameter is absent.
        String name = command.getParam(2, null);
        _TimeFilterAdd action = new _TimeFilterAdd();
        // On the command line description comes before key, but addTimeFilter takes name (the key)
        // before the description.
        int result = action.addTimeFilter(env.getUser(), TimeFilterGroupLevel.fromChar(level), name, desc, null);
        return Integer.toString(result);
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "level,description,key");
        TimeFilterGroupLevel[] lv = TimeFilterGroupLevel.values();
        String[] ids = new String[lv.length];
        String[] desc = new String[lv.length];
        for (int i = 0; i < lv.length; i++) {
            // Each level is shown by the single character that fromChar accepts, next to its
            // lowercased enum name.
            ids[i] = Character.toString(lv[i].getId());
            desc[i] = lv[i].name().toLowerCase();
        }
        out.printHelpParameter("level", ParamRequiredStatus.always, "Time filter level", ids, desc);
        out.printHelpParameter("description", ParamRequiredStatus.always, "Description of the time filter");
        out.printHelpParameter("key", ParamRequiredStatus.notrequired, "Key of the time filter");
    }


}
