/*
 * Runs one report template for a station group over a date range from the command console.
 * doPerform reads up to seven positional parameters and resolves the group description to the
 * group's internal name. It parses both dates with FORMAT and hands everything to
 * _RunReportTemplate, with fixed values for the remaining arguments. printHelpUsage documents the
 * same parameter order.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._RunReportTemplate;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.templates.TemplateResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ReportTemplateExec extends WellalinSystemCommand {
	/**
	 * Date parsing and the help text both use this pattern, so the syntax users are shown is the
	 * one parse accepts, e.g. "2020/01/31".
	 */
	private String FORMAT = "yyyy/MM/dd";
	
	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "reporttemplateexec";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Executes a report template";
		result.returnValue = null;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(FORMAT);
		String templateId = command.getParam(0);
		String stationGroup = command.getParam(1);
		// The group is looked up by its description, but the template run is given the group's
		// name from sg.getName().
		SiteGroup sg  = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(stationGroup);
		
		// SimpleDateFormat.parse throws ParseException when the text does not match FORMAT, which
		// stops the command before any report work starts.
		Date from = sdf.parse(command.getParam(2));
		Date to = sdf.parse(command.getParam(3));
		// Without a fifth parameter, the result description is built from the user's name, "
		// template " and the current time.
		String description = command.getParam(4, env.getUser().getName()+" template "+TimeUtils.now(true));
		String timeFilter = command.getParam(5, null);
		String qaFilter = command.getParam(6, null);
		_RunReportTemplate action = new _RunReportTemplate();

		// Dates are passed as epoch milliseconds, and the empty map, false, 0 and "\r\n" are the
		// same on every console run.
		action.doProcess(env.getUser(), templateId, description, sg.getName(), new HashMap(), false, from.getTime(), to.getTime(), timeFilter, 0, qaFilter, TemplateResult.NAME_CONVENTION.WIMNET.ID, "\r\n", meter);
		
		return null;
	}
	
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "templateid,stationgroup,fromdate,todate[,description[,timefilter[,qafilter]]]");
		out.printHelpParameter("templateid", "The key of the report template");
		out.printHelpParameter("stationgroup", "The description of the station group");
		out.printHelpParameter("fromdate", "The start date of the report (inclusive). Format is "+FORMAT);
		out.printHelpParameter("todate", "the end date of the report (exclusive). Format is "+FORMAT);
		out.printHelpParameter("description", ParamRequiredStatus.notrequired, "A description to give the template result");
		out.printHelpParameter("timefilter", ParamRequiredStatus.notrequired, "The time filter to use");
		out.printHelpParameter("qafilter", ParamRequiredStatus.notrequired, "The quality filter to use");
	}

}
