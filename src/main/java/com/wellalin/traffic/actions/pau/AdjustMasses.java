/*
 * Adjusts vehicle masses at one location over a date range by parsing ten positional parameters
 * and passing them to _AdjustMasses. The dates, mass bounds, target mass and target vehicle are
 * required, while reset tags, algorithm and error handling have defaults. The string returned by
 * the adjuster's doProcess becomes the command's result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._AdjustMasses;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;

import solvedex.traffic.formats.RawFmtUtils;

public class AdjustMasses extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command="adjustmasses";
		result.summaryInfo="Changes mass of vehicles based on an algorithm";
		result.returnValue=null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"locid,fromdate,todate,startmass,endmass,targetmass,targetvehicle,resettags,method,warningorerror");
		out.printHelpParameter("locid",ParamRequiredStatus.always,"Loc ID");
		out.printHelpParameter("fromdate",ParamRequiredStatus.always,"yyyy-MM-dd");
		out.printHelpParameter("todate",ParamRequiredStatus.always,"yyyy-MM-dd");
		out.printHelpParameter("startmass",ParamRequiredStatus.always,"Start mass");
		out.printHelpParameter("endmass",ParamRequiredStatus.always,"End mass");
		out.printHelpParameter("targetmass",ParamRequiredStatus.always,"Target mass");
		out.printHelpParameter("targetvehicle",ParamRequiredStatus.always,"target vehicle",null,TargetSteerAxleVehicle.values());
		out.printHelpParameter("resettags",ParamRequiredStatus.notrequired,"Reset tags (false)");
		out.printHelpParameter("method",ParamRequiredStatus.notrequired,"Algorithm",null,_AdjustMasses.AdjustMasses_METHOD.values());
		out.printHelpParameter("warningorerror",ParamRequiredStatus.notrequired,"If a vehicle cannot be computed, generate a warning and continue (default) or error");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// A missing location ID falls back to 0 instead of failing.
		int locid=command.getParam(0,0);
		// Both dates are parsed as date-only yyyy-MM-dd text and turned into milliseconds through
		// getTime.
		long from=RawFmtUtils.ISO8601_DATEONLY().parse(command.getParam(1)).getTime();
		long to=RawFmtUtils.ISO8601_DATEONLY().parse(command.getParam(2)).getTime();
		double startmass=command.getParamAsDouble(3);
		double endmass=command.getParamAsDouble(4);
		double targetmass=command.getParamAsDouble(5);
		// The target vehicle is found by its vehicle ID through fromVehId, not by its enum
		// constant name.
		TargetSteerAxleVehicle tVeh=TargetSteerAxleVehicle.fromVehId(command.getParam(6));
		boolean resetTags=command.getParamAsBoolean(7, false);
		// The method defaults to the name of regular. Any other value must match a constant name
		// exactly, or valueOf throws.
		_AdjustMasses.AdjustMasses_METHOD method=_AdjustMasses.AdjustMasses_METHOD.valueOf(command.getParam(8, _AdjustMasses.AdjustMasses_METHOD.regular.name()));
		// Defaults to true, which the help text describes as giving a warning and continuing;
		// false is described as raising an error.
		boolean WarningOrError=command.getParamAsBoolean(9, true); 
		
		_AdjustMasses adjuster=new _AdjustMasses();
		// The argument order here differs from the command's parameter order: the method comes
		// before the masses, and the target vehicle and reset flag come last, so keep both in step
		// when changing either. The user is taken from the progress meter, not from the
		// environment.
		return adjuster.doProcess(meter.getUser(), locid, from, to, method, startmass, endmass, targetmass,WarningOrError, tVeh, resetTags);
	}

}
