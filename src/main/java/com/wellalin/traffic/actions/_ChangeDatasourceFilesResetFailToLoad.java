/*
 * Resets the fail-to-load state of the named data source through the data loader, with progress
 * going to the meter. It answers with the count the loader returns, as text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _ChangeDatasourceFilesResetFailToLoad extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		// datasource_name is required, and the integer result is sent back unchanged as the
		// response string.
		int result = resetDatasource(request.assertString("datasource_name"), request.getUser(), meter);
		
		return Integer.toString(result);
	}
	
	private int resetDatasource(String datasourceName, User user, WimnetProgressMeter meter) throws Exception {

		return super.getWimnetService().getDataloader().resetFailToLoad(datasourceName, meter);
	}	
}
