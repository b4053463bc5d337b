/*
 * Carries the station ID, a default count of eight zones, and the message speed unit, which stays
 * kph unless the header names MPH.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.formats.units.EnumSpeedUnit;

public class RTMSStatFileHeader implements TrafficFileDecoder.TrafficFileHeader {
	public String stationId;
	public int numberOfZones = 8;
	public EnumSpeedUnit msg_speedunits = EnumSpeedUnit.kph;

	public String getStationID() {
		return stationId;
	}

	public boolean isMetricOrUSC() {
		return true;
	}
}
