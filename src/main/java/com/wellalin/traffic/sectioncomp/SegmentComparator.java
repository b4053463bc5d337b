/*
 * Orders homogeneous traffic segments by one chosen property. Each comparison is handed to that
 * SegmentPropertyEnum constant, which decides both the order and how nulls are handled.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.HomogeneousTrafficSegment;

import java.util.Comparator;

/**
 * Segment comparator used to sort segments by various properties.
 *
 */
class SegmentComparator implements Comparator<HomogeneousTrafficSegment> {
	private SegmentPropertyEnum field;
	@Override
	public int compare(final HomogeneousTrafficSegment s1, final HomogeneousTrafficSegment s2) {
		return this.field.compareSegments(s1, s2);
	}
	SegmentComparator(final SegmentPropertyEnum field) {
		this.field = field;
	}
}
