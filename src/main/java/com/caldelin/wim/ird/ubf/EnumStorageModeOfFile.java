/*
 * Decodes the file's storage mode from bits 5 to 7 of a code, e.g. 0xA0 gives 5, WIM, while 0 or 7
 * returns null; isVBV is true only for Raw, WIM and Binned_WIM.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumStorageModeOfFile {


	Raw(1,true), Binned(2), Count(3), Sensor(4), WIM(5,true), Binned_WIM(6,true);

	private boolean	isVBV;
	private int     key;

	private EnumStorageModeOfFile(int key) {
		this(key, false);
	}

	private EnumStorageModeOfFile(int key, boolean isVBV) {
		this.key = key;
		this.isVBV = isVBV;
	}

	public static EnumStorageModeOfFile decodeFromInt(int code) {
		int decodedCodeNum = (code & 0b11100000) >> 5;

		for (EnumStorageModeOfFile value : EnumStorageModeOfFile.values()) {
			if (value.key == decodedCodeNum) {
				return value;
			}
		}
		return null;
	}

	public boolean isVBV() {
		return isVBV;
	}
}
