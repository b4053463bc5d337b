/*
 * Registers an experimental system command named gdot_dumpdb with logging turned off. Performing
 * it returns "ok". Its help text shows a syntax with two comma-separated parameters, fromdate and
 * todate.
 */
package gov.dorrira.traffic;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;

/**
 * Command to dump data for GDOT
 *
 */
public class DumpBulkData extends WellalinSystemCommand 
{
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) 
    {
        result.command = "gdot_dumpdb";
        result.summaryInfo = "Dumps data for GDOT DB";
        result.visibility = CommandVisibility.experimental;
        result.shouldLog = false;
        
    }

    
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
            WimnetProgressMeter meter) throws Exception 
    {
       
        return "ok";
    }
    
    @Override
    public void printHelpUsage(User user,MonitorDisplay out) 
    {
        // Both parameters are marked as always required, and each description gives the date
        // pattern to use.
        out.printCommandSyntax(getCommand(), "fromdate,todate");
        out.printHelpParameter("fromdate", ParamRequiredStatus.always, "From dat yyy-MM-dd");
        out.printHelpParameter("todate", ParamRequiredStatus.always, "From dat yyy-MM-dd");
        
    }
}
