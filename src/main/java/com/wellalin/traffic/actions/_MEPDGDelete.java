/*
 * Deletes one stored MEPDG result for the requesting user, either a single station-year result or
 * a combined result, depending on the request.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _MEPDGDelete extends WIMNetAction {

    public _MEPDGDelete() {
        super.setActionId("mepdg_delete");
        super.setDefaultResult(2121, "dg2002");
    }

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        int year = request.getParameter("year", 0);
        int site_Or_CombinationID = request.assertInt("siteid");
        // A missing year defaults to 0, so any year of 0 or less treats siteid as a combination
        // ID. A positive year such as 2019 deletes that station's result for that year only.
        if(year > 0) {
            super.getWimnetService().getMEPDG().deleteStationResult(request.getUser(), site_Or_CombinationID, year);
        } else {
        	super.getWimnetService().getMEPDG().deleteCombinationResult(request.getUser(), site_Or_CombinationID);
        }
        return ("ok");
    }
}
