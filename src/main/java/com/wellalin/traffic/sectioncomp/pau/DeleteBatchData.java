/*
 * Registers a console command that takes one batch ID and deletes that batch from two segment
 * stores, the full (all) segments table and the current segments table, then reports how many rows
 * each store removed.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;

public class DeleteBatchData extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "deletesegmentbatch";
		result.summaryInfo =  "Delete a segment data batch from current and historical segments table";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.visibility = CommandVisibility.ispublic;
		result.returnValue = "Number deleted all/current";
		result.since = 82;
	}
	
	@Override
	public void printHelpUsage(User user,MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(), "batch_id");
		out.printHelpParameter("batch_id", "Batch ID");
	}

	@Override
	protected String doPerform(
			PAUCommandStructure command,
			ScriptExecutionEnvironment env, 
			MonitorDisplay consoleOut, 
			WimnetProgressMeter meter
			)
					throws Exception {
		// The full table is cleared first and the current table second; parameter 0 is parsed
		// separately for each call, and nothing here undoes the first deletion if the second call
		// throws.
		int resultAll= super.getService().getPs().getSectionPubComputer().getPsSegmentsAll().deleteBatchJob(command.getParamAsLong(0));
		int resultCurrent= super.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent().deleteBatchJob(command.getParamAsLong(0));
		// The result reads "all:current", so 12 rows from the full table and 3 from the current
		// table give "12:3".
		return resultAll +":"+resultCurrent ;
	}
}
