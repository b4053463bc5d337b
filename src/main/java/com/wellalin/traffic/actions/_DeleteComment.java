/*
 * Reads _locid and commid as integers and passes them, with the requesting user, to the
 * three-argument doProcess. The action then answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteComment extends WIMNetAction
{

	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		doProcess( request.getUser(), request.assertInt( "_locid" ), request.assertInt( "commid" ) );

		return "ok";
	}

	public void doProcess( User user, int locid, int commentid ) throws Exception
	{
	}

}
