/*
 * Decodes the date format from bits 3 and 4 of a code and keeps a display pattern for each format;
 * e.g. 0x10 gives 2, YYMMDD, and the value 3 returns null.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumDateFormat {
	MMDDYY(0,"MM/DD/YY"),DDMMYY(1,"DD-MM-YY"),YYMMDD(2,"YY-MM-DD");

	private final int    		key;
	public final  String		format;

	private EnumDateFormat(int key,String f) {
		this.key = key;
		this.format = f;
	}

	public static EnumDateFormat decodeFromInt(int code) {
		int decodedCodeNum = (code & 0b00011000) >> 3;

		for (EnumDateFormat value : EnumDateFormat.values()) {
			if (value.key == decodedCodeNum) {
				return value;
			}
		}
		return null;
	}
}
