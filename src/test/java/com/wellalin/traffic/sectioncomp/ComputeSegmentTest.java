/*
 * Computes a segment from publications that carry no AADT and checks that the segment's own AADT
 * of 1500 and K factor of 0.1 come through unchanged.
 */
package com.wellalin.traffic.sectioncomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.sectioncomp.dbimpl.SectionDBTableStructure;

import org.junit.jupiter.api.Test;

class ComputeSegmentTest
{
	@Test
	void aSegmentKeepsItsVolumeWhenNoStationPublishesAnAADT() throws Exception
	{
		SectionAnnualStats segment = new SectionAnnualStats("M1", "M1", 0.0, 2.5);
		segment.data_items.AADT = 1500;
		segment.data_items.K_Factor = 0.1;
		// A record with only a station and a year, carrying no published values.
		segment.addPublication(VCW.V, new PublishedAnnualRecord("s01", 2023));
		ComputeSegment.SegmentResult result = new ComputeSegment().computeFromPubs(segment, new SectionDBTableStructure());
		assertEquals(1500, result.getAADT(), 0);
		// The K factor set on the segment is also left as it was.
		assertEquals(0.1, result.segment.data_items.K_Factor, 0);
	}
}
