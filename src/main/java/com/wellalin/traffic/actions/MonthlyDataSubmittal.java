/*
 * Runs a monthly aggregation request while keeping the dataloader out. If the dataloader's
 * schedule is active it is paused, the dataloader lock is taken, and the request parameters are
 * parsed and passed to the abstract doProcess that subclasses implement. The lock is released and
 * the schedule restored in a finally block, so both happen even when the aggregation throws.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;

import java.util.Map;

/**
 * base class for producing monthly data aggregations
 * 
 * 
 */
public abstract class MonthlyDataSubmittal extends DataSubmittal {

	@Override
	public final String doProcess(Application a, BIASServletRequestWrapper req,
			WimnetProgressMeter pm) throws Exception {
		// Remembered so that only a schedule that was running beforehand is restored; an inactive
		// dataloader is never touched.
		boolean DLisOn = getWimnetService().getDataloader().isActive();
		if (DLisOn) {
			getWimnetService().getDataloader().updateSchedule(false);
		}

		/* keep the dataloader out while the monthly aggregation runs */
		try {
			getWimnetService().getLockManager().lock(LockableOperation.dataloader, null, pm);
		} catch (Exception e) {
			// The finally block below is not reached when locking fails, so the paused schedule is
			// restored here before rethrowing.
			if (DLisOn) {
				getWimnetService().getDataloader().updateSchedule(DLisOn);
			}
			throw e;
		}
		try {
			// The site group, start year and start month come from the assert calls, while the
			// three key_ filters and _qafilter each pass through ifNullMakeNull.
			doProcess(a, req.getUser(), getWimnetService().getPs()
					.getPsSitegroup().getSiteGroup(req.assertString("_sitegroup")),
					ifNullMakeNull(req.getParameter("key_tfVol")), ifNullMakeNull(req
							.getParameter("key_tfClass")), ifNullMakeNull(req
							.getParameter("key_tfWIM")), ifNullMakeNull(req
							.getParameter("_qafilter")), req.assertInt("_yearfrom"),
							req.assertInt("_monthfrom"),
					req.getParameterMap(), pm);
		} finally {
			getWimnetService().getLockManager().unlock(LockableOperation.dataloader, null);
			if (DLisOn) {
				getWimnetService().getDataloader().updateSchedule(DLisOn);
			}
		}
		return "ok";
	}

	public abstract void doProcess(Application a, User u, SiteGroup sg,
			String key_tfVol, String key_tfClass, String key_tfWim,
			String qaFilterCriteria, int yearfrom, int monthfrom,
			Map<String, String> pMap, WimnetProgressMeter pm)
			throws Exception;

}
