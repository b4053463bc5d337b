/*
 * Produces a headway histogram for a single location by running its vehicles through a
 * _FHWRFilter. The filter is set up from request parameters, which are parsed in the requesting
 * user's units.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _FilteredHeadwayReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo(
			"headway","2",
			ReportInfo.ReportParam.createArray("vehclasslow","vehclasshigh","speedstart","massstart","binlength","traplength"),
			false,
			false,true,false,
			false,true,true,
			true,true,true,
            false,true,true,
			89, 90);
		return result;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		UnitFormatter uf = UnitFormatter.create(request.getUser());
		// The upper bounds are fixed at 400.0 for speed and 400000000 for mass, and vehclasshigh
		// is exclusive. For example, low 5 and high 10 accept classes 5 through 9.
		_FHWRFilter resultFilter = new _FHWRFilter(
			request.assertInt("vehclasslow"),
			request.assertInt("vehclasshigh"),
			uf.parseSpeed(request.assertString("speedstart")),400.0,
			uf.parseMass(request.assertString("massstart")),400000000,
			uf.parseDistance(request.assertString("binlength")),
			uf.parseDistance(request.assertString("traplength")));
		// The filter collects the histogram as vehicles pass through it, so its result is ready
		// once this call returns.
		getVehiclesFromLocation(request,locid,resultFilter,Integer.MAX_VALUE,false);
		return resultFilter.getResult();
	}
}
