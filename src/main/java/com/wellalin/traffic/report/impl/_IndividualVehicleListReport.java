/*
 * Lists individual vehicles named by id in the vehicleids parameter, looking each one up through
 * the service's vehicle store.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.VehicleListResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class _IndividualVehicleListReport extends Report {
	
	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("indvehlistids", "1", false, true,
				false, false, true, false, false, false,84,85);
		return result;
	}
	

	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids)
			throws Exception {
		// Location ids are ignored, and the combined form runs as a single report with location 0.
		return doReportSingle(request, 0);
	}
	
	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid)
			throws Exception {
		
		VehicleListResult result = new VehicleListResult(new VehicleList());
		String strIDs = request.getParameter("vehicleids");
		// The set drops repeated ids, and vehicles come out in hash-set order, not in the order
		// given.
		HashSet<Long> vehids = stringToIDs(strIDs);
		Iterator<Long> it = vehids.iterator();
		while(it.hasNext()) {
			long l = it.next();
			// A lookup by location and id is tried first, then by id alone; ids found neither way
			// are left out.
			Vehicle v = getService().getPs().getPsVehicle().getVehicle(locid,l);
			if (v == null ) v = getService().getPs().getPsVehicle().getVehicle(l);
			if (v != null) result.add(v);
		}
		return result;
	}



	/**
	 * Splits on commas, trims each token and skips any token that does not parse, e.g. "12,
	 * 7,x,12" gives {12, 7}; a null value throws NullPointerException from StringTokenizer.
	 */
	private HashSet<Long> stringToIDs(String value) {
		StringTokenizer st = new StringTokenizer(value,",");
		HashSet<Long> result = new HashSet<Long>(st.countTokens());
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			try {
				result.add(Long.parseLong(token.trim()));
			} catch (Exception e) {}
		}
		return result;
	}
}
