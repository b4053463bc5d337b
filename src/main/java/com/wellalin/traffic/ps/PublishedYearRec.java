/*
 * Pairs a station with a year so that a published annual record can be built for them; both must
 * be set before initRec is called.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

class PublishedYearRec {

	TrafficMonitoringStation station;
	int year;
	PublishedAnnualRecord rec;
	
	public String getStationId() {
		return this.station.getClientID();
	}
	
	protected void initRec() {
		this.rec = new PublishedAnnualRecord(this.getStationId(), this.year);
	}
}
