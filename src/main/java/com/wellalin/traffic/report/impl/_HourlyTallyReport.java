/*
 * Builds a grid of tallies for the requested time span and properties, using one code path for
 * both single and combined locations.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters._TallyHolder;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _HourlyTallyReport extends Report {

	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("tallygrid","2", 
				ReportInfo.ReportParam.createArray("tallyproperty","subperiods"),
				false, false, true, false, true, true,
				true, false, false, false, false,false,true,74,75);
		return result;
	}


	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		// A single location is run as a combined report over a one-element array.
		return doReportCombined(request,new int[]{locid});		
	}





	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		String[] properties = request.getParameters("tallyproperty");
		boolean getSubs = request.getParameter("subperiods",false);
		
		// The holder spans the request's from and to times and keeps sub-period detail only when
		// subperiods is true.
		_TallyHolder result = new _TallyHolder(request.getFromTime(),request.getToTime(),properties,getSubs);
		// When exactly one property is requested it is passed on by name, otherwise null is
		// passed; the last argument is true only when sub-periods are not wanted.
		super.getTalliesFromLocations(request,locids,result, properties.length==1?properties[0]:null,!getSubs);
		return result.getTallies();
	}
	
}
