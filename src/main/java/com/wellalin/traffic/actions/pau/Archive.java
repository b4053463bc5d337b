/*
 * Builds a data archive for a station group, covering either the whole stored range or a single
 * year, month or day, depending on how many date parameters are given. doPerform fills an
 * ArchiveParams from the command. Its getFromTime and getToTime turn the year, month, day and
 * period into a start and end date. The archive manager then writes the archive in the chosen
 * format, with both data flags set to true.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Archive extends WellalinSystemCommand{
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="archive";
		result.summaryInfo="Creates a Traffic Server data archive";
		result.contextInfo="Used to transfer data from one server to another in bulk";
		result.visibility=CommandVisibility.needsupport;
		result.printResultOnCompletion=CompletionPrintOperation.printok;
		result.isLongRunning=true;
		result.shouldLog=true;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		ArchiveParams params=new ArchiveParams();
		
		params.stationGroupDesc=command.getParam(0);
		
		// The nested try blocks stop at the first parameter that cannot be read as an int. A year
		// alone sets the period to a year, a month as well sets it to a month, and a day as well
		// sets it to a day. If even the year is missing, fromYear stays 0 and the fixed full range
		// is used.
		try{
			params.fromYear=command.getParamAsInt(1);
			try{
				// For example, month 7 is stored as 6.
				params.fromMonth=command.getParamAsInt(2)-1;	//Calendar is zero based
				try{
					params.fromDay=command.getParamAsInt(3);
					params.period=Calendar.DATE;
				}catch(Exception ex){
					params.period=Calendar.MONTH;
				}
			}catch(Exception ex){
				params.period=Calendar.YEAR;
			}
		}catch(Exception ex){
			//No params given
		}
		
		// The format is read from index 4, so it can only be given after the year, month and day
		// positions.
		params.format=ArchiveManager.ArchiveFormat.fromString(command.getParam(4, null));
		
		// Archives for the whole stored range take a long time, so this command is marked
		// long-running; the meter receives the manager's progress.
		getService().getArchiveManager().createArchive(false,params.stationGroupDesc,params.getFromTime(),params.getToTime(), params.timeFilter, params.tallyData, params.vbvData, params.format, env.getUser(),meter);
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "stationgroup_desc,year,month,day,format");
		out.printHelpParameter("stationgroup_desc", ParamRequiredStatus.always, "Description of the station group or 'ALL'");
		out.printHelpParameter("year", ParamRequiredStatus.notrequired, "Year to archive. If not specified, all data is archived (takes a very long time to complete)");
		out.printHelpParameter("month", ParamRequiredStatus.notrequired, "Month to archive. If not specified, all data in the given year is archived. Use 1 for January, 12 for December");
		out.printHelpParameter("day", ParamRequiredStatus.notrequired, "Day to archive. If not specified, all data in the given month is archived");
		out.printHelpParameter("format", ParamRequiredStatus.notrequired, "Format to archive into. If not specified, use "+ArchiveManager.ArchiveFormat.binary.getId(),"Format options are",ArchiveManager.ArchiveFormat.values());
	}

	/**
	 * Holds the values parsed from the command, with defaults for those not given.
	 */
	private static class ArchiveParams{
		String stationGroupDesc;
		String timeFilter;
		int fromYear=0;
		int fromMonth=0;
		/**
		 * When only a year is given, fromMonth 0 and fromDay 1 make the start the first of
		 * January.
		 */
		int fromDay=1;
		int period=-1;
		ArchiveManager.ArchiveFormat format=ArchiveManager.ArchiveFormat.binary;
		boolean tallyData=true;
		boolean vbvData=true;
		
		public Date getFromTime(){
			// Without a year, a fixed wide span coded in both getters is used, and period is never
			// read.
			if(fromYear==0){
				return TimeUtils.newCalendar(1900, 0, 1, 0, 0, 0, 0).getTime();
			}else{
				return TimeUtils.newCalendar(fromYear, fromMonth, fromDay, 0, 0, 0, 0).getTime();
			}
		}
		
		public Date getToTime(){
			if(fromYear==0){
				return TimeUtils.newCalendar(2100, 0, 1, 0, 0, 0, 0).getTime();
			}else{
				GregorianCalendar result=TimeUtils.newCalendar(fromYear, fromMonth, fromDay, 0, 0, 0, 0);
				// The end is one period after the start. For example, a year with month 7 and no
				// day runs from the first of July to the first of August of that year.
				result.add(period, 1);
				return result.getTime();
			}
		}
	}
}
