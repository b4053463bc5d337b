/*
 * Deletes every vehicle tally dated within one calendar year, after checking the year against the
 * user's locked data years.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

public class _DeleteYear extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter pm) throws Exception
	{
		deleteYear(r.assertInt("_yearfrom"), r.getUser(), pm);
		return "ok";
	}

	public void deleteYear(int year, User user, WimnetProgressMeter pm) throws Exception
	{
		// The check comes before the deletion, so tallies are removed only if it returns normally.
		super.getWimnetService().getSecurityBroker().assertLockedDataYear(user, year);
		
		// Month index 0 is January, so year Y spans January 1 of Y up to January 1 of Y+1.
		GregorianCalendar from = TimeUtils.newCalendar(year, 0, 1);
		GregorianCalendar to = TimeUtils.newCalendar(year+1, 0, 1);
		getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByDate(user, new int[0], 
			from.getTimeInMillis(), to.getTimeInMillis());
	}
}
