/*
 * Adapts a SectionPubComputer to the PsSegmentInit interface, so the segment and station-segment
 * helpers can get its service, SQL resources and each other. Every getter reads the wrapped
 * computer when it is called, so it returns whatever the computer holds at that moment.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.sectioncomp.dbimpl.SectionsQueryStringResource;

/**
 * For setting up a segment.
 *
 */
class SectionPubComputerInit implements SectionPubComputer.PsSegmentInit {
	private SectionPubComputer spc;

	@Override
	public WimnetServiceImpl getService() {
		return spc.service;
	}

	@Override
	public SectionsQueryStringResource getSQL() {
		return spc.sqlStatements;
	}
	
	@Override
	public PsSegmentsCurrent getCurrentSegments() {
		return spc.getPsSegmentsCurrent();
	}

	@Override
	public PsStationSegments getStationSegments() {
		return spc.getPsStationSegments();
	}

	SectionPubComputerInit(final SectionPubComputer spc) {
		this.spc = spc;
	}
}
