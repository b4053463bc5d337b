/*
 * Station property editor keyed by the single code ownersiteid and bound to the stationId field,
 * with no get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetStationId extends StationPropertyCodeEditor.StnPropertyEditor {
	public String[] getStationCode() {
		return new String[] { "ownersiteid" };
	}

	public SetStationId() {
		fieldDisplay = StationFieldEnum.stationId;
	}

}
