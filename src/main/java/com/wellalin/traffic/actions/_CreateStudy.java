/*
 * Adds a study with the posted heading and description to the requesting user's study folder. The
 * _ascurrent flag, which defaults to false, is passed as the third argument.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _CreateStudy extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		getWimnetService().getStudyFolder( request.getUser() ).addStudy( request.assertString( "_heading" ), request.assertString( "_description" ), request.getParameter( "_ascurrent", false ) );
		return "ok";
	}
}
