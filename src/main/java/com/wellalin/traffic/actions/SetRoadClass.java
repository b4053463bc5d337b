/*
 * Road class editor addressed by ref_/roadclass; it reads the value through getRoadClass but
 * writes it through the RFC field.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetRoadClass extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "roadclass" };
	}

	public SetRoadClass() {
		fieldDisplay = StationFieldEnum.RFC;
	}

	public String get(TrafficMonitoringStation stn, UnitFormatter uf) {
		return stn.getRoadClass();
	}

	/**
	 * The text passes through makeNull before setValue, and any exception that setValue throws is
	 * discarded, so the caller never sees a failed write.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		try {
			fieldDisplay.setValue(stn, makeNull(s));
		} catch (Exception ex) {
		}
	}

}
