/*
 * Parses an object type, an identifier and a date range, then walks down from every station, a
 * station group or one station to single lanes. For each lane it streams that lane's vehicles in
 * the range through a TagFilter, which hands each vehicle carrying the tag flag to a tag consumer
 * with the value 0 and counts it. Lane counts are summed back up through clearTagsFromStation and
 * doPerform into the returned message. Each lane gets its own filter and consumer, and
 * clearTagsFromLane closes them once that lane's export has run.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.TagConsumer;

import java.text.SimpleDateFormat;

public class ClearVehicleTags extends WellalinSystemCommand 
{

	/**
	 * One pattern serves both for parsing the date parameters and for showing the format in the
	 * help text; a parsed day becomes midnight of that day in the formatter's time zone, so
	 * 2012-03-05 means the start of 5 March.
	 */
	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd");

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command ="clearvehicletags";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo="Removes vehicle tags";
		
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// valueOf needs the exact constant name, so "Lane" or "ALL" throws
		// IllegalArgumentException; parameter 1 is still read for the all type, which is why the
		// help asks for a space there.
		EnumClearByObjectType by =EnumClearByObjectType.valueOf(command.getParam(0));
		String id = command.getParam(1);
		
		// Per the help text, the from date is inclusive and the to date exclusive; the two
		// millisecond values are passed unchanged to every lane's export.
		long fromDate =sdf.parse(command.getParam(2)).getTime();
		long toDate =sdf.parse(command.getParam(3)).getTime();
		int vehiclesUntagged = 0;
		switch(by)
		{
		case lane:
			// For the lane type the identifier is the numeric logging position id, and a
			// non-numeric value throws NumberFormatException.
			int locid= Integer.parseInt(id);			
			vehiclesUntagged=clearTagsFromLane(locid,  fromDate, toDate, env.getUser(),meter);
			
			break;
		case station:
			vehiclesUntagged+=clearTagsFromStation(id,fromDate, toDate, env.getUser(),meter);	
			break;
		case stationgroup:
			// The group is looked up by its description, but its stations are then listed by the
			// group's name.
			SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(id);
			StationList sl = new StationList();
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), false, true, -1, sl);
			for(TrafficMonitoringStation tms:sl)
				vehiclesUntagged+=clearTagsFromStation(tms.getClientID(),fromDate, toDate, env.getUser(),meter);
			break;
		case all:
			 sl = new StationList();
			// This is the same walk as the group case, but over every station listed with the ALL
			// key.
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, true, -1, sl);
			for(TrafficMonitoringStation tms:sl)
				vehiclesUntagged+=clearTagsFromStation(tms.getClientID(),fromDate, toDate, env.getUser(),meter);
			break;
		}
		
		return "Removed " + Integer.toString(vehiclesUntagged) + " tags from vehicles";	
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(),"object_type,object_name,from_date,to_date");
		out.printHelpParameter("object_type",ParamRequiredStatus.always,"Must be one of the object types",null,EnumClearByObjectType.values());
		out.printHelpParameter("object_name",ParamRequiredStatus.always,"The name of the station id, locationid, station group, depending on the object_type chosen.  If selecting all this parameter is ignored however a space must be entered.");
		out.printHelpParameter("from_date",ParamRequiredStatus.always,"The from date to begin removing vehicle tags in the format " + sdf.toPattern() + " for example "+ sdf.format(TimeUtils.newCalendar().getTime()) + ".  This date is inclusive.");
		out.printHelpParameter("to_date",ParamRequiredStatus.always,"The to date stop removing vehicle tags.  This date is exclusive.");		
	
	}	
	
	private int clearTagsFromStation(String stationid,long fromDate,long toDate,User user, WimnetProgressMeter meter) throws Exception
	{
		int vehiclesUntagged = 0;
		// Each logging position of the station is cleared as a separate lane and the lane counts
		// are summed.
		TrafficMonitoringStation tms=getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, true);
		for(LoggingPosition lp:tms.getLoggingPositions())			
			vehiclesUntagged+=this.clearTagsFromLane(lp.getId(),fromDate, toDate, user,meter );
		
		return vehiclesUntagged;
	}
	
	private int clearTagsFromLane(int locid,long fromDate,long toDate,User user, WimnetProgressMeter meter) throws Exception
	{
		// The filter is built before the try, so the finally block can close it and its tag
		// consumer whether the export completes or throws.
		ClearVehicleTags.TagFilter filter = new TagFilter(locid, user);
		try{
		PsVehicle.PsExportVehicle exporter = getService().getPs().getPsVehicle().getProducer(locid, meter);		
		
			// The export pushes each vehicle of this lane between the two dates through
			// filter.doFilter, so the count is read only after it returns.
			exporter.produceFromLocation(fromDate, toDate, -1, -1, -1, -1, false, -1, filter);
			return(filter.vehiclesUnTagged());
		}finally{
			if(filter != null)filter.close();
		}
	}
	
	private static class TagFilter extends VehicleFilter
	{
		private final TagConsumer tagger;
		private int vehiclesUntagged=0;
		
		public TagFilter(int locid,User user) throws Exception{
			tagger = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getTagConsumer(user, locid);
		}
		
		protected boolean doFilter(Vehicle vehicle) throws Exception
		{
			// Only flagged vehicles are handed to the consumer with tag value 0, and each is
			// counted once; unflagged vehicles are passed over.
			if(vehicle.hasTransmetrictagflag())
			{
				tagger.setToTag(vehicle.getId(), 0);
				vehiclesUntagged++;
			}
			
			return true;			
		}
		
		@Override
		protected void doClose() throws Exception 
		{
			// The consumer is closed before the superclass close runs.
			tagger.close();
			super.doClose();
		}
		
		public int vehiclesUnTagged()
		{
			return vehiclesUntagged;
		}
	}

	
	/**
	 * getId returns the constant name, which is the string the user must type as object_type; the
	 * description is what the help shows beside it.
	 */
	private enum EnumClearByObjectType implements NameDescriptionInterface
	{
		lane("By Lane", "Removes all vehcile tags from a lanes"),
		station("By Station", "Removes all vehicle tags from all lanes at a Station"),
		stationgroup("By Station Group", "Removes all vehicle tags from all stations at a station group"),
		all("By All", "Removes all vehicle tags from all lanes at all stations");
		
		private final String id;
		private final String description;//in English
		
		EnumClearByObjectType(String id,String description)
		{
			this.id = id;
			this.description = description;
		}
		
		@Override
		public String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
}
