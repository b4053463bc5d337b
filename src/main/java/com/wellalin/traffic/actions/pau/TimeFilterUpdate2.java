/*
 * Variant of the time filter update that accepts a filter group description and familiar object
 * identifiers instead of database IDs. The inherited doPerform still drives the command, while the
 * overridden getFilterGroup and toObjectID resolve names through PsTimeFilters, PsSite and
 * PsSitegroup. Those two methods remember their results in a TFUpdateCommandTxnCacheItem held by
 * the script environment. Because that item lives in the environment rather than in the command,
 * successive update lines in one environment can reuse known groups and the most recent object
 * lookup instead of querying again.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.util.HashMap;

/**
 * Command to update a time filter by toggling a range of dates on or off,
 * identifying the filter and the object by familiar names.
 */
public class TimeFilterUpdate2 extends TimeFilterUpdate{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "updatetimefilter2";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Updates values in a time filter using familiar names";
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.returnValue = null;
		result.shouldLog = true;
	}
	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "tfdescription,objectid,date,onoff,information,days");
		
		out.printHelpParameter(
			"tfdescription", 
			ParamRequiredStatus.always, 
			"Description of the time filter to update"
		);
		
		out.printHelpParameter(
			"objectid", 
			ParamRequiredStatus.always, 
			"The ID of the object which depends on the filter's type",
			"Meaning of the objectid per level",
			TFType2.values()
		);
		
		out.printHelpParameter(
			"date", 
			ParamRequiredStatus.always, 
			"The date to toggle on or off. This must have the format "+DATE_FORMAT
		);
		
		out.printHelpParameter(
			"onoff", 
			ParamRequiredStatus.always, 
			"True to toggle the date on, false to toggle it off"
		);
		
		out.printHelpParameter(
			"information", 
			ParamRequiredStatus.notrequired, 
			"Extra information to store against the date"
		);
		
		out.printHelpParameter(
			"days", 
			ParamRequiredStatus.notrequired, 
			"The number of days. This defaults to 1"
		);
		
		out.printExample(
			getCommand(),
			"PATR Maintenance,62,2012/03/01,true,Equipment failure,1",
			"Add the one-day event 'Equipment failure' to station 62's time filter called 'PATR Maintenance' on March 1 2012",
			"The value 62 is interpreted as a station ID only if the time filter 'PATR Maintenance' was defined as station level"
		);
	}
	
	/**
	 * Fetches this command's cache item from the environment, creating and registering one on
	 * first use so that later calls in the same environment share it.
	 */
	private TFUpdateCommandTxnCacheItem getCacheItem(ScriptExecutionEnvironment env){
		 TFUpdateCommandTxnCacheItem ci = (TFUpdateCommandTxnCacheItem)env.getCommandTxnCacheItem(this);
		 if(ci==null){
			 ci = new TFUpdateCommandTxnCacheItem(this);
			 env.addToCommandTxnCache(ci);
		 }
		 return ci;
	}
	
	
	@Override
	protected TimeFilterGroup getFilterGroup(PsTimeFilters ps, String param, ScriptExecutionEnvironment env) 
		throws Exception {
		TFUpdateCommandTxnCacheItem ci = getCacheItem(env);
		// A cache hit returns at once. The map is keyed by each group's own description, so a hit
		// needs the parameter to match that description exactly.
		TimeFilterGroup result = ci.getTFGroup(param);
		if(result!=null) return result;
		
		//we ask for a cached group first to avoid unnecessarily going to the database
		result = ps.getGroupByDescription(param);
		ci.addTFGroup(result);
		
		return result;
	}
	
	@Override
	protected String toObjectID(TimeFilterGroup grp, PsFactory psF, String objID, ScriptExecutionEnvironment env) throws Exception{
		TFUpdateCommandTxnCacheItem ci = getCacheItem(env);
		
		// Only the last resolved object is remembered. If both the level and the given identifier
		// match it, the stored result is returned without a lookup; for example, consecutive lines
		// for station 62 on a station-level filter reuse the first resolution.
		if(ci.matchesClientEntry(grp.getLevel(), objID)) 
			return ci.resultID;
		
		// Each branch resolves the identifier and stores it with the level implied by the
		// setClientEntry overload, so the next matchesClientEntry check compares against the right
		// level.
		switch(grp.getLevel()){
			case LOCATION: 
				// Location identifiers are client IDs mapped to a logging position, whose numeric
				// id becomes the result.
				ci.setClientEntry(
					objID, 
					psF.getPsSite().getLoggingPositionFromOwnerId(objID)
				);
				return ci.resultID;
			case STATION: 
				ci.setClientEntry(
					objID, 
					psF.getPsSite().getStation(
						PsSiteSingleStationSearchKey.BY_STATIONID, 
						objID, 
						false
					)
				);
				return ci.resultID;
			case STATIONGROUP: 
				ci.setClientEntry(
					objID, 
					psF.getPsSitegroup().getSiteGroupByDescription(objID)
				);
				return ci.resultID;
			// Other levels, such as world, pass the identifier through and leave the cached entry
			// as it was.
			default: return objID;
		}
	}
	
	
	
	/**
	 * Help listing of what objectid means per level for this command, with descriptions that
	 * differ from TFType1; ids are the level enum names.
	 */
	public enum TFType2 implements NameDescriptionInterface{
		
		location(TimeFilterGroupLevel.LOCATION, "Location Client ID"),
		station(TimeFilterGroupLevel.STATION, "Station ID"),
		stationgroup(TimeFilterGroupLevel.STATIONGROUP, "Station group description"),
		world(TimeFilterGroupLevel.WORLD, "N/A");
		
		
		private TimeFilterGroupLevel level;
		private String desc;
		
		TFType2(TimeFilterGroupLevel lv, String d){
			level = lv;
			desc = d;
		}
		
		@Override
		public String getId() {
			return level.name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
		

	}
	
	
	/**
	 * Per-environment state for this command: a map of groups by description, plus one remembered
	 * object resolution made of level, input identifier and resolved ID.
	 */
	class TFUpdateCommandTxnCacheItem implements ScriptExecutionEnvironment.CommandTxnCacheItem{
		
		private HashMap<String,TimeFilterGroup> tfGroups = new HashMap<String,TimeFilterGroup>();
		
		private WellalinSystemCommand cmd;
		public String clientEntry;
		private TimeFilterGroupLevel lvl;
		public String resultID;
		
		private TFUpdateCommandTxnCacheItem(WellalinSystemCommand c){
			this.cmd = c;
		}
		
		public boolean matchesClientEntry(TimeFilterGroupLevel level, String value){
			// The level check stops an identifier resolved at one level from matching the same
			// text at another level. A null clientEntry means nothing has been resolved yet.
			return this.lvl==level && clientEntry!=null && clientEntry.equals(value);
		}
		
		public void setClientEntry(String clientID, LoggingPosition lp){
			this.lvl = TimeFilterGroupLevel.LOCATION;
			this.clientEntry = clientID;
			this.resultID = Integer.toString(lp.getId());
		}
		
		public TimeFilterGroup getTFGroup(String description) { return tfGroups.get(description); }
		
		public void addTFGroup(TimeFilterGroup tfg) { tfGroups.put(tfg.getDescription(), tfg); }

		public void setClientEntry(String clientID, TrafficMonitoringStation station) {
			this.lvl = TimeFilterGroupLevel.STATION;
			this.clientEntry = clientID;
			this.resultID = Integer.toString(station.getId());
		}

		public void setClientEntry(String clientID, SiteGroup sgroup) {
			this.lvl = TimeFilterGroupLevel.STATIONGROUP;
			this.clientEntry = clientID;
			this.resultID = sgroup.getName();
		}

		/**
		 * No resources are held, so nothing is done when the environment closes the item.
		 */
		@Override
		public void close(ScriptExecutionEnvironment.CommandTxnErrorHandler env) throws Exception {
		}

		/**
		 * Returns the command that created the item, the same instance getCacheItem passes to the
		 * environment for lookup.
		 */
		@Override
		public WellalinSystemCommand getCommand() {
			return cmd;
		}
		
	}
}
