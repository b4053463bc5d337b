/*
 * Assigns a survey cycle code to monitoring stations, stored as the station property
 * "proc_scycle_" followed by the data type. doRollout applies it to every station of a station
 * group and reports how many; doRolloutStation applies it to one station. Both encode year, month
 * and period through TrafficSurveyCycle and write through a property transaction that is closed in
 * a finally block.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyCycle;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class _SurveyRules extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {
		
		// The request month is shifted by one, so a _monthfrom of 0 is encoded as month 1; the
		// returned station count becomes the response text.
		int result = doRollout(request.getUser(), 
				request.assertString("datatype"),
				request.assertInt("_yearfrom"), 
				request.assertInt("_monthfrom") + 1, 
				request.assertInt("period"), 
				request.assertString("_sitegroup"), 
				meter);
		
		return Integer.toString(result);
	}
	
	public int doRollout(User user, String dataType, int year, int month, int cyclePeriod, String stationGroup, WimnetProgressMeter meter) throws Exception {
		
		TrafficSurveyCycle tsc = new TrafficSurveyCycle();
		// Only the last digit of the years since 1970 is encoded, e.g. 2023 gives 53 % 10 = 3, so
		// years ten apart give the same code.
		tsc.encode((year - 1970) % 10, month, cyclePeriod);
		int cycleCode = tsc.getCycleCode();
		
		PsSite ps = super.getWimnetService().getPs().getPsSite();
		
		StationList stations = new StationList();
		ps.getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup, true, false, -1, stations);
		// Progress is reported as the zero-based index of the station just modified, against a
		// target of the station count.
		meter.setProgressTarget(stations.size());
		PsSite.ModifyStationPropertyTransaction t = super.getWimnetService().getPs().getPsSite().modifyStationProperties(user);
		try {
			for (int i = 0; i < stations.size(); i++) {
				TrafficMonitoringStation station = stations.get(i);
				t.modify(station.getId(), "proc_scycle_" + dataType, cycleCode);
				meter.progress(i);
			}
		} finally {
			t.close();
		}
		// Logged only after the transaction has closed, as data type, group and code joined by
		// colons.
		super.log(user, "surveyrules", dataType+":"+stationGroup+":"+cycleCode);
		
		return stations.size();
	}
	
	public void doRolloutStation(User user, TrafficSurveyType dataType, int year, int month, int cyclePeriod, TrafficMonitoringStation tms, WimnetProgressMeter meter) throws Exception {
		
		TrafficSurveyCycle tsc = new TrafficSurveyCycle();
		tsc.encode((year - 1970) % 10, month, cyclePeriod);
		int cycleCode = tsc.getCycleCode();
		
		PsSite.ModifyStationPropertyTransaction t = super.getWimnetService().getPs().getPsSite().modifyStationProperties(user);
		try {
			t.modify(tms.getId(), "proc_scycle_" + dataType.getId(), cycleCode);
		} finally {
			t.close();
		}
		super.log(user, "surveyrules", dataType.getId()+":"+tms.getClientID()+":"+cycleCode);
		
	}

}
