/*
 * Removes a named datasource from the data loader, then deletes the requesting user's cached
 * report menu and logs the removal. Because removal comes first, a failed removal leaves the cache
 * and the log untouched.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteDS extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		String dsName = request.assertString(  "datasource_name" );
		doProcess( request.getUser(), dsName );

		return "ok";
	}

	public void doProcess( final User user, String dsname ) throws Exception
	{
		getWimnetService().getDataloader().removeDataSource( dsname );
		getWimnetService().getReporter().getCache().deleteMenu( user.getName() );
		log( user, "deleteds", dsname );
	}

}
