/*
 * Maps each JCD section header, a line of twenty repeated marker characters, to a format constant.
 * Lookup compares the whole line exactly, so a shorter run or surrounding whitespace gives no
 * match.
 */
package com.caldelin.wim.jamar;

/**
 * Enumeration of JCD document header types.
 *
 */
public enum EnumJamarJCDFormats {

	END_OF_DATA("::::::::::::::::::::"),
	ROUNDABOUT("CCCCCCCCCCCCCCCCCCCC"),
	GAP("@@@@@@@@@@@@@@@@@@@@"),
	Signalized_Intersection_Delay("$$$$$$$$$$$$$$$$$$$$"),
	Stop_Sign_Delay("<<<<<<<<<<<<<<<<<<<<"),
	Saturation_Flow("++++++++++++++++++++"),
	Time_Stamp("RRRRRRRRRRRRRRRRRRRR"),
	Classification("####################"),
	Spot_Speed("!!!!!!!!!!!!!!!!!!!!"),
	STANDARD_TURNING_MOVEMENT("^^^^^^^^^^^^^^^^^^^^"),
	ENHANCED_TURNING_MOVEMENT("AAAAAAAAAAAAAAAAAAAA");

	/**
	 * True only when the line equals one of the marker strings exactly.
	 */
	public static boolean isHeaderStart(String line) {
		return decodeFileKey(line) != null;
	}

	/**
	 * Determines what data format a section of a JCD file represents.
	 */
	public static EnumJamarJCDFormats decodeFileKey(String key) {
		for (EnumJamarJCDFormats fKey : EnumJamarJCDFormats.values()) {
			// A null key matches nothing, since equals(null) is false, so the method returns null.
			if (fKey.formatKey.equals(key))
				return fKey;
		}
		return null;
	}

	private String formatKey;

	private EnumJamarJCDFormats(String formatKey) {
		this.formatKey = formatKey;
	}

	@Override
	public String toString() {
		return formatKey;

	}

}
