/*
 * Maps activation codes 1 to 3 to constants; decode returns null for zero, negative or any other
 * unlisted code.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumTypeOfActivation {
	AXLE_SENSOR(1), PRESENCE_SENSOR_ON(2), PRESENCE_SENSOR_OFF(3);

	public final int key;

	private EnumTypeOfActivation(int key) {
		this.key = key;
	}

	public static EnumTypeOfActivation decode(int key) {
		if (key <= 0) {
			return null;
		}

		for (EnumTypeOfActivation val : EnumTypeOfActivation.values()) {

			if (val.key == key) {
				return val;
			}

		}
		return null;
	}
}
