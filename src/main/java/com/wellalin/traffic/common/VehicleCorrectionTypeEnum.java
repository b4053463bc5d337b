/*
 * Maps each configured correction mode to the vehicle filters it installs. A mode is chosen from
 * its string key, and falls back to no correction. Calling joinFilters inserts the splitters and
 * joiners the mode needs into the given VehicleFilter, in the order shown.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleCongestedSplitter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleJoiner;
import com.wellalin.traffic.filters.VehicleSplitter;

public enum VehicleCorrectionTypeEnum implements MessageLabel {

	NO_CORRECTION("none",1048) {
				public void joinFilters(VehicleFilter vf) {
				}
			},

	RECONCATENATION("reconcatenation",-1) {
				public void joinFilters(final VehicleFilter vf) {
					vf.insert(new VehicleJoiner());
				}
			},

	LIGHT_DECONCATENATION("light",-1) {
				public void joinFilters(final VehicleFilter vf) {
					vf.insert(new VehicleSplitter());
				}
			},

	CONGESTED_DECONCATENATION("congested",-1) {
				public void joinFilters(final VehicleFilter vf) {
					// Congested splitting is inserted after the ordinary splitter, not in place of
					// it.
					vf.insert(new VehicleSplitter());
					vf.insert(new VehicleCongestedSplitter());
				}
			},

	RECONCATENATION_LIGHT_DECONCATENATION("reconcatenation_light",1914) {
				public void joinFilters(final VehicleFilter vf) {
					vf.insert(new VehicleSplitter());
					vf.insert(new VehicleJoiner());
				}
			},

	RECONCATENATION_CONGESTED_DECONCATENATION("reconcatenation_congested",1915) {
				public void joinFilters(final VehicleFilter vf) {
					vf.insert(new VehicleSplitter());
					vf.insert(new VehicleCongestedSplitter());
					vf.insert(new VehicleJoiner());
				}
			};

	private String key;
	private int msgID;

	VehicleCorrectionTypeEnum(final String key,final int msgID) {
		this.key = key;
		this.msgID = msgID;
	}

	public String getId() {
		return key;
	}

	@Override
	public int getMessageID() {
		return msgID;
	}

	public static VehicleCorrectionTypeEnum getByKey(final String key) {
		for(final VehicleCorrectionTypeEnum val : VehicleCorrectionTypeEnum.values()) {
			// A null or unknown key finds no match and falls through to NO_CORRECTION instead of
			// failing.
			if (val.key.equals(key))
				return val;
		}

		return NO_CORRECTION;
	}

	public abstract void joinFilters(final VehicleFilter vf);

}
