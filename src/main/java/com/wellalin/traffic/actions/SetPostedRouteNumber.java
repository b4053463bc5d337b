/*
 * Station property editor binding the code pair ref_/roadno to the route field, with no get or set
 * override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetPostedRouteNumber extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "roadno" };
	}

	public SetPostedRouteNumber() {
		fieldDisplay = StationFieldEnum.route;
	}
}
