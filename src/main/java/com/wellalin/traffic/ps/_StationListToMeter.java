/*
 * Collects every station passed through the filter into a list and advances an optional progress
 * counter once per station.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;

class _StationListToMeter extends VehicleFilter
{
	private WimnetProgressMeter.MeterCounter m;
	public StationList stations;
	
	public _StationListToMeter(WimnetProgressMeter meter)
	{
		this.stations = new StationList();
		// A null meter leaves the counter null, so stations are still collected but no progress is
		// reported.
		if (meter != null) this.m = meter.createCounter(10);
	}
	
	@Override
	public boolean doFilterOther(Object _station_) throws Exception
	{
		// The object is cast without a check, so anything other than a station throws
		// ClassCastException.
		this.stations.add((TrafficMonitoringStation)_station_);
		if (this.m != null) this.m.add();
		return false; // we're done
	}	
}
