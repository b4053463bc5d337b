/*
 * Editor for the station's physicality, addressed by proc_/real, with description id 1058 and
 * database field site_isvirtual; it reads and writes through the station's physicality accessors,
 * not through a field.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetPhysicality extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "proc_", "real" };
	}

	@Override
	public int getDescriptionId() {
		return 1058;
	}

	public String getDBField() {
		return "site_isvirtual";
	}

	public SetPhysicality() {
		fieldDisplay = null;
	}

	public String get(TrafficMonitoringStation stn, UnitFormatter uf) {
		return Integer.toString(stn.getPhysicality());
	}

	/**
	 * Integer.parseInt throws on non-integer text, so setPhysicality is then never called.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		stn.setPhysicality(Integer.parseInt(s));
	}

}
