/*
 * Declares a quality overview check report keyed by year and month. doReport creates a progress
 * meter for the request's user and reads the "_yearfrom" and "_monthfrom" parameters. It then
 * delegates to the private overload, which returns a new QualityOverviewCheckResult without
 * further processing.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.QualityOverviewCheckResult;

public class _QualityOverviewCheck extends Report {

	public _QualityOverviewCheck(){
	}

	@Override
	public ReportInfo getInfo() {
		return new ReportInfo("qualityoverviewcheck", "2", true, false, false, false,
				false, false, false, false, 1216, 1216);
	}


	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		WimnetProgressMeter dayMeter = super.getService().newProgressMeter(this, request.getUser());

		// The finally block marks the meter completed even when reading a parameter or the
		// delegate throws, so the meter is closed on every exit path.
		try {
			return doReport(request.getUser(),
					request.assertInt("_yearfrom"),
					request.assertInt("_monthfrom"),
					dayMeter);
		} finally {
			dayMeter.completed();
		}
	}

	private QualityOverviewCheckResult doReport(User user, int year, int month, WimnetProgressMeter dayMeter) throws Exception {
		QualityOverviewCheckResult result = new QualityOverviewCheckResult();
		return result;
	}
}
