/*
 * Resets the VBV data of one location through the DB setup service. The backup parameter defaults
 * to true, and the second argument to resetVBV is always true.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _ResetDB extends WIMNetAction{

	
    /**
     * _locid	int
     * backup	boolean
     */
	public String doProcess(Application application,BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
        int locid = request.assertInt("_locid");
        boolean makeBackup = request.getParameter("backup", true);
		super.getWimnetService().getDBSetup().resetVBV(locid, true, makeBackup);
		return "ok";
	}


}
