/*
 * Registers a script command that creates, edits or removes one year's historical record of a
 * traffic segment. doPerform looks up the operation from parameter 0 and reads the year from
 * parameter 1, then dispatches to a private helper. Each helper fetches the segment store through
 * getPs on every call. The nested enum both names the operations and prints their help, so the
 * accepted first parameter and the help output come from the same constants. The printed result is
 * "ok", "true" or "false" for create, or "Failed" when a removal deletes nothing.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.sectioncomp.PsSegmentsAll;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.Calendar;
import java.util.Map;

public class EditSegmentHistory extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "editsegmenthistory";
		result.summaryInfo = "Create, add or remove a historical traffic segment";
		// The string returned by doPerform is what gets printed when the command completes.
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.visibility = CommandVisibility.ispublic;
		result.returnValue = null; 
		result.since = 71;
	}
	
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(EditHistoryOperation.values(), true);
		for (EditHistoryOperation op : EditHistoryOperation.values()) 
			op.printHelp(getCommand(), user, out);
	}

	/**
	 * Constant names are the accepted values of parameter 0, because doPerform resolves them with
	 * valueOf, so renaming a constant changes the command syntax; each constant supplies its own
	 * help text through printHelp.
	 */
	public static enum EditHistoryOperation implements NameDescriptionInterface {
		create("Create a new segment history") {
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command,
						name() + ",year,segmentkey,client_segment_id,lrsid,measure_start,measure_end,onsystem,other_traffic_properties");
				out.printHelpConstant(this);
				out.printHelpParameter("year", ParamRequiredStatus.always, "The year of the history");
				out.printHelpParameter("segmentkey", ParamRequiredStatus.always,
						LanguageLabel.getMessage(2152, user));
				out.printHelpParameter("client_segment_id", ParamRequiredStatus.always,
						"The client ID for the segment");
				out.printHelpParameter("lrsid", ParamRequiredStatus.always, "LRS ID");
				out.printHelpParameter("measure_start", ParamRequiredStatus.always,
						"Where along the section the traffic segment starts");
				out.printHelpParameter("measure_end", ParamRequiredStatus.always,
						"Where along the section the traffic segment ends");
				out.printHelpParameterAsBoolean("onsystem", ParamRequiredStatus.notrequired, "On or off system",
						"Segment is ON system (default)", "Segment is OFF system");
				out.printHelpParameterAsProperties("other_traffic_properties", ParamRequiredStatus.notrequired,
						"Other segment traffic properties", SegmentPropertyEnum.getTrafficFields());
				out.printExample(command, name() + ",2012,539,WV2000286,01200330000EB,0,0,true,aadt=8825",
						"Creates a segment history for 2012 and gives it an AADT", null);
			}
		},
		editany("Edit any set of properties of an historical segment") {
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",year,segmentkey,properties");
				out.printHelpConstant(this);
				out.printHelpParameter("year", ParamRequiredStatus.always, "The year of the history");
				out
						.printHelpParameter("clientsegmentid", ParamRequiredStatus.always,
								"The client segment ID of the segment to edit");				
				out.printHelpParameterAsProperties("properties", ParamRequiredStatus.always,
						"Segment properties", SegmentPropertyEnum.getEditableValues());				
				out.printExample(command, name() + ",2013,AL000001,aadt=124;statuscomment=My comment",
						"Edit the 2013 AADT of segment 'AL000001'", null);
			}
		},
		remove("Remove a historical segment based on the key (not client ID)") {
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",year,segmentkey");
				out.printHelpConstant(this);
				out.printHelpParameter("segmentkey", LanguageLabel.getMessage(2152, user));
			}
		};

		EditHistoryOperation(String desc) {
			this.desc = desc;
		}

		private String desc;

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return desc;
		}

		public abstract void printHelp(String command, User user, MonitorDisplay out);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		String result = "ok";

		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, so
		// "Create" fails rather than matching create.
		EditHistoryOperation op = EditHistoryOperation.valueOf(command.getParam(0));
		// Parsed before the switch, so every operation, remove included, needs parameter 1 to be
		// an integer.
		int year = command.getParamAsInt(1);
		
		switch (op) {
		case create: {
			// Parameters 5 and 6 pass through the environment's unit formatter before reaching
			// doCreate's measure arguments. Parameter 7 defaults to true (on system) when omitted,
			// matching the help text. Parameter 8 is read as a property map.
			boolean success = doCreate(command.getParamAsInt(1), command.getParamAsLong(2), command.getParam(3), command.getParam(4), command.getParam(4),
					env.getUnits().parseMajorDistance(command.getParam(5)), env.getUnits().parseMajorDistance(command.getParam(6)), command.getParamAsBoolean(7, true),
					command.getParamAsMap(8), env.getUnits());
			result = Boolean.toString(success);
			break;
		}
		case editany: {
			Map<String, String> values =command.getParamAsMap(3);
			doEditAnyHistory(year, command.getParam(2), values, env.getUnits());
			break;
		}
		case remove: {
			int numberOfRecordsAffected = doRemove(year, command.getParamAsLong(2));
			// Any positive count of deleted rows keeps "ok"; zero rows turns the result into
			// "Failed".
			if (numberOfRecordsAffected < 1)
				result = "Failed";
			break;
		}
		}
		return result;
	}

	/**
	 * Resolved through the service chain on each call rather than cached in a field.
	 */
	private PsSegmentsAll getPs() throws Exception {
		return super.getService().getPs().getSectionPubComputer().getPsSegmentsAll();
	}

	private boolean doCreate(int year, long segmentKey, String client_segmentID, String lrsid1, String lrsid2,
			double measure_startKm, double measure_endKm, boolean s_onsys, Map<String, String> other_properties, UnitFormatter uf)
			throws Exception {
		// Years earlier than the year of the traffic counting epoch are rejected by returning
		// false before anything is written. For example, with an epoch in 2000, year 1999 prints
		// "false".
		if (year < TimeUtils.TRAFFIC_COUNTING_EPOCH().get(Calendar.YEAR))
			return false;
		SectionAnnualStats segment = new SectionAnnualStats(lrsid1, lrsid2, measure_startKm, measure_endKm);
		segment.year = year;
		segment.setSegmentID(segmentKey);
		segment.setClientSegmentID(client_segmentID);
		segment.s_onsys = s_onsys;
		// The optional key=value map is applied through the same routine EditSegmentCurrent uses,
		// after the core fields are set on the new segment.
		EditSegmentCurrent.setProperties(other_properties, segment, uf);
		UpdateAnnualSectionTable uats = getPs().getInsertSegments();
		try {
			// The finally block closes the inserter whether insert returns or throws.
			boolean success = uats.insert(segment);
			return success;
		} finally {
			uats.close();
		}
	}

	private void doEditAnyHistory(int year, String clientSegmentID, Map<String, String> props, UnitFormatter uf)
			throws Exception {
		// The history is located by client segment ID and year, whereas remove works from the
		// numeric segment key.
		SectionAnnualStats segment = getPs().getHistory(clientSegmentID, year);
		// setProperties reports whether any traffic data was set, and that flag is handed on to
		// editHistory.
		boolean hasTrafficData = EditSegmentCurrent.setProperties(props, segment, uf);
		getPs().editHistory(year, segment, hasTrafficData);
	}

	private int doRemove(int year, long segment_id) throws Exception {
		// The year fills both year arguments of deleteHistoryByKey. The returned row count decides
		// whether doPerform reports "Failed".
		return getPs().deleteHistoryByKey(segment_id, year, year);
	}
}
