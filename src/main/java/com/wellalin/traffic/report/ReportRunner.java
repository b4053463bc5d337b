package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.report.cache.ReportCacheItem;

/**
 * Runs a report in its own thread, writing its results into the cache item; callers wait on the
 * item's key for it to complete.
 */
class ReportRunner extends Thread
{
	private final Report report;
	private final ReportCacheItem item;
	private final WimnetProgressMeter meter;

	ReportRunner(Report report, ReportCacheItem item, WimnetProgressMeter meter)
	{
		this.report = report;
		this.item = item;
		this.meter = meter;
	}

	@Override
	public void run()
	{
		// Nothing here catches an unchecked exception from report; it ends this thread.
		report.report(item, meter);
	}
}
