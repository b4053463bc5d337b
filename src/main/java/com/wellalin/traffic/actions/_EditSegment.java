/*
 * Updates the editable properties of one current road segment from request parameters and saves
 * it. The segment is looked up by its required id. Each listed SegmentPropertyEnum constant then
 * copies its same-named parameter into the segment object. Finally, editCurrentSegment stores the
 * result.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;

public class _EditSegment extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter pm) throws Exception
	{
		long id = r.assertLong(SegmentPropertyEnum.s_segmentid.name());
		PsSegmentsCurrent ps = super.getWimnetService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
		// The set calls change this object in place, and editCurrentSegment at the end persists
		// it.
		SectionAnnualStats segment = ps.getCurrentSegment(id);

		// Each parameter is read under the constant's own name, so form fields must match the enum
		// names exactly. Handling of an absent parameter is left to each constant's set method.
		SegmentPropertyEnum.lrs_id.set(r.getParameter(SegmentPropertyEnum.lrs_id.name()), segment);
		SegmentPropertyEnum.lrs_id2.set(r.getParameter(SegmentPropertyEnum.lrs_id2.name()), segment);
		SegmentPropertyEnum.s_onsys.set(r.getParameter(SegmentPropertyEnum.s_onsys.name()), segment);
		SegmentPropertyEnum.s_dfo_start.set(r.getParameter(SegmentPropertyEnum.s_dfo_start.name()), segment);
		SegmentPropertyEnum.s_dfo_end.set(r.getParameter(SegmentPropertyEnum.s_dfo_end.name()), segment);
		SegmentPropertyEnum.s_description.set(r.getParameter(SegmentPropertyEnum.s_description.name()), segment);
		SegmentPropertyEnum.s_hwyid.set(r.getParameter(SegmentPropertyEnum.s_hwyid.name()), segment);
		SegmentPropertyEnum.s_region.set(r.getParameter(SegmentPropertyEnum.s_region.name()), segment);
		SegmentPropertyEnum.s_cseg_id.set(r.getParameter(SegmentPropertyEnum.s_cseg_id.name()), segment);
		SegmentPropertyEnum.s_rfc.set(r.getParameter(SegmentPropertyEnum.s_rfc.name()), segment);

		ps.editCurrentSegment(segment, false);
		return null;
	}
}
