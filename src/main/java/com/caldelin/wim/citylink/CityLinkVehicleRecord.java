/*
 * Holds one decoded row: its station id, the built Vehicle, and six time fields (year, 1-based
 * month, day, hour, minute, second). getTime turns the fields into milliseconds, and isNewTally
 * decides whether the row starts a new hourly tally.
 */
package com.caldelin.wim.citylink;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

import java.util.GregorianCalendar;

public class CityLinkVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject {
	
	int station_id;
	Vehicle vehicle;
	final int[] yMdHms = new int[6];

	@Override
	public long getTime() {
		GregorianCalendar gc = TimeUtils.newCalendar(
				yMdHms[0], 
				yMdHms[1] - 1,
				yMdHms[2], 
				yMdHms[3], 
				yMdHms[4], 
				yMdHms[5], 0);
		return gc.getTimeInMillis();
	}

	
	public boolean isNewTally(int[] yMdHms_lastVehicle) {
		// Only the hour field is compared, so 10:59 and 11:00 differ (10 against 11), while 10:05
		// and 10:50 do not.
		return this.yMdHms[3] != yMdHms_lastVehicle[3];
	}

	@Override
	public Vehicle toVehicle() throws Exception {
		return vehicle;
	}

}
