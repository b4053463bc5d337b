/*
 * Reduces a station, or each station of a group, to one lane per direction. It runs all of the
 * station's tallies through a pass-through filter, takes the first destination direction and its
 * opposite, deletes every lane numbered above 1 in each, and widens the remaining lane's span to
 * the old lane count before saving it. For groups, StationCollapser receives each listed station
 * through doFilterOther, calls back into collapseStation and counts the stations. Turning movement
 * stations return early but are still counted in both cases.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteSite;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;

public class CollapseStation extends WellalinSystemCommand {

	private static final String COMMAND = "collapsestation";

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		
		result.since = 71500;
        result.command = COMMAND;
        result.summaryInfo = "Collapses a Station down to one lane in each direction";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.commandGroup = CommandGroup.stations;
        
		
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		
		// Only the exact names station and stationgroup parse; any other value throws
		// IllegalArgumentException.
		EnumSetPropObjectType objectType =EnumSetPropObjectType.valueOf(command.getParam(0));
		String objectName = command.getParam(1);
		int result=0;

			 switch(objectType)
			 {
			 case station:
				 TrafficMonitoringStation tms=getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, objectName, true);
				 //turning movement stations are skipped inside collapseStation
				 collapseStation(tms, env, meter);
				 // The count goes up even when collapseStation returned early for a turning
				 // movement station.
				 result++;
		        break;
			 case stationgroup:			     				 			 
				 StationCollapser vh = new StationCollapser(this, env, meter);
				 String sgName = getService().getPs().getPsSitegroup().getSiteGroupByDescription(objectName).getName();
				// Stations are handed to the collapser one at a time as they are listed, instead
				// of being gathered into a list first.
				getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sgName,false, true, -1,vh);
				 result =vh.getStationsProcessed();
				 break;				 
			 }	

		
		return "Stations changed " + result;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) 
	{
		out.printCommandSyntax(getCommand(),"object_type,object_name");
		out.printHelpParameter("object_type",ParamRequiredStatus.always,"Must be one of the object types",null,EnumSetPropObjectType.values());
		out.printHelpParameter("object_name",ParamRequiredStatus.always,"The name of the station id, or station group, depending on the object_type chosen");
		out.println("This does not work on Turning Movement Stations");
		out.printExample(getCommand(),EnumSetPropObjectType.station + ",010123","",null);
	
	}
	

	private void collapseStation(TrafficMonitoringStation tms,ScriptExecutionEnvironment env, WimnetProgressMeter meter) throws Exception
	{
		if (tms.isTurningMovement())
		{
			return;
		}
        //run all tallies of the station through the filter
        PsVehicleTallies.PsExportTallies exT =this.getService().getPs().getPsVehicleTallies().getProducer(tms, meter);
        PoxTallyFilter pox = new PoxTallyFilter();
        exT.getTallies(0, Long.MAX_VALUE, false, null, false, pox);
        //get one of the destination directions and collapse it
        int dest =tms.getLoggingPositions().destinationDirections()[0];
		collapseDirection(tms,env,Compass.fromCode(dest));
		//collapse the opposite direction
		collapseDirection(tms,env,Compass.fromCode(dest).getOppositeDirectionCompass());
	}
	
	private void collapseDirection(TrafficMonitoringStation tms,ScriptExecutionEnvironment env,Compass dir) throws Exception
	{
		_DeleteSite action = new _DeleteSite();
		// This list is taken before any deletes, so its size is the original lane count: with
		// three lanes in one direction, lanes 2 and 3 are deleted and lane 1 gets a span of 3.
		LoggingPositionList lps=tms.getLoggingPositions().getDirectionTo(dir);
		// A direction with no lanes is left untouched, which covers stations that only carry
		// traffic one way.
		if (lps.size() == 0)
		{
			return;
		}
		//delete all lanes > 1
		for(LoggingPosition lp : lps){
			
			if(lp.getLaneAsInt()>1)
			{
				action.deleteLocation(lp.getId(),tms.isVBV(),env.getUser() );
			}
		}
		//the remaining lane spans all lanes of this direction
		tms.getLoggingPositions().getDirectionTo(dir).getPosition(0).setLaneSpan(lps.size());
		getService().getPs().getPsSite().updateLocation(env.getUser(), tms.getLoggingPositions().getDirectionTo(dir).getPosition(0), true, true);
	}

	private enum EnumSetPropObjectType implements NameDescriptionInterface
	{
		station("changes are made to the station that has its station ID = 'object_name'"),
		stationgroup("changes are made to all stations in the station group that has a description = 'object_name'");
		
		
		private String desc;
		EnumSetPropObjectType(String desc)
		{
			this.desc = desc;
		}
		
		public String getDescription(){return desc;}
		
		public String getId(){return this.name();}		
	
	}
	
	/**
	 * Serves as a station visitor: getStations passes each station to doFilterOther, and the
	 * counter records how many were handed over.
	 */
	private static class StationCollapser extends VehicleFilter
	{
		private int stationsProcessed=0;
		private CollapseStation cs;
		private ScriptExecutionEnvironment env;
		private WimnetProgressMeter meter;
		
		protected StationCollapser(CollapseStation cs,ScriptExecutionEnvironment env, WimnetProgressMeter meter ) {
			this.cs  =cs;
			this.env =env;
			this.meter = meter;
		}


		@Override
		protected boolean doFilterOther(Object object) throws Exception
		{

			
			// The cast relies on getStations passing TrafficMonitoringStation objects to this
			// hook.
			cs.collapseStation((TrafficMonitoringStation)object,env,meter );	      
			this.stationsProcessed++;
			return true;
		}
		
		protected int getStationsProcessed()
		{
			return stationsProcessed;
		}		
	}
	
	/**
	 * Each tally is passed straight to the superclass filter.
	 */
	private static class PoxTallyFilter extends VehicleFilter
	{
		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception
		{
			
			
			return super.doFilter(tally);
		}
		
	}

}
