/*
 * Deletes the archive entry named by _archiveentry through the archive manager, then logs the
 * deletion for the requesting user. The log entry is written only if deleteArchive returns without
 * throwing.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteArchive extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		String archiveid = request.assertString( "_archiveentry" );

		super.getWimnetService().getArchiveManager().deleteArchive( archiveid );
		log( request.getUser(), "deletearchive", archiveid );
		return "ok";
	}
}
