/*
 * Acts as a vehicle filter that receives station objects and turns each into daily quality records
 * in one shared QualityOverviewReportResult. For each station it loads a metrics record per day
 * from the quality store, using different lookups for physical and virtual stations. It marks days
 * excluded by the named station or lane time filters and adds them to the result, and a station
 * with no loaded days gets one placeholder record. Stations whose day has a zero last volume month
 * are queued, and after all stations are consumed,
 * updateAnyStationsThatDidntHavePreviousAADTValues fills their last values from the most recent
 * "aadt" publication.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsQuality;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

class _QualityOverviewResultBridge2 extends VehicleFilter {
    private QualityOverviewReportResult result;
    private long _fromTime;
    /**
     * One calendar per requested day, counted from _fromTime: a start of midnight on the 1st with
     * numberOfDays 3 gives the 1st, 2nd and 3rd.
     */
    private GregorianCalendar[] gc = null;
    private WimnetProgressMeter stationProgress;
    private int stationsDone = 0;

    private PsQuality psQuality;
    private PsTimeFilters psTimeFilters;
    private PsPublications psPubs;

	/**
	 * Filled during filterStation and read only by
	 * updateAnyStationsThatDidntHavePreviousAADTValues, which therefore has to run afterwards; the
	 * same id is added once per qualifying day.
	 */
	private ArrayList<String> stationIdsWithNoPubs = new ArrayList<>();

    private File tagVBVFileDir;

    public _QualityOverviewResultBridge2(long fromTime, int numberOfDays, String tfVol, String tfClass, String tfWIM, WimnetProgressMeter m, File tempFileDir, PsFactory ps) throws Exception{
        super();
        this._fromTime = fromTime;
        this.gc = new GregorianCalendar[numberOfDays];
        for(int i = 0; i < numberOfDays; i++){
            this.gc[i] = TimeUtils.newCalendar(_fromTime);
            gc[i].add(Calendar.DATE, i);
        }
        this.stationProgress = m;

        result = new QualityOverviewReportResult();
        result.setTimeFilters(tfVol, tfClass, tfWIM);

        psQuality = ps.getPsQuality();
        psTimeFilters = ps.getPsTimeFilters();
        psPubs = ps.getPsPublications();

        tagVBVFileDir = tempFileDir;
    }

    @Override
	protected boolean doFilterOther(Object obj) throws Exception {
        StandardDailyQualityMetrics sdqm;
        int daysOfDataAdded;
        //only stations are processed
        if(! (obj instanceof TrafficMonitoringStation)){
            return true;
        }


        TrafficMonitoringStation station = (TrafficMonitoringStation)obj;

        daysOfDataAdded = this.filterStation(station);


        // A station with no loaded days still appears in the result, as one record built from
        // _fromTime and -1L that is checked against the same time filters.
        if(daysOfDataAdded == 0){
            //no data for this station, add an empty record
            sdqm = new StandardDailyQualityMetrics(station, this._fromTime, -1L);
            result.addResult(sdqm);
            updateTimeFilters(sdqm, result.getVOLTimeFilter(), result.getCLASSTimeFilter(), result.getWIMTimeFilter());

        }

        // The counter rises once per station, which matches the progress target that the report
        // sets from the group's station count.
        stationsDone++;
        stationProgress.progress(stationsDone);

        return true;
    }

    private int filterStation(TrafficMonitoringStation station) throws Exception {
        StandardDailyQualityMetrics metrics;
        StandardDailyQualityMetrics[] dailyMetrics = new StandardDailyQualityMetrics[gc.length];
        int day;
        int daysOfDataAdded = 0;


        //load metrics for each day
        for(day = 0; day < gc.length; day++){
            metrics = null;
            // A lookup failure is reported to the meter with the client id and date and leaves
            // that day null, so the remaining days and stations still run.
            try{
                if(station.isPhysical()){
                    metrics = psQuality.getDSQCMetrics(station.getId(), station.getClientID(), gc[day]);
                }else{
                    metrics = psQuality.getDSQCMetricsForVirtual(station, gc[day]);
                }

            }catch(Exception ex){
                stationProgress.error(station.getClientID() + " - " + TimeUtils.formatDate(gc[day].getTime()), ex);
            }
            if(metrics != null){
                metrics.setStation(station);
                dailyMetrics[day] = metrics;
            }
        }

        //process metrics for each day (do this afterwards so all the data have been loaded)
        for(day = 0; day < gc.length; day++){
            if(dailyMetrics[day] != null){
                updateTimeFilters(dailyMetrics[day], result.getVOLTimeFilter(), result.getCLASSTimeFilter(), result.getWIMTimeFilter());
                // A lastVolumeMonth of exactly zero queues the station id for the publication
                // lookup that runs after all stations are done.
                if(dailyMetrics[day].lastVolumeMonth == 0d){
					stationIdsWithNoPubs.add(dailyMetrics[day].getStationId());
                }

                result.addResult(dailyMetrics[day]);
                daysOfDataAdded++;
            }
        }

        return daysOfDataAdded;
    }


	/**
	 * Each non-null filter name is looked up for the station id, or for WIM, for each lane's
	 * location id. A day or lane is flagged only when the filter exists and its doFilter rejects
	 * the record's fromDate, and flags are never cleared here. The parameter names match the
	 * report's constants but carry the filter names held by the result.
	 */
	private void updateTimeFilters(StandardDailyQualityMetrics dailyMetrics,
			String TF_VOL, String TF_CLASS, String TF_WIM
			) throws Exception {
		TimeFilter tf;
		if(TF_VOL != null){
			tf = psTimeFilters.getByNameAndObjectId(TF_VOL, Integer.toString(dailyMetrics.getStation().getId()), TimeFilterGroupLevel.STATION);
			if(tf != null && ! (tf.doFilter(dailyMetrics.fromDate))){
				dailyMetrics.timeFiltered_Vol = true;
			}
		}
		if(TF_CLASS != null){
			tf = psTimeFilters.getByNameAndObjectId(TF_CLASS, Integer.toString(dailyMetrics.getStation().getId()), TimeFilterGroupLevel.STATION);
			if(tf != null && ! (tf.doFilter(dailyMetrics.fromDate))){
				dailyMetrics.timeFiltered_Class = true;
			}
		}
		if(TF_WIM != null){
			for(int i = 0; i < dailyMetrics.numberOfLanes(); i++){
				int locid = dailyMetrics.getLaneCheck(i).getId();
				tf = psTimeFilters.getByNameAndObjectId(TF_WIM, Integer.toString(locid), TimeFilterGroupLevel.LOCATION);
				if(tf != null && ! (tf.doFilter(dailyMetrics.fromDate))){
					dailyMetrics.getLaneCheck(i).timeFiltered = true;
				}
			}
		}
	}

	/**
	 * For each queued id, finds the station's record, then the most recent "aadt" publication for
	 * the record's year, and copies that year's published record into it. A station without a
	 * publication is left unchanged, and an exception is printed per station so the rest still
	 * proceed.
	 */
	protected void updateAnyStationsThatDidntHavePreviousAADTValues() throws Exception {
		StandardDailyQualityMetrics dailyMetrics;
		String[] stationIds = new String[stationIdsWithNoPubs.size()];
		stationIdsWithNoPubs.toArray(stationIds);
		AnnualPublicationStationRecord apsr;
		PublishedAnnualRecord par;
		String stationId;
		for(int i = 0; i < stationIdsWithNoPubs.size(); i++){
			try {
				stationId = stationIdsWithNoPubs.get(i);
				dailyMetrics = result.getRecord(stationId);
				apsr = psPubs.getMostRecentPublication(dailyMetrics.year, stationId, "aadt", new int[0]);
				if(apsr != null){
					par = psPubs.getRecord(stationId, apsr.getYear());
					dailyMetrics.setLastValues(par);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	public QualityOverviewReportResult getResult(){
        return result;
    }




}
