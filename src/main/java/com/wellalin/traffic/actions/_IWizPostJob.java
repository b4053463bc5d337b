/*
 * Action that reads the long _key request parameter and posts the import-station wizard with that
 * key for the requesting user, then answers ok.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _IWizPostJob extends WIMNetAction {
    public _IWizPostJob() {
        super.setActionId("iwpostjob");
    }

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        long key = request.assertLong("_key");
        super.getWimnetService().getImportStationWizard().postWizard(request.getUser(), key);
        return "ok";
    }
}
