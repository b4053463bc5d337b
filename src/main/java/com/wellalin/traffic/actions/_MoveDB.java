/*
 * Moves a location's VBV database to another directory when the database setup supports moving.
 * Otherwise the request still answers ok and nothing changes.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _MoveDB extends WIMNetAction {

    @Override
    public String doProcess(Application application,
            BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {
        // _locid must be a numeric string. A missing or non-numeric value throws
        // NumberFormatException before anything moves.
        int locid = Integer.parseInt(request.getParameter("_locid"));

        String directory = request.getParameter("newdir");
        if (getWimnetService().getDBSetup().supportsMove()) {
            getWimnetService().getDBSetup().moveVBV(locid, directory);
        }
        return "ok";
    }
}
