/*
 * Station property editor for the archive date, addressed by the code pair proc_/datearchive and
 * bound to the dateArchived field.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetArchived extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "proc_", "datearchive" };
	}

	public SetArchived() {
		fieldDisplay = StationFieldEnum.dateArchived;
	}

	/**
	 * Parses the text with getDate and stores the resulting long through the field as its decimal
	 * string.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		fieldDisplay.setValue(stn, Long.toString(getDate(s, uf)));
	}

}
