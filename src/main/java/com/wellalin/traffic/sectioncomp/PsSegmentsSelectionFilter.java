/*
 * Decides whether a segment passes up to three attribute tests: road functional class, region and
 * minimum AADT.
 */
package com.wellalin.traffic.sectioncomp;

import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectDataFilter;

/**
 * Selects segments based on the attributes of the segment.
 *
 */
public class PsSegmentsSelectionFilter extends SegmentPubComputerSelectDataFilter {
	/**
	 * Tests run in order and the first failure rejects. An rfc of 0 or less, a null regionID, or a
	 * minAADT of -1 or less skips that test. Region matching ignores case.
	 */
	public boolean accept(final SectionAnnualStats s) {
		if (rfc > 0 && s.rfc != rfc) {
			return false;
		} else if (regionID != null && !regionID.equalsIgnoreCase(s.regionDescription)) {
			return false;
		} else if (minAADT > -1 && s.data_items.AADT < minAADT) {
			return false;
		} else {
			return true;
		}
	}
	
	public final boolean addTraffic;
	public PsSegmentsSelectionFilter(final boolean addT) {
		this.addTraffic = addT;
	}
}
