/*
 * Computes one year's annual traffic statistics for a single station, a station group or every
 * station, and writes them into a publication job. The request entry point copies parameters into
 * a params object. The params overload checks that the year's rules allow editing, holds a
 * per-year lock, then calls the main doProcess. That method picks a _CalcStationsAndPublish
 * subclass from the estimator and scope, feeds stations to it one at a time, and closes it. Each
 * subclass starts a publication job in its constructor, handles stations in handleStation and
 * finishes deferred work in onCalcClose; stations that failed are then gathered into a new station
 * group.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.ThrowException;
import bias.security.User;

import com.caldelin.wim.culway.report.StandardGroupClassReport;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.ADTFactory;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.adt.AnnualStatsAuditor;
import com.wellalin.traffic.adt.AnnualTallyGridRecord;
import com.wellalin.traffic.adt.PeakHourFactoringProcess;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.adt._AnnualStatCache;
import com.wellalin.traffic.adt._AnnualStationStat;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.DataStorageCodeItem;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.PublishedTrafficStatistic;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsGCExport;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.impl._AADTTwinProfileReport;
import com.wellalin.traffic.report.impl._AustralianStandardWIMReportByMonth;
import com.wellalin.traffic.report.util.AADTReportResult;
import com.wellalin.traffic.report.util.AADTReportResultSiteLevel;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportMonthlyResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import solvedex.formats.io.RawTrafficDataFileDecoderCallback;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.UnitsUsed;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Action entry for annual publication; the instance keeps the per-station results of the with-data
 * calculator, so getResults is meaningful only after doProcess has run on the same instance.
 */
public class _PublishAnnualStatisticsDirectlyToDB extends WIMNetAction {

	/**
	 * Handed by reference to _CalcStationsWithDataAndPublish, which appends one StoredResults per
	 * station it converts; nothing here clears it, so repeated runs on one instance accumulate
	 * results.
	 */
	private final ArrayList<_PublishAnnualStatistics.StoredResults> publishedResults = new ArrayList<_PublishAnnualStatistics.StoredResults>();  
	
	@Override
	public String doProcess(Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {
		
		_PublishAnnualStatisticsDirectlyToDB_Params params = new _PublishAnnualStatisticsDirectlyToDB_Params();
		
		params.yearEnding = req.assertInt("_yearfrom");
		// At least 1 day of data is required when the key is absent.
		params.minimumRequiredDays = req.getParameter("key_daysrequired", 1);
		params.shouldAudit = req.getParameter("audit", false);
		// Enum.valueOf needs the exact constant name (for example "Lenient"); an unknown name
		// throws IllegalArgumentException and a missing one throws NullPointerException.
		params.aadtAlgorithm = AADT_Algorithm.valueOf(req.getParameter("key_checkcoverage"));
		// A missing key selects FilterByDataType.all; otherwise the value must be a constant name.
		params.filterByDataType = FilterByDataType.fromKey(req.getParameter("filterbydatatype"));
		// The estimator is kept as its id string here and resolved later, with SIMPLE as the
		// fallback.
		params.key_estimator = req.getParameter("key_estimator", ADTFactory.EST_METHOD.SIMPLE.getId());
		// A null group, together with an empty site id, makes ObjectToCompute choose the statewide
		// scope.
		params.sitegroup = req.getParameter("_sitegroup", null);
		params.site = req.getParameter("ownersiteid");
		params.tf_vol = req.getParameter("key_timefilterallvol");
		params.tf_class = req.getParameter("key_timefilterallclass");
		params.description = req.getParameter("_description");
		params.user = req.getUser();
		params.meter = meter;
		// Requests always publish; programmatic callers of the params overload can set this to
		// false to compute without publishing.
		params.shouldPublish = true;
		
		return doProcess(params);
				
	}
	
	/**
	 * Guards the run with the year's edit rule and the annual-stats lock, then maps the params
	 * onto the long-argument doProcess; the lock is released in finally even when computation
	 * throws.
	 */
	public String doProcess(_PublishAnnualStatisticsDirectlyToDB_Params params) throws Exception {
	
		// The year's annual statistics rules decide whether station traffic data for that year may
		// still be edited.
		boolean isUnlocked = super.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(params.yearEnding).canEditStationTrafficData;
		if(!isUnlocked) {
			// Reports message label 2236 with the year when editing is not allowed.
			super.throwException(LanguageLabel.getMessage(2236, params.user), params.yearEnding);
		}
		// The lock is keyed by operation and year, so it only contends with another annual-stats
		// run for the same year.
		super.getWimnetService().getLockManager().lock(LockableOperation.annualstats_oneyear, params.yearEnding, params.meter);
		try {
			// Incomplete data defaults to explode; only the Lenient algorithm switches to
			// useannual, and every other AADT_Algorithm keeps explode.
			StatisticsCalculator.IncompleteDataResolution whatToDoWithIncompleteData = StatisticsCalculator.IncompleteDataResolution.explode; 
			if(params.aadtAlgorithm == AADT_Algorithm.Lenient) {
				whatToDoWithIncompleteData = StatisticsCalculator.IncompleteDataResolution.useannual;
			}
			
			ADTFactory.EST_METHOD estimator = ADTFactory.EST_METHOD.SIMPLE;
			// An id that fromId cannot resolve is swallowed and the run silently uses SIMPLE.
			try {
				estimator = ADTFactory.EST_METHOD.fromId(params.key_estimator);
			}catch(Exception ex) { /* ign */ }
			
			doProcess(params.sitegroup, params.site, params.yearEnding, params.filterByDataType, params.tf_vol, params.tf_class, 
					estimator, 
					params.aadtAlgorithm,
					whatToDoWithIncompleteData,
					params.description, params.user, params.shouldAudit, params.minimumRequiredDays, params.shouldPublish,
					params.meter);
			
		}finally {
			super.getWimnetService().getLockManager().unlock(LockableOperation.annualstats_oneyear, params.yearEnding);
		}
		
		// Returned only when neither the edit check nor processing threw.
		return "ok";
	}
	
	/**
	 * Returns the live list, not a copy, so callers see and can change the action's stored
	 * results.
	 */
	public ArrayList<_PublishAnnualStatistics.StoredResults> getResults(){
		return this.publishedResults;
	}
	
	/**
	 * Reads the computation and filter method recorded in an audit file; any failure yields a
	 * two-element array of nulls instead of an exception.
	 */
	public static String[]getComputationAndFilterMethodFromAuditFile(File auditFile) { 
		try {
			return 	AnnualStatsAuditor.getComputationAndFilterMethod(auditFile);
		}catch(Exception ex) {
			return new String[2];
		}
	}
	
	
	/**
	 * 0 = use volume and class
	 * 1 = use volume only
	 * 2 = use class only
	 *
	 */
	public static enum FilterByDataType implements NameDescriptionInterface {
		
		/**
		 * Accepts every station and has no indicative storage type.
		 */
		all("Use Volume and Class", null) {
			@Override
			public boolean isAllowed(TrafficMonitoringStation station) {
				return true;
			}
		}, 
		/**
		 * Accepts only stations whose data storage code marks them as motorized volume only.
		 */
		vol("Use Volume Only", DataStorageCodeItem.V) {
			@Override
			public boolean isAllowed(TrafficMonitoringStation station) {
				DataStorageCode code = new DataStorageCode(station);
				return code.isMotorizedVolumeOnly();
			}
		}, 
		/**
		 * Accepts only stations whose data storage code marks them as motorized class or WIM.
		 */
		cls("Use Class Only", DataStorageCodeItem.C) {
			@Override
			public boolean isAllowed(TrafficMonitoringStation station) {
				DataStorageCode code = new DataStorageCode(station);
				return code.isMotorizedClassOrWIM();
			}
		};

		/**
		 * Public and assigned once by the constructor; it is null for the all constant.
		 */
		public DataStorageCodeItem indicativeStorageType;
		
		private String desc;
		
		private FilterByDataType(String d, DataStorageCodeItem dst) {
			this.desc = d;
			this.indicativeStorageType = dst;
		}
		@Override
		public String getId() {
			return name();
		}
		@Override
		public String getDescription() {
			return this.desc;
		}
		
		public abstract boolean isAllowed(TrafficMonitoringStation station);
		
		/**
		 * Keys are matched against the constant names (all, vol, cls), not the numbers in the
		 * enum's comment; null maps to all and any other string throws IllegalArgumentException.
		 */
		public static FilterByDataType fromKey(String value) {
			if(value == null) return FilterByDataType.all;
			return FilterByDataType.valueOf(value);
		}
	}
	
	
	/**
	 * Writes the job label for the year into result; the chosen text depends only on scope, so the
	 * user comment is used only when neither a group nor a station is selected.
	 */
	private void buildComment(int year, ObjectToCompute objectToCompute, String userComment, PublicationJob.PublicationJobParameter result) throws Exception {
		
		// Null is turned into an empty label so result.set never receives null from this branch.
		if(userComment == null) {
			userComment = "";
		}else {
			userComment = userComment.trim();
		}
		
		if(objectToCompute.scope == ScopeOfStationsComputed.stationgroup) {
			// The group's description is preferred and its name is used only when the description
			// is null.
			SiteGroup sg = super.getWimnetService().getPs().getPsSitegroup().getSiteGroup(objectToCompute.ID);
			result.set(year, sg.getDescription() != null ? sg.getDescription() : sg.getName());
		}else if(objectToCompute.scope == ScopeOfStationsComputed.station) {
			result.set(year, "station " + objectToCompute.ID);
		}else {
			result.set(year, userComment);
		}
	
	}
	
	
	/**
	 * Selects a calculator from the estimator and scope, streams the chosen stations into it and
	 * reports counts. The comment must be in the job parameter before each calculator is built,
	 * because the base constructor starts the job with comment.toString().
	 */
	public void doProcess(
						String _stationGroupName,
						String _stationID,
						int year, 
						FilterByDataType filterByDataType, 
						String TF_ALLVOL, 
						String TF_ALLCLASS, 
						ADTFactory.EST_METHOD estimator, 
						AADT_Algorithm aadtAlgorithm, 
						StatisticsCalculator.IncompleteDataResolution whatToDoWithIncompleteData,
						String userComment,
						User user,
						boolean shouldAudit,
						int minimumRequiredDays,
						boolean shouldPublish,
						WimnetProgressMeter meter
						) throws Exception {
		
		// Resolves scope from the raw inputs: a non-empty station id wins over a group, and "_"
		// counts as no group.
		ObjectToCompute objectToCompute = new ObjectToCompute(_stationGroupName, _stationID);
		
		// make sure we have an unlocked year
		super.getWimnetService().getSecurityBroker().assertLockedDataYear(user, year);
		
		// The three persistence handles come from the same service and are passed to the
		// calculators so each one shares them.
		PsPublications ps = super.getWimnetService().getPs().getPsPublications();

		PsSite psSite = super.getWimnetService().getPs().getPsSite();
		
		PsSiteGroup psSiteGroup = super.getWimnetService().getPs().getPsSitegroup();
		
		// Only publication schema versions above 1 are handled; anything else is reported as
		// unsupported with "2" as the required version.
		if(ps.schemaVersion() > 1) {

			// Declared outside the try so the finally block can close whichever calculator was
			// built.
			_CalcStationsAndPublish cap = null;
			
			try {
				
				PublicationJob jb = new PublicationJob();

				// Volume interpolation for stations without data; this branch acts on the
				// statewide and group scopes, and MAX_YEARS comes from the program options.
				if(estimator == ADTFactory.EST_METHOD.INTERPOLATE_VOL){
					int MAX_YEARS = super.getWimnetService().getConfiguration().getProgramOptions().getMaxNumberOfYearsForNoCountEstimate();
					
					if(objectToCompute.scope == ScopeOfStationsComputed.all) {
						// The STATEWIDE label is set before construction because the calculator's
						// constructor names the job from this parameter.
						jb.getParameter().set(year, "STATEWIDE");
						cap = new _CalcAADTForStationsWithNoDataAndPublish(year, MAX_YEARS, jb.getParameter(), estimator, filterByDataType, ps, psSiteGroup, shouldAudit, meter);
						// The meter target is set from the total site count before streaming
						// begins, so progress is measured against it.
						updateActivityMonitorTargetWithNumberOfStationsInGroup(null, psSite, psSiteGroup, meter);
						// Passes cap as the consumer for every station the search returns.
						psSite.getStations(PsSiteSearchKey.ALL, null, false, false, -1, cap);
						
					}else if(objectToCompute.scope == ScopeOfStationsComputed.stationgroup) {
						buildComment(year, objectToCompute, userComment, jb.getParameter());
						cap = new _CalcAADTForStationsWithNoDataAndPublish(year, MAX_YEARS, jb.getParameter(), estimator, filterByDataType, ps, psSiteGroup, shouldAudit, meter);
						updateActivityMonitorTargetWithNumberOfStationsInGroup(objectToCompute.ID, psSite, psSiteGroup, meter);
						psSite.getStations(PsSiteSearchKey.BY_STATIONGROUP, objectToCompute.ID, false, false, -1, cap);
					}
					
				}else if(estimator == ADTFactory.EST_METHOD.INTERPOLATE_CLASS) {
					if(objectToCompute.scope == ScopeOfStationsComputed.all) {
						jb.getParameter().set(year, "STATEWIDE");
						cap = new _CalcClassDataForStationsWithNoDataAndPublish(year, jb.getParameter(), estimator, filterByDataType, ps, psSiteGroup, shouldAudit, meter);
						updateActivityMonitorTargetWithNumberOfStationsInGroup(null, psSite, psSiteGroup, meter);
						psSite.getStations(PsSiteSearchKey.ALL, null, false, false, -1, cap);
					}else if(objectToCompute.scope == ScopeOfStationsComputed.stationgroup) {
						buildComment(year, objectToCompute, userComment, jb.getParameter());
						cap = new _CalcClassDataForStationsWithNoDataAndPublish(year, jb.getParameter(), estimator, filterByDataType, ps, psSiteGroup, shouldAudit, meter);
						updateActivityMonitorTargetWithNumberOfStationsInGroup(objectToCompute.ID, psSite, psSiteGroup, meter);
						psSite.getStations(PsSiteSearchKey.BY_STATIONGROUP, objectToCompute.ID, false, false, -1, cap);
					}
					
				}else if(estimator == ADTFactory.EST_METHOD.AUST_WIM) {
					// The ID is null only in the statewide scope, so that scope is rejected here
					// with the "_sitegroup" key.
					if(objectToCompute.ID == null) {
						ThrowException.assertStringFailed("_sitegroup");
					}
					buildComment(year, objectToCompute, userComment, jb.getParameter());
					cap = new _CalcAustWIMAndPublish(year, TF_ALLVOL, TF_ALLCLASS, jb.getParameter(), estimator, filterByDataType, ps, psSiteGroup, shouldAudit, meter);
					// A single station bypasses the search: the target is set to 1 and the station
					// is pushed straight into doFilter.
					if(objectToCompute.scope == ScopeOfStationsComputed.station) {
						meter.action("Stations to process", 1L);
						meter.setProgressTarget(1L);
						TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, objectToCompute.ID, true);
						cap.doFilter(station);
					}else {
						updateActivityMonitorTargetWithNumberOfStationsInGroup(objectToCompute.ID, psSite, psSiteGroup, meter);
						psSite.getStations(PsSiteSearchKey.BY_STATIONGROUP, objectToCompute.ID, true, true, -1, cap); 
					}

				}else {
				
					// As with AUST_WIM, the statewide scope is rejected by requiring an ID.
					if(objectToCompute.ID == null) {
						ThrowException.assertStringFailed("_sitegroup");
					}
					
					buildComment(year, objectToCompute, userComment, jb.getParameter());
					
					// Peak-hour factoring for short-term stations is a per-year rule read here and
					// fixed for the whole run.
					boolean usePeakHourFactoringForShortTerm  = super.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(year).usePeakHourFactoringForShortTerm;
					
					// This calculator receives the whole PsFactory plus the action's
					// publishedResults list, into which it appends per-station results.
					cap = new _CalcStationsWithDataAndPublish(year, filterByDataType, TF_ALLVOL, TF_ALLCLASS, estimator, aadtAlgorithm, jb.getParameter(), super.getWimnetService().getPs(), shouldAudit, whatToDoWithIncompleteData, minimumRequiredDays, usePeakHourFactoringForShortTerm, publishedResults, shouldPublish, meter);
					
					if(objectToCompute.scope == ScopeOfStationsComputed.stationgroup) {
						updateActivityMonitorTargetWithNumberOfStationsInGroup(objectToCompute.ID, psSite, psSiteGroup, meter);
						psSite.getStations(PsSiteSearchKey.BY_STATIONGROUP, objectToCompute.ID, true, true, -1, cap);
						
					}else if(objectToCompute.scope == ScopeOfStationsComputed.station) {
						meter.action("Stations to process", 1L);
						meter.setProgressTarget(1L);
						TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, objectToCompute.ID, true);
						cap.doFilter(station);
					}
				
				}

			}finally {
				// Runs even when station processing throws; cap is null when no branch built a
				// calculator.
				if(cap != null) cap.close();
			}
			
			// The counts are read after close, from the counters that doFilter keeps for each
			// station.
			meter.action("Published stations", Integer.toString(cap.countPublished()));
			if(cap.countErrors() > 0) meter.action("Errors encountered", Integer.toString(cap.countErrors()));
			
		}else {
			ThrowWimnetException.versionNotSupported("Publications Schema", "" + ps.schemaVersion(), "2");
		}
		
	}
	
	/**
	 * Sets the meter's action and progress target to the number of stations to process: all sites
	 * when stationGroup is null, otherwise that group's member count; the count is also returned.
	 */
	private int updateActivityMonitorTargetWithNumberOfStationsInGroup(String stationGroup, PsSite psSite, PsSiteGroup psSiteGroup, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		if(stationGroup == null) {
			result = psSite.numberOfSites(null, null);
		}else {
			result = psSiteGroup.getNumberOfStationsInGroup(stationGroup);
		}
		meter.action("Stations to process", result);
		meter.setProgressTarget(result);
		return result;
	}
	
	/**
	 * Thrown by doFilter for archived stations so they follow the normal error path and end up in
	 * the error group with the message "Station is archived".
	 */
	public static class StationIsArchivedException extends Exception {
		private static final long serialVersionUID = 1L;
		@Override
		public String getMessage() {
			return "Station is archived";
		}
	 }

	/**
	 * Base for every calculator. The constructor starts an overwriting publication job. doFilter
	 * wraps handleStation with auditing and error capture for each station, and doClose runs
	 * onCalcClose, closes the job and then groups the failed stations.
	 */
	static abstract class _CalcStationsAndPublish extends VehicleFilter {
		
		/**
		 * The service is fetched from the static web helper rather than passed in, so calculators
		 * need that helper to be set up.
		 */
		protected WimnetServiceImpl getWimnetService() { return WimnetWebHelper.getWimnetService(); }
		
		private final int year;

		protected final User user;
		
		/**
		 * Advanced once per station in doFilter, whether the station succeeded or failed.
		 */
		protected final WimnetProgressMeter.MeterCounter meter;
		
		/**
		 * Filter of the publication job started in the constructor; results reach the job through
		 * its consumeOther and it is closed in doClose.
		 */
		private final VehicleFilter pubJobFilter;

		/**
		 * errorStations and errorMessages are parallel: index e in both describes the same
		 * failure, which doClose relies on when pairing them.
		 */
		private final List<Integer> errorStations = new ArrayList<Integer>();
		private final List<Exception> errorMessages = new ArrayList<Exception>();
		
		protected final ADTFactory.EST_METHOD methodOfComputing;
		private PsSiteGroup psSiteGroup;
		
		private final PublicationJob.PublicationJobParameter comment;
		
		private int howManyPublished = 0;
		
		protected AnnualStatsAuditor auditor;

		/**
		 * Always equal to errorStations.size(), because error() is the only place that updates
		 * either.
		 */
		private int errors;
		
		protected _CalcStationsAndPublish(
				int year,
				PublicationJob.PublicationJobParameter comment,
				ADTFactory.EST_METHOD methodOfComputation,
				FilterByDataType filterByDataType,
				PsPublications psPubs,
				PsSiteGroup psSiteGroup,
				boolean shouldAudit,
				WimnetProgressMeter meter) throws Exception {
			
			// The acting user comes from the meter, not from the request.
			this.user = meter.getUser();
			this.meter = meter.createCounter(10);
			
			this.year = year;
			this.comment = comment;
			
			this.psSiteGroup = psSiteGroup;
			
			// Existing records are overwritten, and the job description is the comment text, so
			// the comment must be filled before this constructor runs.
			this.pubJobFilter = psPubs.startJob(this.user, null, getJobOperationType(), comment.toString(), InsertTreatmentOfExisting.overwrite).getFilter();
			
			this.methodOfComputing = methodOfComputation;
			
			// Without auditing the auditor gets a null file but is still created, because doFilter
			// and doClose call it unconditionally.
			File auditFile = null;
			if(shouldAudit) {
				auditFile = getWimnetService().getConfiguration().getAnnualStatsJobLogFile(this.pubJobFilter.getDescription());
			}
			auditor = new AnnualStatsAuditor(auditFile, this.methodOfComputing, filterByDataType);

		}
		
		protected abstract String getJobOperationType();

		@Override
		public final boolean doFilterOther(Object v) throws Exception {
			return doFilter((TrafficMonitoringStation) v);
		}

		/**
		 * Returns true for every station so the stream keeps going; any exception, including the
		 * archived check, is recorded through error() rather than thrown.
		 */
		public final boolean doFilter(TrafficMonitoringStation station) throws Exception {
			auditor.processStationStart(station);
			try {
				
				if(station.archived()) {
					throw new StationIsArchivedException();
				}
				
				HandleStationResult didPublish = handleStation(station, this.year, this.pubJobFilter);
				// Only results with didPublish set increase the published count; the auditor
				// receives the result either way.
				if(didPublish.didPublish) {
					this.howManyPublished++;
				}
				auditor.processStationEnd(station, didPublish);
			}catch(Exception ex) {
				error(station, ex, this.meter);
			} 
			
			this.meter.add();
			return true;
		} 
		
		protected abstract HandleStationResult handleStation(TrafficMonitoringStation station, int yearEnding, VehicleFilter pubJobFilter) throws Exception;
		
		protected abstract long[] onCalcClose(VehicleFilter publishResultInto, WimnetProgressMeter.MeterCounter m) throws Exception;
		
		/**
		 * Records the failure in the audit file, the counters and the parallel lists, then reports
		 * it on the shared meter under the station's client id.
		 */
		private void error(TrafficMonitoringStation station, Exception ex, WimnetProgressMeter.MeterCounter m) {
			auditor.error(station, ex);
			this.errors++;
			this.errorStations.add(station.getId());
			this.errorMessages.add(ex);
			m.getMeter().error(station.getClientID(), ex);
		}
		
		public int countPublished() { return this.howManyPublished; }
		
		public int countErrors() { return this.errors; }
		
		public int getYear() { return this.year; }
		
		@Override
		protected final void doClose() throws Exception {
			Exception calcCloseError = null;
			try {
				onCalcClose(this.pubJobFilter, meter);
			}catch(Exception ex) {
				calcCloseError = ex;
			}
			try {
				this.pubJobFilter.close();
				
				// With no failed stations, no group is created; the finally block still closes the
				// auditor and rethrows any held error.
				if(this.errorStations.size() == 0) {
					return;
				}
				
				// The error group is named from the upper-cased comment, with category cmper, for
				// this year and user.
				SiteGroup errorGroup = getWimnetService().getNewStationGroup().doProcessNoPolygon(
						null, comment.toUpperCase(), StationGroupCategory.cmper, year, true, user, null
				);
				
				PsSiteGroup.StationStationGroupAssignment ssg = this.psSiteGroup.newBulkAssignment(this.user, true, false);
				try {
					for(int e = 0; e < this.errorStations.size(); e++) {
						Integer i = this.errorStations.get(e);
						Exception ex = this.errorMessages.get(e);
						try {
							// Each station is added with its converted error text; a failure for
							// one station is ignored so the rest are still assigned.
							ssg.addStationToGroup(i.intValue(), errorGroup.getName(), convertErrorToMessage(ex));
								
						}catch(Exception q) { /* ign */ }
					}
				}finally {
					// The bulk assignment is closed even if adding stations throws.
					ssg.close();
				}
			
			}finally {
				auditor.close();
				if(calcCloseError != null) {
					throw calcCloseError;
				}
			}
		}
		
		/**
		 * WimnetException supplies its compact form; any other exception yields getMessage(),
		 * which can be null.
		 */
		private String convertErrorToMessage(Exception ex) {
			if(ex instanceof WimnetException) {
				WimnetException we = (WimnetException)ex;
				return we.toCompactString();
			}
			
			return ex.getMessage();
		}
		
		@Override
		public final String toString() {
			return getJobOperationType();
		}
	} // abstract

	/**
	 * Carries the exported raw data, the year's computation rules and the volume and class time
	 * filters; getGCRawDataTallies fills rtd, while getGCRawDataPVR_DontLoad fills tempFile
	 * instead.
	 */
	public static class RawTrafficDataPlusTFsAndRules {
		public RawTrafficData rtd;
		public File tempFile;
		public AnnualStationStatisticsYearHistory.AnnualProcessRules yearMonthOfComputation;
		PsGCExport.RawTrafficDataPlusTimeFilterGroup tf_Vol;
		PsGCExport.RawTrafficDataPlusTimeFilterGroup tf_Class; 
	}	
	
	/**
	 * Computes statistics from each station's own data. Every logging position is run through the
	 * twin-profile report, combined at site level with design-hour class mixes, converted into
	 * StoredResults and appended to the shared list.
	 */
	public static class _CalcStationsWithDataAndPublish extends _CalcStationsAndPublish {
		
		private String TF_ALLVOL;
		private String TF_ALLCLASS;
		/**
		 * The report and the conversion command are created once per calculator and reused for
		 * every station.
		 */
		private _AADTTwinProfileReport report = new _AADTTwinProfileReport();
		private _PublishAnnualStatistics cmd = new _PublishAnnualStatistics();
		/**
		 * Looks up the year's factor sets per station; used only by the TWOPROFILES path.
		 */
		private final StationFactorFinder sff;
		private PerformanceTimer timer;
		private FilterByDataType filterByDataType;
		
		/**
		 * Four decimal places, for example an ACF of 2.5 prints as "2.5000".
		 */
		private final DecimalFormat df4 = new DecimalFormat("0.0000");

		private final StatisticsCalculator.IncompleteDataResolution whatToDo;
		
		private final int minimumRequiredDays;
		
		private final boolean usePeakHourFactoringForShortTerm;
		
		private final AADT_Algorithm aadtAlgorithm;

		/**
		 * The owning action's list, shared so its getResults can return what this calculator
		 * produced.
		 */
		private final ArrayList<_PublishAnnualStatistics.StoredResults> publishedResults;

		private final boolean shouldPublish;
		
		public _CalcStationsWithDataAndPublish(
				int year, 
				FilterByDataType filterByDataType, 
				String TF_ALLVOL, 
				String TF_ALLCLASS,
				ADTFactory.EST_METHOD methodOfComputation,
				AADT_Algorithm aadtAlgorithm,
				PublicationJob.PublicationJobParameter comment,
				PsFactory ps,
				boolean shouldAudit,
				StatisticsCalculator.IncompleteDataResolution whatToDo,
				int minimumRequiredDays,
				boolean usePeakHourFactoringForShortTerm,
				ArrayList<_PublishAnnualStatistics.StoredResults> publishedResults,
				boolean shouldPublish,
				WimnetProgressMeter meter) throws Exception {
			
			super(year, comment, methodOfComputation, filterByDataType, ps.getPsPublications(), ps.getPsSitegroup(), shouldAudit, meter);
			
			this.minimumRequiredDays = minimumRequiredDays;
		
			this.aadtAlgorithm = aadtAlgorithm;
			
			this.sff = new StationFactorFinder(ps, year);
			
			this.TF_ALLVOL = TF_ALLVOL;
			this.TF_ALLCLASS = TF_ALLCLASS;
			
			this.whatToDo = whatToDo;
			
			this.filterByDataType = filterByDataType;
 
			this.usePeakHourFactoringForShortTerm = usePeakHourFactoringForShortTerm;
			
			this.timer = new PerformanceTimer(this);
			
			this.publishedResults = publishedResults;
			
			this.shouldPublish = shouldPublish;
			
		}
		
		@Override
		protected String getJobOperationType() { return PublicationJob.PubJobOperationType.standardvolumes.getId(); }
		
		/**
		 * Builds the audit text for a station. Example: 120 hours, rfc 3, class factors with ACF
		 * 2.5 and no overrides gives "hrs=120;rfc=3;acf=2.5000;;". With class info overwritten it
		 * gives "hrs=120;rfc=3;acf=2.5000;class=included;", and with no factor set it gives
		 * "hrs=120;rfc=3;;;".
		 */
		private String toACFFactorString(TrafficFactorSet tpf, int rfc, int month, int hoursCounted, boolean overwroteStationACF, boolean overwroteStationClassInfo) {
			StringBuilder result = new StringBuilder();
			result.append("hrs=");
			result.append(hoursCounted);
			result.append(";rfc=");
			result.append(rfc);
			result.append(';');
			if(tpf != null && tpf.hasClassFactors()) {
				double acf = tpf.getClassFactors(rfc, month).getACF().getAxlesPerVehicle();
				result.append("acf=");
				// When a report result overwrote the station ACF, the factor-table value is
				// replaced by IGNORED in the audit text.
				if(!overwroteStationACF) {
					result.append(df4.format(acf));
				}else {
					result.append("IGNORED");
				}
			}
			result.append(';');
			if(overwroteStationClassInfo) {
				result.append("class=included;");
			}else {
				result.append(';');
			}
			
			return result.toString();
		}

		@Override
		protected HandleStationResult handleStation(TrafficMonitoringStation station, int yearEnding, VehicleFilter pubJobFilter) throws Exception {

			TrafficFactorSet tfs = null;

			if(this.methodOfComputing == ADTFactory.EST_METHOD.SIMPLE) {
				
				// SIMPLE skips short-term stations, logging the reason to the audit file and
				// returning an unpublished result.
				if(station.isShortTermMonitoring()) {
					auditor.log(true, station.getClientID(), "filter_countertype", "short");
					return new HandleStationResult(false);
				}
				
				if(this.filterByDataType.isAllowed(station) == false) {
					auditor.log(true, station.getClientID(), "filter_counterdata", this.filterByDataType.getDescription());
					return new HandleStationResult(false);
				}
				
			}else if(this.methodOfComputing == ADTFactory.EST_METHOD.TWOPROFILES){
				
				// TWOPROFILES does the opposite, skipping continuous stations, since it relies on
				// factor sets for the rest.
				if(station.isContinuousMonitoring()) {
					auditor.log(true, station.getClientID(), "filter_countertype", "csc");
					return new HandleStationResult(false);
				}
				
				if(this.filterByDataType.isAllowed(station) == false) {
					auditor.log(true, station.getClientID(), "filter_counterdata", this.filterByDataType.getDescription());
					return new HandleStationResult(false);
				}

				this.timer.startLap(station);
		
				// get appropriate K-Factors
				tfs = this.sff.getFactorsForAnnualStats(
						station.getId(), 
						station.getParentStationId()
						);
				
				this.timer.checkpoint(this, "got_factors");
				
				// Without seasonal or daily time factors the station cannot be profiled, and this
				// is reported as a missing volume profile.
				if(tfs.hasTimeFactors() != true) {
					ThrowWimnetException.volumeProfileNotFound("Seasonal/Daily");
				}
				
			}
			
			// get the GC Classifier used for the raw data
			VehicleClassifier vc = getWimnetService().getUDVCQuery().getClassifier(station.getVehicleClassifier());
			
			this.timer.checkpoint(this, "got_classifier" + (vc != null ? " " + vc.getName() : ""));
			
			// get the raw data minute records, apply all filters
			// place into AnnualTallyGrids for counting
			_AADTTwinProfileReport.VolumeAndClassTallyGrids vctg = getVolumeAndClassTallyGrids(
					station,
					yearEnding, 
					vc 
					);
			
			// One report result per logging position, indexed in the same order as
			// station.getPosition(i).
			AADTReportResult[] reportResults = new AADTReportResult[station.size()];
			
			int hoursCounted = 0;
			boolean overwroteStationClassInfo = false;
			boolean overwroteStationACF = false;
			
			for(int i = 0; i < station.size(); i++){
				LoggingPosition lp = station.getPosition(i); 
				// The tally grids are pointed at this position before each report call, so every
				// result reads only its own position's data.
				vctg.setLocID(lp.getId());

				// calculate the stats for this station location
				reportResults[i] = this.report.doOnePosition(getWimnetService(), vctg, tfs, lp, this.whatToDo, this.minimumRequiredDays, this.aadtAlgorithm);
				reportResults[i].setStreamId(lp.getId());

				// hoursCounted is the maximum across positions, not a sum; positions with 100 and
				// 240 hours give 240. The override flags are set if any single position set them.
				if(reportResults[i].getActualDataHours() > hoursCounted) hoursCounted = reportResults[i].getActualDataHours();
				if(reportResults[i].overwroteStationACF) overwroteStationACF = true;
				if(reportResults[i].overwroteStationClassInfo) overwroteStationClassInfo = true;
			}
			
			String factorRecordString = toACFFactorString(tfs, station.getRoadClassAsInt(), -1, hoursCounted, overwroteStationACF, overwroteStationClassInfo);
			if(factorRecordString != null){
				auditor.log(true, station.getClientID(), "stats", "" + factorRecordString + "");
			}
			
			this.timer.checkpoint(this, "calculated_stats");
			
			HandleStationResult result = new HandleStationResult(false);
			
			// A station with no counted hours in any position ends here: nothing is published and
			// nothing is added to publishedResults.
			if(hoursCounted == 0) {
				this.timer.finishLap(this);
				return result;
			}
		
			AADTReportResultSiteLevel sl = new AADTReportResultSiteLevel(this.usePeakHourFactoringForShortTerm);
			sl.setFromCache(station, reportResults);
			
			// Two design hours are evaluated, hour 1 and REPORT_PERM_DESIGN_HOUR; row idx of
			// higestHourClass holds the class mix for DESIGN_HOURS[idx].
			int[] DESIGN_HOURS = {1, _PublishAnnualStatistics.REPORT_PERM_DESIGN_HOUR};
			
			sl.higestHourClass = new int[DESIGN_HOURS.length][0];
			
			for(int idx = 0; idx < DESIGN_HOURS.length; idx++) {
				
				final int DESIGN_HOUR = DESIGN_HOURS[idx];

				AnnualTallyGridRecord peakHourRec = sl.hour(DESIGN_HOUR).Design_Hour;
				// With factors and peak-hour factoring, every design hour's K factor is replaced
				// by a DHV value computed from hour 1's day of year and hour 1's unfactored K
				// factor.
				if(tfs != null && this.usePeakHourFactoringForShortTerm){
					PeakHourFactoringProcess c = new PeakHourFactoringProcess(getWimnetService(), super.getYear());
					
					int k30Day = sl.hour(1).Design_Hour.dayOfYear; // ie day of 1st occurrence
					double k30UnfactoredValue = sl.hour(1).K_Factor;
									
					double newValue = c.getDHVValue(station.getId(), k30Day, k30UnfactoredValue);
					sl.hour(DESIGN_HOUR).K_Factor = newValue;
				}
				
				// For the permanent design hour under factoring, the class mix is taken at hour
				// 1's peak record and each class count is converted to a DHV volume on that same
				// day, then rounded to an int.
				if(DESIGN_HOUR == _PublishAnnualStatistics.REPORT_PERM_DESIGN_HOUR && tfs != null && this.usePeakHourFactoringForShortTerm) {
					PeakHourFactoringProcess c = new PeakHourFactoringProcess(getWimnetService(), super.getYear());
					
					peakHourRec = sl.hour(1).Design_Hour; 
										
					int[] classMix = findClassMixForHour(station.getLoggingPositions().toArray(), peakHourRec);
					
					for(int classId = 0; classId < classMix.length; classId++){
						
						int k30Day = sl.hour(1).Design_Hour.dayOfYear; // ie day of 1st occurrence
						classMix[classId] = (int)Math.round(c.getDHVValue(station.getId(), k30Day, classMix[classId]));		// get DATE(K30),CLASS => DHV volume
					}
					
					sl.higestHourClass[idx] = classMix;
					
				}else {
					// Otherwise the class mix is summed at the design hour's own peak record.
					sl.higestHourClass[idx] = findClassMixForHour(station.getLoggingPositions().toArray(), peakHourRec);					
				}
				
				this.timer.checkpoint(this, "got_peakhour");
			}
				
			// shouldPublish, the user and the job filter are handed to convertNew together with
			// every position's results.
			_PublishAnnualStatistics.StoredResults results = cmd.convertNew(reportResults, sl, station, vc, yearEnding, this.shouldPublish, this.user, pubJobFilter);
			
			this.timer.finishLap(this);
			
			// didPublish becomes true only when an AADT publication was produced; the stored
			// results are appended either way.
			if(results.PUB_AADT != null) {
				result.setPublished(PublishedTrafficStatistic.aadt.name(), results.PUB_AADT.getOverallValue());
			}
			
			publishedResults.add( results );
			
			return result;
		}
		
		/**
		 * Exports the station's whole computation year, from the rules' start calendar to the end
		 * date, as complete-hour tallies in metric units without IVR fields. Only the volume time
		 * filter is applied to the export; the class filter is returned for the tally grids.
		 */
		public static RawTrafficDataPlusTFsAndRules getGCRawDataTallies(WimnetServiceImpl svc, TrafficMonitoringStation station, int yearEnding, String TF_ALLVOL, String TF_ALLCLASS, WimnetProgressMeter meter) throws Exception {
			
			RawTrafficDataPlusTFsAndRules result = new RawTrafficDataPlusTFsAndRules();
			
			result.yearMonthOfComputation = svc.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(yearEnding);
			
			result.tf_Vol = svc.getPs().getGCExport().getStationLevelTimeFilter(station, TF_ALLVOL, yearEnding, -1);
			result.tf_Class = svc.getPs().getGCExport().getStationLevelTimeFilter(station, TF_ALLCLASS, yearEnding, -1);
			
				boolean addDirectionDescriptions = false;
				final Configuration.Tally_options includeTallies = Configuration.Tally_options.completehours;
				final Configuration.IVRIncludedFieldSelection noPVR = svc.getConfiguration().noIVR();
				final UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric;
			
			result.rtd = svc.getPs().getGCExport().get(station, result.yearMonthOfComputation.getStartCalendar().getTimeInMillis(), result.yearMonthOfComputation.getEndDate(), 
					addDirectionDescriptions, includeTallies, noPVR, units, result.tf_Vol.tfg, meter);
			
			return result;
		}

		/**
		 * Exports individual vehicle records, with tagged records removed, into a temporary text
		 * file instead of memory, covering either one month or the whole computation year.
		 */
		public static RawTrafficDataPlusTFsAndRules getGCRawDataPVR_DontLoad(WimnetServiceImpl svc, TrafficMonitoringStation station, int yearEnding, 
				int monthJanEq0, String TF_ALLVOL, String TF_ALLCLASS, boolean addAxles, WimnetProgressMeter meter) throws Exception {
		
			RawTrafficDataPlusTFsAndRules result = new RawTrafficDataPlusTFsAndRules();
			
			result.yearMonthOfComputation = svc.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(yearEnding);
		
			result.tf_Vol = svc.getPs().getGCExport().getStationLevelTimeFilter(station, TF_ALLVOL, yearEnding, monthJanEq0);
			result.tf_Class = svc.getPs().getGCExport().getStationLevelTimeFilter(station, TF_ALLCLASS, yearEnding, monthJanEq0);
			
			boolean addDirectionDescriptions = false;
			final Configuration.Tally_options includeTallies = Configuration.Tally_options.none;
			final Configuration.IVRIncludedFieldSelection ivr = svc.getConfiguration().getIVRForWIMQC(addAxles);
			ivr.removeTaggedRecords = true;
			final UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric;
			
			long start = 0, end = 0;
			// With a month index, the window runs from that month's start to the next month's
			// start; for example index 11 spans the last month, and GregorianCalendar.add rolls
			// into the following year. Any negative index uses the full rules window.
			if(monthJanEq0 > -1){
				GregorianCalendar c = result.yearMonthOfComputation.getMonth(monthJanEq0);
				start = c.getTimeInMillis();
				c.add(GregorianCalendar.MONTH, 1);
				end = c.getTimeInMillis();
			}else{
				start = result.yearMonthOfComputation.getStartCalendar().getTimeInMillis();
				end = result.yearMonthOfComputation.getEndDate();
			}

			// The file name combines client id, start date and the service's uniqueId value.
			RawTrafficDataFilename rtdfn = new RawTrafficDataFilename();
			rtdfn.setStationID(station.getClientID());
			rtdfn.setStartDate(RawFmtUtils.newGregorianCalendar(start));
			rtdfn.fileID = svc.uniqueId();
			
			// The file is placed in the configured temp directory and is not deleted here; the
			// caller owns it through result.tempFile.
			result.tempFile = new File(svc.getConfiguration().getTempDir(), rtdfn.toString());
			
			RawTrafficDataFileDecoderCallback encoder = RawTrafficDataFileTXTEncoder.newEncoder(result.tempFile);
			// The encoder is closed in finally so the file is flushed and released even when the
			// export fails.
			try{
				svc.getPs().getGCExport().get(station, start, end, 
					addDirectionDescriptions, includeTallies, ivr, units, result.tf_Vol.tfg, meter, encoder);
			}finally{
				encoder.close();
			}
			
			return result;
		}	
		
		/**
		 * Loads the year's tallies with this calculator's time filters and wraps them, with the
		 * rules, station and classifier, into tally grids for the report.
		 */
		public _AADTTwinProfileReport.VolumeAndClassTallyGrids getVolumeAndClassTallyGrids(
				TrafficMonitoringStation station, 
				int yearEnding, 
				VehicleClassifier vc
				) throws Exception {
			
			RawTrafficDataPlusTFsAndRules data = getGCRawDataTallies(getWimnetService(), station, yearEnding, TF_ALLVOL, TF_ALLCLASS, this.meter.getMeter());
			
			return new _AADTTwinProfileReport.VolumeAndClassTallyGrids(data.rtd, data.yearMonthOfComputation, station, vc, data.tf_Vol.data, data.tf_Class.data);
		}
		
		/**
		 * No deferred publishing; the timer's checkpoint times are returned.
		 */
		@Override
		protected long[] onCalcClose(VehicleFilter publishResultInto, WimnetProgressMeter.MeterCounter m) throws Exception {
			return this.timer.checkPointTimes;
		}

		/**
		 * Sums class counts 0 to 19 over every logging position for the exact year, month, day and
		 * hour of the peak record. For example, class 3 counts of 40 and 55 at two positions give
		 * result[3] = 95.
		 */
		private int[] findClassMixForHour(int[] locIds, AnnualTallyGridRecord peakHour) throws Exception {
			
			int[] result = new int[20];
			
			for(int i = 0; i < locIds.length; i++){
				WimnetTally[] oneHour = getWimnetService().getPs().getPsVehicleTallies().getTallyByDate(locIds[i], peakHour.year, peakHour.month, peakHour.dayOfMonth, peakHour.hour);
				for(int t = 0; t < oneHour.length; t++){
					WimnetTally tally = oneHour[t];
					// Sub-period tallies are skipped so only full-hour tallies contribute and a
					// partial hour is not counted alongside its full hour.
					if(tally.isSubPeriod() == true) continue; // deal with full hours only
					// would be better with a method to access all classes in a tally
					for(int vehClass = 0; vehClass < result.length; vehClass++){
						result[vehClass] += tally.getVehClassCount(vehClass);
					}
				}
			}
			
			return result;
		}
		
	}
	
	/**
	 * Estimates AADT for stations without a count by growing their latest published AADT.
	 * handleStation only registers stations in the cache; all estimation and publishing happens in
	 * onCalcClose once every station is known.
	 */
	public static class _CalcAADTForStationsWithNoDataAndPublish extends _CalcStationsAndPublish {
		
		/**
		 * The constructor always replaces this with the configured maximum.
		 */
		private int MAX_YEARS = 3; // default
		
		private StationFactorFinder growthProfiles;

		private PsPublications psPubs;
		
		private final _AnnualStatCache cache;
		
		public _CalcAADTForStationsWithNoDataAndPublish(
				int year, 
				int maxYears, 
				PublicationJob.PublicationJobParameter comment,
				ADTFactory.EST_METHOD methodOfComputation, 
				FilterByDataType filterByDataType,
				PsPublications psPubs,
				PsSiteGroup psSiteGroup,
				boolean shouldAudit,
				WimnetProgressMeter meter) throws Exception {
			
			super(year, comment, methodOfComputation, filterByDataType, psPubs, psSiteGroup, shouldAudit, meter);
			
			this.psPubs = psPubs;
			
			this.growthProfiles = new StationFactorFinder( getWimnetService().getPs() ,year);
			
			MAX_YEARS = maxYears; 

			// Per-station progress updates are kept out of the meter history for this long-running
			// pass.
			meter.setAddProgressUpdatesToHistory(false);
			
			this.cache = new _AnnualStatCache(growthProfiles);
			
			// Growth needs at least one annual factor table for the year; otherwise construction
			// fails.
			if(growthProfiles.numberOfFactorTables(EstimationProfile.FactorType.Annual) == 0) {
				throw new Exception("No growth factors for " + year);
			}
		}
		
		@Override
		protected String getJobOperationType() { 
			return PublicationJob.PubJobOperationType.standardvolumes.getId(); 
		}

		@Override
		protected long[] onCalcClose(VehicleFilter publishResultInto, WimnetProgressMeter.MeterCounter meter)
				throws Exception {
			
			meter.getMeter().action("Getting latest publications", super.getYear());
			auditor.activity(false, "Getting latest publications " + super.getYear(), true);
			meter.reset();
			
			this.cache.meter = meter;
			
			// year + 1 is passed as the bound, for example 2021 when computing 2020.
			int priorToYear = super.getYear() + 1;	
			meter.getMeter().action("Selecting volume data prior to", priorToYear);
			this.psPubs.getMostRecentPublication(priorToYear, "aadt", this.cache);
			
			auditor.activity(false, "Found matching publications " + this.cache.numberOfPublications(), true);
			
			this.growthProfiles.getGrowthFactors(this.cache.getStationsWithoutGrowthFactors(), this.cache);
			
			try {
				// A missing statewide factor is ignored; stations still lacking growth then keep
				// whatever state calculateCurrentAADT gives them.
				this.cache.assignRemainingGrowthFactors(this.growthProfiles.getStatewideGrowthFactor());
			}catch(Exception ex) {
				/* ign */
			}
			
			meter.getMeter().action("Computing new values", super.getYear());
			auditor.activity(false, "Computing new values " + super.getYear(), true);
			meter.reset();
			
			Iterator<_AnnualStationStat> it = this.cache.iterator();
			while(it.hasNext()) {
				_AnnualStationStat stat = it.next();
				
				stat.calculateCurrentAADT(getYear(), this.MAX_YEARS, this.cache);
				
				meter.add();
			}
			
			meter.getMeter().action("Publishing new values", this.cache.numberOfPublications());
			auditor.activity(false, "Publishing new values: " + this.cache.numberOfPublications(), true);
			meter.reset();
			
			meter.setProgressTarget(this.cache.size());
			
			it = this.cache.iterator();
			int countOfPublished = 0;
			while(it.hasNext()) {
				_AnnualStationStat stat = it.next();
				
				// Publishes only an error-free computed AADT that is newer than the latest one;
				// for 2020, a latest AADT from 2018 is published, while one from 2020 is left as
				// it is.
				boolean shouldPublish = stat.hasAADT() && stat.hasError() == false && getYear() > stat.getYearOfRecentAADT();
				
				if(shouldPublish == true) {
					AnnualPublicationStationRecord rec  = new AnnualPublicationStationRecord(stat.toAADTSummaryRec(getYear(), "aadt"));
					publishResultInto.consumeOther(rec);
					countOfPublished++;
					
					// A section-length record, when the station has one, is written as a second
					// record after the AADT record.
					AnnualPublicationLaneRecord sectionLengthRec =  stat.toSectionLengthSummaryRec(getYear());
					if(sectionLengthRec != null) {
						rec  = new AnnualPublicationStationRecord(sectionLengthRec);
						publishResultInto.consumeOther(rec);
					}
					
					stat.published();
					// rec at this point is the section-length record when one was written,
					// otherwise the AADT record.
					auditor.logPublication(rec);
				}else {
					auditor.dontProcessStat(stat);
				}
			
				meter.add();
			}
			
			meter.getMeter().action("Published", countOfPublished);
			auditor.activity(false, "", true);
			
			// For Audit
			auditor.printHeader("Time (Msecs),Station Id,RFC,Published_or_Not,LATEST AADT,LATEST AADT YEAR,Growth,NEW AADT,Accuracy,Error,Error Param");
			it = this.cache.iterator();
			while(it.hasNext()) {
				_AnnualStationStat stat = it.next();
				auditor.activity(stat.stationId, stat.toString(), false);
			}
			
			return null;
		}

		@Override
		protected HandleStationResult handleStation(TrafficMonitoringStation station,
				int year, 
				VehicleFilter publishResultInto
				) throws Exception {
			
			// Registering the station in the cache is the only work done per station; its values
			// are computed later in onCalcClose.
			_AnnualStationStat stat = this.cache.addNewStation(station);
			if(stat.hasError()) {
				auditor.error(stat);
			}
			
			HandleStationResult result = new HandleStationResult(false);
			result.setPublished(PublishedTrafficStatistic.aadt.name(), stat.AADT.Current);
			// setPublished forces didPublish to true, so it is overwritten here and counts only
			// stations added without error.
			result.didPublish = !stat.hasError();
			return result;
		}
	}	
	
	/**
	 * Prepares class-data estimates for stations without data. Stations are registered in
	 * handleStation, and onCalcClose loads the latest aadtt publications plus the matching aadt
	 * for each station into one shared cache. It publishes nothing.
	 */
	private static class _CalcClassDataForStationsWithNoDataAndPublish extends _CalcStationsAndPublish {
		
		private final PsPublications psPubs;
	
		private final _AnnualStatCache cache;
		
		public _CalcClassDataForStationsWithNoDataAndPublish(
				int year, 
				PublicationJob.PublicationJobParameter comment,
				ADTFactory.EST_METHOD methodOfComputation, 
				FilterByDataType filter,
				PsPublications psPubs,
				PsSiteGroup psSiteGroup,
				boolean shouldAudit,
				WimnetProgressMeter meter) throws Exception {
			
			super(year, comment, methodOfComputation, filter, psPubs, psSiteGroup, shouldAudit, meter);
			
			this.psPubs = psPubs;
			
			// No growth profiles are given to the cache, because this path only reads existing
			// publications.
			this.cache = new _AnnualStatCache(null);
			
			meter.setAddProgressUpdatesToHistory(false);
			
		}

		@Override
		protected String getJobOperationType() { 
			return PublicationJob.PubJobOperationType.standardclasses.getId(); 
		}
		
		@Override
		protected HandleStationResult handleStation(TrafficMonitoringStation station, int year, VehicleFilter publishResultInto)
				throws Exception {
			
			_AnnualStationStat stat = this.cache.addNewStation(station);
			if(stat.hasError()) {
				auditor.error(stat);
			}
			
			HandleStationResult result = new HandleStationResult(false);
			result.setPublished(PublishedTrafficStatistic.aadt.name(), stat.AADT.Current);
			result.didPublish = !stat.hasError();
			return result;
		}

		@Override
		protected long[] onCalcClose(VehicleFilter publishResultInto, WimnetProgressMeter.MeterCounter m)
				throws Exception {
			
			// meter here is the base class counter, the same object doClose passes in as m.
			meter.getMeter().action("Getting latest publications", super.getYear());
			auditor.activity(false, "Getting latest publications " + super.getYear(), true);
			meter.reset();
			
			this.cache.meter = meter;
			
			int priorToYear = super.getYear() + 1;	
			meter.getMeter().action("Selecting truck data prior to", priorToYear);
			// we also need to store the latest volume data into the cache. we use the same cache for both vol and truck, 
			// but use different publication fields. so, for now, we select all fields with getPublication
			this.psPubs.getMostRecentPublication(priorToYear, "aadtt", this.cache ); 
			
			Iterator<_AnnualStationStat> it = this.cache.iterator();
			while(it.hasNext()) {
				_AnnualStationStat truckStat = it.next();
				// Loads the aadt record from the same year as the station's latest aadtt; with
				// aadtt last published in 2018, the 2018 aadt is used, so both values refer to one
				// year.
				PublishedAnnualRecord rec = this.psPubs.getPublication(truckStat.stationId, truckStat.AADTT.YearOfRecent, new String[] { "aadt" }, false);
				try {
					// A missing aadt record is ignored and leaves that station's AADT unset.
					truckStat.AADT.set(rec.getStationRecord("aadt"));
				}catch(Exception ex) {
					// ign
				}
			}
			
			auditor.activity(false, "Found matching publications " + this.cache.numberOfPublications(), true);
			
			return null;
		}
		
	}
	
	/**
	 * Outcome of one station: whether it counts as published, plus the name and value of the
	 * statistic it reports.
	 */
	public static class HandleStationResult {
		public double statValue;
		public String statName;
		public boolean didPublish;
		private HandleStationResult(boolean didPub ) {
			this.didPublish = didPub;
		}
		/**
		 * Calling this marks the result as published; callers wanting otherwise must assign
		 * didPublish afterwards.
		 */
		public void setPublished(String name, double value) {
			this.didPublish = true;
			this.statName = name;
			this.statValue = value;
		}
	}
	
	/**
	 * Builds the Australian standard WIM monthly report for each monitored position of a station
	 * and publishes the combined record when any vehicles were seen.
	 */
	public static class _CalcAustWIMAndPublish extends _CalcStationsAndPublish {
		private String TF_ALLVOL;
		private String TF_ALLCLASS;
		public _CalcAustWIMAndPublish(
				int year, 
				String TF_ALLVOL, 
				String TF_ALLCLASS,							
				PublicationJob.PublicationJobParameter comment,
				ADTFactory.EST_METHOD methodOfComputation,
				FilterByDataType filter,
				PsPublications psPubs, 
				PsSiteGroup psSiteGroup, 
				boolean shouldAudit,
				WimnetProgressMeter meter) throws Exception {
			
			super(year, comment, methodOfComputation, filter, psPubs, psSiteGroup, shouldAudit, meter);
			
			this.TF_ALLVOL = TF_ALLVOL;
			this.TF_ALLCLASS = TF_ALLCLASS;
		}

		@Override
		protected String getJobOperationType() { 
			return PublicationJob.PubJobOperationType.austwimreport.getId(); 
		}

		@Override
		protected HandleStationResult handleStation(TrafficMonitoringStation station,
				int fromYear, 
				VehicleFilter publishResultInto
				) throws Exception {
			
			// These flags are declared with fixed values; the addToPublication call below passes
			// its own literals.
			boolean addMonths = true;
			boolean addVol = true;
			boolean addWIM = true;
			int vehicles = 0;
			PublishedAnnualRecord publication = new PublishedAnnualRecord(station.getClientID(), fromYear);
			
			int[] locids = station.getMonitoredPositions().toArray(); 
			
			_AustralianStandardWIMReportByMonth report = new _AustralianStandardWIMReportByMonth();
			for(int i = 0; i < locids.length; i++) {
					
				// Each position gets its own progress meter without history, completed in finally
				// so it is closed even when the report throws.
				WimnetProgressMeter meter = super.getWimnetService().newProgressMeter(this, super.user);
				meter.setAddProgressUpdatesToHistory(false);
				try {							
					AustralianStandardWIMReportMonthlyResult res = report.doReport(
							fromYear,
							station, 
							locids[i], 
							StandardGroupClassReport.MASS_UNITS.KILONEWTONS,
							null,
							meter);
								
					// Vehicles are summed across positions, and each position's results are added
					// to the same publication under its own position id.
					vehicles += res.getNumberOfVehicles();
					res.addToPublication(publication, locids[i],  true, true, true);
					
				}finally {
					meter.completed();
				}
			}
			
			HandleStationResult result = new HandleStationResult(false);
				
			// A station whose positions saw no vehicles produces no record and is not counted as
			// published.
			if(vehicles > 0) {
				publishResultInto.consumeOther(publication);
				result.didPublish = true;
				result.setPublished(PublishedTrafficStatistic.aadt.name(), publication.getOverallValue(PublishedTrafficStatistic.aadt.name()));
				return result;
			}
				
			return result;
		}

		@Override
		protected long[] onCalcClose(VehicleFilter publishResultInto, WimnetProgressMeter.MeterCounter meter) throws Exception {
			// Nothing is deferred; every record is written in handleStation.
			return null;
		}
	}
	
	/**
	 * Names must match request values exactly for valueOf; Lenient is the only one that changes
	 * how incomplete data is resolved.
	 */
	public static enum AADT_Algorithm {
		SELLERIO, FHWA2022, Lenient, shortterm, nocount;
	}
	
	/**
	 * Plain holder between the request reader and the processing overload; shouldPublish is the
	 * one field the request path fixes to true.
	 */
	public static class _PublishAnnualStatisticsDirectlyToDB_Params{
		public int yearEnding; 
		public int minimumRequiredDays; 
		public boolean shouldAudit; 
		public AADT_Algorithm aadtAlgorithm; 
		public FilterByDataType filterByDataType; 
		public String key_estimator; 
		public String sitegroup; 
		public String site; 
		public String tf_vol; 
		public String tf_class; 
		public String description; 
		public User user; 
		public WimnetProgressMeter meter; 
		public boolean shouldPublish;
	}
	
	/**
	 * What the run covers: one station, one station group, or every station.
	 */
	public static enum ScopeOfStationsComputed {
		station, stationgroup, all;
	}
	
	/**
	 * Turns the raw station id and group name into a scope and a single ID. A station id takes
	 * precedence: ("G1", "123") gives station 123, ("G1", "") gives group G1, and ("_", null)
	 * gives all with a null ID.
	 */
	public static class ObjectToCompute {
		
		/**
		 * Set once by the constructor; the main doProcess branches on it.
		 */
		public ScopeOfStationsComputed scope;
		/**
		 * Station id for the station scope, group name for the group scope, null for all.
		 */
		public final String ID;
		
		public ObjectToCompute(String stationGroupName, String stationID) {
			
			// an empty station id or a "_" group name means none was selected
			if(stationID != null && stationID.length() == 0) {
				stationID = null;
			}
			if(stationGroupName != null && stationGroupName.equals("_")) {
				stationGroupName = null;
			}

			if(stationID != null) {
				this.scope = ScopeOfStationsComputed.station;
				this.ID = stationID;
			}else if(stationGroupName != null) {
				this.scope = ScopeOfStationsComputed.stationgroup;
				this.ID = stationGroupName;
			}else {
				this.scope = ScopeOfStationsComputed.all;
				this.ID = null;
			}
		}
		
	}
	
}
