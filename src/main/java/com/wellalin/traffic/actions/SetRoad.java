/*
 * Station property editor binding the code pair ref_/road to the road field, with no get or set
 * override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetRoad extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "road" };
	}

	public SetRoad() {
		fieldDisplay = StationFieldEnum.road;
	}
}
