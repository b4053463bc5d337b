/*
 * Builds a daily vehicle-class volume report from hourly tallies, which are fed into a
 * _ClassMixDailyTallyResultBridge whose result is returned. doReportSingle wraps one location in
 * an array and hands it to doReportCombined. doReportCombined bounds the requested period by the
 * configured export-day limit, sizes the bridge from the site's classifier, and lets the base
 * Report stream tallies from every location into it. getFullYear does the same for one calendar
 * year, using a caller-supplied location list and class range. It takes tallies directly from the
 * tally producer and can join an extra VehicleFilter to the bridge.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

import java.util.GregorianCalendar;

public class _ClassMixDailyReport extends Report {

	public ReportInfo getInfo() {
		return new ReportInfo("classmixdaily", "1.0",
							ReportInfo.ReportParam.createArray("siteid"), true, false, true, false, true, true, true, true, false, false, false, false, true, 1672, 1330);
	}
	
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids );
	}

	public ReportResult doReportCombined(ReportRequest request, int[] locIDs)  throws Exception {
    
		int maxDays =
			super.getService().getConfiguration().getMaxExportDays();
		// The period is built from the request times together with the configured maximum export
		// days, so this report is bounded by the same limit as data exports.
		TimeUtils.DateBoundaryTrim time = TimeUtils.newDateTrim(request.getFromTime(), request.getToTime(), maxDays);
    
		VehicleClassifier vc = getService().getUDVCQuery().getClassifier(request.getSite().getVehicleClassifier());
    
		// The bridge receives all logging positions of the site, not just locIDs, and its class
		// range starts at the classifier minimum and covers getNumberOfClasses classes.
		_ClassMixDailyTallyResultBridge result = new _ClassMixDailyTallyResultBridge(request.getSite().getLoggingPositions(),
				                                                                         time, vc.getMinimum(), vc.getNumberOfClasses());
    
		// Only the first location is stored, so actual data hours are counted from that location's
		// tallies alone, while class counts from every location still accumulate; an empty locIDs
		// array throws here.
		result.setLocId(locIDs[0]); // need to set location ID for the bridge
    
		super.getTalliesFromLocations(request, locIDs, result
				                          , true, true
		);
		// getResult stamps the counted data hours onto the result before returning it, so it must
		// run after all tallies have been delivered.
		return result.getResult();
	}
  
	public VolumeDailyReportResult getFullYear(final int year,
                                             final LoggingPositionList locs,
                                             final int startClassID,
                                             final int numberOfClasses,
                                             final VehicleFilter tallyListener
  ) throws Exception {
		// The range runs from month 0, day 1 of year up to the same date of year+1, covering
		// exactly one calendar year.
		GregorianCalendar dateFrom = TimeUtils.newCalendar(year, 0, 1);
		GregorianCalendar dateTo = TimeUtils.newCalendar(year+1, 0, 1);
    
		// 366 allows a leap year to fit without the span being cut.
		TimeUtils.DateBoundaryTrim time = TimeUtils.newDateTrim(dateFrom.getTimeInMillis(), dateTo.getTimeInMillis(),366);
    
		_ClassMixDailyTallyResultBridge result = new _ClassMixDailyTallyResultBridge(locs,
				                                                                         time, startClassID, numberOfClasses);
		// The first position in locs drives the data-hour count, so an empty list fails here.
		result.setLocId(locs.getPosition(0).getId()); // need to set location ID for the bridge

    // A null listener means only the bridge itself receives tallies.
    if( tallyListener != null ){
      result.join(tallyListener);
    }

    //get tally producer
    final PsVehicleTallies.PsExportTallies export =
      getService().getPs().getPsVehicleTallies().getProducer(locs.toArray(),
                                                             null
      );

    //get tallies from the producer
    export.getTallies(dateFrom.getTimeInMillis(), dateTo.getTimeInMillis(), true, null, true, result);
		return result.getResult();
	}
  
}
