/*
 * Builds a QCForCCS.ExecQCParams from the request's start and end dates, a station or site group,
 * the time filter names and flags, then runs doProcessUSA_Method with it and reports "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.QCForCCS;
import com.wellalin.traffic.WimnetProgressMeter;

public class _RunQAToUpdateTimefilter extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {

        QCForCCS.ExecQCParams params = new QCForCCS.ExecQCParams(
                req.assertInt("_yearfrom"), req.assertInt("_monthfrom"), req.assertInt("_dayfrom"),
                req.assertInt("_yearto"), req.assertInt("_monthto"), req.assertInt("_dayto"),
                req.getParameter("key_useloctf", false));

        String site = req.getParameter("key_ownersiteid");

        // A present key_ownersiteid takes precedence; _sitegroup is only required when it is
        // absent.
        if (site != null) {
            params.setStationID(site);
        }
        else {
            params.setGroup(req.assertString("_sitegroup"));
        }

        params.tfVol = req.assertString("key_tfVol");
        params.tfClass = req.assertString("key_tfClass");

        // key_tfWIM is optional, unlike the volume and class filter names, which are asserted.
        params.setTFWIM(req.getParameter("key_tfWIM"));

        params.untagVehicles = req.getParameter("untagvehicles", false);
        params.printAllOrError = req.getParameter("key_printAllOrError", true);
        getWimnetService().getQCForCCS().doProcessUSA_Method(params, meter);
        return "ok";
    }
}
