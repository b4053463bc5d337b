/*
 * Implements the "newfactortable" command, which builds an EstimationProfile of the requested
 * factor type, names and describes it, and fills its values from a delimited list. It optionally
 * attaches the table to a station group and stores it through _VolumeProfileAdd for the current
 * user.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._VolumeProfileAdd;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfile.FactorType;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

/**
 * 
 * Creates a new factor table
 *
 */
public class NewFactorTable extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "newfactortable";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Creates a new factor table";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.returnValue = null;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		
		// Parameter order is year (0), type (1), description (2), station group (3) and values
		// (4). The type is parsed first because the profile constructor needs it.
		FactorType ft = FactorType.fromId(command.getParam(1));
		EstimationProfile factorTable = new EstimationProfile(ft);
		
		
		int year = command.getParamAsInt(0);
		
		String groupDesc = command.getParam(3);
		
		SiteGroup stationGroup = null;
		
		// A null or empty group description leaves stationGroup null, so the table gets no group
		// name and _VolumeProfileAdd receives null.
		if (groupDesc != null && groupDesc.length() > 0) {
			stationGroup = this.getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
		}
		
		// The table name is "vp_" followed by the service's unique id; the second name is the
		// group's internal name, or null when no group was given.
		factorTable.setNames("vp_"+this.getService().uniqueId(), stationGroup != null ? stationGroup.getName() : null);
		factorTable.setDescription(command.getParam(2));
		// The year comes from parameter 0, while the second argument is always 0 here.
		factorTable.setYearAndGroup(year, 0);
		
		
		
		// Values are split on ';' and stored by position. For example, "1.03;1;1.12" sets index 0
		// to 1.03, index 1 to 1.0 and index 2 to 1.12. A token that is not a number makes
		// parseDouble throw NumberFormatException.
		String[] values = StringTool.split(command.getParam(4), ';');
		for (int i=0; i<values.length; i++) {
			factorTable.setValue(i, Double.parseDouble(values[i]));
		}
		
		_VolumeProfileAdd vpadd = new _VolumeProfileAdd();
		vpadd.doProcess(env.getUser(), factorTable, stationGroup, true, false);
		
		
		
		
		return null;
	}
	
	

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
	
		out.printCommandSyntax(this.getCommand(), "year,type,description,stationgroup,values");
		
		
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year of this factor table");
		
		// The names and values arrays are parallel, pairing each factor type id with its title in
		// the requesting user's language.
		String[] names = {FactorType.Annual.getId(), FactorType.SeasonalAndDaily.getId(), FactorType.ACF_And_Truck.getId()};
		String[] values = {LanguageLabel.getMessage(FactorType.Annual.getTitleId(), user), LanguageLabel.getMessage(FactorType.SeasonalAndDaily.getTitleId(), user),
				LanguageLabel.getMessage(FactorType.ACF_And_Truck.getTitleId(), user)};
		out.printHelpParameter("type", ParamRequiredStatus.always, "The type of factor table", names, values);
		
		out.printHelpParameter("description", ParamRequiredStatus.always, "A description for the factor table");
		out.printHelpParameter("stationgroup", ParamRequiredStatus.notrequired, "The description of a station group to attach this table to. If a station group is supplied its type must match the table's type. If this is not set, the table becomes the default for the year and type");
		out.printHelpParameter("values", ParamRequiredStatus.always, "One or more comma separated values to fill the table");
		
		
		// The example passes 20 values; following its notes, index 0 (1.03) is January and index
		// 12 (1.12) is Sunday.
		out.printExample(this.getCommand() + " 2011,"+ FactorType.SeasonalAndDaily.getId() +",2011 Seasonal/Daily Group 1, ,1.03;1;1;1;1;1;1;1;1;1;1;1;1.12;1;1;1;1;1;1.20"
				, "Create '2011 Seasonal/Daily Group' factor table for 2011 and set as the default", 
				"January is 1.03, Sunday is 1.12");
		
	}

}
