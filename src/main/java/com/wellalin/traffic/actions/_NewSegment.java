/*
 * Creates a current road segment from request fields and returns the new segment's ID as text.
 * Each parameter is read by the name of its SegmentPropertyEnum constant.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;

public class _NewSegment  extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

    	PsSegmentsCurrent ps = super.getWimnetService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
        // Text fields are null when absent. s_onsys defaults to true, and the numeric fields
        // default to 0: s_sys, the start and end DFO, and s_rfc. For example, a request with only
        // lrs_id creates an on-system segment with both DFO values at 0.
        SectionAnnualStats result = ps.createCurrentSegment
                (request.getParameter(SegmentPropertyEnum.lrs_id.name()),
                 request.getParameter(SegmentPropertyEnum.lrs_id2.name()),
                 request.getParameter(SegmentPropertyEnum.s_onsys.name(), true),
                 request.getParameter(SegmentPropertyEnum.s_sys.name(), 0),
                 request.getParameter(SegmentPropertyEnum.s_dfo_start.name(), 0),
                 request.getParameter(SegmentPropertyEnum.s_dfo_end.name(), 0),
                 request.getParameter(SegmentPropertyEnum.s_description.name()),
                 request.getParameter(SegmentPropertyEnum.s_hwyid.name()),
                 request.getParameter(SegmentPropertyEnum.s_region.name()),
                 request.getParameter(SegmentPropertyEnum.s_cseg_id.name()),
                 request.getParameter(SegmentPropertyEnum.s_rfc.name(), 0)
                );
        return "" + result.getSegmentID();
    }
}
