/*
 * Replaces the notes of one station restore point, found by site id and time, and writes the
 * restore point back.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.VersionControl;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

public class _EditStationVersionComment extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter pm) throws Exception
	{
		// A missing or non-numeric siteid fails with NumberFormatException, while an absent
		// _datefrom defaults to time 0.
		int siteID = Integer.parseInt(r.getParameter("siteid"));
		long time = r.getParameter("_datefrom", 0L);
		String comment = r.getParameter("notes");
		VersionControl.VersionInfo version = WimnetWebHelper.getWimnetService().getVersionControl()
			.getStationRestorePoint(siteID, time);

		version.notes = comment;
		WimnetWebHelper.getWimnetService().getVersionControl()
			.updateRestorePoint(siteID, version);
		return "ok";
	}
}
