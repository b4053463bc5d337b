/*
 * Builds one ShortTermSurveyAnalysis per station id in resultMap, merging data files and scheduled
 * surveys for the same station into one entry. analyze makes a private instance and sets its
 * options. It adds loaded files, then not-loaded files, then the project's surveys that pass the
 * year and station filters. getResult runs QC on every entry, keeps those that pass the
 * completed-survey filter, and can then fill previous AADT from publications and route and road
 * from station records. The annual rules in options must be set before any survey is filtered.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.filters.AnnualPublicationStationRecordList;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.qa.ShortTermQC;
import com.wellalin.traffic.qa.ShortTermQCBenchmarks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances are only created inside analyze, so resultMap and options live for a single analysis
 * run.
 */
public class ShortTermSurveyAnalyzer
{
    /**
     * For latlng, ids
     */
    private Map<String,ShortTermSurveyAnalysis> resultMap = new HashMap<String,ShortTermSurveyAnalysis>();
    /**
     * surveyProjectYear starts as the datasource year and is replaced by the project's year when a
     * project is given.
     */
    public final ShortTermSurveyAnalyzerOptions options = new ShortTermSurveyAnalyzerOptions();
    
    private ShortTermSurveyAnalyzer() { }
    
    /**
     * notloaded may be null, but loaded may not. Surveys are only added when dsProjectId is
     * non-null and the license allows surveys, and only then is annualRules set. The returned list
     * is a filtered subset, while the publication and station lookups update every entry in the
     * map.
     */
    public static List<ShortTermSurveyAnalysis> analyze(TrafficDataFileList loaded, TrafficDataFileList notloaded,
            boolean addPublications, boolean addStations, boolean showCompletedSurveys, String dsProjectId, int datasourceYear, String stationID, boolean stationID_startsWithOrEquals,
            TrafficSurveyProject project,WimnetServiceImpl service, WimnetProgressMeter meter) throws Exception
    {
        meter.action("addinfo","files");
        ShortTermSurveyAnalyzer analyzer = new ShortTermSurveyAnalyzer();
        analyzer.options.surveyProjectYear = datasourceYear;
        analyzer.options.showCompletedSurveys = showCompletedSurveys;
        analyzer.options.showStationID = stationID;
        analyzer.options.showStationID_startsWithOrEquals = stationID_startsWithOrEquals;

        // Loaded files go first because numberOfStationDirections_NeverSet is copied only when a
        // loaded file creates the entry. If a not-loaded file had created it first, that value
        // would never be filled in.
        for (int i = 0; i < loaded.size(); i++)
            analyzer.addCompletionInfo(loaded.getFile(i));        
        if (notloaded != null)
        {
            for (int i = 0; i < notloaded.size(); i++)
                analyzer.addNotCompletionInfo(notloaded.getFile(i));
        }

        meter.action("addinfo","surveys");
        if (dsProjectId != null && service.getLicense().hasSurveys())
        {
            TrafficSurveyList surveys = new TrafficSurveyList();
            service.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, dsProjectId, surveys);
            // This must run before any shouldShow(survey) call. That method reads annualRules,
            // which comes from the project, or from the datasource year when there is no project.
            if (project != null)
                analyzer.options.fromSurveyProject(project);
            else
                analyzer.options.annualRules = WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(analyzer.options.surveyProjectYear);
            List<TrafficSurvey> surveysExcluded = new ArrayList<TrafficSurvey>();
            for (TrafficSurvey survey : surveys) 
            {
                // A rejected survey gets no entry, so a station known only from that survey is
                // left out of the result.
                if (analyzer.options.shouldShow(survey))
                    analyzer.addSurvey(survey,true);
                else
                    surveysExcluded.add(survey);
            }
        }
        // The progress target counts every station entry, including any that getResult later
        // filters out.
        meter.setProgressTarget(analyzer.resultMap.size());
        List<ShortTermSurveyAnalysis> result = analyzer.getResult(addPublications, addStations,meter);
        return result;
    }
    //----------------------------------------------------------------------------------
    
    private void addNotCompletionInfo(TrafficDataFile fci)
    {
        ShortTermSurveyAnalysis vol_hours = resultMap.get(fci.getStationId());
        if (vol_hours == null) 
        {            
            vol_hours = new ShortTermSurveyAnalysis(fci.getStationId(),fci.getSiteId());
            resultMap.put(vol_hours.stationId, vol_hours);
        }
        // Only the first file to reach an entry with no coordinate supplies latlng; later files
        // never overwrite it.
        if (vol_hours.latlng.isSet() == false)
            vol_hours.latlng.setFrom(fci.getCoordinate());
        vol_hours.addNonCompletionFileInfo(fci.getName());
    }
    //----------------------------------------------------------------------------------
    
    private void addCompletionInfo(TrafficDataFile fci)
    {
        if (fci == null)
            return;
        // Files with non-positive ADT or a zero first time are ignored entirely. They create no
        // entry and add no comments or hours.
        if (fci.getADT() <= 0)
            return;
        if (fci.getFirstTime() == 0)
            return;
        ShortTermSurveyAnalysis vol_hours = resultMap.get(fci.getStationId());
            
        if (vol_hours == null) 
        {
            vol_hours = new ShortTermSurveyAnalysis(fci.getStationId(),fci.getSiteId());
            // This value is taken only from the file that creates the entry, not from later files
            // for the same station.
            vol_hours.numberOfStationDirections_NeverSet = fci.getNumberOfStationDirections_NeverSet();
            resultMap.put(vol_hours.stationId, vol_hours);
        }
        if (vol_hours.latlng.isSet() == false)
            vol_hours.latlng.setFrom(fci.getCoordinate());
        
        // SETUP PUBS
        if (fci.getDBSummary().hasPreviousAADTInfo())        
            vol_hours.previousAADT.assign(fci.getDBSummary().getPreviousAADTInfo());
        else
            vol_hours.previousAADT.assignFactors(fci.getDBSummary().getPreviousAADTInfo());
        
        // SETUP COMMENTS        
        vol_hours.addCompletionFileInfo(fci.getId(),fci.getSurveyId(),fci.fieldTechComments());
        
        // SETUP VOLUME HOURS
         vol_hours.addVolumeHours(
                 fci.getRawTrafficInfo(), 
                 fci.getFirstTime(), fci.getLastTime(),
                 fci.getHourInfo(),
                 fci.getLocIds(), fci.getDirectionsPerLane());
    }
    //----------------------------------------------------------------------------------
    
    private void addSurvey(TrafficSurvey survey,boolean createResultIfNotFound)
    {
        ShortTermSurveyAnalysis vol_hours = resultMap.get(survey.getStationId());
        // Callers pass true, so a station seen only through a survey still gets an entry.
        if (vol_hours == null && createResultIfNotFound)
        {
            // Surveys carry no site id, so 0 is used. _getStationsFromDB then looks up whatever
            // wellalinId this entry ends up with.
            vol_hours = new ShortTermSurveyAnalysis(survey.getStationId(),0);
            resultMap.put(vol_hours.stationId, vol_hours);
        }
        vol_hours.setSurvey(survey);
    }
    //----------------------------------------------------------------------------------

    private List<ShortTermSurveyAnalysis> getResult(boolean overridePubsFromDB, boolean addStationInfo,WimnetProgressMeter meter) throws Exception
    {
        ArrayList<ShortTermSurveyAnalysis> result = new ArrayList<ShortTermSurveyAnalysis>();
        // Benchmarks start as a copy of the option QC data. The expected year and annual rules are
        // then replaced, using surveyProjectYear.
        ShortTermQCBenchmarks benchmarks = new ShortTermQCBenchmarks();
        benchmarks.copyFrom(options.qcData);
        benchmarks.expectedYear = options.surveyProjectYear;
        benchmarks.rules =  WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(benchmarks.expectedYear);
        ShortTermQC QC = new ShortTermQC(benchmarks,WimnetWebHelper.getWimnetService().getPs().getPsBands());
        int i = 0;
        // QC runs on every entry, even those that shouldShow then excludes. For example, with
        // showCompletedSurveys false, a station whose survey office status is finished is computed
        // but not returned.
        for (Iterator<Map.Entry<String, ShortTermSurveyAnalysis>> it = resultMap.entrySet().iterator(); it.hasNext() ;) 
        {
            i++;
            Map.Entry<String, ShortTermSurveyAnalysis> e = it.next();
            ShortTermSurveyAnalysis vol_hours = e.getValue();
            vol_hours.qcResult = QC.computeQC(vol_hours);
            if (options.shouldShow(vol_hours))
                result.add(vol_hours);
        }
        // These lookups run after the list is built. Because the list holds the same objects as
        // resultMap, their updates show up in the returned entries.
        if (overridePubsFromDB)
        {            
            meter.setProgressTarget(i);
            _getPubsFromDB(meter);
        }
        if (addStationInfo)
        {
            meter.setProgressTarget(i);
            _getStationsFromDB(meter);
        }
        return result;
    }
    //----------------------------------------------------------------------------------
    
    private void _getPubsFromDB(WimnetProgressMeter meter) throws Exception
    {
        long timeToGetPublication = 0;
        long then = TimeUtils.now(true);
        List<String> clientIds = new ArrayList<String>();
        clientIds.addAll(resultMap.keySet());
        // The request asks for the most recent "aadt" publication for every station id key. It
        // replaces any AADT and year set earlier from a file summary.
        AnnualPublicationStationRecordList pubs = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getMostRecentPublications(clientIds, "aadt",meter);
        timeToGetPublication += TimeUtils.now(true) - then;
        for (AnnualPublicationStationRecord pubData : pubs) 
        {            
            ShortTermSurveyAnalysis vol_hours = resultMap.get(pubData.getClientID());
            // A publication for an id outside the map is reported to the meter, and processing
            // goes on with the rest.
            if (vol_hours != null)
            {
                vol_hours.previousAADT.AADT = pubData.getOverallValue();
                vol_hours.previousAADT.AADTYear = pubData.getYear();
            }
            else
                meter.error("Not found: " + pubData.getClientID(), null);
        }
    }
    //----------------------------------------------------------------------------------
    
    private void _getStationsFromDB(WimnetProgressMeter meter) throws Exception
    {
        meter.action("addinfo","stations");
        
        // Site ids come from each entry's wellalinId, which starts at 0 for survey-only entries.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ShortTermSurveyAnalysis sta : resultMap.values())       
            ids.add(sta.wellalinId);
        
        int[] siteids = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) 
            siteids[i] = ids.get(i);
        
        StationList stations = new StationList();
        WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_SITEIDLIST,siteids,true,false,-1,stations);
        // Stations are matched back by client id (the map key), not by site id. Entries with no
        // match keep dsc, routeID and road unchanged.
        for (Map.Entry<String,ShortTermSurveyAnalysis> e : resultMap.entrySet()) 
        {
            TrafficMonitoringStation station = stations.getSiteFromClientId(e.getKey());
            if (station != null)
            {
                e.getValue().dsc = new DataStorageCode(station);        
                e.getValue().routeID =station.getPostedRouteNumber();
                e.getValue().road = station.getRoad();
            }
        }
    }
    //----------------------------------------------------------------------------------

    public class ShortTermSurveyAnalyzerOptions
    {
        public int surveyProjectYear;
        private AnnualStationStatisticsYearHistory.AnnualProcessRules annualRules;
        public boolean showCompletedSurveys = true;

        public String showStationID = null;
        public boolean showStationID_startsWithOrEquals = false;
        public String surveyProjectInfo;
        public ShortTermQCBenchmarks qcData = new ShortTermQCBenchmarks();
        
        public void fromSurveyProject(TrafficSurveyProject project)
        {
            // The project's QC data object replaces the default benchmarks. The project year
            // replaces the datasource year, and annualRules follows that year.
            this.qcData = project.qcData;
            this.surveyProjectInfo = project.getDescription();
            this.surveyProjectYear = project.getYear();
            annualRules = WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(surveyProjectYear);
        }

        public boolean shouldShow(TrafficSurvey survey) 
        {
            // ymdh[0] is the scheduled year and ymdh[1] is passed to the rules to get the year
            // that month counts toward. A survey is shown only when the two years agree, and this
            // check comes before the station filter.
            int[] ymdh =survey.getScheduledStartTime_YMDH();
            int year = annualRules.computeYear(ymdh[1]);
            if (ymdh[0] != year)
                return false;
            // A prefix match is case-sensitive, while an exact match ignores case. With no station
            // filter, every survey in the right year passes.
            if (showStationID != null)
            {
                if (showStationID_startsWithOrEquals)                    
                    return survey.getStationId().startsWith(showStationID);
                else
                    return survey.getStationId().equalsIgnoreCase(showStationID);
            }
            return true;
        }
        private boolean shouldShow(ShortTermSurveyAnalysis vol_hours)
        {
            // An entry is kept when completed surveys are shown, when it has no survey, or when
            // its survey's office status is not finished.
            return showCompletedSurveys 
                    || vol_hours.hasSurvey() == false 
                    || vol_hours.getSurvey().getOfficeStatus().isFinished() == false;
        }
    }
}
