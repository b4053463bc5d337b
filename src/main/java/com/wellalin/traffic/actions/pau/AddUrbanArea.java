/*
 * Registers an urban area from the comma-separated parameters of the addurbanarea command. The
 * help text and doPerform share one positional layout: code, name, description, population, census
 * year, map code, primary region and location ID, at indexes zero to seven. doPerform builds an
 * UrbanArea from the name, writes the other values through UrbanAreaAttributesEnum setters, then
 * passes the object to the city store to be registered.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaAttributesEnum;

public class AddUrbanArea extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="addurbanarea";
		result.summaryInfo="Registers an urban area such as a city or town";
		result.isLongRunning=false;
		result.visibility=CommandVisibility.ispublic;
		result.printResultOnCompletion=CompletionPrintOperation.printok;
		result.since=52;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),
				"code,name,description,population,censusyear,mapcode,primaryregion,geolocid");
		out.printHelpParameter("code", ParamRequiredStatus.always, UrbanAreaAttributesEnum.code.getDescription());
		out.printHelpParameter("name", ParamRequiredStatus.always, UrbanAreaAttributesEnum.name.getDescription());
		out.printHelpParameter("description", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.description.getDescription());
		out.printHelpParameter("population", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.population.getDescription());
		out.printHelpParameter("censusyear", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.censusyear.getDescription());
		out.printHelpParameter("mapcode", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.mapcode.getDescription());
		out.printHelpParameter("primaryregion", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.primaryregion.getDescription());
		out.printHelpParameter("geolocid", ParamRequiredStatus.notrequired, UrbanAreaAttributesEnum.geolocid.getDescription());
		out.printExample(getCommand(), "10020,Abbeville, ,58276,2011", "Registers the city of Abbeville with a 2011 population estimate of 58276",null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The name at index 1 goes into the constructor and the code at index 0 is set afterwards,
		// so the first two arguments are read out of order.
		UrbanArea urbanArea=new UrbanArea(command.getParam(1));
		UrbanAreaAttributesEnum.code.set(urbanArea, command.getParam(0));
		// Optional values default to null when absent, and a blank field, like the single space in
		// the help example, is passed on as given.
		UrbanAreaAttributesEnum.description.set(urbanArea, command.getParam(2,null));
		UrbanAreaAttributesEnum.population.set(urbanArea, command.getParam(3,null));
		// The census year defaults to 0 and is stored as the date of the population attribute, not
		// as a field of its own. For the example "10020,Abbeville, ,58276,2011", the population is
		// 58276, dated to 2011.
		urbanArea.attributes.population.setDateFromYear(command.getParam(4, 0));
		UrbanAreaAttributesEnum.mapcode.set(urbanArea, command.getParam(5,null));
		UrbanAreaAttributesEnum.primaryregion.set(urbanArea, command.getParam(6,null));
		UrbanAreaAttributesEnum.geolocid.set(urbanArea, command.getParam(7,null));
		super.getService().getPs().getPsCity().registerCity(urbanArea);
		// There is no return value, and completion prints a plain OK.
		return null;
	}
}
