/*
 * Creates a user account from the request's user name and group name through the security broker,
 * passing along the requesting user, request and progress meter, and returns the new user's
 * numeric id as text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _NewUser extends WIMNetAction {

	@Override
	public String doProcess(final Application application , final BIASServletRequestWrapper request, final WimnetProgressMeter meter ) throws Exception
	{
		String userName = request.assertString ( "_username" );
		String groupName = request.assertString ( "_groupname" );
		User user = super.getWimnetService().getSecurityBroker().addUser ( userName, groupName, request.getUser(), request, meter );
		return Integer.toString(user.getId());
	}
}
