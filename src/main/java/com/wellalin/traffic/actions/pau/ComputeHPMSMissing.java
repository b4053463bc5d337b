/*
 * Implements the hpmscompute console command, which reads published annual statistics and station
 * data and writes derived or copied statistics back as publication jobs for a given year.
 * doPerform parses the operation name and year, then dispatches to one of three pipelines. The
 * first is future AADT projection: doFuture gathers publications and growth-factor profiles
 * through one filter, then printFuture or updateFuture uses the sorted records. The second fills
 * class and K/D statistics year over year, reading the prior year and then the current year
 * through one shared filter before inserting the gaps. The third fetches parents' statistics
 * through a temporary station group and copies them to each child; every writer closes its
 * publications consumer in a finally block.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.publications.PublicationsHPMSDownload;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ComputeHPMSMissing extends WellalinSystemCommand {

	/**
	 * Holds the parsed arguments for one run; futureYears is never read from the command, so every
	 * projection looks 20 years past the given year.
	 */
	private static class ComputeHPMSMissingParams {
		protected ComputeHPMSMissingOp op;
		protected int year;
		protected int earliestHistory;
		protected int futureYears = 20;
	}
	
	/**
	 * Operations selectable by the first command parameter; doPerform maps the text with valueOf,
	 * so it must match a constant name exactly, and an unknown name throws
	 * IllegalArgumentException before any work starts.
	 */
	private enum ComputeHPMSMissingOp implements NameDescriptionInterface {
		printfuture("Show future estimate data"),
		updatefuture("Update the database with future estimate data"),
		printclass("Show missing class data in the given year"),
		updateclass("Fill missing class data in the given year"),
		copykandd("Copies the K and D factors into the given year"),
		printparentchild("Show parent/child assignments affecting HPMS"),
		copyparentchild("Copy HPMS results based on parent/child assignments");

		private String desc;
		
		ComputeHPMSMissingOp(String d) {
			desc = d;
		}

		@Override public String getId() { return name(); }
		@Override public String getDescription() { return desc; }
	}

	/**
	 * Ways to fill missing class data, chosen by the third parameter of updateclass and matched by
	 * constant name.
	 */
	private enum FillMissingData implements NameDescriptionInterface {
		parentstation("Use the station's parent relationship"),
		lastyear("Use the station's previous year");

		private String desc;
		
		FillMissingData(String d) {
			desc = d;
		}

		@Override public String getId() { return name(); }
		@Override public String getDescription() { return desc; }
	}

	/**
	 * Registers the command word hpmscompute with needsupport visibility and asks for ok to be
	 * printed on completion.
	 */
	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "hpmscompute";
		result.summaryInfo = "Computes or shows all values remaining in an HPMS station extract for a given year" ;  
		result.returnValue = null;
		result.visibility = CommandVisibility.needsupport;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		// Prints one syntax block per operation; each lists the parameters doPerform reads for
		// that operation, in the same positions.
		out.printHelpMultipleCommandSyntax(ComputeHPMSMissingOp.values(), true);
		
		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.printfuture + ",year,history");
		out.printHelpConstant(ComputeHPMSMissingOp.printfuture);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printHelpParameter("history", ParamRequiredStatus.always, "The number of years of history to seek results from");
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.printfuture.name() + ",2014,2009",
				"Compute 2014 results based on information available since 2009",
				"Print results to screen");

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.updatefuture + ",year,history");
		out.printHelpConstant(ComputeHPMSMissingOp.updatefuture);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printHelpParameter("history", ParamRequiredStatus.always, "The number of years of history to seek results from");

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.printclass + ",year");
		out.printHelpConstant(ComputeHPMSMissingOp.printclass);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.printclass.name() + ",2015",
				"Show the missing class data",
				"Print results to screen");

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.updateclass + ",year,method");
		out.printHelpConstant(ComputeHPMSMissingOp.updateclass);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printHelpParameter("method", ParamRequiredStatus.always, "Method of filling class data", null, FillMissingData.values());
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.updateclass.name() + ",2015," + FillMissingData.parentstation,
				"Fill missing class data using the parent station", null);

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.copykandd + ",year,hour");
		out.printHelpConstant(ComputeHPMSMissingOp.copykandd);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printHelpParameter("hour", ParamRequiredStatus.notrequired, "The highest hour to copy.  Default is 30th");
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.copykandd.name() + ",2015,30",
				"Fill missing K and D data using the previous year",
				null);

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.printparentchild + ",year");
		out.printHelpConstant(ComputeHPMSMissingOp.printparentchild);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.copyparentchild.name() + ",2015",
				"Copy HPMS statistics from parents to their children stations for the 2015",
				null);

		out.printCommandSyntax(super.getCommand(), ComputeHPMSMissingOp.copyparentchild + ",year,overwrite");
		out.printHelpConstant(ComputeHPMSMissingOp.copyparentchild);
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute results for");
		out.printHelpParameterAsBoolean("overwrite", ParamRequiredStatus.notrequired, "Determines how to treat existing, conflicting statistics in the child stations", 
				"Overwrite any conflicting statistics in the child with the parent. This will include AADT",
				"(Default option) Only add parent's statistics if they are not already in the child");
		out.printExample(super.getCommand(), 
				ComputeHPMSMissingOp.copyparentchild.name() + ",2015",
				"Copy HPMS statistics from parents to their children stations for the 2015",
				"Will not overwrite any existing");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consolOut, WimnetProgressMeter meter) throws Exception {
		ComputeHPMSMissingParams params = new ComputeHPMSMissingParams();
		// Parameter 0 selects the operation and parameter 1 is the year for every operation; any
		// further parameter is read per case below.
		params.op = ComputeHPMSMissingOp.valueOf(command.getParam(0));
		params.year = command.getParamAsInt(1);

		switch (params.op) {
		case printfuture:
			// The history parameter is passed to getPublicationSinceYear as its year argument, so
			// the help example 2014,2009 projects from publications of 2009 onward.
			params.earliestHistory = command.getParamAsInt(2);
			List<HPMS_Future_Record> sortedFuture = doFuture(params, consolOut, meter);
			// The projection column is for year plus futureYears, e.g. 2014 + 20 = 2034.
			printFuture(sortedFuture,  params.year + params.futureYears, consolOut);
			break;

		case updatefuture:
			params.earliestHistory = command.getParamAsInt(2);
			sortedFuture = doFuture(params, consolOut, meter);
			// Requests the overwrite treatment for existing values, unlike the merge used by the
			// class and K/D fills.
			updateFuture(meter.getUser(), params.year, params.futureYears, sortedFuture, InsertTreatmentOfExisting.overwrite);
			break;

		case printclass:
			printMissingClass(env.getUser(), params.year, consolOut, meter);
			break;

		case updateclass:
			// A name matching neither constant never reaches the branches because valueOf throws
			// first.
			FillMissingData method = FillMissingData.valueOf(command.getParam(2));
			if (method == FillMissingData.lastyear) {
				int updates = fillClass_PreviousYear(env.getUser(), params.year, consolOut, meter);
				consolOut.println("Updated " + updates);
			} else if (method == FillMissingData.parentstation) {
				int updates = fillClass_ParentStation(env.getUser(), params.year, consolOut, meter);
				consolOut.println("Updated " + updates);
			}
			break;
		case copykandd:
			// The hour defaults to 30 when parameter 2 is absent; it selects which K and D
			// statistic keys copyKandD copies.
			int hour = command.getParam(2, 30);
			int updates = copyKandD(meter.getUser(), params.year, hour, consolOut, meter);
			consolOut.println("Updated " + updates);
			break;

		case printparentchild:
			listParentChild(meter.getUser(), params.year, consolOut, meter);
			break;

		case copyparentchild:
			// A true flag replaces conflicting child statistics, including AADT; false or an
			// absent parameter gives merge.
			InsertTreatmentOfExisting treatment = command.getParamAsBoolean(2, false) ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;  
			updates = copyParentChild(meter.getUser(), params.year, treatment, consolOut, meter);
			consolOut.println("Updated " + updates);
			break;
		}

		return "ok";	
	}

	/**
	 * Builds one HPMS_Future_Record per station by running two kinds of query through the same
	 * filter: first the aadt/aadtt publications, then station lists for each growth-factor profile
	 * of the year. Publications are read first so that addStation can drop archived stations after
	 * their records exist; reading stations first would let later publications recreate them.
	 * Returns the records sorted by station ID.
	 */
	private List<HPMS_Future_Record> doFuture(ComputeHPMSMissingParams params, MonitorDisplay consolOut, WimnetProgressMeter meter) throws Exception {
		UpddateFutureResultFilter result = new UpddateFutureResultFilter();

		String[] pubKeys = new String[] { "aadt", "aadtt" };
		super.getService().getPs().getPsPublications().getPublicationSinceYear(params.earliestHistory, pubKeys, result);
		meter.action("Stations with publications", result.records.size());

		// Read future growth group assigments
		result.growthFactors = super.getService().getPs().getPsTrafficFactors().getProfilesForYear(EstimationProfile.FactorType.Annual, params.year);

		// For each growth factor group, read every station in it's station group
		// If the factor has a blank station group, then it is the "default" group to use for all others.
		EstimationProfile hasStatewide = null;
		// Profiles with a named station group are applied in list order; since addStation keeps
		// the first group that claims a station, a station in two named groups gets the earlier
		// profile.
		for (EstimationProfile growthFactorGroup : result.growthFactors) {
			if (growthFactorGroup.getStationGroupName() != null) {
				result.stationsAreBeingAddedToThisGroup = growthFactorGroup;
				super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, growthFactorGroup.getStationGroupName(), false, false, -1, result);
			} else {
				// A profile with no station group is held back so it only reaches stations no
				// named group claimed; if several have no group, the last one seen is used.
				hasStatewide = growthFactorGroup;
			}
		}

		if (hasStatewide != null) {
			result.stationsAreBeingAddedToThisGroup = hasStatewide;
			// Station listings, here and per named group above, also create records for stations
			// without publications; those have no AADT and are skipped when printing or updating.
			super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, false, -1, result);
		}
		
		List<HPMS_Future_Record> sortedFuture = new ArrayList<HPMS_Future_Record>();
		sortedFuture.addAll(result.records.values());
		// Sorting uses compareTo, so output and inserts follow ascending station ID string order.
		Collections.sort(sortedFuture);
		return sortedFuture;
	}

	private void printMissingClass(User user, int year, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		out.printHeaderRow(new String[] { "Station ID", "RFC", "Growth %", "Current Year", "Current AADT", year + " AADT" });
		out.printCloseTable();
	}

	private void printFuture(List<HPMS_Future_Record> sorted, int futureYear, MonitorDisplay out) {
		// Growth is printed as a percentage to three decimals, e.g. a factor of 0.015 shows as
		// 1.500; AADT values use one decimal.
		DecimalFormat df1 = new DecimalFormat("0.0");
		DecimalFormat df3 = new DecimalFormat("0.000");

		out.printHeaderRow(new String[] { "Station ID", "RFC", "Growth %", "Current Year", "Current AADT", futureYear + " AADT" });
		for (HPMS_Future_Record hpms : sorted) {
			// Any exception, chiefly a station with no AADT publication, drops that station's row
			// without a message.
			try {
				HPMS_Statistic_ForYear value = hpms.AADT.getValue();
				out.printBodyRow(new Object[] { hpms.stationID, hpms.RFC, df3.format(100 * hpms.getGrowthFactor()), value.Year, df1.format(value.Value), df1.format(hpms.computeFutureAADT(futureYear))  });
			} catch (Exception e) {
			}
		}
		out.printCloseTable();
	}

	private void updateFuture(User user, int year, int futureYears, List<HPMS_Future_Record> sorted, InsertTreatmentOfExisting overwriteExists) throws Exception { 
		// With no records no publication job is started at all.
		if (sorted.size() == 0) return; 

		// One job holds every station's future value, and the finally block closes the consumer
		// even when an insert fails.
		PsPublications.PsPublicationsConsumer consumer = super.getService().getPs().getPsPublications().startJob(user, null, PublicationJob.PubJobOperationType.standardvolumes.getId(), "Computing remaining HPMS " + year, overwriteExists);
		try {
			for (HPMS_Future_Record rec : sorted) {
				// Stations without an AADT throw ResultNotPublishedException from toFuturePAR and
				// are skipped; other exceptions end the loop and propagate after close.
				try {
					PublishedAnnualRecord par = rec.toFuturePAR(year, futureYears);
					consumer.insert(par);
				} catch (ResultNotPublishedException e) {
				}
			}
		} finally {
			consumer.close();
		}
	}

////// Future AADT estimates

	/**
	 * The latest year and value seen for a statistic
	 */
	private static class HPMS_Statistic_ForYear {
		/**
		 * Year stays 0 until a value is assigned, which noValue uses as the not-seen marker; any
		 * positive year beats it, so the first value seen is accepted.
		 */
		public int Year;
		public double Value;

		public void assignIfLater(int yr, double value) {
			// Strictly later years only: a second value for the same year leaves the first one in
			// place.
			if (yr > Year) {
				Year = yr;
				Value = value;
			}
		}
	}

	/**
	 * Tracks the latest measured and the latest estimated value of one statistic
	 */
	private static class HPMS_Future_Statistic {
		public final String key;

		private HPMS_Future_Statistic(String k) {
			key = k;
		}

		public final HPMS_Statistic_ForYear actual = new HPMS_Statistic_ForYear();
		public final HPMS_Statistic_ForYear estimated = new HPMS_Statistic_ForYear();

		public void update(PublishedAnnualRecord par) throws ResultNotPublishedException {
			double value = par.getOverallValue(key);
			// Values whose accuracy counts as measured go to actual, all others to estimated, each
			// keeping only its latest year; if reading the value throws, nothing is assigned.
			boolean isActualOrEstimated = AnnualPublicationAccuracy.isMeasured(par.getAnnualAccuracy(key));
			if (isActualOrEstimated)
				actual.assignIfLater(par.getYear(), value);
			else
				estimated.assignIfLater(par.getYear(), value);
		}

		// Prefers the measured value unless an estimate is more recent
		public HPMS_Statistic_ForYear getValue() throws ResultNotPublishedException {
			if (noValue())
				throw ResultNotPublishedException.property(key);
			// Ties go to the measured value; e.g. actual 2012 and estimated 2014 returns the 2014
			// estimate, while both in 2014 returns the actual.
			if (actual.Year >= estimated.Year)
				return actual;
			return estimated;
		}

		public boolean noValue() {
			return actual.Year == 0 && estimated.Year == 0;
		}
	}

	/**
	 * Per-station accumulator for the projection: latest AADT and AADTT plus the growth-factor
	 * profile and road class set by UpddateFutureResultFilter.addStation; factorGroup stays null
	 * when no profile claimed the station.
	 */
	private static class HPMS_Future_Record implements Comparable<HPMS_Future_Record> {
		public final HPMS_Future_Statistic AADT = new HPMS_Future_Statistic("aadt");
		public final HPMS_Future_Statistic AADTT = new HPMS_Future_Statistic("aadtt");
		public final String stationID;
		public EstimationProfile factorGroup;
		public int RFC;

		private HPMS_Future_Record(String stationID) {
			this.stationID = stationID;
		}

		/**
		 * Looks up the profile's factor for the station's road class; a null factorGroup or a
		 * failed lookup yields 0 instead of an exception, so such stations still print, with 0.000
		 * growth.
		 */
		public double getGrowthFactor() {
			try {
				return factorGroup.getValue(RFC);
			} catch (Exception e) {
				return 0d;
			}
		}

		/**
		 * Orders by station ID only, which is unique because the filter keys its records by client
		 * ID.
		 */
		@Override
		public int compareTo(HPMS_Future_Record o) {
			return stationID.compareTo(o.stationID);
		}

		/**
		 * Files the projection on the base year's record under the future-AADT key for
		 * futureYears, marked as a guess; e.g. year 2014 with 20 future years computes the 2034
		 * AADT and stores it under 2014.
		 */
		public PublishedAnnualRecord toFuturePAR(int year, int futureYears) throws ResultNotPublishedException {
			PublishedAnnualRecord result = new PublishedAnnualRecord(stationID, year);
			double futureValue = computeFutureAADT(year + futureYears);
			result.addLaneRecord(-1, PublishedValueKeys.PUB_AADT_FUTURE(futureYears), futureValue, AnnualPublicationAccuracy.Guess.getIndex());
			return result;
		}

		/**
		 * Each statistic is updated independently, so a publication missing aadtt still updates
		 * AADT and vice versa; failures are ignored.
		 */
		public void update(PublishedAnnualRecord par) {
			try {
				AADT.update(par);
			} catch (Exception e) {
			}
			try {
				AADTT.update(par);
			} catch (Exception e) {
			}
		}

		// The future value never drops below the latest known AADT
		public double computeFutureAADT(int forYear) throws ResultNotPublishedException {
			double growthFactor = getGrowthFactor();
			HPMS_Statistic_ForYear stat = AADT.getValue();
			// Years are counted from the year of the chosen AADT, not from the base year; e.g. an
			// AADT from 2012 projected to 2034 grows over 22 years.
			int numberOfYears = forYear - stat.Year;
			double result = TrafficMath.calculateFutureValue(stat.Value, numberOfYears, growthFactor);
			if (result < stat.Value)
				return stat.Value;
			return result;
		}
	}

	/**
	 * Collects AADT publications and assigns each station its growth factor group
	 */
	private static class UpddateFutureResultFilter extends VehicleFilter {
		public EstimationProfileList growthFactors;
		public final HashMap<String, HPMS_Future_Record> records = new HashMap<String, HPMS_Future_Record>();
		/**
		 * The profile that addStation assigns to newly listed stations; doFuture must set it
		 * before each getStations call that runs through this filter.
		 */
		public EstimationProfile stationsAreBeingAddedToThisGroup = null;

		@Override
		public boolean doFilterOther(Object object) throws Exception {
			if (object instanceof PublishedAnnualRecord)
				addFuturePublication((PublishedAnnualRecord) object);
			else if (object instanceof TrafficMonitoringStation)
				addStation((TrafficMonitoringStation) object);
			return true;
		}

		private void addFuturePublication(PublishedAnnualRecord par) {
			HPMS_Future_Record rec = records.get(par.getClientID());
			if (rec == null) {
				rec = new HPMS_Future_Record(par.getClientID());
				records.put(rec.stationID, rec);
			}
			rec.update(par);
		}

		private void addStation(TrafficMonitoringStation station) {
			// Archived stations lose any record built from their publications and never get a
			// profile.
			if (station.archived()) {
				records.remove(station.getClientID());
				return;
			}
			HPMS_Future_Record rec = records.get(station.getClientID());
			if (rec == null) {
				rec = new HPMS_Future_Record(station.getClientID());
				records.put(rec.stationID, rec);
			}
			// The first group that claims a station keeps it
			if (rec.factorGroup != null)
				return;
			// Road class is stored with the profile because getGrowthFactor needs both to pick a
			// factor.
			rec.RFC = station.getRoadClassAsInt();
			rec.factorGroup = stationsAreBeingAddedToThisGroup;
		}
	}

////// Fill HPMS missing data by previous year

	/**
	 * For computing HPMS missing class data
	 *
	 */
	private static class HPMS_Class_Record {
		/**
		 * The publication key being filled, e.g. aadtt or a class volume key; each key gets its
		 * own filter and records per run.
		 */
		private final String statToUpdate;
		
		public double AADT_before;
		public double stat_before;

		public double AADT_after;
		public double stat_after;
		
		public boolean isPublishedBefore = false;
		public boolean isPublishedAfter = false;
		
		public final String stationID;

		private HPMS_Class_Record(String stationID, String statToUpdate) {
			this.stationID = stationID;
			this.statToUpdate = statToUpdate;
		}

		/**
		 * Reads the prior year's values; if aadt is missing the exception leaves everything unset,
		 * and if only the statistic is missing AADT_before is set but isPublishedBefore stays
		 * false.
		 */
		protected void updateBefore(PublishedAnnualRecord par) {
			try {
				this.AADT_before = par.getOverallValue("aadt");
				this.stat_before = par.getOverallValue(statToUpdate);
				this.isPublishedBefore = true;
			} catch (Exception e) {
			}
		}

		/**
		 * Reads this year's values in the same order; a station with aadt but no statistic keeps
		 * AADT_after set with isPublishedAfter false, the case needsUpdating selects. Only
		 * ResultNotPublishedException is swallowed here.
		 */
		protected void updateAfter(PublishedAnnualRecord par) {
			try {
				this.AADT_after = par.getOverallValue("aadt");
				this.stat_after = par.getOverallValue(statToUpdate);
				this.isPublishedAfter = true;
			} catch (ResultNotPublishedException e) {
			}
		}

		/**
		 * Builds a record for this year holding only the filled statistic, marked as a guess.
		 */
		public PublishedAnnualRecord toPAR(int year) {
			PublishedAnnualRecord result = new PublishedAnnualRecord(stationID, year);
			result.addLaneRecord(-1, statToUpdate, this.getAfterPub(), AnnualPublicationAccuracy.Guess.getIndex());
			return result;
		}
		
		/**
		 * Scales last year's share of AADT to this year: e.g. 1200 trucks of 10000 AADT gives
		 * 0.12, and with this year's AADT at 12000 the filled value is 1440.
		 */
		private double getBeforeFractionTrucks() {
			return stat_before / AADT_before;
		}
		
		private double getAfterPub() {
			return getBeforeFractionTrucks() * AADT_after;
		}
		
		/**
		 * Only stations that had the statistic last year, lack it this year, and have a positive
		 * AADT this year are filled.
		 */
		public boolean needsUpdating() {
			return !isPublishedAfter && isPublishedBefore && (AADT_after > 0);
		}
	}
	
	/**
	 * For identifying the HPMS class stations that aren't reported
	 *
	 */
	private static class FillClassResultFilter extends VehicleFilter {
		/**
		 * true routes incoming publications to updateBefore, false to updateAfter; callers flip it
		 * between the prior-year and current-year queries while the map keeps records across both.
		 */
		public boolean before_or_after = true;		
		public final HashMap<String, HPMS_Class_Record> records; 
		
		private String pubToUpdate;

		public FillClassResultFilter(String pubToUpdate) {
			this.pubToUpdate = pubToUpdate;
			records = new HashMap<String, HPMS_Class_Record>();
		}


		@Override
		public boolean doFilterOther(Object object) throws Exception {
			if (object instanceof PublishedAnnualRecord)
				addClassPublication((PublishedAnnualRecord) object);
			return true;
		}

		/**
		 * A station seen only in the current-year query still gets a record, but with
		 * isPublishedBefore false it is never filled.
		 */
		private void addClassPublication(PublishedAnnualRecord par) {
			HPMS_Class_Record rec = records.get(par.getClientID());
			if (rec == null) {
				rec = new HPMS_Class_Record(par.getClientID(), this.pubToUpdate);
				records.put(par.getClientID(), rec);
			}
			
			if (before_or_after)
				rec.updateBefore(par);
			else
				rec.updateAfter(par);
		}
	}

	/**
	 * Fills gaps in truck and class statistics for a year from the prior year's ratio to AADT. For
	 * each key a fresh filter reads year - 1 then year, selects stations that had the statistic
	 * before but lack it now, and inserts scaled values in a merge job. Returns the sum of inserts
	 * over all keys, so one station can count once per key filled.
	 */
	private int fillClass_PreviousYear(User user, int year, MonitorDisplay out, WimnetProgressMeter meter) throws Exception { 
		int recordsUpdated = 0;
		final int DESIGN_HOUR = 30;
		final int PEAK_HOUR = 1;

		// For each class/k/nhour
		meter.action("Selecting", year - 1);
		// Five fixed keys plus two per vehicle class for classes 0 to 15 make 37 keys, each
		// handled by its own pair of queries and its own job.
		ArrayList<String> statsToUpdate = new ArrayList<String>();
		statsToUpdate.add("aadtt");
		statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks));
		statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks));
		statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.single_unit_trucks, DESIGN_HOUR));
		statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.combination_trucks, DESIGN_HOUR));
		
		for (int vClass = 0; vClass < 16; vClass++) {
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS_NHOUR(vClass, PEAK_HOUR));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(vClass));
		}
		
		for (String stat : statsToUpdate) {
			// ... each record ...
			FillClassResultFilter filter = new FillClassResultFilter(stat);
			
			// Must be true for the prior-year query and false for the current one; the order of
			// the two reads decides which fields each publication fills.
			filter.before_or_after = true;
			List<HPMS_Class_Record> recsToUpdate = new ArrayList<HPMS_Class_Record>();

			// Read each class for the year - 1
			//  - this fills in the filter results for just the year before, on records to be updated
			super.getService().getPs().getPsPublications().getPublicationByYear(year - 1, new String[] { "aadt", stat }, filter);
			meter.action("Found", filter.records.size());
			
			filter.before_or_after = false;
			meter.action("Selecting", year);
			super.getService().getPs().getPsPublications().getPublicationByYear(year, new String[] { "aadt", stat }, filter);

			for (HPMS_Class_Record o : filter.records.values())
				if (o.needsUpdating())
					recsToUpdate.add(o);
			
			// Build up the "after" records to insert
			if (recsToUpdate.size() > 0) {
				PublicationJob job = new PublicationJob();
				job.getParameter().set(year, "Filling HPMS class");
	
				// A job is opened only when a key has something to fill, with merge treatment, and
				// closed in finally; the progress target covers this key's records only.
				PsPublications.PsPublicationsConsumer consumer = super.getService().getPs().getPsPublications().startJob(user, null, PublicationJob.PubJobOperationType.standardclasses.getId(), job.getParameter().toString(), InsertTreatmentOfExisting.merge);
				meter.action("Updating with job key", consumer.getJobKey());

				WimnetProgressMeter.MeterCounter counter = meter.createCounter(1000);
				meter.setProgressTarget(recsToUpdate.size());

				try {
					for (HPMS_Class_Record rec : recsToUpdate) {
						PublishedAnnualRecord par = rec.toPAR(year);
						consumer.insert(par);
						counter.add();
					}
				} finally { consumer.close(); }
				recordsUpdated += recsToUpdate.size();
			}
		}
		
		return recordsUpdated;
	}

	private int fillClass_ParentStation(User user, int year, MonitorDisplay out, WimnetProgressMeter meter) throws Exception { 
		int recordsUpdated = 0;
		
		return recordsUpdated;
	}


//////// Fill HPMS K and D factors by previous year

	private static class FillKandDFactor extends VehicleFilter {
		public final HashMap<String, HPMS_K_and_D_Record> records; 
		private final String pubToUpdate;
		public boolean before_or_after = true;		

		public FillKandDFactor(String pub) {
			this.pubToUpdate = pub;
			this.records = new HashMap<String, HPMS_K_and_D_Record>();
		}

		@Override
		public boolean doFilterOther(Object object) throws Exception {
			if (object instanceof PublishedAnnualRecord)
				addClassPublication((PublishedAnnualRecord) object);
			return true;
		}

		private void addClassPublication(PublishedAnnualRecord par) {
			HPMS_K_and_D_Record rec = records.get(par.getClientID());
			if (rec == null) {
				rec = new HPMS_K_and_D_Record(par.getClientID(), this.pubToUpdate);
				records.put(par.getClientID(), rec);
			}
			
			if (before_or_after)
				rec.updateBefore(par);
			else
				rec.updateAfter(par);
		}
	}
	
	/**
	 * Per-station state for copying one K or D factor: the prior-year value, and this year's value
	 * and AADT.
	 */
	private static class HPMS_K_and_D_Record {
		public boolean before_or_after = true;		
		public double kdBefore;
		public double kdAfter;
		public double AADT_after;
		private final String pub;
		
		private String stationID;

		public HPMS_K_and_D_Record(String stationID, String pub) {
			this.stationID = stationID;
			this.pub = pub;
		}

		/**
		 * Reads only the factor, since the prior-year query in copyKandD requests only that key; a
		 * missing value leaves kdBefore at 0, which hasBeforeValue treats as absent.
		 */
		protected void updateBefore(PublishedAnnualRecord par) {
			try {
				this.kdBefore = par.getOverallValue(pub);
			} catch (Exception e) {
			}
		}

		/**
		 * aadt is read before the factor, so a station with AADT but no factor this year keeps
		 * kdAfter at 0 and is selected.
		 */
		protected void updateAfter(PublishedAnnualRecord par) {
			try {
				this.AADT_after = par.getOverallValue("aadt");
				this.kdAfter = par.getOverallValue(pub);
			} catch (Exception e) {
			}
		}

		/**
		 * Copies the prior-year factor unchanged, unlike the class fill, which scales by AADT.
		 */
		public PublishedAnnualRecord toPAR(int year) {
			PublishedAnnualRecord result = new PublishedAnnualRecord(stationID, year);
			result.addLaneRecord(-1, pub, this.kdBefore, AnnualPublicationAccuracy.Guess.getIndex());
			return result;
		}
		
		public boolean hasBeforeValue() {
			return kdBefore > 0d;
		}
		
		/**
		 * Selects stations with a positive factor last year, a zero or missing factor this year
		 * and positive AADT this year; a factor published as exactly 0 this year counts as missing
		 * too.
		 */
		public boolean needsUpdating() {
			return hasBeforeValue() && (kdAfter == 0d) && (AADT_after > 0);
		}
	}

	/**
	 * Copies the K and D factors for one hour from the prior year into stations that lack them
	 * this year, one filter and job per key, returning total inserts across both keys.
	 */
	private int copyKandD(User user, int year, int hour, MonitorDisplay out, WimnetProgressMeter meter) throws Exception { 
		int recordsUpdated = 0;

		meter.action("Selecting", year - 1);
		// e.g. hour 30 gives the two keys for the 30th-hour K and D factors.
		String[] statsToUpdate = new String[] { PublishedValueKeys.PUB_K(hour), PublishedValueKeys.PUB_D(hour) };
		for (String stat : statsToUpdate) {
			FillKandDFactor filter = new FillKandDFactor(stat);
			filter.before_or_after = true; 
			List<HPMS_K_and_D_Record> recsToUpdate = new ArrayList<HPMS_K_and_D_Record>();
			
			// Read the factor for the year - 1
			//  - this fills in the filter results for just the year before, on records to be updated
			super.getService().getPs().getPsPublications().getPublicationByYear(year - 1, new String[] { stat }, filter);
			meter.action("Found", filter.records.size());
			
			// Switches the shared filter to current-year mode; both queries feed the same records
			// map.
			filter.before_or_after = false;
			meter.action("Selecting", year);
			super.getService().getPs().getPsPublications().getPublicationByYear(year, new String[] { "aadt", stat }, filter);

			for (HPMS_K_and_D_Record o : filter.records.values())
				if (o.needsUpdating())
					recsToUpdate.add(o);
			
			// Build up the "after" records to insert
			if (recsToUpdate.size() > 0) {
				PublicationJob job = new PublicationJob();
				job.getParameter().set(year, "Filling HPMS class");
	
				PsPublications.PsPublicationsConsumer consumer = super.getService().getPs().getPsPublications().startJob(user, null, PublicationJob.PubJobOperationType.standardclasses.getId(), job.getParameter().toString(), InsertTreatmentOfExisting.merge);
				meter.action("Updating with job key", consumer.getJobKey());

				WimnetProgressMeter.MeterCounter counter = meter.createCounter(1000);
				meter.setProgressTarget(recsToUpdate.size());

				try {
					for (HPMS_K_and_D_Record rec : recsToUpdate) {
						PublishedAnnualRecord par = rec.toPAR(year);
						consumer.insert(par);
						counter.add();
					}
				} finally { consumer.close(); }
				recordsUpdated += recsToUpdate.size();
			}
		}
		
		return recordsUpdated;
	}

//////// Copy statistics from Parent to Children
	
	class ReceivePARForParentChildGroup extends VehicleFilter { 
		/**
		 * Keyed by client ID; a second publication for the same station replaces the first.
		 */
		private final HashMap<String, PublishedAnnualRecord> pubs;
		
		ReceivePARForParentChildGroup() {
			pubs = new HashMap<String, PublishedAnnualRecord>();
		}
		
		public int size() {
			return pubs.size();
		}

		@Override
		public boolean doFilterOther(Object o) {
			// Every object passed in is cast to PublishedAnnualRecord, so this filter is only
			// handed to publication queries.
			PublishedAnnualRecord par = (PublishedAnnualRecord) o;
			pubs.put(par.getClientID(), par);
			return true;
		}

		public PublishedAnnualRecord getPAR(String stationID) {
			return pubs.get(stationID);
		}
		
		public Iterable<String> stationIDs() {
			return pubs.keySet();
		}
	}

	/**
	 * Fetches the given year's HPMS statistics for every non-archived parent station. The
	 * publications query takes a station group, so the parents go into a private temporary group
	 * that is emptied and deleted in finally even if the query fails. Returns null when no live
	 * parents remain, which both callers check.
	 */
	private ReceivePARForParentChildGroup getStatsForParentChild(int year, WimnetProgressMeter meter) throws Exception {
		// Get all the stations that are parents
		meter.action("Selecting", "Parent stations");
		StationList parents = new StationList();
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_ALLPARENTS, null, false, false, -1, parents);
		StationList archived = new StationList();
		// Archived parents are collected first and removed in a second loop, so the list is not
		// changed while it is being iterated.
		for (TrafficMonitoringStation tms : parents)
			if (tms.archived()) archived.add(tms);
		for (TrafficMonitoringStation tms : archived)
			parents.removeById(tms.getId());
		if (parents.size() == 0)
			return null;

		// Put them into a temp group
		meter.action("Adding stations to temporary group", parents.size());
		SiteGroup tempGroup = new SiteGroup(); 
		tempGroup.setIspublic(false);
		// The name comes from the service's uniqueId, giving each run its own group.
		tempGroup.setName(Long.toString(super.getService().uniqueId()));
		tempGroup.setDescription("Temporary group for parent/child");
		tempGroup.setCategory(StationGroupCategory.other);
		super.getService().getPs().getPsSitegroup().addSiteGroup(meter.getUser(), tempGroup);
		super.getService().getPs().getPsSitegroup().addStationsToGroup(meter.getUser(), parents.getIdsAsArray(), tempGroup.getName(), null, null);

		// Get the statistics for the entire group
		meter.action("Selecting", "HPMS statistics");
		ReceivePARForParentChildGroup result = new  ReceivePARForParentChildGroup();
		String[] statsToUpdate = PublicationsHPMSDownload.properties;

		try {
			super.getService().getPs().getPsPublications().getPublicationByStationGroup(tempGroup, year, statsToUpdate, false, result);
		
		} finally {
			super.getService().getPs().getPsSitegroup().removeAllStationsFromGroup(meter.getUser(), tempGroup.getName());
			super.getService().getPs().getPsSitegroup().deleteStationGroup(meter.getUser(), tempGroup.getName());
		}
		
		return result;
	}

	private void listParentChild(User user, int year, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		ReceivePARForParentChildGroup receivePAR = getStatsForParentChild(year, meter);
		out.printHeaderRow(new Object[] { "Parent ID", "AADT", "Child ID", "Child Road", "Child Route" });
		try {
			// The header is printed before the null check so that, with no parents, an empty table
			// is still opened and then closed by finally.
			if (receivePAR == null)
				return;
	
			for (String parent_stationID : receivePAR.stationIDs()) {
				out.printBodyRow(new Object[] {  parent_stationID, receivePAR.getPAR(parent_stationID).getOverallValue("aadt"), null, null, null });
				
				StationList children = new StationList();
				// Children are looked up by parent ID, one query per parent.
				super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_PARENTID, parent_stationID, false, false, -1, children);
				for (TrafficMonitoringStation child : children)
					out.printBodyRow(new Object[] { null, null, child.getClientID(), child.getRoad(), child.getPostedRouteNumber() });
			}
		} finally { out.printCloseTable(); }
	}
	
	/**
	 * Copies each parent's full HPMS record to each of its children as one annualstats job, with
	 * merge or overwrite as chosen in doPerform. Returns the number of child records inserted;
	 * e.g. two parents with three and one children return 4.
	 */
	private int copyParentChild(User user, int year, InsertTreatmentOfExisting overwriteOrMerge, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
		ReceivePARForParentChildGroup receivePAR = getStatsForParentChild(year, meter);
		if (receivePAR == null)
			return 0;

		PublicationJob job = new PublicationJob();
		job.getParameter().set(year, "Filling HPMS from parent/child");
		meter.action("Loading HPMS statistics", receivePAR.size());
		PsPublications.PsPublicationsConsumer consumer = super.getService().getPs().getPsPublications().startJob(user, null, PublicationJob.PubJobOperationType.annualstats.getId(), job.getParameter().toString(), overwriteOrMerge);
		meter.action("Start job", job.key);

		int result = 0;
		try {
			int index = 0;
			// Progress advances per parent, not per child, against a target equal to the number of
			// parents with statistics.
			meter.setAddProgressUpdatesToHistory(false);
			meter.setProgressTarget(receivePAR.size());

			for (String parent_stationID : receivePAR.stationIDs()) {
				meter.progress(index++);
				
				PublishedAnnualRecord rec = receivePAR.getPAR(parent_stationID);

				// Determine the list of child stations.
				StationList children = new StationList();
				super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_PARENTID, parent_stationID, false, false, -1, children);
			
				for (TrafficMonitoringStation child : children) {
					// Each child receives a shallow copy of the parent's record under the child's
					// client ID; parents with no statistics for the year are absent from
					// receivePAR, so their children get nothing.
					PublishedAnnualRecord newRec = rec.copyShallow(child.getClientID());
					consumer.insert(newRec);
					result++;
				}
			}
		} finally {
			consumer.close();
		}
		return result;
	}

}
