/*
 * Sets a named data source's loader status from a request, then drops the requesting user's cached
 * menu.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSourceProperties;

public class _ToggleDatasourceStatus extends WIMNetAction {
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {

		// The status string is parsed by DSStatus.fromString before any change is made.
		DataSourceProperties.DSStatus status = DataSourceProperties.DSStatus.fromString(request.assertString("status"));
		doProcess(request.getUser(), request.assertString("datasource_name"), status);
		return "ok";
	}

	public void doProcess(User user, String dsname, DataSourceProperties.DSStatus status) throws Exception {
		getWimnetService().getDataloader().toggleStatus(dsname, status);
		// The menu cache is deleted only after the loader status has been changed.
		getWimnetService().getReporter().getCache().deleteMenu(user.getName());
	}

}
