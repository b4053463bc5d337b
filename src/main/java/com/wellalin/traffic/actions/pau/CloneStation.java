/*
 * Looks up the source station by the station id given in parameter 0, then hands its internal id,
 * the new station id and an optional road name to _CloneSite, which does the copying; the command
 * prints ok when it finishes.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._CloneSite;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class CloneStation extends WellalinSystemCommand {

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		
		_CloneSite cloner = new _CloneSite();
		// getId gives the station's internal key, which is what the cloner receives instead of the
		// station id the user typed.
		TrafficMonitoringStation tms = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,command.getParam(0), false);
		String road=null;
		// The road is read only when exactly three parameters are given; otherwise it stays null,
		// which the help describes as keeping the parent's road.
		if (command.numberOfParams()==3)
		{
			road= command.getParam(2);
		}
		boolean deleteTMG=false;
		cloner.doProcess(tms.getId(), command.getParam(1), road, true, true, super.getService().getApplication(), meter);
		
		
		return ("ok");
	}

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		
		result.command = "stationclone";
		result.summaryInfo = "Clones a new station";
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;		
		result.returnValue="";

	}
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		
		out.printCommandSyntax(getCommand(),"ownersiteid,newownersiteid,road");
		out.printHelpParameter("ownersiteid",ParamRequiredStatus.always,"The station identifier which must be unique in the database");
		out.printHelpParameter("newownersiteid",ParamRequiredStatus.always,"A new station identifier that must not be in the database");
		out.printHelpParameter("road",ParamRequiredStatus.notrequired,"The road name of the new station, if no value is given, the road will be the same as the parent");
		
	    // The example copies one station to a new id and sets the new station's road.
	    String explanation1 = "Clone station '031fs000345' and create a new station '031fs000345a' on road IH35";
	   String explanation2 = "";

	    out.printExample(getCommand(),"031fs000345,031fs000345a,IH35", explanation1, explanation2);		

		
	}	

}
