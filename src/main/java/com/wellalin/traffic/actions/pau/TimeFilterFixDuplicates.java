/*
 * Support console command that reports on and removes repeated time filter events. The first
 * parameter is parsed into a CommandOption that picks the operation. Every option except
 * listfilters then resolves the second parameter, a filter description, to a TimeFilterGroup, and
 * passes that group's name to the time filter reports store. The report options print tables of
 * event counts per filter, per record or per day, or the min and max event IDs for one day. The
 * removal options delete surplus events either for one day, keeping a given event ID, or for every
 * duplicated day of one record, keeping the lowest ID of each day and advancing the progress meter
 * once per day.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilterReports;
import com.wellalin.traffic.ps.PsTimeFilterReports.TFCount;
import com.wellalin.traffic.ps.PsTimeFilterReports.TFDateCount;
import com.wellalin.traffic.ps.PsTimeFilterReports.TFObjectCount;

import java.util.List;

public class TimeFilterFixDuplicates extends WellalinSystemCommand
{
	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command="timefilterfixdups";
		result.visibility=CommandVisibility.needsupport;
		result.summaryInfo="Finds and fixes duplicate time filter entries";
		result.isLongRunning=true;
		result.since=61;

		// Each operation writes its own output to consoleOut, so the "ok" returned by doPerform is
		// not printed on completion.
		result.printResultOnCompletion=CompletionPrintOperation.printnothing;
		result.returnValue=null;
		result.shouldLog=true;
	}

	@Override
	public void printHelpUsage(User user,MonitorDisplay out)
	{
		// the command
		out.printHelpMultipleCommandSyntax(CommandOption.values(),false);
		
		// list the time filters, the number of events found in each
		out.printCommandSyntax(getCommand(),CommandOption.listfilters.name());
		out.printHelpConstant(CommandOption.listfilters);
		
		// list the record numbers for a given time filter, as well as the total number of events
		out.printCommandSyntax(getCommand(),CommandOption.showcountsperrec+",tfdesc");
		out.printHelpConstant(CommandOption.showcountsperrec);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		
		// for a given time filter and object_id, list the total events per day
		out.printCommandSyntax(getCommand(),CommandOption.showcountsperday+",tfdesc,rec_id,mincount");
		out.printHelpConstant(CommandOption.showcountsperday);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		out.printHelpParameter("rec_id",ParamRequiredStatus.always,"Record ID: station ID or location ID");
		out.printHelpParameter("mincount",ParamRequiredStatus.notrequired,"Only show days that have more than this number of events. Defaults to 1 so that only duplicates are listed.");
		
		// give the min and max ID for a given time filter, object_id, and day with duplicates
		out.printCommandSyntax(getCommand(),CommandOption.minmaxid+",tfdesc,rec_id,date");
		out.printHelpConstant(CommandOption.minmaxid);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		out.printHelpParameter("rec_id",ParamRequiredStatus.always,"Record ID: station ID or location ID");
		out.printHelpParameter("date",ParamRequiredStatus.always,"Format is yyyy/MM/dd");
		
		// remove all duplicate time filter entries for a given time filter, object_id, and day except the min or
		// max id
		out.printCommandSyntax(getCommand(),CommandOption.removeonedaydups+",tfdesc,rec_id,date,keepeventid");
		out.printHelpConstant(CommandOption.removeonedaydups);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		out.printHelpParameter("rec_id",ParamRequiredStatus.always,"Record ID: station ID or location ID");
		out.printHelpParameter("date",ParamRequiredStatus.always,"Format is yyyy/MM/dd");
		out.printHelpParameter("keepeventid",ParamRequiredStatus.always,"The ID of the time filter event to preserve");
		
		// for a given time filter and object_id, remove all duplicates
		out.printCommandSyntax(getCommand(),CommandOption.removedups+",tfdesc,rec_id");
		out.printHelpConstant(CommandOption.removedups);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		out.printHelpParameter("rec_id",ParamRequiredStatus.always,"Record ID: station ID or location ID");

		// for a given time filter and station number, remove all duplicates
		// this is a shortcut to make use easier - its the same as above
		out.printCommandSyntax(getCommand(),CommandOption.removedupsforstation+",tfdesc,stationid");
		out.printHelpConstant(CommandOption.removedupsforstation);
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter description");
		out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station ID");

		
		out.printExample(getCommand(),"vol,095","Remove duplicate entries in the 'vol' time filter of station 095",null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception
	{
		// get op
		CommandOption optype=CommandOption.valueOf(command.getParam(0));
		// Handled before the group lookup because listfilters takes no tfdesc parameter and covers
		// all filters.
		if (optype==CommandOption.listfilters)
		{
			showCountsPerTimefilter(consoleOut);
			return "ok";
		}

		// The group is found by its description, but every branch below passes the group's name to
		// the reports store.
		TimeFilterGroup tf=super.getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(1));
		
		switch (optype)
		{
			case showcountsperrec:			showCountsPerRecordID(tf,consoleOut); break;
			case showcountsperday:
				// Parameter 3 is optional. With the default of 1, and per the help text, only days
				// with more than one event, that is duplicates, are listed.
				int defaultMin=1;
				showCountsPerDay(tf,command.getParamAsInt(2),command.getParam(3,defaultMin),env.getUnits(),consoleOut);
				break;
			case minmaxid:
				// A string that does not match yyyy/MM/dd, such as 2011-05-03, makes parse throw
				// ParseException. The parsed Date is reduced to epoch milliseconds, which the
				// store receives as the day.
				long date=TimeUtils.simpleDateFormat("yyyy/MM/dd").parse(command.getParam(3)).getTime();
				showMinMaxID(tf,command.getParamAsInt(2),date,env.getUnits(),consoleOut);
				break;
			case removeonedaydups:
				// Reuses the date variable declared in the minmaxid case. The whole switch body is
				// one scope, so the variable is assigned here, not redeclared; the same holds for
				// numberRemoved below.
				date=TimeUtils.simpleDateFormat("yyyy/MM/dd").parse(command.getParam(3)).getTime();
				PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
				// Parameter 4 is the event ID to keep. The other events of that record on that day
				// are removed, and the store returns how many.
				int numberRemoved=ps.removeDuplicates(tf.getName(),command.getParamAsInt(2),date,command.getParamAsInt(4));
				consoleOut.println("Number removed: "+numberRemoved);
				break;
			case removedups:
				numberRemoved=removeDuplicates(tf,command.getParamAsInt(2),env.getUnits(),meter,consoleOut);
				consoleOut.println("Number removed: "+numberRemoved);
				break;
			case removedupsforstation:
				// Here parameter 2 is a station ID string, not a record ID;
				// removeDuplicatesForStation turns it into the numeric record ID.
				numberRemoved=removeDuplicatesForStation(tf,command.getParam(2),env.getUnits(),meter,consoleOut);
				consoleOut.println("Number removed: "+numberRemoved);
				break;
			default:
		}
		
		return "ok";
	}

	private void showCountsPerTimefilter(MonitorDisplay out) throws Exception
	{
		PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
		List<TFCount> data=ps.getEventCountsByFiltername();
		out.printHeaderRow(new String[]{"TF Description","TF Name","Event Count"});
		// Each filter is looked up by its name to show its description.
		for (TFCount rec : data)
		{
			// The counts report carries only the filter name, so one extra group lookup is made
			// per row to show the description.
			TimeFilterGroup tf=super.getService().getPs().getPsTimeFilters().getGroup(rec.tfname);
			out.printBodyRow(new Object[]{tf.getDescription(),rec.tfname,rec.count});
		}
		out.printCloseTable();
	}
	
	private void showCountsPerRecordID(TimeFilterGroup tf,MonitorDisplay out) throws Exception
	{
		PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
		List<TFObjectCount> data=ps.getEventCountsByObject(tf.getName());
		out.printHeaderRow(new String[]{"Record ID","Event Count"});
		for (TFObjectCount rec : data)
		{
			out.printBodyRow(new Object[]{rec.object_id,rec.count});
		}
		out.printCloseTable();
	}
	
	private void showCountsPerDay(TimeFilterGroup tf,int object_id,int minCounts,UnitFormatter uf,MonitorDisplay out) throws Exception
	{
		PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
		List<TFDateCount> data=ps.getEventCountsByDate(tf.getName(),object_id,minCounts);
		out.printHeaderRow(new String[]{"Date","Event Count"});
		for (TFDateCount rec : data)
		{
			out.printBodyRow(new Object[]{uf.formatDate(rec.date),rec.count});
		}
		out.printCloseTable();
	}
	
	private void showMinMaxID(TimeFilterGroup tf,int object_id,long date,UnitFormatter uf,MonitorDisplay out) throws Exception
	{
		PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
		TFDateCount rec=ps.getMinMaxID(tf.getName(),object_id,date);
		out.println(uf.formatDate(rec.date)+" "+rec.count+" "+rec.minID+" "+rec.maxID);
	}
	
	private int removeDuplicates(TimeFilterGroup tf,int object_id,UnitFormatter uf,WimnetProgressMeter meter,MonitorDisplay out) throws Exception
	{
		PsTimeFilterReports ps=super.getService().getPs().getPsTimeFilters().getReports();
		// A minimum of 1 limits the list to days holding more than one event, so every loop pass
		// works on a duplicated day.
		List<TFDateCount> data=ps.getEventCountsByDate(tf.getName(),object_id,1);
		int i=1;
		// The target is the number of duplicated days, and progress is counted from 1, so the last
		// day reaches the target exactly. Adding updates to the history is switched off, so the
		// per-day updates do not fill the meter's history.
		meter.setProgressTarget(data.size());
		meter.setAddProgressUpdatesToHistory(false);
		int result=0;
		for (TFDateCount rec : data)
		{
			// Min and max IDs are fetched again for each day, and the lowest ID is the one kept.
			// For example, a day with events 40, 41 and 57 keeps 40, and the store reports the
			// number removed, added to the running total.
			TFDateCount tfdc=ps.getMinMaxID(tf.getName(),object_id,rec.date);
			int numberRemoved=ps.removeDuplicates(tf.getName(),object_id,rec.date,tfdc.minID);
			result+=numberRemoved;
			out.println(uf.formatDate(rec.date)+" "+rec.minID+" "+numberRemoved);
			meter.progress(i++);
		}
		
		return result;
	}
	
	private int removeDuplicatesForStation(TimeFilterGroup tf,String stationID,UnitFormatter uf,WimnetProgressMeter meter,MonitorDisplay out) throws Exception
	{
		// The station is matched by station ID or logger ID. Its numeric getId, not the typed
		// string, is passed on as the record ID, the same value the removedups option takes
		// directly.
		TrafficMonitoringStation station=super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID,stationID,false);
		return removeDuplicates(tf,station.getId(),uf,meter,out);
	}
	
	public enum CommandOption implements NameDescriptionInterface
	{
		/**
		 * Constant names double as the option text typed as the first parameter, because doPerform
		 * parses it with valueOf and getId returns name(). Renaming a constant therefore changes
		 * the command syntax.
		 */
		listfilters("List the number of events in each time filter"),
		showcountsperrec("List the number of events per record (station or location etc) for a given time filter"),
		showcountsperday("List the number of events per day for a given time filter and record"),
		minmaxid("Show the minimum and maximum event IDs for duplicate time filter entries in the specified day"),
		removeonedaydups("Remove all time filter entries except for the given event id for the specified record in the specified day"),
		removedups("Remove all duplicate time filter entries for the specified record"),
		removedupsforstation("Remove all duplicate time filter entries for the specified record");
		
		private String description;
		
		private CommandOption(String d) {description=d;}
		
		@Override
		public String getId() {return name();}

		@Override
		public String getDescription() {return description;}
	}
}
