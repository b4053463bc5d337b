/*
 * Station property editor binding the code pair ref_/city to the city field, with no get or set
 * override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetCity extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "city" };
	}

	public SetCity() {
		fieldDisplay = StationFieldEnum.city;
	}
}
