/*
 * LaneConfiguration indexes these by the stored code, so declared order is the encoding.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumLaneMode {
	NORMAL, ENHANCED, ADD_BINS, ENHANCED_ADD_BINS, BASIC_LOOP_CLASS, ADVANCED_LOOP_CLASS;
}
