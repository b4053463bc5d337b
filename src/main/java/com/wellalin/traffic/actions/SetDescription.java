/*
 * Station property editor binding the code pair ref_/description to the description field, with no
 * get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetDescription extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "description" };
	}

	public SetDescription() {
		fieldDisplay = StationFieldEnum.description;
	}
}
