/*
 * Base of most decoded records, carrying a format version that callers compare through versionIs
 * or versionIsAtLeast.
 */
package com.caldelin.wim.viper;

public class ViperBinaryRecord {
    
	/**
	 * Stays 0 until setVersion is called.
	 */
	private int version;

	public void setVersion(int value) {
		version = value;
	}
	
	public int getVersion() {
		return version;
	}
	
	public boolean versionIs(int value) {
		return version == value;
	}
	
	public boolean versionIsAtLeast(int value) {
		return version >= value;
	}
}
