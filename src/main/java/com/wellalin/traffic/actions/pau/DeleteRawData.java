/*
 * Console command "deleterawdata" that deletes raw vehicle tallies over a span of days. The data
 * is addressed by whole station, by station plus channel id, or by location id. doPerform picks
 * the option from parameter 0, parses the yyyy/MM/dd date from the position that option uses, and
 * calls one of three private helpers. Each helper turns its target into location ids and goes
 * through deleteDaysFromLocId. That method computes the end of the span and calls
 * PsVehicleTallies.deleteTalliesByDate for one location at a time.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DeleteRawData extends WellalinSystemCommand
{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
			result.command = "deleterawdata";
			result.visibility = CommandVisibility.needsupport;
			result.summaryInfo = "Deletes a day of raw vehicle data from a station or a location";

			result.returnValue = null;
	}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printHelpMultipleCommandSyntax(DeleteRawDataOption.values(), false);
		out.printCommandSyntax(getCommand(), DeleteRawDataOption.station+",stationid,date,numberofdays");
		out.printHelpConstant(DeleteRawDataOption.station);
		out.printHelpParameter("stationid", ParamRequiredStatus.depends, "The client station identifier");
		out.printHelpParameter("date", ParamRequiredStatus.always, "This has the format yyyy/MM/dd");
		out.printHelpParameter("numberofdays", ParamRequiredStatus.always, "The number of days to delete, which must be 1 or more");
		
		out.printCommandSyntax(getCommand(), DeleteRawDataOption.channel+",stationid,channelid,date,numberofdays");
		out.printHelpConstant(DeleteRawDataOption.channel);
		out.printHelpParameter("stationid", ParamRequiredStatus.depends, "The client station identifier");
		out.printHelpParameter("channelid", ParamRequiredStatus.always, "This is set on the Edit location screen");
		out.printHelpParameter("date", ParamRequiredStatus.always, "This has the format yyyy/MM/dd");
		out.printHelpParameter("numberofdays", ParamRequiredStatus.always, "The number of days to delete, which must be 1 or more");
		
		out.printCommandSyntax(getCommand(), DeleteRawDataOption.locid+",locid,date,numberofdays");
		out.printHelpConstant(DeleteRawDataOption.locid);
		out.printHelpParameter("locid", ParamRequiredStatus.always, "This is set on the Edit location screen");
		out.printHelpParameter("date", ParamRequiredStatus.always, "This has the format yyyy/MM/dd");
		out.printHelpParameter("numberofdays", ParamRequiredStatus.always, "The number of days to delete, which must be 1 or more");
	}


	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception
			{
		final DeleteRawDataOption dataType = DeleteRawDataOption.valueOf(command.getParam(0));

		final String[] params = new String[4];

		for(int i=0; i<params.length; i++)
		{
			try 
			{ 
				params[i] = command.getParam(i+1);
			}
			catch(Exception e) { /* ignore*/ }
		}

		// One formatter serves all three options; only the parameter position of the date differs
		// between them.
		final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");

		switch(dataType)
		{
		case station:
			// Positions per option: station uses 1 id, 2 date, 3 days; channel inserts the channel
			// id at 2, shifting date to 3 and days to 4; locid matches the station layout with an
			// int id.
			long date = sdf.parse(command.getParam(2)).getTime();
			deleteDaysFromStation(env.getUser(), command.getParam(1), date, command.getParamAsInt(3));
			break;
		case channel:
			date = sdf.parse(command.getParam(3)).getTime();
			deleteDaysFromLocationByChannel(env.getUser(), command.getParam(1), command.getParamAsInt(2), date, command.getParamAsInt(4));
			break;
		case locid:
			date = sdf.parse(command.getParam(2)).getTime();
			deleteDaysFromLocationByLocid(env.getUser(), command.getParamAsInt(1), date, command.getParamAsInt(3));
			break;
		}

		return "ok";
			}


	private void deleteDaysFromStation(User user, String stationId, long fromDate, int numberOfDays) throws Exception 
	{
		final PsSite ps = super.getService().getPs().getPsSite();
		final TrafficMonitoringStation station = ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);

		// Each location of the station gets its own deleteTalliesByDate call with the same date
		// span; a station whose size is 0 deletes nothing.
		for(int i=0; i<station.size(); i++)
		{
			deleteDaysFromLocId(user, station.getPosition(i).getId(), fromDate, numberOfDays);
		}
	}

	private void deleteDaysFromLocationByChannel(User user, String stationId, int channelId, long fromDate, int numberOfDays) throws Exception 
	{
		final PsSite ps = super.getService().getPs().getPsSite();
		// The channel id only has meaning within a station, so the station is looked up first and
		// then maps the channel to its location id.
		final int locId = ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true).getPositionIdFromChannel(channelId);

		deleteDaysFromLocId(user, locId, fromDate, numberOfDays);
	}

	private void deleteDaysFromLocationByLocid(User user, int locId, long fromDate, int numberOfDays) throws Exception 
	{
		deleteDaysFromLocId(user, locId, fromDate, numberOfDays);
	}


	private void deleteDaysFromLocId(User user, int locId, long fromDate, int numberOfDays) throws Exception
	{
		final PsVehicleTallies ps = super.getService().getPs().getPsVehicleTallies();

		// The end time is fromDate advanced by numberOfDays calendar days, so 2011/03/01 with 2
		// days gives an end of 2011/03/03. A DATE add keeps whole days even where a day is not
		// 86400000 ms long.
		GregorianCalendar gc = TimeUtils.newCalendar(fromDate);

		gc.add(GregorianCalendar.DATE, numberOfDays);

		// The single location is wrapped in a one-element array; the same span goes to
		// deleteTalliesByDate as start and end milliseconds.
		ps.deleteTalliesByDate(user, new int[] { locId }, fromDate, gc.getTimeInMillis());
	}

	/**
	 * Constant names are the option words read by valueOf in doPerform and printed in the help
	 * syntax lines.
	 */
	enum DeleteRawDataOption implements NameDescriptionInterface
	{
		station("Will delete raw data for an entire station"),
		channel("Will delete raw data for one location in a station by its Channel ID"),
		locid("Will delete raw data for one location in a station by its locid");

		
		private String desc;
		
		DeleteRawDataOption(String d)
		{
			this.desc = d;
		}
		
		@Override
		public String getId() { return this.name(); }
		
		@Override
		public String getDescription() { return desc; }
		
	}

}
