/*
 * Station property editor binding the code pair proc_/loggersiteid to the loggerId field, with no
 * get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetLoggerSiteId extends StationPropertyCodeEditor.StnPropertyEditor {
	public String[] getStationCode() {
		return new String[] { "proc_", "loggersiteid" };
	}

	public SetLoggerSiteId() {
		fieldDisplay = StationFieldEnum.loggerId;
	}

}
