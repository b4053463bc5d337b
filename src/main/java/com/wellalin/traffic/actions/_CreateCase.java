/*
 * Requires the _message and _stacktrace parameters, fetches the service configuration and answers
 * "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _CreateCase extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		request.assertString( "_message" );
		request.assertString( "_stacktrace" );
		getWimnetService().getConfiguration();
		return "ok";
	}
}
