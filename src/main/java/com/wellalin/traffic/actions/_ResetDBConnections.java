/*
 * Delegates to DataSourceManager.closeFreeConnections and returns "ok"; none of the request
 * parameters are read.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.apputils.jdbc.DataSourceManager;

public class _ResetDBConnections extends WIMNetAction {

	public _ResetDBConnections() {
	}

	public String doProcess(Application app, BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
		DataSourceManager.closeFreeConnections();
		return "ok";
	}


}
