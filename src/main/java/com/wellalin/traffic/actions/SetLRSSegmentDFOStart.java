/*
 * Station property editor for the start DFO of the LRS segment, addressed by ref_/dfostart.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class SetLRSSegmentDFOStart extends StationPropertyCodeEditor.StnPropertyEditor {

	@Override
	public String[] getStationCode() {
		return new String[] { "ref_", "dfostart" };
	}

	@Override
	public String getValidValues() {
		return "km or miles";
	}

	public SetLRSSegmentDFOStart() {
		fieldDisplay = StationFieldEnum.LRS_SegmentDFOStart;
	}

	/**
	 * Text in km or miles is converted by convertMajorDistance with the formatter, then stored
	 * through the field as its Double.toString form.
	 */
	public void set(TrafficMonitoringStation stn, String s, UnitFormatter uf)
			throws Exception {
		double km = convertMajorDistance(s, uf);
		fieldDisplay.setValue(stn, Double.toString(km));
	}

}
