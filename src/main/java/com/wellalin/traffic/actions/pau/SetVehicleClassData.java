/*
 * Command that sets or removes an extra property on one vehicle class of a system classification
 * scheme through the UDVC query. doPerform reads the scheme id, class and property from the
 * parameters, and a fifth parameter chooses setting over removal. The help lists the valid
 * property names by merging the scheme property enum with the vehicle cost types.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EnumVehicleCostType;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.queries.UDVCQuery;

import java.util.ArrayList;

/**
 * Command to set some optional data for a system vehicle classification scheme.
 */
public class SetVehicleClassData extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "setvehclassdata";
		result.summaryInfo = "Set optional data for system vehicle classification schemes";
		result.returnValue = null;
		result.visibility = WellalinSystemCommand.CommandVisibility.needsupport;
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String schemeId = command.getParam(0);
		// Parameter index 1 is never read, so the set typed on the command line does not reach the
		// query; the class comes from index 2.
		String schemesetid = null;  // Until we allow the user to pick a set, it has to be 'default'
		int vehclass = command.getParamAsInt(2);
		String property = command.getParam(3);
		// The value is taken only when more than four parameters are given; without it the
		// property is removed instead of set.
		String value = (command.numberOfParams() > 4 ? command.getParam(4) : null);
		UDVCQuery psUDVC = super.getService().getUDVCQuery();
		if (value == null)
			psUDVC.removeExtraProperty(schemeId, schemesetid, vehclass, property);
		else
			psUDVC.setExtraProperty(schemeId, schemesetid, vehclass, property, value);
		// No return value; completion is reported as ok through the settings in initInfo.
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(),"schemeid,schemesetid,vehclass,property,value");
		out.printHelpParameter("schemeid", WellalinSystemCommand.ParamRequiredStatus.always, "Must match one of the system vehicle classification schemes");
		out.printHelpParameter("schemesetid", WellalinSystemCommand.ParamRequiredStatus.always, "The property set. This must be set to 'default'");
		out.printHelpParameter("vehclass", WellalinSystemCommand.ParamRequiredStatus.always, "A numeric vehicle class id");
		out.printHelpParameter("property", WellalinSystemCommand.ParamRequiredStatus.always, "The property to set", null, getOptions());
	    out.printHelpParameter("value", WellalinSystemCommand.ParamRequiredStatus.depends, "The value to set the property. If not set, the property will be removed");
		out.printExample(super.getCommand()+" fhwaschemef,default,4,"+VehicleClassification.VehClassSchemeProperty.axles_per_vehicle.getId()+",2.23", "Sets the default value of 'axles per vehicle' for Buses in 'Scheme F' to 2.23", null);
		out.printExample(super.getCommand()+" fhwaschemef,default,4,"+VehicleClassification.VehClassSchemeProperty.axles_per_vehicle.getId(), "Removes the default value of 'axles per vehicle' for Buses in 'Scheme F'", null);
		out.printExample(super.getCommand()+" fhwaschemef,default,10,"+VehicleClassification.VehClassSchemeProperty.axles_max.getId()+",8", "Sets the default value of 'maximum axles per vehicle' for Class 10 in 'Scheme F' to 8", null);
	}
	
	/**
	 * Builds the option list shown for the property parameter: all scheme properties followed by
	 * all cost types, copied into an array sized to the combined count.
	 */
	private NameDescriptionInterface[] getOptions() {
		ArrayList<NameDescriptionInterface> list = new ArrayList<>();
		for (VehicleClassification.VehClassSchemeProperty vcsp : VehicleClassification.VehClassSchemeProperty.values() ) {
			list.add(vcsp);
		}
		for (EnumVehicleCostType evct : EnumVehicleCostType.values()) {
			list.add(evct);
		}
		NameDescriptionInterface[] result = new NameDescriptionInterface[list.size()];
		list.toArray(result);
		return result;
	}

}
