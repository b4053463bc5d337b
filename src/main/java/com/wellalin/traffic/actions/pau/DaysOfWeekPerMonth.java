/*
 * Implements the qcfactoring console command, which runs the days-of-week-per-month spreadsheet
 * report and returns the name of the file it wrote. doPerform maps four positional parameters onto
 * the report's parameter object and creates an export directory keyed to the user and a fresh
 * unique id. It then hands the progress meter and service to the report, whose exec call gathers
 * the data and writes the workbook.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

public class DaysOfWeekPerMonth extends WellalinSystemCommand {
	/**
	 * With printreturnvalue, the file name returned by doPerform is what gets printed when the
	 * command completes.
	 */
	@Override protected void initInfo(WellalinSystemCommandInfo result){
        result.command = "qcfactoring";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo="Produces a QC Spreadsheet for help with SELLERIO factor analysis";
        result.returnValue="File name";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}
	@Override public void printHelpUsage(User user,MonitorDisplay out){
		out.printCommandSyntax(getCommand(), "year,stationgroup,usevoltf,sortkey");
		out.printHelpParameter("year",ParamRequiredStatus.always,"Year to analyze");
        out.printHelpParameter("stationgroup",ParamRequiredStatus.notrequired,"Description of a station group to analyze. Defaults to the CCS group");
        out.printHelpParameterAsBoolean("usevoltf",ParamRequiredStatus.notrequired,"Whether to use a Volume time filter. Defaults to true","Use the volume time filter","Dont use a time filter");
        out.printHelpParameter("sortkey", ParamRequiredStatus.notrequired,"How to sort results. 1 = by data completeness (default), 2 = by station ID");
		
        out.printExample(getCommand(), "2018,Permanent Stations,true", "Produce the spreadsheet for 2015, using time filters", null);
	}
    
    @Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // The unique id, together with the user name, selects the cache item, so each run writes
        // into its own report directory.
        long uniqueID = getService().uniqueId();
        DaysOfWeekPerMonthExcelReport.DaysOfWeekPerMonthParams params;
        params = new DaysOfWeekPerMonthExcelReport.DaysOfWeekPerMonthParams();
        params.year = command.getParamAsInt(0);
        params.sgDesc = command.getParam(1, null);
        params.usevoltf = command.getParamAsBoolean(2,true);
        // Only 1 and 2 cause a sort in the report; any other value keeps stations in the order the
        // station list returned them.
        params.sortBy = command.getParam(3, 1);
		params.outputDir = getService().getReporter().getCache().newExportUserDataCacheItem(env.getUser().getName(), uniqueID).getReportDir();
		// The report writes its file straight into this directory, so it is created before the
		// report runs; the mkdir result is not checked.
		params.outputDir.mkdir();
        // The report calls progress once per station, and this turns off adding those updates to
        // the history.
        meter.setAddProgressUpdatesToHistory(false);
        // Build and run the report
        DaysOfWeekPerMonthExcelReport report = new DaysOfWeekPerMonthExcelReport(meter, super.getService());
        File resultFile = report.exec(params);

        // return the name of the produced file
		return resultFile.getName();
    }

}
