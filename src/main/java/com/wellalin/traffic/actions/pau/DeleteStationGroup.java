/*
 * Console command "deletestationgroup" that deletes a station group found by its description and
 * returns the group's internal name for printing. doPerform reads up to three boolean options
 * after the description and maps them onto the eight-argument flag list of
 * _DeleteSiteGroup.doProcess. The delete-stations choice drives three of those flags, and the
 * traffic-data choice drives two.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteSiteGroup;
import com.wellalin.traffic.common.SiteGroup;

public class DeleteStationGroup extends WellalinSystemCommand
{
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deletestationgroup";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Deletes a station group";

		result.returnValue = "Station group name";

		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception 
			{
		// The group is resolved by its description, while the name from getName is what gets
		// deleted and returned.
		final SiteGroup group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(0));
		
		// This read sits outside any try, unlike the two options below, so an exception here stops
		// the command before any deletion.
		final boolean deleteStations = command.getParamAsBoolean(1, false);
        
        boolean deleteTrafficData = true;
        boolean deleteTrafficFactors = true;
        
        // The nesting makes parameter 3 readable only after parameter 2 succeeds; if parameter 2
        // throws, both options keep their true defaults.
        try 
        { 
        	deleteTrafficData = command.getParamAsBoolean(2, true);
            
            try
            {
                deleteTrafficFactors = command.getParamAsBoolean(3, true);
            }
            catch(Exception e) { /* Ignore */ }
        }
        catch(Exception e) { /* Ignore */ }
        
        _DeleteSiteGroup ds = new _DeleteSiteGroup();
        
        // The flags are deleteStations twice, then its negation, then deleteTrafficData twice,
        // then deleteTrafficFactors. For example, "My group,false" with the defaults passes false,
        // false, true, true, true, true.
        ds.doProcess(env.getUser(), group.getName(), deleteStations, deleteStations, !deleteStations, deleteTrafficData, deleteTrafficData, deleteTrafficFactors, meter);

		// With printreturnvalue, this name is what the console shows on completion.
		return group.getName();
			}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(), "stationgroupdesc");
		out.println("This deletes the station group but not station records");
		out.printHelpParameter("stationgroupdesc", ParamRequiredStatus.always, "The description of the station group");
		
		out.printCommandSyntax(getCommand(), "stationgroupdesc,true,deletetrafficdata,deletetrafficfactors");
		out.printHelpParameter("stationgroupdesc", ParamRequiredStatus.always, "The description of the station group");
		out.printHelpConstant("true", "Will delete the station records (USE WITH EXTREME CAUTION)");
		out.printHelpParameterAsBoolean("deletetrafficdata", ParamRequiredStatus.depends, "Delete traffic data", "Will also delete traffic data. The default is true", "Will not delete traffic data");
		out.printHelpParameterAsBoolean("deletetrafficfactors", ParamRequiredStatus.depends, "Delete factors", "Will delete any associated set of traffic factors. The default is true", "Will not delete traffic factors");
		
		out.printCommandSyntax(getCommand(), "stationgroupdesc,false,ignore,deletetrafficfactors");
		out.printHelpParameter("stationgroupdesc", ParamRequiredStatus.always, "The description of the station group");
		out.printHelpParameter("false", ParamRequiredStatus.always, "A true or false value. Indicates whether to also delete the stations");
		out.printHelpParameter("ignore", ParamRequiredStatus.notrequired, "This field is ignored");
		out.printHelpParameterAsBoolean("deletetrafficfactors", ParamRequiredStatus.depends, "Delete factors", "Will delete any associated set of traffic factors. The default is true", "Will not delete traffic factors");
	}


}
