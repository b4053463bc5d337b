package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.util.GregorianCalendar;

/**
 * Rejects vehicles and wimnet tallies which lie outside set bounds, e.g.:
 * dates before the minimum year, far-future dates, and dates which are the same as the
 * previous vehicle/tally.
 */
public class VehicleTimeCheck extends VehicleFilter
{
	private int MIN_YEAR = 1980;

	private long earliest_time;
	private long latest_time;
	public String getDescription() { return "removes vehicles and tallies with invalid time stamps"; }

	// ***** vehicle checks

	private Vehicle previousVeh = null;
	private long veh_mindiff = 0;
	private int veh_errs = 0;

	public void doInit() throws Exception
	{
		GregorianCalendar cal = TimeUtils.newCalendar(MIN_YEAR, 0, 1);
		earliest_time = cal.getTimeInMillis();

		// Anything later than one day past the time at initialisation is rejected as a far-future
		// time stamp.
		latest_time = TimeUtils.now(false) + TimeUtils.MSEC_IN_DAY;

		// With a minimum gap of zero, only a vehicle earlier than the previous one is rejected by
		// this test.
		veh_mindiff = 0;
		tly_mindiff = 0;
	}

	public boolean doFilter(Vehicle vehicle) throws Exception
	{
		if (vehicle.getTime() < earliest_time)
		{
			veh_errs++;
			return false;
		}
		else if (vehicle.getTime() > latest_time)
		{
			veh_errs++;
			return false;
		}

		if (previousVeh != null)
		{
			// subsequent vehicle must not be before or the same as
			// previous vehicle
			long diff = vehicle.getTime() - previousVeh.getTime();
			Vehicle lastVeh = previousVeh;
			// The previous vehicle is updated even when this one is rejected, so a single bad time
			// stamp does not reject every vehicle after it.
			previousVeh = vehicle;
			if (diff < veh_mindiff)
			{
				veh_errs++;
				return false;
			}
			else if (diff == 0 &&
				lastVeh.wheelBase() == vehicle.wheelBase())
			{
				veh_errs++;
				return false;
			}
		}
		else
		{
			previousVeh = vehicle;
		}
		return true;
	}

	// ***** tally checks

	private WimnetTally previousTally = null;
	private long tly_mindiff = 0;
	private int tly_errs = 0;

	public boolean doFilter(WimnetTally tally) throws Exception
	{
		if (tally.getTime() < earliest_time)
		{
			tly_errs++;
			return false;
		}
		else if (tally.getTime() > latest_time)
		{
			tly_errs++;
			return false;
		}

		if (previousTally == null)
		{
			previousTally = tally;
		}
		else if (tally.getSubperiod() == previousTally.getSubperiod())
		{
			// reject a tally of the same subperiod that follows the
			// previous one within the minimum time difference
			long diff = tally.getTime() - previousTally.getTime();
			previousTally = tally;
			// With tly_mindiff at zero this test never rejects, since diff must be both positive
			// and at most zero.
			if (diff > 0 && diff <= tly_mindiff)
			{
				tly_errs++;
				return false;
			}
		}
		return true;
	}

	public void doClose() throws Exception
	{
		forwardProperty("qa.obs.timebounds", veh_errs);
		forwardProperty("qa.obs.timeboundstly", tly_errs);
	}

}
