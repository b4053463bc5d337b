/*
 * Registers an experimental script command that writes traffic segments out to files. doPerform
 * resolves the operation from parameter 0 and hands the whole command to that enum constant's
 * exec, returning null. Each operation creates a new folder under the environment's temp folder,
 * named from the service's unique ID, and passes it to the section publication computer. gcproject
 * dumps the database from a start year in GC format. regions writes current segments as GeoJSON
 * layers and prints how many were exported.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;

import java.io.File;

public class ExportSegments extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "exportsegments";
		result.summaryInfo = "Export traffic segments into GC formats";
		result.visibility = CommandVisibility.experimental;
		// Prints "ok" on completion, since doPerform always returns null and no return value is
		// shown.
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.since = 89;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(ExportSegmentsOperation.values(), true);
		for (ExportSegmentsOperation op : ExportSegmentsOperation.values()) 
			op.printHelpUsage(getCommand(), user, out);
	}
	

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		// An unknown or differently cased name makes valueOf throw IllegalArgumentException before
		// any folder is created.
		ExportSegmentsOperation op = ExportSegmentsOperation.valueOf(command.getParam(0));
		op.exec(command, env, consoleOut, meter);
		return null;
	}

	static enum ExportSegmentsOperation implements NameDescriptionInterface {
		gcproject("Export all segments in a GC project format") {
			// Declared inside the constant body, so the same value serves as the help text's
			// stated default and as the fallback in exec.
			private int defaultyear = 2010;
			public void printHelpUsage(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",year");
				out.printHelpConstant(this);
				out.printCommandSyntax(command, "year");
				out.printHelpParameter("year", ParamRequiredStatus.notrequired, "The year starting export. Default is " + defaultyear);
			}

			public void exec(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
					WimnetProgressMeter meter) throws Exception {
				// When parameter 1 is absent, the export starts from 2010.
				int year = command.getParam(1, defaultyear);
				// Naming the folder from a fresh unique ID keeps separate runs from writing into
				// the same folder. The result of mkdirs is ignored, so a folder that could not be
				// created is not reported here.
				File f = new File(env.getTempFolder(), Long.toString(env.getService().uniqueId()));
				f.mkdirs();
				SectionPubComputer spc = env.getService().getPs().getSectionPubComputer();
				spc.dumpDatabaseAsGC(year, f, meter);
			}
		},
		regions("Export current segments into primary region layers as GEOJSON") {
			public void printHelpUsage(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",addzerocoord,addoffsystem");
				out.printHelpConstant(this);
				out.printHelpParameterAsBoolean("addzerocoord", ParamRequiredStatus.notrequired, "Whether to add segments with no coordinate", "Yes", "No (default)");
				out.printHelpParameterAsBoolean("addoffsystem", ParamRequiredStatus.notrequired, "Whether to add off-system segments", "Yes", "No (default)");
			}
			

			public void exec(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
					WimnetProgressMeter meter) throws Exception {
				// Both flags default to false. Unless they are set, segments without coordinates
				// and off-system segments are left out of the export.
				boolean addzerocoord = command.getParamAsBoolean(1,false);
				boolean addoffsystem = command.getParamAsBoolean(2,false);
				File f = new File(env.getTempFolder(), Long.toString(env.getService().uniqueId()));
				f.mkdirs();
				SectionPubComputer spc = env.getService().getPs().getSectionPubComputer();
				// The returned count is used only for the console message.
				int numSegments = spc.dumpCurrentAsGEOJSON(f,addzerocoord,addoffsystem, meter);
				consoleOut.println("Exported Segments: " + numSegments);
			}
		};

		ExportSegmentsOperation(String desc) {
			this.desc = desc;
		}

		private String desc;

		public final String getId() {
			return name();
		}

		public String getDescription() {
			return desc;
		}

		/**
		 * Every constant must implement both abstract methods: one feeds printHelpUsage in the
		 * command class, the other is what doPerform runs.
		 */
		public abstract void printHelpUsage(String command, User user, MonitorDisplay out);

		public abstract void exec(PAUCommandStructure command, ScriptExecutionEnvironment env,
				MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception;
	}
}
