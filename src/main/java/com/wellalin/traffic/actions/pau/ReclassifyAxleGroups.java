/*
 * Rewrites the stored axle group count of every vehicle recorded between two dates at one station,
 * or at each station of a station group. doPerform parses the dates and the object id, then
 * delegates to overloads that narrow from group to station to logging position. For each position,
 * a vehicle producer streams the matching vehicles through ReclassifyGroupsBridge, which writes
 * each vehicle's numberOfGroups back. For a group, a SiteBridge is handed to the station search
 * and runs the per-station path for each station it receives.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.text.SimpleDateFormat;

public class ReclassifyAxleGroups extends WellalinSystemCommand {
	
	private static final String DATE_FORMAT = "yyyy/MM/dd";
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "reclassifygroups";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Updates the number of axle groups for each selected vehicle";
		result.returnValue = null;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(DATE_FORMAT);
		
		// Dates are parsed with the yyyy/MM/dd pattern into millisecond timestamps, so
		// "2010/01/01" to "2010/02/01" covers January; a malformed date throws and ends the
		// command.
		long fromTime = sdf.parse(command.getParam(0)).getTime();
		long toTime = sdf.parse(command.getParam(1)).getTime();
		String station = command.getParam(2);
		boolean isGroup = false;
		// The -g switch is optional and is matched ignoring case; a missing fourth parameter or
		// any other text leaves isGroup false.
		try
		{
			isGroup = command.getParam(3).equalsIgnoreCase("-g");
		}
		catch(Exception ex){}
		
		
		this.doPerform(fromTime, toTime, station, isGroup, env.getUser(), meter);
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.println("The number is determined by the station's default vehicle classifier.");
		out.printCommandSyntax(super.getCommand(), "fromdate,todate,objectid[,-g]");
		out.printHelpParameter("fromdate", "The first date inclusive (" + DATE_FORMAT +")");
		out.printHelpParameter("todate", "The last date exclusive (" + DATE_FORMAT +")");
		out.printHelpParameter("objectid", "The station id or station group name, determined by the -g switch");
		out.printHelpParameter("-g", ParamRequiredStatus.notrequired, "If present, the objectid is interpreted as a station group. Otherwise its interpreted as station id");
	}

	
	/**
	 * For a group, the outer meter counts stations. For a single id, the station is loaded and the
	 * per-station overload sets that meter's target to its position count instead.
	 */
	private void doPerform(long fromTime, long toTime, String objectid, boolean isGroup, User user, WimnetProgressMeter meter) throws Exception
	{
		if(isGroup)
		{
			int sites = this.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(objectid);
			meter.setProgressTarget(sites);
			SiteBridge out = new SiteBridge(this, fromTime, toTime, user, meter);
			this.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, objectid, false, false, -1, out);
		}
		else
			doPerform(fromTime, toTime, this.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, objectid, false), user, meter);
	}
	
	
	private void doPerform(long fromTime, long toTime, TrafficMonitoringStation station, User user, WimnetProgressMeter meter) throws Exception
	{
		// The meter passed in tracks positions, one step each, while each position gets its own
		// meter from the service for the vehicle scan.
		meter.setProgressTarget(station.getLoggingPositions().size());
		for(int i=0;i<station.getLoggingPositions().size();i++)
		{
			WimnetProgressMeter s_meter = this.getService().newProgressMeter(station.getLoggingPositions().getPosition(i), user);
			doPerform(fromTime, toTime, station.getLoggingPositions().getPosition(i), user, s_meter);
			meter.progress(1L);
		}
	}
	
	private void doPerform(long fromTime, long toTime, LoggingPosition position, User user, WimnetProgressMeter meter) throws Exception
	{
		ReclassifyGroupsBridge rgb = new ReclassifyGroupsBridge(user);
		// Vehicles come from this position's producer for the given time range and are handed to
		// the bridge as they are produced.
		this.getService().getPs().getPsVehicle().getProducer(position.getId(), meter).produceFromLocation(fromTime, toTime, -1, -1, -1, -1, true, -1, rgb);
	}
	
	/**
	 * Vehicle filter whose doFilter writes each vehicle's group count back and returns true for
	 * every vehicle.
	 */
	private class ReclassifyGroupsBridge extends VehicleFilter
	{
		private User user;
		private AxleGroupClassifier.SimpleGroupClassifier classifier;
		
		public ReclassifyGroupsBridge(User user) {
			this.user = user;
		}
		
		@Override
		protected boolean doFilter(Vehicle vehicle) throws Exception {
		    // The stored count is whatever vehicle.numberOfGroups() returns, keyed by the
		    // vehicle's location id and vehicle id.
		    ReclassifyAxleGroups.this.getService().getPs().getPsVehicle().assignGroups(user, vehicle.getLocId(), vehicle.getId(), vehicle.numberOfGroups());
			return true;
		}
	}
	
	/**
	 * Carries the time range, the user and the group-level meter, so each station the search
	 * delivers can be reclassified.
	 */
	private class SiteBridge extends VehicleFilter
	{
		private ReclassifyAxleGroups parent;
		private long fromTime;
		private long toTime;
		private User user;
		private WimnetProgressMeter meter;
		
		public SiteBridge(ReclassifyAxleGroups parent, long fromTime, long toTime, User user, WimnetProgressMeter meter) 
		{
			this.parent = parent;
			this.fromTime = fromTime;
			this.toTime = toTime;
			this.user = user;
			this.meter = meter;
		}

		/**
		 * Creates a meter for the station's client id and reclassifies all its positions. It then
		 * advances the group meter by one, matching the station count set as its target.
		 */
		public void doFilter(TrafficMonitoringStation station) throws Exception {
			WimnetProgressMeter s_meter = ReclassifyAxleGroups.this.getService().newProgressMeter(station.getClientID(), user);
			parent.doPerform(fromTime, toTime, station, user, s_meter);
			meter.progress(1L);
		}
	}
}
