/*
 * Serves both segment-reading interfaces by delegating to stores held by a SectionPubComputer.
 * Segment lists come from the current-segments store, either all of them or selected by client
 * segment IDs, while the maximum year comes from the all-segments history store.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.sectioncomp.dbimpl.PsGetAllSegments;
import com.wellalin.traffic.sectioncomp.dbimpl.PsGetCurrentSegments;

import java.util.Collection;
import java.util.List;

class GetAllCurrentSegments implements PsGetCurrentSegments, PsGetAllSegments {

	private final SectionPubComputer c;

	GetAllCurrentSegments(SectionPubComputer c) {
		this.c = c;
	}

	@Override
	public List<SectionAnnualStats> getSegments() throws Exception {
		return c.getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.all, null, true);
	}

	@Override
	public List<SectionAnnualStats> getSegments(Collection<String> csegmentIDs) throws Exception {
		return c.getPsSegmentsCurrent().getCurrentSegmentsByClientSegmentIDs(csegmentIDs);
	}

	@Override
	public int getMaxYear() throws Exception
	{
		return c.getPsSegmentsAll().getMaxYear();
	}

}
