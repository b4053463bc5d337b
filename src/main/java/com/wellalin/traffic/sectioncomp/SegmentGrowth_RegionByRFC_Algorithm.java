/*
 * Returns a region-by-road-class description, but recompute does nothing and get returns null for
 * every year.
 */
package com.wellalin.traffic.sectioncomp;

/**
 * Old method for computing the segment growth factor.
 *
 */
public class SegmentGrowth_RegionByRFC_Algorithm implements SegmentGrowthAlgorithm {
	@Override
	public String getDescription() {
		return "Region by Road Functional Class";
	}

	@Override
	public void recompute(int year) throws Exception {
	}

	@Override
	public SegmentGrowthMatrix get(int year) throws Exception {
		return null;
	}

}
