/*
 * Runs the continuous-count QC for one day of data for a station group. The group and the time
 * filter descriptions are resolved to their internal names before the QC service is called.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.QCForCCS;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilterGroup;

public class RunQCForPermanents extends WellalinSystemCommand {

	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "qcforperms";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Run the QC for Continuous process over one day of data";
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "groupdesc,year,month,day,tfvol,tfclass,tfwim,untagvehs");
		out.printExample(getCommand(), "PATR,2013,3,1,vol,class,wim,false", null, null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// Parameters 1 to 3 are year, month and day, and the month is made zero-based, so
		// "2013,3,1" gives year 2013, month index 2, day 1.
		QCForCCS.ExecQCParams params = new QCForCCS.ExecQCParams(command.getParamAsInt(1), command.getParamAsInt(2)-1, command.getParamAsInt(3));
		SiteGroup group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(0));
		params.setGroup(group.getName());
		TimeFilterGroup tfVol = super.getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(4));
		params.tfVol = tfVol.getName();
		TimeFilterGroup tfClass = super.getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(5));
		params.tfClass = tfClass.getName();

		// The WIM filter is optional: any exception while looking it up or reading its name, such
		// as a missing parameter or an unmatched description, is swallowed and leaves it unset.
		try{
			TimeFilterGroup tfWIM = super.getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(6));
			params.setTFWIM(tfWIM.getName());
		}catch (Exception e){
			// not specified
		}
		
		// Vehicles are not untagged unless an eighth parameter says true.
		params.untagVehicles = command.getParamAsBoolean(7, false);
		super.getService().getQCForCCS().doProcessUSA_Method(params, meter);
		return null;
	}
	

}
