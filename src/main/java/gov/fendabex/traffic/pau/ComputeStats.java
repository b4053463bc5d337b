/*
 * Implements a console command that derives annual traffic statistics for one station or a station
 * group in a given year and writes them to the publications store. doPerform reads four positional
 * parameters, resolves the target into a StationList and dispatches on the requested statistic.
 * The class statistic runs the annual publishing action with publishing off and keeps only its
 * volpctcls records. The other three read already-published aadt or sadt results per station and
 * derive monthly ratios, percentages or a directional split. Every path ends in add, which opens
 * one publications job with overwrite treatment and inserts the collected records.
 */
package gov.fendabex.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.adt.ADTFactory;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.ResultNotPublishedException;

import java.util.ArrayList;

public class ComputeStats extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		// Name typed at the console to invoke this command; the help syntax in printHelpUsage is
		// built from it via getCommand.
		result.command = "computenpsstat";
		result.summaryInfo = "Computes class stats";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, 
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// Parameters are positional in the order stat, object type, object name, year; paramIndex
		// is advanced after each read, so it is 4 once these four lines have run.
		int paramIndex = 0;
		WhatToCompute whatToCompute = WhatToCompute.fromId(command.getParam(paramIndex++));
		WhatToRunOn whatToRun = WhatToRunOn.fromId(command.getParam(paramIndex++));
		String object = command.getParam(paramIndex++);
		// The year is read as a long and narrowed to int.
		int year = (int)command.getParamAsLong(paramIndex++);

		// Filled for both target kinds, but the CLASS path ignores it and resolves the target
		// again itself.
		StationList sl = new StationList();
		// Options for station or group
		switch(whatToRun) {
		case STATION:
			sl.add(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, object, true));
			break;
		case STATIONGROUP:
			// Groups are looked up by their description, and the group's name is then used as the
			// station search key; getStations appends the matching stations into sl.
			SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(object);
			getService().getPs().getPsSite().getStations(
					PsSiteSearchKey.BY_STATIONGROUP,
					sg.getName(), false, true, -1, sl);
			break;
		} // end switch

		// Always empty here; it is passed through to the publications job started in add.
		String comment = "";

		// Options for what to aggregate
		switch(whatToCompute) {
		case CLASS:
			return computeClassStats(paramIndex, whatToRun, year, comment,
					object, env, consoleOut, meter);
		case FACTORS:
			return computeMonthlyFactors(sl, whatToRun, year, comment, command, env, consoleOut);
		case DIRECTION:
			return computeDirDist(sl, whatToRun, year, comment, command, env, consoleOut);
		case PCT_MADT:
			return computePctMADT(sl, whatToRun, year, comment, command, env, consoleOut);
		}
		return "";
	}

	private String computeClassStats(int paramIndex, 
			WhatToRunOn whatToRun, int year, String comment, String object,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) 
	throws Exception {
		// The publishing action is driven directly instead of through stored published results, so
		// class statistics are computed fresh.
		_PublishAnnualStatisticsDirectlyToDB pub = new _PublishAnnualStatisticsDirectlyToDB();
		_PublishAnnualStatisticsDirectlyToDB._PublishAnnualStatisticsDirectlyToDB_Params params =
			new _PublishAnnualStatisticsDirectlyToDB._PublishAnnualStatisticsDirectlyToDB_Params();

		// Params for station or group
		switch(whatToRun) {
		case STATION:
			params.site = object;
			break;
		// As in doPerform, the group is found by description and the action receives the group's
		// name.
		case STATIONGROUP:
			SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(object);
			params.sitegroup = sg.getName();
			break;
		} // end switch

		params.yearEnding = year;
		// A single day of data is enough for a station to be included.
		params.minimumRequiredDays = 1;
		params.shouldAudit = true;
		params.aadtAlgorithm = _PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm.shortterm;
		params.filterByDataType = _PublishAnnualStatisticsDirectlyToDB.FilterByDataType.all;
		params.key_estimator = ADTFactory.EST_METHOD.TWOPROFILES.getId();
		params.tf_vol = null;
		params.tf_class = null;
		params.description = "";
		params.user = env.getUser();
		params.meter = meter;
		// Publishing is switched off; the computed results are read back through getResults below
		// instead.
		params.shouldPublish = false;

		pub.doProcess(params);

		// keep just the volpctcls records (no other NPS stat columns)
		ArrayList<_PublishAnnualStatistics.StoredResults> stats = pub.getResults();
		ArrayList<AnnualPublicationStationRecord> records = new ArrayList<AnnualPublicationStationRecord>();
		// Only properties starting with volpctcls survive, so for example an aadt record from the
		// same run is dropped.
		for (_PublishAnnualStatistics.StoredResults sr : stats)
			for (AnnualPublicationStationRecord apsr : sr.records) {
				if (apsr.getProperty().startsWith("volpctcls"))
					records.add(apsr);
			}

		add(records, comment, env);
		// The completion setting prints the return value, and this path returns null rather than
		// an empty string.
		return null;
	}


	// Computes monthly factor values (aadtfactor and sadtfactor) for each month
	// as monthly_mean / annual
	private String computeMonthlyFactors(StationList sl, WhatToRunOn whatToRun, int year,
			String comment, PAUCommandStructure command, 
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut) throws Exception  {
		ArrayList<AnnualPublicationStationRecord> records = new ArrayList<AnnualPublicationStationRecord>();
		String[] props = { "aadt", "sadt"};
		for (TrafficMonitoringStation tms : sl) {
			// Stations that are not continuous monitors are skipped without any console message.
			if (tms.isContinuousMonitoring()) {
				PublishedAnnualRecord par = getService().getPs().getPsPublications()
				.getPublication(tms.getClientID(),
						year, props, true);
				
				for (String prop : props) {
					try {
						// first load to the existing data
						AnnualPublicationStationRecord apsr = par.getStationRecord(prop);
						double annual = apsr.getOverallValue();
						// now create new object for factor
						AnnualPublicationStationRecord apsr_factor = new AnnualPublicationStationRecord(
								year, tms, prop.equals("aadt") ? "aadtfactor" : "sadtfactor");
						apsr_factor.addRecord(-1, 0.0, apsr.getAccuracy());
						
						// Months are indexed 0 to 11; for example a month mean of 1,100 against an
						// annual value of 1,000 stores a factor of 1.1.
						for (int month = 0; month < 12; month++) {
							double month_value = apsr.getOverallValue(month);
							double factor = month_value / annual;
							apsr_factor.getSummaryRecord().setMonthValue(month, factor);
						}
						// Added only when all twelve months were set without an exception.
						records.add(apsr_factor);
					} catch (ResultNotPublishedException rnpe) {
						consoleOut.println("No " + prop + " published in " + year + " for station " + tms.getClientID());
						continue; // ok not to have a result
					}
				} // end for each property
			} // end if it is continuous
		} // end for each site

		add(records, comment, env);
		return "";
	}
	
	// get the average directional distribution
	private String computeDirDist(StationList sl, WhatToRunOn whatToRun, int year,
			String comment, PAUCommandStructure command, 
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut) throws Exception  {
		ArrayList<AnnualPublicationStationRecord> records = new ArrayList<AnnualPublicationStationRecord>();
		String[] props = { "aadt" };
		for (TrafficMonitoringStation tms : sl) {

			// only consider two direction metrics for now
			int[] desDirs = tms.getLoggingPositions().destinationDirections();
			int numDirs = desDirs.length;
			if(numDirs == 2) {
				// Index 0 accumulates positive-direction volume and index 1 negative-direction
				// volume.
				double[] dirVols = new double[2];  // positive and negative direction volumes
				// Declared per station, so totals never carry over from one station to the next.
				double total = 0;
				PublishedAnnualRecord par = getService().getPs().getPsPublications()
				.getPublication(tms.getClientID(),
						year, props, false);
				
				for (String prop : props) {
					try {
						AnnualPublicationStationRecord apsr = par.getStationRecord(prop);
						// Each logging position's annual lane value is looked up by the position's
						// id and added to both the total and its direction's bucket.
						for(LoggingPosition lp : tms.getLoggingPositions()) {
							AnnualPublicationLaneRecord aplr = apsr.getLaneRecordAtLocation(lp.getId());
							// direction is taken from the logging position's location information
							int idx = lp.isPositiveDirection() ? 0 : 1;
							double vol = aplr.value;
							total+= vol;
							dirVols[idx] += vol;
						}
						// Positive-direction share of the total; for example 6,000 positive and
						// 4,000 negative gives 6,000 / 10,000 = 0.6.
						double split = dirVols[0] / total;
						AnnualPublicationStationRecord apsr_split = new AnnualPublicationStationRecord(
								year, tms, "avgdirsplit");
						// The split is stored as the record's only value, taking the accuracy of
						// the source aadt record.
						apsr_split.addRecord(-1, split, apsr.getAccuracy());
						records.add(apsr_split);
					} catch (ResultNotPublishedException rnpe) {
						consoleOut.println("No " + prop + " published in " + year + " for station " + tms.getClientID());
						continue; // ok not to have a result
					}
				} // end for each property
			} // end if it only has two directions
		} // end for each site

		add(records, comment, env);
		return "";
	}
	
	/**
	 * Expresses each monthly average as a percentage of the year's aadt, one aadtpct record per
	 * station.
	 */
	public String computePctMADT(StationList sl, WhatToRunOn whatToRun, int year,
			String comment, PAUCommandStructure command, 
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut) throws Exception  {
		ArrayList<AnnualPublicationStationRecord> records = new ArrayList<AnnualPublicationStationRecord>();
		String[] props = { "aadt" };
		for (TrafficMonitoringStation tms : sl) {
			for (String prop : props) {
				// Created before the lookup and simply discarded when the result is not published.
				AnnualPublicationStationRecord apsr_pctMadt = new AnnualPublicationStationRecord(
						year, tms, "aadtpct");
				
				PublishedAnnualRecord par = getService().getPs().getPsPublications()
				.getPublication(tms.getClientID(),
						year, props, true);
				try {
					double aadt = par.getAnnualResult(prop);
					// The annual entry is 100, since the aadt is 100 percent of itself.
					apsr_pctMadt.addRecord(-1, 100.0, par.getStationRecord(prop).getAccuracy());
					for (int month = 0; month < 12; month++) {
						double madt = par.getMonthlyResult(month, prop);
						// For example a January MADT of 1,100 against an AADT of 1,200 gives 1,100
						// / 1,200 * 100, about 91.67.
						double pct = (madt / aadt) * 100.0;
						apsr_pctMadt.getSummaryRecord().setMonthValue(month, pct);
					}
					records.add(apsr_pctMadt);
				} catch (ResultNotPublishedException rnpe) {
					consoleOut.println("No " + prop + " published in " + year + " for station " + tms.getClientID());
					continue; // ok not to have a result
				}
			} // end for each property
		} // end for each site

		add(records, comment, env);
		return "";
	}

	
	/**
	 * Writes all records in one publications job; an empty list still opens and closes a job with
	 * no inserts.
	 */
	private void add(ArrayList<AnnualPublicationStationRecord> records, String comment, ScriptExecutionEnvironment env) throws Exception {
		PsPublications.PsPublicationsConsumer consumer = null;
		try {
			// The job is labelled pau_npsstat and overwrites existing records with the same key
			// instead of keeping them.
			consumer = getService().getPs().getPsPublications().startJob(env.getUser(), null, "pau_npsstat", comment, InsertTreatmentOfExisting.overwrite);
			for (AnnualPublicationStationRecord rec : records)
				consumer.insert(rec);
		} finally {
			// consumer stays null only if startJob itself threw, in which case there is nothing to
			// close.
			if (consumer != null)
				consumer.close();
		}
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		// Arguments are given comma-separated in this order, matching the order doPerform reads
		// them.
		out.printCommandSyntax(getCommand(), "stat_to_compute,object_type,object_name,year"); 
		out.printHelpParameter("stat_to_compute", ParamRequiredStatus.always, "determines the stat to compute", null, WhatToCompute.values());
		out.printHelpParameter("object_type", ParamRequiredStatus.always, "determines the meaning of object_name", null, WhatToRunOn.values());
		out.printHelpParameter("object_name", "Either a StationID or Group");
		out.printHelpParameter("year", "Year to fun");
	}

	/**
	 * Maps the object_type parameter to a target kind; the ids are the literal strings a user
	 * types.
	 */
	private enum WhatToRunOn implements NameDescriptionInterface {
		STATION(
				"station",
				"Run on a single Station"), STATIONGROUP(
				"stationgroup",
				"Run on all stations in a group");

		private final String id;
		private final String description;

		private WhatToRunOn(String id, String description) {
			this.id = id;
			this.description = description;
		}

		public String getId() {
			return id;
		}

		public String getDescription() {
			return description;
		}
		
		/**
		 * Case-sensitive exact match on the id; returns null when nothing matches.
		 */
		public static WhatToRunOn fromId(String id) {
			for (WhatToRunOn wtro : WhatToRunOn.values())
				if (wtro.getId().equals(id))
					return wtro;
			return null;
		}
	}

	/**
	 * Maps the stat_to_compute parameter to one of the four computations dispatched in doPerform.
	 */
	private enum WhatToCompute implements NameDescriptionInterface {
		CLASS(
				"classstats",
				"Computes class statistics."),
		FACTORS(
				"monthfactors",
				"Computes monthly factors for AADT and SADT.  Applies to Continuous stations only."),
		DIRECTION(
				"dirfactor",
				"Computes directional factor"),
		PCT_MADT(
				"pctmadt",
				"Computes the percent of the AADT for each MADT.  MADT/AADT For example Jan MADT = 1,100 and AADT = 1,200.  1,100/1,200 = 91.6%");

		private final String id;
		private final String description;

		private WhatToCompute(String id, String description) {
			this.id = id;
			this.description = description;
		}

		public String getId() {
			return id;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Same exact, case-sensitive lookup as WhatToRunOn.fromId, returning null for an unknown
		 * id.
		 */
		public static WhatToCompute fromId(String id) {
			for (WhatToCompute wtc : WhatToCompute.values())
				if (wtc.getId().equals(id))
					return wtc;
			return null;
		}
	}
}
