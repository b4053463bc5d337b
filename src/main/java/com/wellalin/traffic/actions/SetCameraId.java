/*
 * Station property editor that binds the code pair ref_/cameraid to the cameraId field, with no
 * get or set override.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

class SetCameraId extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "cameraid" };
	}

	public SetCameraId() {
		fieldDisplay = StationFieldEnum.cameraId;
	}
}
