/*
 * Station property editor for the creation date, addressed by ref_/datecreated.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetCreated extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "datecreated" };
	}

	public SetCreated() {
		fieldDisplay = StationFieldEnum.dateCreated;
	}

	/**
	 * Unlike SetArchived, the parsed date goes straight to setCreatedDate rather than through the
	 * field's setValue.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		stn.setCreatedDate(getDate(s, uf));
	}

}
