/*
 * Parses a command line naming a time filter group, an object, a start date, an on/off flag,
 * optional text and a day count, then writes the result through PsTimeFilters.update. doPerform
 * resolves the group and the object through getFilterGroup and toObjectID, which subclasses
 * override to look them up differently. It then fills a TimeFilterUpdateParams, which builds both
 * the day rules and the end of the date range. The group must be resolved before the object ID,
 * because the ID's meaning depends on the group's level.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Command to update a time filter by toggling a range of dates on or off.
 */
public class TimeFilterUpdate extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "updatetimefilter";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Updates values in a time filter using database IDs";
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.returnValue = null;
		result.shouldLog = false;
	}
	
	@Override
	protected final String doPerform(
			PAUCommandStructure command, 
			ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut,
			WimnetProgressMeter meter
		) throws Exception {
		
		//0:tfname,1:objectID,2:date,3:onoff,4:information,5:days
		PsTimeFilters ps = getService().getPs().getPsTimeFilters();
		
		TimeFilterUpdateParams params = new TimeFilterUpdateParams();
		
		params.filterGroup = getFilterGroup(ps, command.getParam(0), env);
		
		params.objectid = toObjectID(params.filterGroup, getService().getPs(), command.getParam(1), env);
		
		// The date must follow DATE_FORMAT, for example 2012/03/01.
		params.fromDate = TimeUtils.simpleDateFormat(DATE_FORMAT).parse(command.getParam(2));
		
		params.onoff = command.getParamAsBoolean(3, false);
		
		// Information is optional: if reading or trimming the parameter throws, the exception is
		// swallowed and information stays null.
		try{ params.information = command.getParam(4).trim(); }			catch(Exception ex){}
		
		// Any failure keeps the default of 1, and counts of zero or below are raised to 1, so at
		// least one day is always covered.
		try{ params.days = command.getParam(5, 1); 							
			if(params.days<1) params.days = 1;								 
		}catch(Exception ex){}
		
		// The range passed runs from fromDate up to getToDate, one day past the last ruled day,
		// and the resolved objectid goes alongside the rules.
		ps.update(
			env.getUser(), 
			params.filterGroup.getName(),
			params.getRules(), 
			params.fromDate, 
			params.getToDate().getTime(), 
			params.objectid
		);
		
		return null;
	}
	
	protected final String DATE_FORMAT = "yyyy/MM/dd";
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "tfname,objectid,date,onoff,information,days");
		
		out.printHelpParameter(
			"tfname", 
			ParamRequiredStatus.always, 
			"ID of the time filter to update"
		);
		
		out.printHelpParameter(
			"objectid", 
			ParamRequiredStatus.always, 
			"The ID of the object which depends on the filter's type",
			"Meaning of the objectid per level",
			TFType1.values()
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
		
	}
	
	protected TimeFilterGroup getFilterGroup(PsTimeFilters ps, String param, ScriptExecutionEnvironment env) 
		throws Exception {
		return ps.getGroup(param);
	}
	
	protected String toObjectID(TimeFilterGroup grp, PsFactory psF, String objID, ScriptExecutionEnvironment env) 
		throws Exception {
		// Only the station group level translates its input: the given ID is looked up and
		// replaced by the group's name. Location, station and any other level return the ID
		// unchanged.
		switch(grp.getLevel()){
			case LOCATION: 
				return objID;
			case STATION: 
				return objID;
			case STATIONGROUP: 
				return psF.getPsSitegroup().getSiteGroup(objID).getName();
			default: return objID;
		}
	}
	
	
	class TimeFilterUpdateParams{
		TimeFilterGroup filterGroup;
		String objectid;
		Date fromDate; int days = 1;
		boolean onoff;
		String information;
		
		/**
		 * Adds days to the start date. With 2012/03/01 and days 3 this gives 2012/03/04, the day
		 * after the last rule built by getRules.
		 */
		public GregorianCalendar getToDate(){
			GregorianCalendar to = TimeUtils.newCalendar(fromDate.getTime());
			to.add(Calendar.DAY_OF_MONTH, days);
			return to;
		}
		
		/**
		 * When onoff is true, builds one rule per consecutive day starting at fromDate, each
		 * stamped with the information and object ID. When onoff is false, no rules are added and
		 * the filter is returned empty.
		 */
		public TimeFilter getRules(){
			TimeFilter newRules = new TimeFilter(filterGroup);
			if(onoff){
				GregorianCalendar gc = TimeUtils.newCalendar(fromDate.getTime());
				for(int i=0;i<days;i++){
					TimeFilterDayRule tfr = new TimeFilterDayRule();
					tfr.setDay(
						gc.getTime(), 
						1
					);
					tfr.setDescription(information);
					tfr.setObjectId(objectid);
					newRules.add(tfr);
					gc.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			return newRules;
		}
	
	}
	
	
	/**
	 * Lists each group level with what its objectid means, for the help output of printHelpUsage.
	 * getId gives the level's enum name, such as LOCATION.
	 */
	public enum TFType1 implements NameDescriptionInterface{
		
		location(TimeFilterGroupLevel.LOCATION, "Location ID"),
		station(TimeFilterGroupLevel.STATION, "Site ID"),
		stationgroup(TimeFilterGroupLevel.STATIONGROUP, "Station group name"),
		world(TimeFilterGroupLevel.WORLD, "N/A");
		
		
		private TimeFilterGroupLevel level;
		private String desc;
		
		TFType1(TimeFilterGroupLevel lv, String d){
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
	
}
