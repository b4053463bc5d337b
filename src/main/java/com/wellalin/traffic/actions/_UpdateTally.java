/*
 * Handles a request that edits one stored vehicle tally at a location. It loads the tally, sets
 * its hour timestamp from the request's date fields, and overwrites each of the tally's own
 * numeric keys with a matching request parameter. Average speed is converted through the user's
 * unit formatter. The tally is then saved and the edit is logged.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Iterator;

/**
 * Action to update a Tally
 *
 */
public class _UpdateTally extends WIMNetAction {

	/**
	 * Update tally with attributes included in the 'request' parameter
	 */
	@Override
	public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		int locid = request.assertInt("_locid");
		long tallyid = request.assertLong("tallyid");
		
		WimnetTally tally = getWimnetService().getPs().getPsVehicleTallies().getTally(locid, tallyid);
		tally.getTime();
		tally.getVehCount();

		User user = request.getUser();
		UnitFormatter uf = UnitFormatter.create(user);

		// Update time
		long newtime = TimeUtils.newCalendar(request.assertInt("year"), request.assertInt("month") - 1,
				request.assertInt("day"), request.assertInt("hour"), 0, 0, 0).getTimeInMillis();
		// The request sends a month from 1 to 12, but the calendar counts months from zero, so the
		// code subtracts 1 first: March arrives as 3 and becomes 2. Minutes, seconds and
		// milliseconds are forced to zero, so the stored time always falls on the hour.
		tally.setTime(newtime);
		
		// Update all other dynamic attributes of the tally
		for (Iterator<String> it = tally.getKeys(); it.hasNext();) {
			// If a key has no parameter, or its value is not numeric, parseDouble throws. The
			// empty catch then skips that key and leaves the tally's old value in place.
			try {
				String key = it.next();
				double value = Double.parseDouble(request.getParameter(key));
				// The speed is parsed once as a plain number. It is then turned back into a string
				// so the user's unit formatter can read it in the user's speed units.
				if (key.equals("avgspeed")) {
					value = uf.parseSpeed(String.valueOf(value));
				}
				tally.setProperty(key, value);
			} catch (Exception e) {
			}
		}

		getWimnetService().getPs().getPsVehicleTallies().updateTally(user, tally);
		log(user, "updatetally", toLogEntry(locid, tallyid, request.getParameter("note")));
		return "ok";
	}

	/**
	 * Builds "locid:tallyid[:note]". For example, 12, 345 and "fixed" give "12:345:fixed", and a
	 * null note gives "12:345".
	 */
	private String toLogEntry(int locid, long tallyid, String note) {
		StringBuilder result = new StringBuilder();
		result.append(locid);
		result.append(':');
		result.append(tallyid);
		if (note != null) {
			result.append(':');
			result.append(note);
		}
		return result.toString();
	}
}
