/*
 * Command that shifts the clock of loaded traffic files at a station by a whole number of hours.
 * The script entry parses the station id, two dates in the FORMAT pattern and the hour offset,
 * then hands them to the public overload. That overload selects the station's files in the date
 * range and moves each file's vehicle and tally times through _ShiftTimesById, reporting progress
 * per file.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._ShiftTimesById;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShiftTimesByFileId extends WellalinSystemCommand {
	
	/**
	 * The help text and the parser share this pattern, so the documented date format and the
	 * accepted one are the same.
	 */
	private String FORMAT = "yyyy/MM/dd";

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "fixtimes";
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo="Corrects traffic data for clock errors, in hourly increments";
		result.contextInfo = "This can be used to correct errors in changing to daylight savings";
		result.returnValue = "Files adjusted";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;

	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.println("This function moves uses the datefrom and dateto to select loaded files. The vehicle and tally records of each loaded files are then adjusted.");
		out.printCommandSyntax(super.getCommand(),"stationid,datefrom,dateto,hours");
		out.printHelpParameter("stationid", WellalinSystemCommand.ParamRequiredStatus.always, "The station id to make the change to");
		out.printHelpParameter("datefrom", WellalinSystemCommand.ParamRequiredStatus.always, "has the format "+FORMAT);
		out.printHelpParameter("dateto", WellalinSystemCommand.ParamRequiredStatus.always, "has the format "+FORMAT);
		out.printHelpParameter("hours", WellalinSystemCommand.ParamRequiredStatus.always, "can be a positive or negative integer number");
		out.printExample(super.getCommand(), "543842,2011/04/01,2011/08/16,1", "Adds 1 hour to the traffic data at station 543842 between April 1 and August 16 2011", null);
	}

	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(FORMAT);
		String stationId = command.getParam(0);
		Date dateFrom = sdf.parse(command.getParam(1));
		Date dateTo = sdf.parse(command.getParam(2));
		// May be negative to move times earlier.
		int hours = command.getParamAsInt(3);
		int filesAdjusted = doPerform(env.getUser(), stationId, dateFrom, dateTo, hours, meter);
		return Integer.toString(filesAdjusted);
	}

	
	/**
	 * Takes already parsed values and returns the number of files selected; an exception from any
	 * file ends the loop before later files are moved.
	 */
	public int doPerform(User user, String stationID, Date dateFrom, Date dateTo, int hours, WimnetProgressMeter meter) throws Exception
	{
		TrafficMonitoringStation spn = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
		TrafficDataFileList files = super.getService().getPs().getPsFileControl().getBySite(spn.getId(), dateFrom.getTime(), dateTo.getTime(), true);
		
		_ShiftTimesById action = new _ShiftTimesById();
		// The target is the file count and progress is set to i+1 after each file, so the meter
		// reaches its target right after the last file.
		meter.setProgressTarget(files.size());
		for (int i=0; i<files.size(); i++) {
			action.moveFileTime(user, files.getFile(i), hours);
			meter.progress(i+1);
		}
		
		return files.size();
	}
	
	
}
