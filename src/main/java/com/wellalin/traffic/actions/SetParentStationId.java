/*
 * Station property editor binding the code pair proc_/parent to the parentId field, with no get or
 * set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetParentStationId extends StationPropertyCodeEditor.StnPropertyEditor {
	public String[] getStationCode() {
		return new String[] { "proc_", "parent" };
	}

	public SetParentStationId() {
		fieldDisplay = StationFieldEnum.parentId;
	}

}
