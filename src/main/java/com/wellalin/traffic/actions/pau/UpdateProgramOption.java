/*
 * Console command that either reads one program option or writes a new value for it, depending on
 * how many parameters are given. With exactly one parameter the value is looked up in the service
 * configuration and returned. Otherwise the first two parameters go to the options updater
 * together with the configuration's program options object, and the command returns "ok". Because
 * shouldLog is set, each run is logged.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._UpdateOptions;
import com.wellalin.traffic.common.RecognizedStructureType;

/**
 * Reads or updates a single program option.
 *
 */
public class UpdateProgramOption extends WellalinSystemCommand {
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "programoption";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
		result.visibility = WellalinSystemCommand.CommandVisibility.ispublic;
		result.summaryInfo = "Updates a program option";
		result.shouldLog = true;
	}	
	
 
	/**
	 * Perform the action.
	 * 
	 * @return The option value when only the option id is given, otherwise "ok"
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Get the parameters
		
		_UpdateOptions update = new _UpdateOptions();

		// A single parameter means a read, so the configuration is left untouched; any other
		// parameter count takes the update path below.
		if (command.numberOfParams() == 1) {
			// We're just getting a value, not setting...
			return super.getService().getConfiguration().getProperty(command.getParam(0));
		}
		
		Configuration_ProgramOptions options = super.getService().getConfiguration().getProgramOptions();
		
		// Parsing the new value, including the pipe-separated formats shown in the help, is left
		// to updateOneOption, which receives the program options object fetched just above.
		update.updateOneOption(command.getParam(0),command.getParam(1),options);
		
		return "ok";
	}

	
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		
		out.printCommandSyntax(getCommand(),"optionid,newvalue");		
		out.printHelpParameter("optionid",ParamRequiredStatus.always,"The id of the option to update",null,_UpdateOptions.TSProgramOption.values());
		out.printHelpParameter("newvalue",ParamRequiredStatus.always,"The new value of the option");
		
		// The examples document the value formats: an ESRI layer value has three pipe-separated
		// parts, and a layer query value has five, the third being a database field type number
		// and the fourth a structure type name.
		out.printExample(getCommand(), _UpdateOptions.TSProgramOption.pres_bannerimg + ",logo_mydot.png", "Updates the banner image","This image must be in the res/ folder on the server");
		out.printExample(getCommand(), _UpdateOptions.TSProgramOption.esrilayer + ",Schools|http://megiswebmaps.maine.gov/ArcGIS/rest/services/MEGIS_Basemap_WMS/MapServer|1", "Add an ESRI ArcGIS Layer to layer 1 of an online rest service","Each of the three parameters in the value field are separated by a pipe symbol");
		out.printExample(getCommand(), _UpdateOptions.TSProgramOption.esrilayerquery + ",Schools|NAME|0|" + RecognizedStructureType.genericpoint + "|School Name","Add a search by point (structure type) to Station Finder based on the NAME field (String database field type = 0) in the Schools ArcGIS Layer","Each of the five parameters in the value field are separated by a pipe symbol");
		out.printExample(getCommand(), _UpdateOptions.TSProgramOption.esrilayerquery + ",Australian LGA|LGA_NAME11|0|" + RecognizedStructureType.countyboundary + "|LGA ID","Add a Primary Region (structure type) layer based on the 'LGA_NAME11' field (String database field type = 0) in the 'Australian LGA' ArcGIS Layer","You must have previously registered a layer that matches 'Australian LGA'");
		
		// These two listings explain the numeric field type slot and the structure type slot used
		// inside an esrilayerquery value.
		out.printHelpParameter("Database Field Types",ParamRequiredStatus.depends, "Database field types that match the registered database field name",null,ConfigurationArcGISLayer.FieldTypeEnum.values());
		out.printHelpParameter("Structure Types",ParamRequiredStatus.depends, "Types of objects you can query on",null,RecognizedStructureType.values());
	}
	
	

}
