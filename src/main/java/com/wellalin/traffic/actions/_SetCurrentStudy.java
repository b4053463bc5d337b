package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * <p>
 * Sets the current study of the user's study folder.
 * </p>
 * 
 */
public class _SetCurrentStudy extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        // The study id is required; a missing _id fails the request.
        super.getWimnetService().getStudyFolder(request.getUser()).setCurrentStudy(request.assertInt("_id"));
        return "ok";
    }
}
