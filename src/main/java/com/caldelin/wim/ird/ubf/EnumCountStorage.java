/*
 * Maps count storage codes 1 to 3 to constants; decode returns null for any other code.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumCountStorage {
	NORMAL(1), LANE_SUBTRACT(2), DIRECTIONAL(3);

	private int key;

	private EnumCountStorage(int key) {
		this.key = key;
	}

	public static EnumCountStorage decode(int key) {
		for (EnumCountStorage value : EnumCountStorage.values()) {
			if (value.key == key) {
				return value;
			}
		}
		return null;
	}
}
