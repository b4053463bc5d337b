/*
 * Station property editor keyed by the single tag TAG_LRSID and bound to the LRSId field, with no
 * get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetLRSId extends StationPropertyCodeEditor.StnPropertyEditor {
	public String[] getStationCode() {
		return new String[] { TrafficMonitoringStation.TAG_LRSID };
	}

	public SetLRSId() {
		fieldDisplay = StationFieldEnum.LRSId;
	}

}
