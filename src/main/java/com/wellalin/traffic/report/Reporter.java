/*
 * Keeps a registry that maps each report id to a report class, and runs requested reports against
 * a shared report cache. The constructor builds each built-in report once, only to read its id,
 * and stores its class. Every later run gets a fresh instance through getReport. All run paths go
 * through the private report method: it checks the id, handles user transactions, creates a cache
 * item, and runs the report either in the calling thread or in a ReportRunner. Callers then read
 * the item back from the cache, usually through waitForResult, which polls until the item is
 * complete or the wait runs out.
 */
package com.wellalin.traffic.report;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.caldelin.wim.culway.report.StandardCulwayReport;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.cache.ReportCache;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.impl._AADTSimpleSummaryReport;
import com.wellalin.traffic.report.impl._AASpeedReport;
import com.wellalin.traffic.report.impl._AATravelTimeReport;
import com.wellalin.traffic.report.impl._ADTHPub;
import com.wellalin.traffic.report.impl._ADTMPub;
import com.wellalin.traffic.report.impl._ADTWPub;
import com.wellalin.traffic.report.impl._AdHocReport;
import com.wellalin.traffic.report.impl._AnnotationsReport;
import com.wellalin.traffic.report.impl._AnnualCarbonEmissionStats;
import com.wellalin.traffic.report.impl._AnnualPublicationReport;
import com.wellalin.traffic.report.impl._AnnualPublicationsReport;
import com.wellalin.traffic.report.impl._AnnualRoadUsePub;
import com.wellalin.traffic.report.impl._AnnualRoadUseTrend;
import com.wellalin.traffic.report.impl._AnnualSiteStats;
import com.wellalin.traffic.report.impl._AnnualVolStats;
import com.wellalin.traffic.report.impl._AustralianStandardWIMReport;
import com.wellalin.traffic.report.impl._AustralianStandardWIMReportByMonth;
import com.wellalin.traffic.report.impl._AustroadsdgLoadSpectraReport;
import com.wellalin.traffic.report.impl._BlanketCountReport;
import com.wellalin.traffic.report.impl._CalendarEvents;
import com.wellalin.traffic.report.impl._ClassFactorGroupReport;
import com.wellalin.traffic.report.impl._ClassMixCSVReport;
import com.wellalin.traffic.report.impl._ClassMixDOWReport;
import com.wellalin.traffic.report.impl._ClassMixDailyReport;
import com.wellalin.traffic.report.impl._ClassMixMonthOfYearReport;
import com.wellalin.traffic.report.impl._ClassMixReport;
import com.wellalin.traffic.report.impl._ClassMixSplitHourlyReport;
import com.wellalin.traffic.report.impl._ClassMixSplitReport;
import com.wellalin.traffic.report.impl._ClassPub;
import com.wellalin.traffic.report.impl._DailyMassReport;
import com.wellalin.traffic.report.impl._DailyPerformanceReport;
import com.wellalin.traffic.report.impl._DailyPerformanceSummaryReport;
import com.wellalin.traffic.report.impl._DailySpeedingReport;
import com.wellalin.traffic.report.impl._DamageOverloadByClassReport;
import com.wellalin.traffic.report.impl._DamageOverloadReport;
import com.wellalin.traffic.report.impl._DataAvailabilityReport;
import com.wellalin.traffic.report.impl._DataExtentsSummary;
import com.wellalin.traffic.report.impl._DuplicateDataAtLocationReport;
import com.wellalin.traffic.report.impl._DuplicateDataReport;
import com.wellalin.traffic.report.impl._ExcessESAByClassReport;
import com.wellalin.traffic.report.impl._ExportDataBiDirReport;
import com.wellalin.traffic.report.impl._ExportDataReport;
import com.wellalin.traffic.report.impl._FHWA2002dgLoadSpectraReport;
import com.wellalin.traffic.report.impl._FactorGroupReport;
import com.wellalin.traffic.report.impl._FilteredHeadwayReport;
import com.wellalin.traffic.report.impl._GVMByPatternByYearReport;
import com.wellalin.traffic.report.impl._GapsDurationReport;
import com.wellalin.traffic.report.impl._GrowthFactorReport;
import com.wellalin.traffic.report.impl._HeadwayPub;
import com.wellalin.traffic.report.impl._HourlyFactorGroupReport;
import com.wellalin.traffic.report.impl._HourlyTallyReport;
import com.wellalin.traffic.report.impl._HourlyTallySplitReport;
import com.wellalin.traffic.report.impl._HurricaneEvacuation;
import com.wellalin.traffic.report.impl._IndividualVehicleListReport;
import com.wellalin.traffic.report.impl._KDFactorsPub;
import com.wellalin.traffic.report.impl._MassByMonth;
import com.wellalin.traffic.report.impl._MassSpeedReport;
import com.wellalin.traffic.report.impl._MassSpeedSplitReport;
import com.wellalin.traffic.report.impl._NullIndVehReport;
import com.wellalin.traffic.report.impl._OccupancyReport;
import com.wellalin.traffic.report.impl._OverloadTimeSeriesReport;
import com.wellalin.traffic.report.impl._PHVDHVFactorGroupReport;
import com.wellalin.traffic.report.impl._PatternVehicleReport;
import com.wellalin.traffic.report.impl._QualityOverview;
import com.wellalin.traffic.report.impl._QualityOverviewCheck;
import com.wellalin.traffic.report.impl._QualityOverviewMonth;
import com.wellalin.traffic.report.impl._RedLightInfringementReport;
import com.wellalin.traffic.report.impl._SiteDataPerformanceReport;
import com.wellalin.traffic.report.impl._SitesInfoReport;
import com.wellalin.traffic.report.impl._SpeedAnnualHourlyPub;
import com.wellalin.traffic.report.impl._SpeedHourlyStatsInMonth;
import com.wellalin.traffic.report.impl._SpeedMassReport;
import com.wellalin.traffic.report.impl._SpeedMassSplitReport;
import com.wellalin.traffic.report.impl._SpeedPub;
import com.wellalin.traffic.report.impl._SpeedStatisticsReport;
import com.wellalin.traffic.report.impl._SpeedingAnalysis;
import com.wellalin.traffic.report.impl._StationGroupComparisonReport;
import com.wellalin.traffic.report.impl._StationGroupListingForRegionReport;
import com.wellalin.traffic.report.impl._StationGroupMembershipByRegionReport;
import com.wellalin.traffic.report.impl._StationMaintenanceReport;
import com.wellalin.traffic.report.impl._SteerAxlesByHourReport;
import com.wellalin.traffic.report.impl._SteerAxlesReport;
import com.wellalin.traffic.report.impl._SurveyTrafficSummaryReport;
import com.wellalin.traffic.report.impl._TandemDriveAxlesReport;
import com.wellalin.traffic.report.impl._TriGroupSplitReport;
import com.wellalin.traffic.report.impl._TurningMovementReport;
import com.wellalin.traffic.report.impl._VKTPub;
import com.wellalin.traffic.report.impl._VehicleHighestWheelLoadReport;
import com.wellalin.traffic.report.impl._VehicleListReport;
import com.wellalin.traffic.report.impl._VehicleTailgatingReport;
import com.wellalin.traffic.report.impl._VolumeByHour;
import com.wellalin.traffic.report.impl._VolumeByHourSplit;
import com.wellalin.traffic.report.impl._VolumeDailyReport;
import com.wellalin.traffic.report.impl._VolumeRatioDailyReport;
import com.wellalin.traffic.report.impl._VolumeSplitDailyReport;
import com.wellalin.traffic.report.impl._WIMCountSummaryReport;
import com.wellalin.traffic.report.impl._WeightPub;
import com.wellalin.traffic.tagext.laf.PageDescriptor;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.sellerio.wimnet.report.VTRISEquivalencyFactorsReport;

public class Reporter {

    /**
     * Shared store of report results; every run creates its item here, and every caller reads its
     * result back through the returned key.
     */
    private ReportCache reportCache;
    /**
     * Maps report id to report class and is filled only through addReport. Classes rather than
     * instances are kept, so each run gets its own report object.
     */
    private HashMap<String,Class> reports;
    
    /**
     * Registers the built-in reports in a fixed order. When two reports give the same id, the one
     * registered later wins, because the map put replaces the earlier class. An exception while
     * constructing any directly created report propagates out of this constructor.
     */
    public Reporter(String cacheDir) throws Exception {
        reports=new HashMap<String,Class>();
        reportCache=new ReportCache(cacheDir);
        
        addReport(new _GVMByPatternByYearReport());
        addReport(new _PatternVehicleReport());
        addReport(new _GapsDurationReport());
        addReport(new _FHWA2002dgLoadSpectraReport());
		addReport(new _SpeedMassReport());
		addReport(new _SpeedMassSplitReport());
		addReport(new _SpeedStatisticsReport());
		addReport(new _MassSpeedReport());
		addReport(new _MassSpeedSplitReport());
        addReport(new _TriGroupSplitReport());
        addReport(new _SpeedingAnalysis());
        addReport(new _DamageOverloadReport());
        addReport(new _DamageOverloadByClassReport());
        addReport(new _ClassMixDOWReport());
        addReport(new _ClassMixDailyReport());
        addReport(new _ClassMixMonthOfYearReport());
        addReport(new _ClassMixReport());
        addReport(new _ClassMixSplitReport());
        addReport(new _ClassMixSplitHourlyReport());
        addReport(new _ClassMixCSVReport());
        addReport(new _VolumeDailyReport());
        addReport(new _VolumeSplitDailyReport());
        addReport(new _VolumeRatioDailyReport());
        addReport(new _VolumeByHour());
        addReport(new _VolumeByHourSplit());
        addReport(new _HourlyTallyReport());
        addReport(new _HourlyTallySplitReport());
        addReport(new _VehicleTailgatingReport());
        addReport(new _DataAvailabilityReport());
        addReport(new _DailySpeedingReport());
        addReport(new _DailyMassReport());
		addReport(new _IndividualVehicleListReport());
		addReport(new _VehicleListReport());
        addReport(new _VehicleHighestWheelLoadReport());
        addReport(new _NullIndVehReport());
		addReport(new _AustroadsdgLoadSpectraReport());
        addReport(new _FilteredHeadwayReport());
        
        
        addReport(new _AADTSimpleSummaryReport());
        
        addReport(new _AASpeedReport());
        addReport(new _AATravelTimeReport());
        addReport(new _AnnualRoadUsePub());
        addReport(new _VKTPub());
        addReport(new _ADTMPub());
        addReport(new _ADTWPub());
        addReport(new _ADTHPub());
        addReport(new _ClassPub());
        addReport(new _SpeedPub());
        addReport(new _WeightPub());
        addReport(new _HeadwayPub());
        addReport(new _AnnualRoadUseTrend());
        addReport(new _BlanketCountReport());
        addReport(new _GrowthFactorReport());
        addReport(new _FactorGroupReport());
        addReport(new _PHVDHVFactorGroupReport());
        addReport(new _HourlyFactorGroupReport());
        addReport(new _ClassFactorGroupReport());
        addReport(new _SpeedHourlyStatsInMonth());
        addReport(new _SpeedAnnualHourlyPub());
        addReport(new _AnnualPublicationReport());
        addReport(new _AnnualPublicationsReport());
        addReport(new _AnnualVolStats());
        addReport(new _AnnualSiteStats());
        addReport(new _StationMaintenanceReport());
        addReport(new _CalendarEvents());
        addReport(new _SitesInfoReport());
        addReport(new _StationGroupComparisonReport());
        addReport(new _StationGroupListingForRegionReport());
        addReport(new _StationGroupMembershipByRegionReport());
        addReport(new _AnnualCarbonEmissionStats());
        addReport(new _KDFactorsPub());
        addReport(new _SteerAxlesByHourReport());
        addReport(new _SiteDataPerformanceReport());
        addReport(new _AnnotationsReport());
        addReport(new _OccupancyReport());
        addReport(new _DailyPerformanceReport());
        addReport(new _DailyPerformanceSummaryReport());

        addReport(new StandardCulwayReport());
        addReport(new _AustralianStandardWIMReport());
        addReport(new _AustralianStandardWIMReportByMonth());
        addReport(new _WIMCountSummaryReport());
        
        // Optional report, only registered when its class is available
        try { addReport("org.bralevan.wimnet.report._BRALEVANYearbookReport"); } catch (Throwable ignore) { }
        addReport(new _TurningMovementReport());
        addReport(new _SurveyTrafficSummaryReport());
        addReport(new _SteerAxlesReport());
        addReport(new _TandemDriveAxlesReport());
        
        addReport(new _OverloadTimeSeriesReport());
        addReport(new _ExcessESAByClassReport());
        addReport(new _MassByMonth());
        addReport(new _ExportDataReport());
        addReport(new _ExportDataBiDirReport());
        
        // Custom reports for ElnoRel
        try {
            // The three loads share one try, so if an earlier class cannot be loaded, the ones
            // after it are not registered either; a failure here never stops the constructor.
            addReport("org.elnorel.wimnet.reports.IndVehicleEnforcementListing");
            addReport("org.elnorel.wimnet.reports.IndVehicleEnforcementReport");
            addReport("org.elnorel.wimnet.reports.IndVehicleDensityReport");
        } catch (Throwable ignore) { }    
        
        addReport(new _DuplicateDataReport());
        addReport(new _QualityOverview());
        addReport(new _QualityOverviewMonth());
        addReport(new _QualityOverviewCheck());
        addReport(new VTRISEquivalencyFactorsReport());
        addReport(new _HurricaneEvacuation());
        addReport(new _DataExtentsSummary());
        addReport(new _DuplicateDataAtLocationReport());
        addReport(new _AdHocReport());
        addReport(new _RedLightInfringementReport());
        
        // NPS report
        try { addReport("gov.fendabex.traffic._MonthlyPRNFile"); } catch (Throwable ignore) { }     

    }
    
    /**
     * Builds a throwaway instance of the report just to read its info; an unknown id ends in
     * reportNotAvailable.
     */
    public ReportInfo getReportInfo(String id) throws ReportNotAvailableException {
        Report result = getReport(id);
        return result.getInfo();
    }

    /**
     * Returns the class of a fresh instance, which is the class stored when the report was
     * registered.
     */
    public String getReportClassName(String id) throws ReportNotAvailableException {
        Report result = getReport(id);
        return result.getClass().getName();
    }    
    
    /**
     * Generates a report for the station at the given location. The report runs in the calling thread
     * and the cached result is returned.
     * 
     * - If the request belongs to a transaction that has already started, wait until it finishes and return its result
     *
     * @param user
     * @param reportName
     * @param locid
     * @param fromTime
     * @param toTime
     * @param props
     * @param usertxnid
     * @param combineData Determines if report results are consolidated into single result, or if split by source/lane/..
     * @param meter
     * @return
     * @throws Exception
     */
    public ReportCacheItem reportFromLocation(User user, String reportName, int locid, long fromTime, long toTime,
                                Properties props, String usertxnid, boolean combineData, 
                                WimnetProgressMeter meter) throws Exception {
        
        // The station is looked up through the service on every call; its vehicle classifier
        // becomes the classifier of the request built below.
        TrafficMonitoringStation site = WimnetWebHelper.getWimnetService().getPs().getPsSite().
                getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
        String tf=null;
        int timeFilterMode=0;
        // Without properties, no time filter is set and the filter mode stays 0.
        if (props!=null) {
            tf=props.getProperty("_timefilter");
            // The mode falls back to "0" when the key is absent; a non-numeric value throws
            // NumberFormatException before any report runs.
            timeFilterMode=Integer.parseInt(props.getProperty("_timefiltermode", Integer.toString(timeFilterMode)));
        }
        // The location id is also used, as text, for the stream id, with the LOCATION stream type.
        // Matched against the parameter names in the JSP path's call, null fills the QA filter and
        // true fills excludeFailuresOrExcludePasses.
        ReportRequest req=ReportRequest.createSiteStream(reportName, user, site, Integer.toString(locid), Stream.STREAM_TYPE.LOCATION, combineData,
                fromTime, toTime, site.getVehicleClassifier(), tf, timeFilterMode, null, true, props, "\r\n");
        req.setUserTxnId(usertxnid);

        // Passing false runs the report in this thread, so the item is read straight from the
        // cache by key afterwards, without polling.
        ReportCacheKey key=report(req, false, meter);
        return reportCache.retrieve(key);
    }

    /**
     * Generates a report for the given station. The report runs in the calling thread and the cached
     * result is returned.
     * 
     * - If the request belongs to a transaction that has already started, wait until it finishes and return its result
     *
     * @param user
     * @param reportName
     * @param site
     * @param fromTime
     * @param toTime
     * @param props
     * @param usertxnid
     * @param combineData Determines if report results are consolidated into single result, or if split by source/lane/..
     * @param meter
     * @return
     * @throws Exception
     */    
    public ReportCacheItem reportFromSite(User user, String reportName, TrafficMonitoringStation site, long fromTime, long toTime,
                                Properties props, String usertxnid, boolean combineData, 
                                WimnetProgressMeter meter) throws Exception {
        
        // Unlike the location variant, a null station is rejected up front with a plain Exception.
        if (site==null) throw new Exception("Station is null");
        String tf=null;
        int timeFilterMode=0;
        if (props!=null) {
            tf=props.getProperty("_timefilter");
            timeFilterMode=Integer.parseInt(props.getProperty("_timefiltermode", Integer.toString(timeFilterMode)));
        }
        // Whole-station requests use the stream id "0" with the SITE stream type; every other
        // argument matches the location variant.
        ReportRequest req=ReportRequest.createSiteStream(reportName, user, site, "0", Stream.STREAM_TYPE.SITE, combineData, 
                fromTime, toTime, site.getVehicleClassifier(), tf, timeFilterMode, null, true, props, "\r\n");
        req.setUserTxnId(usertxnid);
        ReportCacheKey key=report(req, false, meter);
        return reportCache.retrieve(key);
        
    }

    /**
     * Generates a report from the report request and waits for its result. If it does not complete
     * within the time to wait, a timeout exception is thrown.
     * @param request
     * @param waitFor
     * @param meter
     * @return
     * @throws Exception
     */
    public ReportCacheItem report(ReportRequest request, long waitFor, WimnetProgressMeter meter) throws Exception {
        // Runs in a separate thread when a wait time is given, otherwise in the calling thread
        ReportCacheKey key=report(request, waitFor>0, meter);
        // For example, with waitFor 2000 the report runs in a ReportRunner and this call polls it.
        // The first check happens at once, then one 4000 ms sleep follows, and if the item is
        // still incomplete the second check raises the timeout.
        return waitForResult(key, waitFor);
    }
    
    public ReportCacheItem getReportFromUserTxn(String txnId, boolean debug) throws Exception {
        // Both debug lines print this start time, so the waiting and found lines for one
        // transaction carry the same value and can be paired.
        long time=System.currentTimeMillis();
        
        if (debug) System.out.println("waiting: "+txnId+" "+time);
        // Looks up the cache key linked to the transaction id; the wait below allows 10*60*1000 =
        // 600000 ms, which is ten minutes.
        ReportCacheKey txnkey=reportCache.keyFromUserTxn(txnId);
        
        // Wait for completion
        ReportCacheItem result=waitForResult(txnkey, 10*60*1000);
        if (debug) System.out.println("found: "+txnId+" "+time);
        return result;
    }    

    /**
     * Generates the report from the request in the calling thread, using a new progress meter,
     * and returns the cached result.
     * @param request
     * @return ReportCacheItem
     * @throws Exception
     */
    public ReportCacheItem report(ReportRequest request) throws Exception {
        // The meter is created per call, named after the report and its user, and marked completed
        // in the finally block whether the run succeeds or throws.
        WimnetProgressMeter meter=WimnetWebHelper.getWimnetService().newProgressMeter(request.getReportname(), request.getUser());
        try {
            // The run is synchronous, so the 1000 ms wait only matters if the item is still
            // incomplete afterwards: it then gets one 4000 ms sleep before the timeout.
            ReportCacheKey key=report(request, false, meter);
            
            // Wait for result to be calculated
            return waitForResult(key, 1000);
        } finally {
            meter.completed();
        }
    }

    /**
     * Returns the key of the cache item that holds the result. For a transaction already under
     * way, this is the transaction's key, and no new run happens.
     */
    private ReportCacheKey report(ReportRequest request, boolean runThreaded, WimnetProgressMeter meter) 
                throws Exception {
        // validate the report exists
        Report report=getReport(request.getReportname());

        // If the request is part of a transaction that has already started, wait for it and reuse its result.
        boolean shouldStartTransaction=false;
        // The id is checked first, so an unknown name fails before any cache item or transaction
        // is made. A request that is part of a transaction either joins a started one or becomes
        // its starter.
        if (request.isPartOfTransaction()) {
            if (reportCache.transactionHasStarted(request.getUserTxnId())) {
                ReportCacheKey txnkey=reportCache.keyFromUserTxn(request.getUserTxnId());
                // Wait for completion
                waitForResult(txnkey, 10*60*1000);
                
                // The caller gets the transaction's key, so it reads the result of the request
                // that started the transaction instead of a new one.
                return txnkey;
            } else {
                // The transaction is only recorded below, once the new cache item exists, because
                // it is tied to that item's key.
                shouldStartTransaction=true;
            }
        }

        ReportCacheItem anItem=reportCache.newCacheItem(request);
        ReportCacheKey key=anItem.getKey();
        
        // The transaction is recorded before the report runs, so its id maps to this key for the
        // whole run.
        if (shouldStartTransaction) reportCache.startTransaction(key, request.getUserTxnId());
        // Threaded runs return the key while the report may still be working, so callers must poll
        // with waitForResult. The direct call returns only after report.report finishes or throws.
        if (runThreaded) {
            ReportRunner runner=new ReportRunner(report, anItem, meter);
            runner.start();
        } else {
            report.report(anItem, meter);
        }

        // Called after every run, threaded or not, with the configured cache garbage period; an
        // exception thrown by a synchronous report skips it.
        collectGarbage(WimnetWebHelper.getWimnetService().getConfiguration().getReportCacheGarbagePeriod());
        return key;
    }
    
    /**
     * Polls the cache item instead of blocking on it. The time limit is checked before each sleep,
     * so with waitFor 0 a complete item returns at once, while an incomplete one gets at most one
     * 4000 ms sleep before the timeout is raised.
     */
    public ReportCacheItem waitForResult(ReportCacheKey key, long waitFor) throws Exception {
        long start=System.currentTimeMillis();
        ReportCacheItem result=reportCache.retrieve(key);
        while (!result.isComplete()) {
            if (System.currentTimeMillis()>start+waitFor) {
                // Timed out while waiting for computation
                ThrowWimnetException.reportTimeout(key.toString(), waitFor);
            } else {
                // Between checks the thread sleeps 4000 ms, so a finished result can be noticed up
                // to four seconds late, and a wait can overshoot waitFor by up to that much.
                Thread.sleep(4000);
            }
        }
    
        return result;
    }
    
    /**
     * Returns the same cache instance that every run in this class uses.
     */
    public ReportCache getCache() { return reportCache; }
    
    /**
     * Currently does nothing.
     * 
     * @param timeToWait configured report cache garbage period
     * @throws Exception if any operation fails
     */
    private void collectGarbage(long timeToWait) throws Exception {
    }        

    /**
     * 
     * @param request
     * @param req
     * @param meter load percentage
     * @return base report info, data and presentations items.
     * @throws Exception
     */
    public ReportCacheItem reportFromJSP(HttpServletRequest request, BIASServletRequestWrapper req, WimnetProgressMeter meter) 
            throws Exception {
            
        // updateTimePlace supplies the station, stream, period, site group and time filter that a
        // "new" request reads from the context.
        LocationContext lc=req.updateTimePlace(); 
        Properties props=new Properties();
        // Request parameters gathered with the "key_" prefix become the report properties.
        props.putAll(req.getParameterMap("key_", true));
        
        // The actionid parameter picks the screen descriptor, and the report name comes from that
        // descriptor, not from the request.
        PageDescriptor pd=WimnetWebHelper.getWimnetService().getScreens().getDescriptor(req.getParameter("actionid"));
                
        // Defaults when parameters are absent: source "new", combine true, request type 0, time
        // filter mode 0 and QA filtering true. The template and cache parameters are read from the
        // raw servlet request.
        ReportCacheItem result=reportFromJSP(req.getUser(), pd.getReportname(), lc, req.getParameter("source", "new"), 
                req.getParameter("combine", true), req.getParameter("_requesttype", 0), req.getParameter("_classifier"), 
                req.getParameter("_qafilter"), req.getParameter("_timefiltermode", 0), req.getParameter("qafiltering", true), 
                props, 
                request.getParameter("templatekey"), request.getParameter("templateresult"), request.getParameter("templateresultitem"),
                request.getParameter("key"), meter);
        // The cache item is stored before the error check, so the page can still reach it when the
        // first result carries an exception.
        request.setAttribute("reportcache", result);

        // Only the first result is checked: its exception is rethrown to the caller, otherwise it
        // is exposed as "reportresult".
        ReportResult firstres=result.getFirstResultData();
        if (firstres.hasError()) throw firstres.getException();
        else request.setAttribute("reportresult", firstres);

        return result;
    }
    
    private ReportCacheItem reportFromJSP(User user, String reportName, LocationContext context, String source, boolean combineresult, int requestType, String vehClass, String qaFilter,
            int timeFilterMode, boolean excludeFailuresOrExcludePasses, Properties props, String templateKey, String templateResult, String templateResultItem, 
            String cacheKey, WimnetProgressMeter meter) 
            throws Exception {
        ReportCacheItem result=null;
        
        // The source picks where the item comes from: "new" runs a report, "template" reads a
        // stored template result, and "cache" reads an existing cache key.
        if (source.equals("new")) {
            // If new, request with given dates/stations
            ReportRequest repreq=null;
            // Request type 0 builds a site stream request from the context. Type 1 builds a
            // request over the context's site group. Type 2 builds a request with no site, keeping
            // only the period and properties.
            if (requestType==0) {
                repreq=ReportRequest.createSiteStream(reportName, user, context.getSite(), context.getStreamId(), context.getStreamTypeEnum(), 
                        combineresult, context.getFromTime(), context.getToTime(), vehClass, context.getTimeFilter(), timeFilterMode, qaFilter, 
                        excludeFailuresOrExcludePasses, props, "\r\n");
            } else if (requestType==1) {
                repreq=ReportRequest.createSiteGroup(reportName, user, context.getSiteGroupName(), context.getFromTime(), context.getToTime(), 
                        context.getTimeFilter(), timeFilterMode, props, "\r\n");
            } else if (requestType==2) {
                repreq=ReportRequest.createNonSite(reportName, user, context.getFromTime(), context.getToTime(), props, "\r\n");
            }
            
            // A wait time of 0 keeps the run in this thread; the item's overall result is then
            // checked before use.
            result=WimnetWebHelper.getWimnetService().getReporter().report(repreq, 0, meter);
            // A failed run rethrows its own recorded exception, so the caller sees the cause
            // rather than a generic error.
            if (!result.getResultInfo().success()) throw result.getResultInfo().getException();
        } else if (source.equals("template")) {
            // If from template, get from template
            Template def=WimnetWebHelper.getWimnetService().getTemplateManager().get(templateKey);
            // The template key picks the template, and then the result name and item name narrow
            // it to one stored item; no report runs on this path.
            TemplateResult tr=def.getResult(templateResult);
            result=tr.getItem(templateResultItem);
        } else if (source.equals("cache")) {
            // If from cache, get from cache
            ReportCacheKey key=ReportCacheKey.fromKey(cacheKey);
            // A zero wait returns a complete item at once; an incomplete one gets at most one 4000
            // ms sleep before timing out.
            result=WimnetWebHelper.getWimnetService().getReporter().waitForResult(key, 0);
        }
        // The source is recorded on the item whichever branch produced it.
        result.setSource(source);

        return result;
    }


    /**
     * Iterates over the map's live key set, so names come in HashMap order, not registration
     * order.
     */
    public Iterator<String> getReportNames() {
        return reports.keySet().iterator();
    }
    private Report getReport(String id) throws ReportNotAvailableException {
        // An unknown id gives a null class. Calling newInstance on it then throws
        // NullPointerException, which the catch turns into reportNotAvailable, as with any other
        // failure to construct the report.
        Class c=reports.get(id);
        try {
            // Each call builds a new instance through the class's no-argument constructor.
            return (Report)c.newInstance();
        } catch (Exception ex) {
            ThrowWimnetException.reportNotAvailable(id);
            return null;
        }
    }
    
    //----------------------------------------------------------------------------
    // Internal methods to support reports themselves
    //----------------------------------------------------------------------------
    
    public void addReport(String reportClassname) throws Exception {
        // The class must be loadable and have an accessible no-argument constructor. A missing
        // class throws ClassNotFoundException, and a class that is not a Report throws
        // ClassCastException, so nothing is registered.
        Report rep=(Report)Class.forName(reportClassname).newInstance();
        addReport(rep);
    }

    /**
     * Keeps only the class, keyed by the id from the report's info; the instance itself is
     * dropped, and a repeated id replaces the earlier entry.
     */
    private void addReport(Report rep) {
        // Register the report
        reports.put(rep.getInfo().getId(), rep.getClass());   
    }
}
