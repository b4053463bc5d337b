/*
 * Parses the _key parameter into a report cache key, retrieves the matching cached report item
 * from the reporter's cache and deletes it, answering "ok". Failures in parsing or retrieval
 * propagate as exceptions.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;

public class _DeleteCacheReport extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		ReportCacheKey key = ReportCacheKey.fromKey( request.assertString( "_key" ) );

		ReportCacheItem item = getWimnetService().getReporter().getCache().retrieve( key );

		item.delete();

		return "ok";
	}
}
