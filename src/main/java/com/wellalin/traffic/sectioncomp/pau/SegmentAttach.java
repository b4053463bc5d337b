/*
 * Implements the "attachsegment" console command, which links traffic monitoring stations to
 * current traffic segments, detaches them, or sets how a segment's values are computed. doPerform
 * reads the first parameter as the name of an AttachType constant and runs that constant's action,
 * returning the count it reports as a string. Each constant reads its own remaining parameters and
 * prints its own help, which printHelpUsage walks in declaration order. Stations are looked up by
 * station ID through the service's Ps site, segments come from PsSegmentsCurrent, and writes go
 * through getPsAttachments or assignComputationMethod.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.LinearReferenceElement;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;
import com.wellalin.traffic.sectioncomp.VCW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * Command object whose subcommands are the AttachType constants; the detach, segment-key lookup
 * and error helpers here are shared with those constants through their parent argument.
 */
public class SegmentAttach extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "attachsegment";
		result.summaryInfo = "Attach or detach a station to a traffic segment";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.visibility = CommandVisibility.ispublic;
		// The result string from doPerform is the integer that the chosen AttachType action
		// returns.
		result.returnValue = "Number of records affected";
		result.since = 73;
	}


	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		// Prints one syntax line covering every AttachType value before each constant adds its own
		// parameters and examples.
		out.printHelpMultipleCommandSyntax(AttachType.values(), false);

		for (AttachType att : AttachType.values()) {
			att.printHelp(getCommand(),user,out);
		}
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that is
		// not an exact constant, so "Detach" or "bySegKey" is rejected before any work is done.
		AttachType at = AttachType.valueOf(command.getParam(0));
		// The service given to the action comes from the script environment, while the section
		// computer comes from this command's own service; actions that use svc.getPs() and ps may
		// therefore reach different objects.
		int changes = at.action(env.getService(), command, super.getService().getPs().getSectionPubComputer(),this);
		return Integer.toString(changes);
	}

	/**
	 * Resolves the station record by its station ID and detaches it using the station's internal
	 * id, returning whatever count detachSegment reports.
	 */
	public int detachByClientSegmentID(WimnetServiceImpl svc, String stationID) throws Exception {
		TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
		return svc.getPs().getSectionPubComputer().getPsAttachments().detachSegment(station.getId());
	}

	/**
	 * Converts a segment key into that segment's client segment ID and attaches by that ID with
	 * verification on, so the station is linked by client segment ID rather than by the key
	 * itself.
	 */
	public int attachByClientSegmentID(WimnetServiceImpl svc,long newSegmentKey, String stationID) throws Exception {
		TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
		SectionAnnualStats segment = svc.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegment(newSegmentKey);
		return svc.getPs().getSectionPubComputer().getPsAttachments().attachSegment(station.getId(), segment.getClientSegmentID(), true);
	}

	/**
	 * Message detail joins the station's LRS ID and its LRSDFO value with " : ", for example "R12
	 * : 4.5".
	 */
	protected void throwNoSegmentFoundException(TrafficMonitoringStation station) throws Exception {
		throwException("No segment found",station.getLRSId() + " : " + station.getLRSDFO());
	}

	/**
	 * Subcommands of attachsegment; parameter 0 selects the constant, and each constant defines
	 * the meaning of parameters 1 onward and how it prints help.
	 */
	public enum AttachType implements NameDescriptionInterface {
		detach("Detach station from a segment. This operates on the station record") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				// Parameter 1 is the station ID; no further parameters are read.
				return parent.detachByClientSegmentID(svc, command.getParam(1));
			}

			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",stationid");
				out.printHelpConstant(this);
				out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID to detach");
				out.printExample(command,detach + ",1010409","Detach station 1010409 from all segments",null);
			}
		},
		bysegkey("Attach station based on a segment key. This operates on the station record") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				String stationID = command.getParam(1);
				// Parameter 2 must parse as a long segment key, for example "3649" in the help
				// example.
				long newSegmentKey = command.getParamAsLong(2);
				return parent.attachByClientSegmentID(svc,newSegmentKey,stationID);
			}

			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",stationid,segmentkey");
				out.printHelpConstant(this);
				out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID to attach");
				out.printHelpParameter("segmentkey", ParamRequiredStatus.always, "Segment key");
				out.printExample(command,name() + ",1010409,3649","Attach station 1010409 to segment key 3649",null);
			}
		},
		byclientsegid("Attach station based on a client's segment ID. This operates on the station record") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				String stationID = command.getParam(1);
				TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
				String csegmentID = command.getParam(2);
				// Parameter 3 is optional and defaults to true, so segment existence is checked
				// unless the caller passes false.
				boolean verifySegmentExists = command.getParamAsBoolean(3, true);
				return ps.getPsAttachments().attachSegment(station.getId(), csegmentID, verifySegmentExists);
			}

			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",stationid,client_segmentid,verifysegmentexists");
				out.printHelpConstant(this);
				out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID to attach");
				out.printHelpParameter("client_segmentid", ParamRequiredStatus.always, "A client segment ID");
				out.printHelpParameter("verifysegmentexists", ParamRequiredStatus.notrequired, "Verify the segment exists. Defaults to true");
				out.printExample(command,name() + ",1010409,AK105435","Attach station 1010409 to all segments with a client segment ID of AK105435",null);
			}
		},
		bylrsid("Attach station based on its LRS ID and measure. This operates on the station record") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				String stationID = command.getParam(1);
				TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
				// Gathers the current segments on the station's LRS; the loop takes the first one
				// whose isInside accepts the station's LRSDFO, so when segments overlap, list
				// order decides the winner.
				List<SectionAnnualStats> currentSegs = ps.getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.lrsid, station.getLRSId(), false);
				SectionAnnualStats stats = null;

				for (SectionAnnualStats segment : currentSegs) {
					if (segment.isInside(station.getLRSDFO())) {
						stats = segment;
						break;
					}

				}
				// No containing segment found: the helper reports the station's LRS ID and measure
				// through throwException.
				if (stats == null) {
					parent.throwNoSegmentFoundException(station);
				}

				// Attaches by the segment's internal ID through the two-argument overload, and the
				// action reports 1 regardless of what attachSegment does.
				ps.getPsAttachments().attachSegment(station.getId(), stats.getSegmentID());
				return 1;
			}


			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",stationid");
				out.printHelpConstant(this);
				out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID to attach");
			}
		},
		setsegmentcomp("Set a segment method of computation. This operates on the segment record") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				String client_segmentid = command.getParam(1);
				// Parameter 2 is upper-cased before lookup, so "v" and "V" both select VCW.V.
				VCW vcw = VCW.valueOf(command.getParam(2).toUpperCase());
				// Parameter 3 falls back to the name of station_direct when getParam supplies its
				// default.
				ComputeSectionAlgorithmEnum algorithm = ComputeSectionAlgorithmEnum.valueOf(command.getParam(3, ComputeSectionAlgorithmEnum.station_direct.name()));
				List<String> stationIDs = new ArrayList<String>();

				/*
				 * Stations don't have to be specified
				 */
				for (int i = 4; i < command.numberOfParams(); i++) {
					// Every parameter from index 4 onward is a station ID; with only four
					// parameters the list stays empty and is still passed on.
					stationIDs.add(command.getParam(i));
				}

				// All current segments sharing the client segment ID receive the same method, VCW
				// and stations; the result sums their change counts and is 0 when no segment
				// matches.
				List<SectionAnnualStats> segments = ps.getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.clientsegmentid, client_segmentid, false);
				int totalChanges = 0;

				for (SectionAnnualStats segment : segments) {
					int changes =  ps.getPsSegmentsCurrent().assignComputationMethod(segment.getSegmentID(),algorithm,vcw,stationIDs);
					totalChanges += changes;
				}

				return totalChanges;
			}

			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name() + ",client_segmentid,vcw,algorithm,stationid1,stationid2,...");
				out.printHelpConstant(this);
				out.printHelpParameter("client_segmentid", ParamRequiredStatus.always, "A client segment ID");
				out.printHelpParameter("vcw",ParamRequiredStatus.always, "The type of data each station contributes", null,VCW.values());
				out.printHelpParameter("algorithm", ParamRequiredStatus.notrequired, "The algorithm. Defaults to " + ComputeSectionAlgorithmEnum.station_direct, null,getAlgOptions());
				out.printHelpParameter("stationid1", ParamRequiredStatus.always, "First station ID to attach");
				out.printHelpParameter("stationid2", ParamRequiredStatus.notrequired, "Second station ID to attach (etc)");
				out.printExample(command,name() + ",WV03422105435," + VCW.V + ", ,014353,014356","Use stations 014353 and 014356 to compute volume on the segment with client segment ID of WV03422105435",null);
				out.printExample(command,name() + ",AL000492," + VCW.C + ", ,52937000","Use station 52937000 to compute class on the segment with client segment ID of AL000492",null);
			}

			// Only these three algorithms are offered in help, not every
			// ComputeSectionAlgorithmEnum value.
			private ComputeSectionAlgorithmEnum[] getAlgOptions() {
				return new ComputeSectionAlgorithmEnum[] {ComputeSectionAlgorithmEnum.station_direct,ComputeSectionAlgorithmEnum.segment_copy,ComputeSectionAlgorithmEnum.assertedvalue};
			}
		},
		setsegmentcomp_parentlrsid("Locate all segments without a computation method and set to parent/child") {

			@Override
			public int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception {
				// The unsetmethod key takes no ID, hence the null.
				List<SectionAnnualStats> unset_segments = ps.getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.unsetmethod, null, false);
				// Groups the unset segments by LRS ID so each LRS is processed once, no matter how
				// many of its segments are unset.
				HashMap<String,LinearReferenceElement> lrsID_unset = new HashMap<String,LinearReferenceElement>();

				/*
				 * Place segments onto LREs
				 */
				for (SectionAnnualStats unset_segment : unset_segments) {
					// The first unset segment seen on an LRS creates and registers its
					// LinearReferenceElement; later ones are added to the same element.
					LinearReferenceElement lrs_with_unset_segments = lrsID_unset.get(unset_segment.getLRSID());

					if (lrs_with_unset_segments == null) {
						lrs_with_unset_segments = new LinearReferenceElement(unset_segment.getLRSID());
						lrsID_unset.put(unset_segment.getLRSID(), lrs_with_unset_segments);
					}

					lrs_with_unset_segments.add(unset_segment);
				}

				// Only segments already computed by station_direct, rfcsegments or assertedvalue
				// can serve as sources, so a segment set to segment_copy is never chosen to be
				// copied from.
				Predicate<HomogeneousTrafficSegment> matches = new TestCanCopyFromThisSegment();

				/*
				 * Work on each LRE
				 */
				for (LinearReferenceElement lrs_unset : lrsID_unset.values()) {
					// Loads every current segment on this LRS, not just the unset ones, so
					// candidate sources can be searched along the whole LRS.
					List<SectionAnnualStats> segsOnLrs = ps.getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.lrsid, lrs_unset.getID(),true);
					LinearReferenceElement lrs_complete = new LinearReferenceElement(lrs_unset.getID());

					for (SectionAnnualStats s : segsOnLrs) {
						lrs_complete.add(s);
					}

					/*
					 * Find candidate segment to copy
					 */
					for (HomogeneousTrafficSegment unset_segment : lrs_unset) {
						// getNearest applies the predicate; a null result leaves the unset
						// segment's computation untouched.
						HomogeneousTrafficSegment nearestCopyableSegment = lrs_complete.getNearest(unset_segment, matches);

						if (nearestCopyableSegment != null) {
							SectionAnnualStats unset = (SectionAnnualStats)unset_segment;
							// Changes only the in-memory computation, switching it to segment_copy
							// and adding the source's client segment ID to v_sids; nothing is
							// persisted until the loop below.
							unset.computation.v_method = ComputeSectionAlgorithmEnum.segment_copy;
							unset.computation.v_sids.add(nearestCopyableSegment.getClientSegmentID());
						}
					}
				}

				int result = 0;

				for (SectionAnnualStats unset_segment : unset_segments) {
					// Any segment whose v_method is not ignored is written with VCW.V and its
					// v_sids; each write counts as one change, independent of what
					// assignComputationMethod returns.
					if (unset_segment.computation.v_method != ComputeSectionAlgorithmEnum.ignored) {
						ps.getPsSegmentsCurrent().assignComputationMethod(unset_segment.getSegmentID(),unset_segment.computation.v_method,VCW.V,unset_segment.computation.v_sids);
						result++;
					}
				}

				return result;
			}

			// Source filter for getNearest; it casts each candidate to SectionAnnualStats to read
			// its volume computation method.
			class TestCanCopyFromThisSegment implements Predicate<HomogeneousTrafficSegment> {
				@Override
				public boolean test(HomogeneousTrafficSegment t) {
					SectionAnnualStats sas = (SectionAnnualStats)t;
					return sas.computation.v_method == ComputeSectionAlgorithmEnum.station_direct || 
							sas.computation.v_method == ComputeSectionAlgorithmEnum.rfcsegments ||
							sas.computation.v_method == ComputeSectionAlgorithmEnum.assertedvalue;
				}
			}

			@Override
			public void printHelp(String command, User user, MonitorDisplay out) {
				out.printCommandSyntax(command, name());
				out.printHelpConstant(this);
			}
		};


		/**
		 * Human-readable description passed to each constant's constructor and returned by
		 * getDescription for help output.
		 */
		private String desc;

		private AttachType(String d) {
			this.desc = d;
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
		 * Perform the action and return the number of changes
		 */
		public abstract int action(WimnetServiceImpl svc, PAUCommandStructure command, SectionPubComputer ps,SegmentAttach parent) throws Exception;


		/**
		 * Prints the syntax, parameters and examples for this subcommand under the given command
		 * name.
		 */
		public abstract void printHelp(String command, User user, MonitorDisplay out);

	}


}
