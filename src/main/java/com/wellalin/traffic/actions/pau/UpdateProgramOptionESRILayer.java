package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RecognizedStructureType;

/**
 * Experimental command for managing ESRI layers.  It does not do anything yet.
 *
 */
public class UpdateProgramOptionESRILayer extends WellalinSystemCommand {
	
	/**
	 * Ids are the enum constant names, and no description is given for either.
	 */
	public enum LayerOption implements NameDescriptionInterface {
		layer,query;

		public String getId() {
			return name();
		}

		public String getDescription() {
			return null;
		}
	}
	
	/**
	 * Non-static inner class, so an instance can only be made through a command instance.
	 */
	public class UpdateProgramOptionParams {
		public LayerOptionOp op;
		public LayerOption layer;
		public String myLayerName;
		public String url;
		public int layerID;
		public String dbFieldName;
		public RecognizedStructureType structureType;
		public String myLayerLabel;
		// Simple id for a registered query
		public int myQueryID;
		
	}
	
	/**
	 * Ids are the constant names and the descriptions are the capitalised labels.
	 */
	public enum LayerOptionOp implements NameDescriptionInterface {
		set("Set"),
		delete("Delete"),
		print("Print");
		private String desc;
		private LayerOptionOp(String d) {
			desc = d;
		}
		public String getId() {
			return name();
		}
		public String getDescription() {
			return desc;
		}
	}
	
	@Override 		
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "programoptionesri";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
		// Experimental visibility keeps this command apart from the public ones.
		result.visibility = WellalinSystemCommand.CommandVisibility.experimental;
		result.summaryInfo = "Manages ESRI layers";
		result.shouldLog = true;
	}	
	
	/**
	 * No usage is printed for this command.
	 */
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
	}
 
	/**
	 * Perform the action.
	 * 
	 * @return Always null
	 */
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		
		// Get the parameters
		UpdateProgramOptionParams params = new UpdateProgramOptionParams();
		
		// This is not yet working, we need a different means of tracking and re-ordering layers
		
		return null;
	}
	

}
