/*
 * Station property editor keyed by the single tag TAG_MONITYPE and bound to the monitype field,
 * with no get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetMonitoringType extends StationPropertyCodeEditor.StnPropertyEditor {

	public String[] getStationCode() {
		return new String[] { TrafficMonitoringStation.TAG_MONITYPE };
	}

	public SetMonitoringType() {
		fieldDisplay = StationFieldEnum.monitype;
	}

}
