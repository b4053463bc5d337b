/*
 * Recomputes the daily QC workflow status for one site on one date. It uses the default volume and
 * class time filters from the program options.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Recalculate QC by day for a specific date
 */
public class _WorkflowUpdateStatus extends WIMNetAction {

	@Override
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		// A missing date or site id is passed on as 0.
		long date = request.getParameter("_datefrom", 0L);
		int siteID = request.getParameter("siteid", 0);
		
		// Both time filters are read from the configured default report data, not from the
		// request.
		String tfVol = super.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
		String tfCls = super.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_CLASS();
		
		super.getWimnetService().getQCForCCS().completeDay(siteID, date, tfVol, tfCls, meter);
		return "ok";
	}
}
