/*
 * Runs one of three WIM QC operations for one month, chosen by the first parameter. doPerform maps
 * that parameter to a RunQCForWIMOpt constant. Each constant reads its own remaining parameters
 * and calls the matching QCForWIM method. The help prints one example per constant.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.QCForWIM;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

public class RunQCForWIM extends WellalinSystemCommand {
	
	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "qcforwim";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Run the QC for WIM process over one month of data";
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "optype,year,month,optypeID");
		out.printHelpParameter("optype", ParamRequiredStatus.always, "Type of command to run", null, RunQCForWIMOpt.values());
		for (RunQCForWIMOpt opt:RunQCForWIMOpt.values()){
			opt.printExamples(this, out);
		}
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The name is lowercased before valueOf, so "ByGroup" selects bygroup; an unknown name
		// throws IllegalArgumentException from Enum.valueOf.
		RunQCForWIMOpt objectType = RunQCForWIMOpt.valueOf(command.getParam(0).toLowerCase());
		// No parameter changes this; every operation receives true.
		boolean metricOrUSC = true;
		objectType.exec(super.getService().getQCForWIM(), command, metricOrUSC, meter);
		return "ok";
	}
	
	/**
	 * In every constant, parameters 1 and 2 are the year and a 1-based month, and the month is
	 * passed on zero-based.
	 */
	enum RunQCForWIMOpt implements NameDescriptionInterface{
		bygroup("Recompute a station group"){
			@Override
			public void exec(QCForWIM wcforwim, PAUCommandStructure command, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception {
				// Parameter 3 is the station group, e.g. "bygroup,2018,6,ALL WIM Stations"
				// recomputes that group for year 2018, month index 5.
				wcforwim.recomputeGroup(command.getParam(3), command.getParamAsInt(1), command.getParamAsInt(2)-1, metricOrUSC, meter);
			}
			public void printExamples(RunQCForWIM c, MonitorDisplay out) {
				out.printExample(c.getCommand(), name()+",2018,6,ALL WIM Stations", null, null);
			}			
		},
		bystation("Recompute one station"){
			@Override
			public void exec(QCForWIM wcforwim, PAUCommandStructure command, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception {
				// Parameter 3 is the station, e.g. "bystation,2018,1,4201" recomputes station 4201
				// for month index 0.
				wcforwim.recomputeStation(command.getParam(3), command.getParamAsInt(1), command.getParamAsInt(2)-1, metricOrUSC, meter);
			}
			public void printExamples(RunQCForWIM c, MonitorDisplay out) {
				out.printExample(c.getCommand(), name()+",2018,1,4201", null, null);
			}			
		},
		reject("Reject data in a channel"){
			@Override
			public void exec(QCForWIM wcforwim, PAUCommandStructure command, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception {
				// The station comes from parameter 3 and two integers from parameters 4 and 5;
				// "reject,2019,4,4201,3,2" gives month index 3.
				wcforwim.rejectChannel(meter.getUser(), command.getParam(3), command.getParamAsInt(4), command.getParamAsInt(5), command.getParamAsInt(1), command.getParamAsInt(2)-1);
			}
			public void printExamples(RunQCForWIM c, MonitorDisplay out) {
				out.printExample(c.getCommand(), name()+",2019,4,4201,3,2", "Reject data for April 2019 in station 4201, East bound lane 2", null);
			}			
		};
		
		private final String desc;
		/**
		 * The id is the lowercase constant name, which matches what valueOf receives after
		 * lowercasing in doPerform.
		 */
		public String getId() { return name(); }
		public String getDescription(){ return desc; }
		RunQCForWIMOpt(String description){ desc = description; }
		public abstract void printExamples(RunQCForWIM c, MonitorDisplay out);		
		public abstract void exec(QCForWIM wcforwim, PAUCommandStructure command, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception;
	}

}
