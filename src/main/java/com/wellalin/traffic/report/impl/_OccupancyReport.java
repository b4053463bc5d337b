/*
 * Produces occupancy histograms for all monitored positions of the site across the requested time
 * range, split into slots of timeinc minutes. Both entry points ignore the passed location ids and
 * take the positions from the station instead. doReport runs one OccupancyFilter across them,
 * setting the current lane index before each location's vehicles are read, and returns the
 * filter's result.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;

public class _OccupancyReport extends Report {

    @Override
    public ReportInfo getInfo() {
        return new ReportInfo("occupancy", "1", ReportInfo.ReportParam.createArray("timeinc"), true, false, true, false, true, true, true, true, false, false, false, false, true, 1286, 1286);
    }

    @Override
    protected ReportResult doReportSingle(ReportRequest request, int streamid) throws Exception {
        // The stream id is not used; the report always covers every monitored position of the
        // site.
        return this.doReport(request.getSite(), request.getFromTime(), request.getToTime(), request.getParameter("timeinc", 60)); // 60 minutes if not specified
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
        return this.doReport(request.getSite(), request.getFromTime(), request.getToTime(), request.getParameter("timeinc", 60)); // 60 minutes if not specified
    }

    public HistogramListReportResult doReport(TrafficMonitoringStation station, long fromTime, long toTime, int timeIncMinutes) throws Exception {
        boolean getAxles = false;
        int[] locids = station.getMonitoredPositions().toArray();
        // The day count, start time and slot width together set up the filter's layout before any
        // location is read.
        int numberOfDays = TimeUtils.daysDifference(fromTime, toTime);

        OccupancyFilter filter = new OccupancyFilter(locids, fromTime, numberOfDays, timeIncMinutes);

        for (int i = 0; i < locids.length; i++) {
            // One filter collects all locations, and the index set here is the one in effect while
            // the vehicles of locids[i] pass through it.
            filter.setCurrentLaneIndex(i);
            try {
                super.getVehiclesFromLocation(fromTime, toTime, locids[i], filter, -1, -1, -1, -1, getAxles);
            } catch (IndexOutOfBoundsException e){
                    // skip this location and continue with the next
            }
        }
        return filter.getResult();
    }
}
