package com.wellalin.traffic.sectioncomp;

/**
 * Describes searching criteria for segment lookup.
 *
 */
public enum SegmentSearchCriteria
{
	/**
	 * Look up a segment based on the given LRS ID number.
	 */
	by_lrsid,
	/**
	 * Look up segments based on the given Hwy ID number.
	 */
	by_hwyid;
}
