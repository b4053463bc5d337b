/*
 * Provides one console command that edits current traffic segments, picking an operation from its
 * first parameter: create, change LRS referencing, set arbitrary properties, join two segments,
 * split one, remove by key or by client ID, or set a three-point line. doPerform parses the
 * remaining parameters, converting distances through the environment's unit formatter, and hands
 * them to private helpers. Each helper reads and writes through the current-segments store
 * returned by getPs, usually by loading a segment and then saving it back. EditCurrentOperation
 * supplies the operation names and their help text, and JoinRefAndTrafficOpEnum decides which
 * source segment's traffic and referencing data a join keeps. Station records are left untouched.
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
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.List;
import java.util.Map;

public class EditSegmentCurrent extends WellalinSystemCommand {
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result){
		result.command = "editsegment";
		result.summaryInfo =  "Create, add or remove a current traffic segment";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.visibility = CommandVisibility.ispublic;
		result.returnValue = null ;
		result.since = 71;
	}
	
	@Override
	public void printHelpUsage(User user,MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(EditCurrentOperation.values(), true);
		out.printWarning("This command does not edit station records. You should verify which stations are on segments you are editing");
		// Detailed help is listed constant by constant, so a new EditCurrentOperation only shows
		// its details once it is added here too.
		EditCurrentOperation.create.printHelp( getCommand(), user, out);
		EditCurrentOperation.editlrs.printHelp( getCommand(), user, out);
		EditCurrentOperation.editany.printHelp( getCommand(), user, out);
		EditCurrentOperation.join.printHelp( getCommand(), user, out);
		EditCurrentOperation.split.printHelp( getCommand(), user, out);
		EditCurrentOperation.remove.printHelp( getCommand(), user, out);
		EditCurrentOperation.removebyclientid.printHelp( getCommand(), user, out);
		EditCurrentOperation.setline.printHelp( getCommand(), user, out);
	}

	@Override
	protected String doPerform(
			PAUCommandStructure command,
			ScriptExecutionEnvironment env, 
			MonitorDisplay consoleOut, 
			WimnetProgressMeter meter
			)
					throws Exception {
		String result  = "ok";
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, so
		// "Create" is rejected while "create" is accepted.
		EditCurrentOperation op = EditCurrentOperation.valueOf( command.getParam(0));
		switch (op) {
		case create: {
			// Parameter 5 is a property map whose lrs_id2 entry gives the second LRS ID. The two
			// measures are parsed in the environment's major distance unit, and onsystem defaults
			// to true.
			Map<String, String> map = command.getParamAsMap(5);
			long segmentID = doCreate(command.getParam(1), map.get("lrs_id2") ,command.getParamAsBoolean(2,true), env.getUnits().parseMajorDistance(command.getParam(3)),env.getUnits().parseMajorDistance(command.getParam(4)), map, env.getUnits() );
			result = Long.toString(segmentID);
			break;
		}
		case editlrs: {
			// This path always passes null as the second LRS ID, and the new client segment ID
			// (parameter 6) is optional, defaulting to null.
			doEditLRS(command.getParam(1),command.getParam(2),null,command.getParamAsBoolean(3,true) ,  env.getUnits().parseMajorDistance(command.getParam(4)),env.getUnits().parseMajorDistance(command.getParam(5)), command.getParam(6, null));
			break;
		}
		case editany: {
			Map<String, String> values = command.getParamAsMap(2);
			doEditAnyCurrent(command.getParam(1), values, env.getUnits()); 
			break;
		}
		case join: {
			String newClientSegmentID = command.getParam(3, null);

			// When copydata is omitted, the join keeps the first segment's data (left); an
			// unrecognised value makes valueOf throw.
			JoinRefAndTrafficOpEnum trafficop = JoinRefAndTrafficOpEnum.valueOf( command.getParam(4, JoinRefAndTrafficOpEnum.left.name()));
			long ID = doJoin(command.getParamAsLong(1),command.getParamAsLong(2), newClientSegmentID, trafficop  );
			result = "New Key = "+ID;
			break;
		}
		case split: {
			String newClientSegmentID = command.getParam(3, null);
			double at = env.getUnits().parseMajorDistance(command.getParam(2));
			SectionAnnualStats segment = doSplit(command.getParam(1), at, newClientSegmentID);
			result = "New Key = "+Long.toString(segment.getSegmentID() ) +": Client ID = "+segment.getClientSegmentID();
			break;
		}
		case remove: {			
			int numberOfRecordsAffected = doRemove(command.getParamAsLong(1));
			// A missing segment is reported as the text "Failed" rather than as an exception; the
			// same holds for removebyclientid and setline.
			if (numberOfRecordsAffected <1) {
				result = "Failed";
			}
			break;
		}
		case removebyclientid: {			
			int numberOfRecordsAffected = doRemoveByClientID(command.getParam(1));
			if (numberOfRecordsAffected <1) {
				result = "Failed";
			}
			break;
		}
		case setline :  {
			// Parameters 2 to 7 are read as three latitude/longitude pairs in the order start,
			// mid, end, while parameter 1 is the client segment ID.
			double[] startLatLng = new double[] { command.getParamAsDouble(2),command.getParamAsDouble(3) };
			double[] midLatLng = new double[] { command.getParamAsDouble(4),command.getParamAsDouble(5) };
			double[] endLatLng = new double[] { command.getParamAsDouble(6),command.getParamAsDouble(7) };
			int numberOfRecordsAffected = getPs().updateSegmentLine( command.getParam(1), startLatLng, midLatLng, endLatLng);
			if (numberOfRecordsAffected <1) {
				result = "Failed";
			}
			break;
		}
		}
		return result;
	}

	/**
	 * The chain to the current-segments store is walked again on every call rather than kept in a
	 * field.
	 */
	private PsSegmentsCurrent getPs() throws Exception {
		return super.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
	}

	private long doCreate(
			String lrsID1, 
			String lrsID2, 
			boolean onSystem, 
			double measure_startKm, 
			double measure_endKm,
			Map<String,String> other_properties,
			UnitFormatter uf) throws Exception {
		// The client segment ID is the only required property, and a missing one is reported
		// through throwException before any segment is created.
		String s_cseg_id = other_properties.get(SegmentPropertyEnum.s_cseg_id.name());
		if (s_cseg_id==null)
			super.throwException("You must supply a client Segment ID");
		// The road system ID and the last argument are passed as 0. Only the description, highway
		// ID and region come from the map here; the rest are applied afterwards.
		SectionAnnualStats result = getPs().createCurrentSegment(
				lrsID1, 
				lrsID2,
				onSystem,
				0, 
				measure_startKm, 
				measure_endKm,
				other_properties.get(SegmentPropertyEnum.s_description.name()),
				other_properties.get(SegmentPropertyEnum.s_hwyid.name()),
				other_properties.get(SegmentPropertyEnum.s_region.name()), 
				s_cseg_id,
				0);
		// The whole map is applied again to the new segment, which is found by its client ID. This
		// sets every property that createCurrentSegment has no argument for, and an empty map
		// skips the extra load and save.
		if (other_properties.size() >0) {
			doEditAnyCurrent( result.getClientSegmentID(), other_properties,uf);
		}
		return result.getSegmentID();
	}
	private void doEditLRS(String clientSegmentID, String lrsID1, String lrsID2, boolean onSystem, double measure_startKm,double measure_endKm, String clientSegmentIDNew)  throws Exception {
		// The client ID is resolved to the numeric segment key, which the edit call needs;
		// clientSegmentIDNew lets the same save rename the segment.
		SectionAnnualStats segment = getPs().getCurrentSegment( clientSegmentID);
		getPs().editCurrentSegment( segment.getSegmentID(),  lrsID1, lrsID2,  onSystem,  measure_startKm,  measure_endKm, clientSegmentIDNew );
	}

	/**
	 * Properties change only the loaded object until editCurrentSegment saves it, so a bad key in
	 * the map aborts the edit before anything is stored.
	 */
	private void doEditAnyCurrent(String clientSegmentID,  Map<String, String> props, UnitFormatter uf) throws Exception {
		SectionAnnualStats segment = getPs().getCurrentSegment( clientSegmentID);
		boolean hasTrafficData = setProperties( props, segment, uf); 
		getPs().editCurrentSegment(segment, hasTrafficData);
	}
	

	
	/**
	 * Each key must match a SegmentPropertyEnum constant name exactly, or valueOf throws. Values
	 * are converted with the given units and applied in map iteration order. The method returns
	 * true as soon as any key is a traffic-data field, which tells the save whether traffic
	 * columns changed.
	 */
	protected static boolean setProperties(
			Map<String, String> values, 
			SectionAnnualStats segment, 
			UnitFormatter uf) throws Exception {
		boolean result = false;
		for (Map.Entry<String, String> e : values.entrySet()){
			SegmentPropertyEnum p = SegmentPropertyEnum.valueOf(e.getKey());
			p.setWithUnits( e.getValue(), segment, uf);
			if (p.isTrafficDataField()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Both segments are loaded by numeric key and must carry the same non-null primary LRS ID. The
	 * join builds a third segment and deletes the two originals.
	 */
	private long doJoin(
			long segment_id1,
			long segment_id2,
			String newClientSegmentID, 
			JoinRefAndTrafficOpEnum op
			) throws Exception {
						SectionAnnualStats segment1 = getPs().getCurrentSegment( segment_id1);
						SectionAnnualStats segment2 = getPs().getCurrentSegment( segment_id2);
						if (segment1.getLRSID()==null) {
							super.throwException("Segment 1 has no LRS ID",segment1);
						}
						if (segment2.getLRSID()==null) {
							super.throwException("Segment 2 has no LRS ID",segment2);
						}
						if (! segment1.getLRSID().equals( segment2.getLRSID() )) {
							super.throwException("Segments do not share the same LRS ID");
						}
						// The new segment is first stored at a start that is shifted out of range,
						// so it does not collide with segment1 while both exist. For example, a
						// start of 2.5 gives -102.5. The real start is restored after the
						// originals are deleted.
						double startKm_Avoid_Key_Violation = -100.0 - segment1.getKm_Start();
						// Referencing fields and the road system come from segment1 and the end
						// measure from segment2; the description, highway ID and region are left
						// null.
						SectionAnnualStats segment3 = getPs().createCurrentSegment(
								segment1.getLRSID(), 
								segment1.getLRSID2(),
								segment1.s_onsys,
								segment1.getRoadSystemID(),
								startKm_Avoid_Key_Violation, 
								segment2.getKm_End(), 
								null, 
								null,  
								null, 
								newClientSegmentID,
								0);
						// Data is copied while both source objects are still loaded, before their
						// rows are deleted below.
						op.operate( segment1, segment2, segment3);
						getPs().deleteCurrentSegment(segment1.getSegmentID());
						getPs().deleteCurrentSegment(segment2.getSegmentID());
						// Restoring the real span (segment1's start to segment2's end) is only
						// done after both deletes, and the save passes true so the copied traffic
						// data is written as well.
						segment3.setSectionStartEndKm( segment1.getKm_Start(), segment2.getKm_End());
						getPs().editCurrentSegment(segment3, true);
						return segment3.getSegmentID(); 
	}

	/**
	 * Selects which source segment supplies the joined segment's traffic and referencing data; its
	 * constant names are the values accepted for the copydata parameter.
	 */
	enum JoinRefAndTrafficOpEnum implements NameDescriptionInterface{
		left("Use the first segment"){
			@Override
			public void operate(
					SectionAnnualStats left, 
					SectionAnnualStats right,
					SectionAnnualStats result) {
				result.copyTrafficFrom(left);
				result.copyReferencingFrom( left);
			}
		},
		right("Use the second segment"){
			@Override
			public void operate(
					SectionAnnualStats left, 
					SectionAnnualStats right,
					SectionAnnualStats result) {
				result.copyTrafficFrom(right);
				result.copyReferencingFrom( right);
			}
		},
		/**
		 * none copies nothing, so the joined segment keeps only what createCurrentSegment gave it.
		 */
		none("No data"){
			@Override
			public void operate(
					SectionAnnualStats left, 
					SectionAnnualStats right,
					SectionAnnualStats result) {
			}
		};

		private String desc;
		JoinRefAndTrafficOpEnum(String d) {
			desc = d;
		}
		@Override
		public String getId() {
			return name();
		}
		@Override
		public String getDescription() {
			return desc;
		}
		/**
		 * Called once per join, after the new segment exists and before the two sources are
		 * deleted.
		 */
		abstract public void operate(
				SectionAnnualStats left, 
				SectionAnnualStats right,
				SectionAnnualStats out);
	}

	/**
	 * The original segment keeps its key and client ID but is shortened to begin at the break. A
	 * new segment then covers the original start up to the break. For example, a segment from 0.0
	 * to 1.24 split at 0.42 becomes 0.42 to 1.24, and the new segment covers 0.0 to 0.42.
	 */
	private SectionAnnualStats doSplit( String clientSegmentID, double breakAtMeasureKm, String newClientSegmentID) throws Exception{
		SectionAnnualStats segment1 = getPs().getCurrentSegment( clientSegmentID);
		if (! segment1.isInside( breakAtMeasureKm ) ) {
			super.throwException("This measure value is not inside segment",  clientSegmentID);
		}
		// The start is captured before the edit so the new front segment still begins where the
		// original did.
		double originalStartKm = segment1.getKm_Start();
		getPs().editCurrentSegment( segment1.getSegmentID(),  segment1.getLRSID(), segment1.getLRSID2(), segment1.s_onsys, breakAtMeasureKm, segment1.getKm_End(), segment1.getClientSegmentID() );
		// The new segment copies the original's referencing, description, route, region and rfc,
		// but takes newClientSegmentID, which may be null.
		SectionAnnualStats segment2 = getPs().createCurrentSegment( 
				segment1.getLRSID(),
				segment1.getLRSID2(),
				segment1.s_onsys,
				segment1.getRoadSystemID(), 
				originalStartKm, 
				breakAtMeasureKm, 
				segment1.getDescription(), 
				segment1.routeId, 
				segment1.regionDescription,
				newClientSegmentID,
				segment1.rfc);
		// Both halves end up with the same traffic data, which editCurrentSegmentTraffic stores
		// for the new segment.
		segment2.copyTrafficFrom(  segment1);
		getPs().editCurrentSegmentTraffic(segment2);
		// Set on the returned object so that doPerform's message shows the requested client ID.
		segment2.setClientSegmentID(newClientSegmentID);
		return segment2;
	}

	private int doRemove(long segment_id) throws Exception {
		return getPs().deleteCurrentSegment(segment_id);
	}

	/**
	 * Every segment matching the client ID is deleted one by one. The return value is the number
	 * of matches found, not the sum of the delete results, so zero matches yields "Failed".
	 */
	private int doRemoveByClientID(String clientsegmentID) throws Exception {
		List<SectionAnnualStats> segments =  getPs().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.clientsegmentid, clientsegmentID,false);
		for (SectionAnnualStats s : segments) { 
			getPs().deleteCurrentSegment(s.getSegmentID());
		}
		return segments.size();
	}

	/**
	 * Constant names are the command's first parameter and are parsed directly in doPerform; each
	 * constant prints its own syntax, parameters and examples.
	 */
	public enum EditCurrentOperation implements NameDescriptionInterface {
		create("Create a new current segment")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"lrsid"+","+
								"onsystem"+","+
								"measure_start"+","+
								"measure_end"+","+
								"other_properties"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("lrsid", ParamRequiredStatus.always,"LRS ID");
				out.printHelpParameterAsBoolean("onsystem", ParamRequiredStatus.always, "On or off system","Segment is ON system","Segment is OFF system");
				out.printHelpParameter("measure_start", ParamRequiredStatus.always,"Where along the section the traffic segment starts");
				out.printHelpParameter("measure_end", ParamRequiredStatus.always,"Where along the section the traffic segment ends");
				out.printHelpParameterAsProperties("other_properties",ParamRequiredStatus.notrequired, "Other segment properties",SegmentPropertyEnum.getEditableValues());
				out.printExample(command, name()+",30835,true,0.0,1.24", "Create on system segment attached to LRS Id 30835", null);
			}	
		},
		editlrs("Edit the length of a current segment")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"clientsegmentid"+","+
								"lrsid"+","+
								"onsystem"+","+
								"measure_start"+","+
								"measure_end"+","+
								"new_client_segment_key"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("clientsegmentid", ParamRequiredStatus.always,LanguageLabel.getMessage(2217, user));
				out.printHelpParameter("lrsid", ParamRequiredStatus.always,"New LRS ID");
				out.printHelpParameterAsBoolean("onsystem", ParamRequiredStatus.always, "On or off system","Segment is on system","Segment is off system");
				out.printHelpParameter("measure_start", ParamRequiredStatus.always,"Where along the section the traffic segment now starts");
				out.printHelpParameter("measure_end", ParamRequiredStatus.always,"Where along the section the traffic segment now ends");
				out.printHelpParameter("new_client_segment_key", ParamRequiredStatus.notrequired,"The client ID for the new segment");
			}	
		},
		editany("Edit any set of properties of a current segment")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"clientsegmentid"+","+
								"properties"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("clientsegmentid", ParamRequiredStatus.always,LanguageLabel.getMessage(2217, user));
				out.printHelpParameterAsProperties("properties", ParamRequiredStatus.always,"Segment properties",SegmentPropertyEnum.getEditableValues());
				out.printExample(command, name()+",AL100304,v_method=1;v_sid=072t000003;c_method=2;c_sid=30849;statuscomment=My comment", "Edit various computation methodology properties of segment 'AL100304'",null);
				
			}	
		},
		join("Join two segments")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"segmentkey_1"+","+
								"segmentkey_2"+","+
								"newclientsegmentkey"+","+
								"copydata"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("segmentkey_1", ParamRequiredStatus.always,LanguageLabel.getMessage(2152, user) +" First");
				out.printHelpParameter("segmentkey_2", ParamRequiredStatus.always,LanguageLabel.getMessage(2152, user) +" Second");
				out.printHelpParameter("newclientsegmentkey", ParamRequiredStatus.notrequired,"A client segment key for the new segment");
				// The accepted copydata values are listed from JoinRefAndTrafficOpEnum, so new
				// join modes appear in help automatically.
				out.printHelpParameter("copydata", ParamRequiredStatus.notrequired,"How to treat joining the referencing and traffic data. The default is "+JoinRefAndTrafficOpEnum.left,null,
						JoinRefAndTrafficOpEnum.values());
				out.println("These segments must be on the same LRS ID");
				out.printExample(command, name()+",15894,4758170,1300600000001", "Join segments with keys 15894 and 4758170 into a new segment with client ID = '1300600000001'",
						"Traffic and referencing data will be copied from segment 15894");
				
			}	
		},
		split("Split a current segment into two")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				// Matches doSplit: the existing segment keeps the part after the break, and the
				// new one takes the part before it.
				out.println("The source segment is truncated at the breakatmeasure point and a new segment is inserted at the start");
				out.printCommandSyntax(command, 
						name()+","+
								"clientsegmentid"+","+
								"breakatmeasure"+","+
								"newclientsegmentid"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("clientsegmentid", LanguageLabel.getMessage(2217, user));
				out.printHelpParameter("breakatmeasure", "Where to break the segment. This must be inside the selected segment");	
				out.printHelpParameter("newclientsegmentid", ParamRequiredStatus.notrequired,"A client segment ID for the new segment"); 
				out.printExample(command, name()+",103,0.42","Break segment 103 into 2 parts at measure 0.42",null);
			}	
		},
		remove("Remove a current segment based on the key (not client ID)")
		{
			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"segmentkey"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("segmentkey", LanguageLabel.getMessage(2152, user));
			}	
		},
		removebyclientid("Remove a current segment based on the client segment ID")
		{
			@Override
			public void printHelp( String command , User user,MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"clientsegmentid" 
						);
				out.printHelpConstant(this);
				out.printHelpParameter("clientsegmentid", LanguageLabel.getMessage(2217, user));
			}	
		},
		setline("Set the line element for a current segment based on the client segment ID")
		{
			@Override
			public void printHelp( String command , User user,MonitorDisplay out) {
				out.printCommandSyntax(command, 
						name()+","+
								"clientsegmentid" +","+
								"lat1" +","+
								"lng1" +","+
								"lat2" +","+
								"lng2" +","+
								"lat3" +","+
								"lng3"
						);
				out.printHelpConstant(this);
				out.printHelpParameter("clientsegmentid", LanguageLabel.getMessage(2217, user));
				out.printHelpParameter("lat1", "Latitude of the starting point");
				out.printHelpParameter("lng1", "Longitude of the starting point");
				out.printHelpParameter("lat2", "Latitude of the mid point");
				out.printHelpParameter("lng2", "Longitude of the mid point");
				out.printHelpParameter("lat3", "Latitude of the ending point");
				out.printHelpParameter("lng3", "Longitude of the ending point");
				out.printExample(command, name()+",WV0L00010000D03627,38.410056,-82.454763,38.412953,-82.438101,38.414436,-82.429577", "Creates a 3 point line",null);
			}	
		},
		; //end of enum
		private String desc;
		EditCurrentOperation(String d) {
			desc = d;
		}
		@Override
		public String getId() {
			return name();
		}
		@Override
		public String getDescription() {
			return desc;
		}

		/**
		 * Every constant must implement this, and printHelpUsage calls it for each operation in
		 * turn.
		 */
		abstract public void printHelp( String command,  User user, MonitorDisplay out);
	}
}
