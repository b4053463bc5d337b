package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.pau.SegmentAttach;

/**
 * Action that moves a station onto a segment and returns the edit counts of the detach and attach
 * as "detached/attached".
 */
public class _AttachSegment extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
	

		SegmentAttach action = new SegmentAttach();
		
		long segid = request.assertLong(SegmentPropertyEnum.s_segmentid.name());
		String stationID = request.assertString("ownersiteid");
		
		// if station is already attached to a segment, detach it first
		int edits1 = action.detachByClientSegmentID(super.getWimnetService(), stationID);
		
		// now attach the station to the new segment
		int edits2 = action.attachByClientSegmentID(super.getWimnetService(), segid, stationID);
		
		return edits1+"/"+edits2;
	}

}
