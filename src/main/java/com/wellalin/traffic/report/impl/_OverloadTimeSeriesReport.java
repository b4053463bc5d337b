/*
 * Builds a day-based time series for one location from an OverloadTimeSeriesFilter. Both ends of
 * the requested range are moved to midnight, and a TimeSeries is laid out over that span with bins
 * daybinwidth wide, defaulting to 1. Each vehicle passes through the filter together with a
 * Scheme8Classifier and the site's default enforcement filter. The filter's result then gets a
 * header carrying the report's label, a fraction axis title, and the client and location ids.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.math.TimeSeries;

import java.util.GregorianCalendar;

import org.bralevan.wimnet.Scheme8Classifier;

public class _OverloadTimeSeriesReport extends Report {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("overloadtimeseries", "1", false, true, false, false, false, true, false, true, 783, 784);
        return result;
    }

    @Override
    protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
        GregorianCalendar from = TimeUtils.newCalendar(request.getFromTime());
        // Both ends are reset to midnight so the series starts and ends on day boundaries rather
        // than at the requested times of day.
        TimeUtils.resetMidnight(from);
        GregorianCalendar to = TimeUtils.newCalendar(request.getToTime());
        TimeUtils.resetMidnight(to);

        TimeSeries ts = new TimeSeries(from.getTimeInMillis(), to.getTimeInMillis(), request.getParameter("daybinwidth", 1), 0, 10, 1);

        VehicleClassifier classifier = new Scheme8Classifier();
        // The enforcement filter is the site's default from the service, not one chosen in the
        // request.
        EnforcementFilter overloadFilter = getService().getUDVCQuery().getDefaultEnforcementFilter(request.getSite());

        OverloadTimeSeriesFilter otsFilter = new OverloadTimeSeriesFilter(ts, classifier, overloadFilter);
        getVehiclesFromLocation(request, locid, otsFilter, -1, true);

        SteerAxlesReportResult result = otsFilter.getResult();
        result.setHeader(LanguageLabel.getMessage(getInfo().getName(), null), "Fraction of vehicles", 0.1, 0.02, 1.0, request.getSite().getClientID(), locid);

        return result;
    }


}
