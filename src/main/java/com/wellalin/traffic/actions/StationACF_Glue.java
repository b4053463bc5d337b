package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorManager;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.util.Calendar;

/**
 * A utility class that adjusts the volumes of a station's logging positions
 * over one calendar year by a traffic factor.
 */
class StationACF_Glue extends VehicleFilter {
	private PsVehicleTallies ps;
	private TrafficFactorManager acfMan;
	private long fromDate, toDate;
	private User user;

	/**
	 * create a filter covering the given year
	 * 
	 * @param yearToUpdateTo
	 * @param u
	 * @throws Exception
	 */
	public StationACF_Glue(int yearToUpdateTo, User u) throws Exception {
		fromDate = TimeUtils.newCalendar(yearToUpdateTo, Calendar.JANUARY, 1)
				.getTimeInMillis();
		// The range runs from January 1 of the year to January 1 of the next year, covering the
		// whole calendar year.
		toDate = TimeUtils.newCalendar(yearToUpdateTo + 1, Calendar.JANUARY, 1)
				.getTimeInMillis();
		ps = WimnetWebHelper.getWimnetService().getPs().getPsVehicleTallies();
		acfMan = new TrafficFactorManager();
		user = u;
	}

	public boolean doFilterOther(Object aStation) throws Exception {
		return doFilter((TrafficMonitoringStation) aStation);
	}

	/**
	 * apply the factor to all tallies of the station within the year
	 * 
	 * @param monthStn
	 *            : the station for which to adjust tallies
	 */
	public boolean doFilter(TrafficMonitoringStation monthStn)
			throws Exception {
		// The factor is fixed at 1.0, so the adjustment leaves volumes as they are.
		double factor = 1.0;
		ps.adjustVolumes(user, monthStn.getLoggingPositions().toArray(),
				fromDate, toDate, factor);
		// Always returns false after adjusting every logging position of the station.
		return false;
	}
}
