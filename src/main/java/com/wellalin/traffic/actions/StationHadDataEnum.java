package com.wellalin.traffic.actions;

/**
 * Three states keep a day that was never checked apart from one checked and found empty.
 */
enum StationHadDataEnum {
	noData, // not checked yet
	hasData, // checked and found data
	triedButFailed
	// checked and didn't find data
}
