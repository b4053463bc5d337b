/*
 * Console command that removes one location given its numeric location id. doPerform reads the id
 * from parameter 0 and looks up the station that holds that location, so it can learn whether the
 * station is VBV. It then passes the id, that flag and the calling user to
 * _DeleteSite.deleteLocation.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteSite;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class DeleteLocation extends WellalinSystemCommand
{
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deletelocation";
		result.summaryInfo = "Removes a location from the database";
		result.contextInfo = "This should only be used for locations in stations that have not had data imported into them. Otherwise use the deletestation command";
		
		// doPerform always returns null, which matches this null return value; completion output
		// uses the printok mode instead of a value.
		result.returnValue = null;
		
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay consoleOut)
	{
		consoleOut.printCommandSyntax(getCommand(), "locid");
		consoleOut.printHelpParameter("locid", ParamRequiredStatus.always, "Location Id");
	}
	
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception 
    {
        final int locId = command.getParamAsInt(0);
        
        // The station is fetched only for its isVBV flag, which deleteLocation needs along with
        // the location id.
        TrafficMonitoringStation spn = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locId, false);
        
        _DeleteSite action = new _DeleteSite();
        
        action.deleteLocation(locId, spn.isVBV(), env.getUser());
        
        return null;
    }
}
