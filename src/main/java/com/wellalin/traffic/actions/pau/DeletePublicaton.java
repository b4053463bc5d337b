/*
 * Console command "deletepub" that deletes published annual statistics, chosen by one of four
 * selection methods. doPerform turns parameter 0 into a DeletePubMethod constant and sends
 * parameters 1 and 2 to the matching _PublicationDeleteAnnualStatistics call. Parameter 1 is a
 * station id string, a location id, a station group resolved from its description to its name, or
 * a job key. The nested enum supplies both the accepted selector words and the descriptions that
 * printHelpUsage lists.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._PublicationDeleteAnnualStatistics;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;

public class DeletePublicaton extends WellalinSystemCommand
{
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "deletepub";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Deletes published annual statistics";

		result.returnValue = null;

		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}


	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception 
			{
		// valueOf is case-sensitive and throws IllegalArgumentException for text that is not a
		// constant name, so "Station" fails here before anything is deleted; the switch below
		// therefore needs no default branch.
		final DeletePubMethod method = DeletePubMethod.valueOf(command.getParam(0));

		switch(method)
		{
		case station:
			// Station ids stay strings, so "025324" keeps its leading zero, while the location
			// case parses parameter 1 as an int; parameter 2 is the year in both.
			_PublicationDeleteAnnualStatistics action = new _PublicationDeleteAnnualStatistics();
			action.doProcessOneSite(env.getUser(), command.getParam(1), command.getParamAsInt(2));
			break;
		case location:
			action = new _PublicationDeleteAnnualStatistics();
			action.doProcessOneLocation(env.getUser(), command.getParamAsInt(1), command.getParamAsInt(2));
			break;
		case stationgroup:
			// The group is found by its description, but the delete call receives the group's
			// internal name from getName.
			final SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(1));
			action = new _PublicationDeleteAnnualStatistics();
			action.doProcessSiteGroup(env.getUser(), sg.getName(), command.getParamAsInt(2), meter);
			break;
		// The job case reads no year parameter and, like the group case, receives the progress
		// meter.
		case job:
			action = new _PublicationDeleteAnnualStatistics();
			action.doProcessJobKey(env.getUser(), command.getParam(1), meter);
			break;
		}

		return null;
			}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(), "selectmethod,recordid,year");
		out.printHelpParameter("selectmethod", ParamRequiredStatus.always, "Method to select publications for deletion", null, DeletePubMethod.values());
		out.printHelpParameter("recordid", ParamRequiredStatus.always, "The record corresponding to the selection method. Depending on selectmethod this is either a job key, station id, location id or station group description");
		out.printHelpParameter("year", ParamRequiredStatus.depends, "The year of publication, which can be used if selectmethod is "+DeletePubMethod.station.getId()+", "+DeletePubMethod.location.getId()+" or "+DeletePubMethod.stationgroup.getId()+". Setting this to -1 will delete all years for the selected record type");

		out.printExample(getCommand()+" "+DeletePubMethod.station.getId()+",025324,2011", "Delete publications in 2011 from station 025324", null);
		out.printExample(getCommand()+" "+DeletePubMethod.location.getId()+",12437,-1", "Delete all publications from the location with locid = 12437", null);
		out.printExample(getCommand()+" "+DeletePubMethod.stationgroup.getId()+",My group,2009", "Delete publications in 2009 from all stations in the group 'My group'", null);
		out.printExample(getCommand()+" "+DeletePubMethod.job.getId()+",pau_1302107605746", "Delete publications with job key 'pau_1302107605746'", null);
	}


	/**
	 * Constant names double as the command-line selector words, because getId returns name() and
	 * doPerform resolves input with valueOf.
	 */
	enum DeletePubMethod implements NameDescriptionInterface
	{
		station("Deletes one or all years of publications from one station"),
		location("Deletes one or all years of publications from one location. This does not affect station-level publications"),
		stationgroup("Deletes a year of publications from all stations in a group"),
		job("Deletes publications belonging to a job")
		;
		
		private String desc;
		
		private DeletePubMethod(String desc)
		{
			this.desc = desc;
		}

		@Override
		public String getId() { return this.name(); }

		@Override
		public String getDescription() { return this.desc; }
		
	}

}
