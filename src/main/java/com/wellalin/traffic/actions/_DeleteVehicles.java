/*
 * Deletes vehicle records at one location. It handles either a contiguous id range given by fromid
 * and toid, or the individual ids whose v_ checkboxes are ticked. It then logs what was removed.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.VehicleDeletionInfo;

import java.util.Iterator;
import java.util.Map;

public class _DeleteVehicles extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper r,
							WimnetProgressMeter pm) throws Exception
	{
		int locid = r.assertInt("_locid");
		long from = r.getParameter("fromid", -1);
		long to = r.getParameter("toid", -1);
		User u = r.getUser();

		// Range mode needs both bounds, and a missing bound defaults to -1. If either is missing,
		// control falls through to the checkbox mode.
		if (from > -1 && to > -1)
		{
			// A count is passed rather than an end id, and both ends are included: fromid 100 and
			// toid 104 give (104 - 100) + 1 = 5 vehicles.
			VehicleDeletionInfo vdr = getWimnetService().getPs().getPsVehicle()
				.deleteVehiclesById(u, locid, from, (to - from) + 1);

			if (vdr.didDelete())
			{
				log(r.getUser(), "deletevehicles", "" + locid + ":" + from + ":" + to);
			}
		}
		else
		{
			int vehiclesDeleted = 0;
			Exception error = null;
			Map<String, String> p = r.getParameterMap("v_", false);
			Iterator<Map.Entry<String, String>> iter = p.entrySet().iterator();

			while (iter.hasNext())
			{
				Map.Entry<String, String> val = iter.next();
				// Drops the two-character "v_" prefix, so key v_1234 gives id 1234. A non-numeric
				// suffix throws NumberFormatException before any later boxes are processed.
				long vehid = Long.parseLong(val.getKey().substring(2));

				if (checkBoxValue(val.getValue()))
				{
					VehicleDeletionInfo vdr = getWimnetService().getPs().getPsVehicle()
						.deleteVehicle(u, locid, vehid);
					vehiclesDeleted += vdr.deletedVehicles;
					// Deletion reports errors in its result rather than throwing; the first one is
					// rethrown below, after the others are deleted and logged.
					if (vdr.hasError() && error == null)
					{
						error = vdr.error;
					}
				}
			}

			// The log entry records the total count across all ticked boxes, not the individual
			// ids.
			if (vehiclesDeleted > 0)
			{
				log(u, "deletevehicles", locid + ":" + vehiclesDeleted);
			}
			if (error != null)
			{
				throw error;
			}
		}

		return "ok";
	}
}
