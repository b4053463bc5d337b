/*
 * Longitude editor with no field (fieldDisplay is null) that works on element 1 of the station's
 * lat/lng pair directly, using description id 951 and database field lrs_lng.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetLongitude extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "longitude" };
	}

	@Override
	public int getDescriptionId() {
		return 951;
	}

	@Override
	public String getValidValues() {
		return "decimal degrees";
	}

	public String getDBField() {
		return "lrs_lng";
	}

	public SetLongitude() {
		fieldDisplay = null;
	}

	public String get(TrafficMonitoringStation stn, UnitFormatter uf) {
		return Double.toString(stn.getLatLng()[1]);
	}

	/**
	 * Reads the current pair so that latitude at index 0 is written back unchanged with the new
	 * longitude; non-numeric text makes parseDouble throw before setLatLng runs.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		double[] latlng = stn.getLatLng();
		latlng[1] = Double.parseDouble(s);
		stn.setLatLng(latlng[0], latlng[1]);
	}

	protected boolean isCoordinate() {
		return true;
	}

}
