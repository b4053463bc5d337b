/*
 * Implements the addpub command, which stores one annual statistic per call as a publication
 * record for a station, a logging position or a section. The optional type parameter decides how
 * the reference ID is read. doPerform parses the parameters, then finds or creates an AddPubTxn in
 * the script environment's transaction cache, so consecutive calls in one script share one
 * transaction, one set of publication consumers and one review set. Records pass through AddPubTxn
 * into the station publication consumer. When the environment closes the transaction, the
 * consumers are closed and every station touched is added to the review group.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionComparators;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsRoadwaySections;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.util.HashSet;
import java.util.Iterator;

public class AddPub extends WellalinSystemCommand
{
	/**
	 * Values of the refidtype parameter, matched by constant name through valueOf, so the accepted
	 * text is station, location, direction or section. getId and getDescription satisfy
	 * NameDescriptionInterface, the form in which the help listing receives them.
	 */
	public enum RefIDType implements NameDescriptionInterface
	{
		station(true, "Station ID"),
		location(true, "Location ID"),
		direction(true, "Direction ID (eg N,S,E,W)"),
		section(false, "Section ID");
		
		private String desc;
	  public boolean usesStationPubsOrSectionPubs;

		RefIDType(boolean stnOrSec, String desc) { usesStationPubsOrSectionPubs=stnOrSec; this.desc=desc;};
		public String getId() { return this.name(); }
		public String getDescription() { return this.desc; }
	}

	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addpub";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Add an annual statistic publication";
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter)	throws Exception
	{
		// Params 0 to 3 are required. Params 4 to 8 are read only when that many were given;
		// otherwise the defaults below stand.
		String refID = command.getParam(0);
		int year = command.getParamAsInt(1);
		String property = command.getParam(2);
		double valueAll = command.getParamAsDouble(3);
		
		String comment = null;
		AnnualPublicationAccuracy accuracy = AnnualPublicationAccuracy.Guess;
		boolean startNewJobOrUseUserJob = false;
		boolean addToReviewGroup = false;
		RefIDType stationOrLocId = RefIDType.station;
		// The default job key ties every call by this user to one shared job. A true
		// jobkeygenerator replaces it with null, the case the help text describes as starting a
		// new job.
		String jobKey = "pau_" + env.getUser().getName();
		String groupName = null;
		
		if (command.numberOfParams()>4)
		{
			comment = command.getParam(4);
			// A blank or all-whitespace comment becomes null, so the ' ' placeholder in the help
			// examples stores no comment.
			if (comment != null) { comment = comment.trim(); if (comment.length()==0) comment = null; };
		}
		
		if (command.numberOfParams()>5)
		{
			// The parameter is an index into the enum's values array, not a name, and an index
			// outside that array throws ArrayIndexOutOfBoundsException.
			accuracy = AnnualPublicationAccuracy.values()[command.getParam(5, accuracy.getIndex())];
		}
		
		if (command.numberOfParams()>6)
		{
			startNewJobOrUseUserJob = command.getParamAsBoolean(6, startNewJobOrUseUserJob);
			if (startNewJobOrUseUserJob) jobKey = null;
		}
		
		if (command.numberOfParams()>7)
		{
			addToReviewGroup = command.getParamAsBoolean(7, addToReviewGroup);
			if (addToReviewGroup)
				groupName = super.getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Review();
		}
		
		if (command.numberOfParams()>8)
		{
			// An unrecognised type name makes valueOf throw; the exception is swallowed, so the
			// station default stays.
			try { stationOrLocId = RefIDType.valueOf(command.getParam(8)); } catch (Exception e) { };
		}
		
		// The transaction is created only on the first addpub call in this environment. The locked
		// year and review group from that call therefore hold for later calls, and a later
		// addtoreview flag has no effect once the transaction exists.
		AddPubTxn txn = (AddPubTxn) env.getCommandTxnCacheItem(this);
		if (txn==null)
		{
			int lockedYear = super.getService().getConfiguration().getProgramOptions().getLockedDataYear();
			txn = new AddPubTxn(this, env.getUser(), lockedYear, groupName, "addpub");
			env.addToCommandTxnCache(txn);
		}

		switch (stationOrLocId)
		{
		case station:
			// The consumer is opened once per transaction, with the job key of the call that opens
			// it, and later calls reuse it whatever their jobkeygenerator value. Existing records
			// are overwritten.
			if (txn.stationPubFilter==null)
			{
				txn.stationPubFilter = super.getService().getPs().getPsPublications().startJob(env.getUser(), jobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
			}
			// Station IDs are passed straight through with location -1, since no logging position
			// is named.
			txn.addStationRecord(refID, -1, year, property, valueAll, comment, accuracy);
			break;
		case location:
			if (txn.stationPubFilter==null)
			{
				txn.stationPubFilter = super.getService().getPs().getPsPublications().startJob(env.getUser(), jobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
			}
			// Here refid must parse as an integer, or NumberFormatException ends the call.
			txn.addLocationRecord(Integer.parseInt(refID), year, property, valueAll, comment, accuracy);
			break;
		case direction:
			// refid has the form station:direction[:lane]. For example, '091:N' gives station 091,
			// direction N and lane 0, which means the first position after sorting, while
			// '091:N:2' picks lane 2.
			String[] station_dir = StringTool.split(refID, ':');
			int lane = 0;
			if (station_dir.length > 2)
				lane = Integer.parseInt(station_dir[2]);
			if (txn.stationPubFilter==null)
			{
				txn.stationPubFilter = super.getService().getPs().getPsPublications().startJob(env.getUser(), jobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
			}
			txn.addDirectionRecord(station_dir[0], station_dir[1], lane, year, property, valueAll, comment, accuracy);
			break;
		case section:
			// Sections use their own roadway-section consumer, opened and cached separately from
			// the station one.
			if (txn.sectionPubFilter==null)
			{
				txn.sectionPubFilter =super.getService().getPs().getPsRoadwaySections().startJob(env.getUser(), jobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
			}
			txn.addSection(refID, year, property, valueAll);
			break;
		}
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(this.getCommand(), "refid,year,key,value,comment,accuracyid,jobkeygenerator,addtoreview,refidtype");
		out.printHelpParameter("refid", ParamRequiredStatus.always, "Reference identifier that matches a station ID, location ID or section ID");
		out.printHelpParameter("year", ParamRequiredStatus.always, "Year of the statistic");
		out.printHelpParameter("key", ParamRequiredStatus.always, "One of the annual statistic keys, Eg 'aadt'");
		out.printHelpParameter("value", ParamRequiredStatus.always, "The value of the statistic");
		out.printHelpParameter("comment", ParamRequiredStatus.notrequired, "An optional text comment");
		out.printHelpParameter("accuracyid", ParamRequiredStatus.notrequired, "An optional accuracy rating id");
		String review_group = LanguageLabel.getMessage(1713,user);
		out.printHelpParameterAsBoolean("jobkeygenerator", ParamRequiredStatus.notrequired, "A boolean flag indicating what to set the job key as", "Start a new job", "Use the user's own job. This is the default value");
		out.printHelpParameterAsBoolean("addtoreview", ParamRequiredStatus.notrequired, "A boolean flag indicating whether to add to '" + review_group + "'. This must have been set in " + LanguageLabel.getMessage(50,user), "Add station to " + review_group, "Do not add station to " + review_group);
		out.printHelpParameter("refidtype", ParamRequiredStatus.notrequired, "A flag indicating what the refid is", "Default is station id", RefIDType.values());
		out.printExample(this.getCommand(), "101101,2011,mdot_popn,15", "Sets the \'mdot_popn\' statistic at station '101101' in 2011 to 15", null);
		out.printExample(this.getCommand(), "025h000312,2009,aadt,6700, ," + AnnualPublicationAccuracy.Good.getIndex() + ",false,true", "Sets the 2009 '" + "aadt" + "' statistic at station '025h000312' to 6700.", "Also sets its accuracy to '" + AnnualPublicationAccuracy.Good + "' and adds it to the " + LanguageLabel.getMessage(1713,user));
		out.printExample(this.getCommand(), "03400010100,2012,aadt,7320, , , , ," + RefIDType.section.getId(), "Sets the 2012 '" + "aadt" + "' statistic at LRS section '03400010100' to 7320", null);
		out.printExample(this.getCommand(), "091:N,2014,aadt,4580, , , , ," + RefIDType.direction.getId(), "Sets the 2014 '" + "aadt" + "' statistic for North bound direction at station '091' to 4580", null);

		out.printWarning("You cannot edit data in a year that has been 'locked'. See " + LanguageLabel.getMessage(50,user) + " for more information");
	}
	
	/**
	 * Holds per-environment state shared across addpub calls: the open consumers, the review
	 * group, the set of station IDs to add to it, and a one-station cache for direction lookups.
	 * close must run after all add calls, because it flushes the consumers and applies the review
	 * additions.
	 */
	protected static class AddPubTxn implements ScriptExecutionEnvironment.CommandTxnCacheItem
	{
		protected PsPublications.PsPublicationsConsumer stationPubFilter;
		private PsRoadwaySections.SectionPubsConsumer sectionPubFilter;
		private int lockedYear = 0;
		private SiteGroup reviewGroup;
		private final HashSet<String> forReview = new HashSet<String>();
		private User user;
		private PsSite psStation;
		private PsSiteGroup psStationGroup;
		private String commentForReview;
		private WellalinSystemCommand cmd;
		private TrafficMonitoringStation lastStation;

		/**
		 * psStationGroup and reviewGroup are set only when a review group name is given. Otherwise
		 * both stay null and no review work happens.
		 */
		protected AddPubTxn(WellalinSystemCommand cmd, User user, int lockedYear, String reviewGroupName, String commentForReview) throws Exception
		{
			this.cmd = cmd;
			this.lockedYear = lockedYear;
			this.user = user;
			psStation = WimnetWebHelper.getWimnetService().getPs().getPsSite();
			if (reviewGroupName!=null)
			{
				psStationGroup = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup();
				reviewGroup = psStationGroup.getSiteGroup(reviewGroupName);
				this.commentForReview = commentForReview;
			}
		}

		public void addLocationRecord(int loc_id, int year, String property, double valueAll, String comment, AnnualPublicationAccuracy accuracy) throws Exception
		{
			// The locked-year check runs before the lookup. With lockedYear 2015, year 2015 is
			// rejected and 2016 passes; addStationRecord repeats the check.
			if (year<=lockedYear) ThrowWimnetException.dataYearIsLocked(lockedYear, year);

			TrafficMonitoringStation station = this.psStation.getStation(PsSiteSingleStationSearchKey.BY_LOCID, loc_id, false);
			// The station's client ID becomes the record's station ID, and loc_id becomes its
			// position.
			this.addStationRecord(station.getClientID(), loc_id, year, property, valueAll, comment, accuracy);
		}

		public void addDirectionRecord(String stationId, String dirTo, int laneID, int year, String property, double valueAll, String comment, AnnualPublicationAccuracy accuracy) throws Exception
		{
			// The last fetched station is kept, so runs of rows for the same station, compared
			// case-insensitively, skip a repeat lookup.
			if (lastStation==null)
				this.lastStation = this.psStation.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
			
			else if (!lastStation.getClientID().equalsIgnoreCase(stationId))
				this.lastStation = this.psStation.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);

			LoggingPositionList lps = this.lastStation.getLoggingPositions().getDirectionTo(Compass.fromString(dirTo));
			LoggingPosition loc;
			// A positive lane picks that lane's position. Otherwise the list is sorted in place by
			// direction then lane, and the first position is taken.
			if (laneID>0)
			{
				loc = lps.getPositionByLane(laneID);
			}
			else
			{
				lps.sortBy(LoggingPositionComparators.getSortByDirectionThenLane());
				loc = lps.getPosition(0);
			}
			this.addStationRecord(stationId, loc.getId(), year, property, valueAll, comment, accuracy);
		}
		
		public void addStationRecord(String stationId, int loc_id, int year, String property, double valueAll, String comment, AnnualPublicationAccuracy accuracy) throws Exception
		{
			if (year<=lockedYear) ThrowWimnetException.dataYearIsLocked(lockedYear, year);
			// A null station ID returns without inserting anything or marking the station for
			// review.
			if (stationId==null) return;

			AnnualPublicationStationRecord stat = new AnnualPublicationStationRecord(year, stationId, property);
			// Each call builds a station record holding one lane record keyed by loc_id, which
			// carries the value, the accuracy index and the comment. The record is inserted at
			// once through the shared consumer.
			AnnualPublicationLaneRecord summaryRec = stat.addRecord(loc_id, valueAll, accuracy.getIndex());
			summaryRec.comment = comment;
			this.stationPubFilter.insert(stat);
			// The HashSet keeps each station once, however many statistics are added for it.
			if (this.reviewGroup!=null)
				this.forReview.add(stationId);
		}

		public void addSection(String lrsID, int year, String property, double value) throws Exception
		{
			// To implement
			return;
		}

		@Override
		public void close(ScriptExecutionEnvironment.CommandTxnErrorHandler env) throws Exception
		{
			// With the nested finally blocks, the section consumer is closed even if closing the
			// station consumer throws. The review group is updated even if either close throws,
			// and the exception still propagates afterwards.
			try
			{
				try
				{
					if (this.stationPubFilter!=null) this.stationPubFilter.close();
				}
				finally
				{
					if (this.sectionPubFilter!=null) this.sectionPubFilter.close();
				}
			}
			finally
			{
				// forReview is non-empty only when reviewGroup was set, which also means
				// psStationGroup was set.
				if (this.forReview.size()>0)
					addChangesToReviewGroup();
			}
		}

		private void addChangesToReviewGroup() throws Exception
		{
			// The set is copied into an array because the station search takes an ID list.
			String[] stationIds = new String[this.forReview.size()];
			int index = 0;
			Iterator<String> it = this.forReview.iterator();
			while (it.hasNext())
				stationIds[index++] = it.next();
			
			StationList stations = new StationList();
			// Station IDs are resolved to site IDs in stations, and those IDs are added to the
			// group with the comment given at construction, which is "addpub" from doPerform.
			this.psStation.getStations(PsSiteSearchKey.BY_STATIONIDLIST, stationIds, false, false, -1, stations);
			int[] siteids = stations.getIdsAsArray();
			this.psStationGroup.addStationsToGroup(this.user, siteids, this.reviewGroup.getName(), this.commentForReview, null);
		}

		@Override
		public WellalinSystemCommand getCommand() { return this.cmd; }
	}
}
