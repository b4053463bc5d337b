/*
 * Latitude editor with no field (fieldDisplay is null) that works on element 0 of the station's
 * lat/lng pair directly, using description id 950 and database field lrs_lat.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetLatitude extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "latitude" };
	}

	@Override
	public int getDescriptionId() {
		return 950;
	}

	@Override
	public String getValidValues() {
		return "decimal degrees";
	}

	public String getDBField() {
		return "lrs_lat";
	}

	public SetLatitude() {
		fieldDisplay = null;
	}

	public String get(TrafficMonitoringStation stn, UnitFormatter uf) {
		return Double.toString(stn.getLatLng()[0]);
	}

	/**
	 * Reads the current pair so that longitude at index 1 is written back unchanged with the new
	 * latitude; non-numeric text makes parseDouble throw before setLatLng runs.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		double[] latlng = stn.getLatLng();
		latlng[0] = Double.parseDouble(s);
		stn.setLatLng(latlng[0], latlng[1]);
	}

	protected boolean isCoordinate() {
		return true;
	}

}
