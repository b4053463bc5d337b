/*
 * Action that stops a running action: it parses the id request parameter as an int, asks the
 * service monitor to interrupt that action and answers ok.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

public class _KillAction extends WIMNetAction {

    /**
     * Interrupts the running action given by the "id" parameter.
     * @return "ok"
     */
    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        // Integer.parseInt throws NumberFormatException when id is missing or not a number, and
        // then nothing is interrupted.
        killAction(Integer.parseInt( request.getParameter( "id" )));
        return "ok";
    }

    public void killAction( int actionid) throws Exception {
        WimnetWebHelper.getWimnetService().getMonitor().interrupt( actionid);
    }
}
