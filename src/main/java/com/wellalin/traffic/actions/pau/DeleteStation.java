/*
 * Console command "deletestation" that deletes a station by its station id through
 * _DeleteSite.doProcess. Parameter 0 is the station id, and optional parameter 1 decides whether
 * the station's publications are deleted too. The other two flags are fixed at true, and the
 * progress meter is passed through.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteSite;

public class DeleteStation extends WellalinSystemCommand
{
    /**
     * This holds the same text that initInfo assigns as a separate literal, so changing one does
     * not change the other.
     */
    public static final String COMMAND = "deletestation";

    
	@Override
	public void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deletestation";
		result.summaryInfo = "Deletes a station by its station id";

		result.returnValue = null;

		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
    {
        _DeleteSite ds = new _DeleteSite();
        boolean addToLogFile = true;
        boolean deletePublicationsData = true;

        // If reading parameter 1 throws, the exception is swallowed and the flag stays true, so
        // "deletestation 025324" also removes publications.
        try { deletePublicationsData = command.getParamAsBoolean(1, true); } catch(Exception e) { /* Ignore */ }

        ds.doProcess(env.getUser(), command.getParam(0), deletePublicationsData, true, addToLogFile, meter);
        
        return null;
    }
    
    
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) 
    {
    	out.printCommandSyntax(getCommand(), "stationid[,deletepubs]");
    	out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station ID");
    	out.printHelpParameter("deletepubs", ParamRequiredStatus.depends, "Can be 'true' or 'false'. If true, will delete any publications attached to the station");
    }

}
