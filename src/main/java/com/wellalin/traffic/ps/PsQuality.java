package com.wellalin.traffic.ps;

import bias.app.log.ApplicationEvent;
import bias.security.User;

import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.qa.QaVehClassTimeSeries;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;
import com.ixnovia.math.TimeSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public interface PsQuality extends PsInitializable {
	public void updateStationId(User user, String station_code, String new_station_id) throws Exception;

	public String[] getStationsWithDSQCFiles(Calendar day) throws Exception;
	public StandardDailyQualityMetrics getDSQCMetrics(int loc_id, String datestr, Calendar day) throws Exception;
	public StandardDailyQualityMetrics getDSQCMetricsForVirtual(TrafficMonitoringStation station, Calendar day) throws Exception;
	public void writeDSQCFile(User user, String datestr, StandardDailyQualityMetrics metrics) throws Exception;
	public ArrayList<StandardDailyQualityMetrics> readDSQCFiles(final int loc_id, String month, final Calendar day) throws Exception;
	public StandardDailyQualityMetrics readDSQCFile(final int loc_id, String month, final Calendar day, final String siteShort) throws Exception;
	public int countDaysWithDSQCFiles(final int loc_id, String month, final int year) throws Exception;

	public void deleteDay(User user, int loc_id, String month, long time) throws Exception;
	public void deleteDSFile(User user, int loc_id, String month, long time, final String site_short) throws Exception;

	/**
	 * Ramps the actual mass from actualStartMass to actualEndMass over the range toward
	 * targetMassKg.
	 */
	public PsQCAlterMasses createAlterMasses(User user, int loc_id, long begin_date, long end_date, double actualStartMass, double actualEndMass, double targetMassKg) throws Exception;
	/**
	 * Adjusts each day separately, using that day's average steer mass for the target vehicle.
	 */
	public PsQCAlterMasses createAlterMassesExtreme(User user, int loc_id, long begin_date, long end_date, double targetMassKg, TargetSteerAxleVehicle targetVehicle) throws Exception;
	/**
	 * Despite the Kg in its name, multiplyFactorKg is applied as a plain multiplier on the masses.
	 */
	public PsQCAlterMasses createAlterMassesFactorOneDay(User user, int loc_id, long day, double multiplyFactorKg) throws Exception;

	/**
	 * Shifts by a signed number of seconds within the date range.
	 */
	public void shiftTallyTimes(User user, int loc_id, long begin_date, long end_date, int seconds) throws Exception;
	public void shiftVehicleTimes(User user, int loc_id, long begin_date, long end_date, int seconds) throws Exception;

	/**
	 * Returns counts of one class relative to another
	 * <br>
	 * table contents are [ date | %classA ] for day granularity
	 * 
	 * @return Calculates Percentage(0..100) of one class of vehicles relative to another  
	 * @throws Exception
	 */
	public QaVehClassTimeSeries getTwoClassComparison(int loc_id, long from, long to, int _class1, int _class2, int daysbinsize) throws Exception;
	
	/**
	 * Returns a filtered timeseries using daily averages and counts from a target vehicle
	 * for the given range of days.
	 * 
	 * @param loc_id	the location
	 * @param from		from date
	 * @param to		to date
	 * @param consecutiveDaysFilter consecutive days number filter to use (set to 1 if you don't care about this)
	 * @param targetVehicle	the target vehicle specification (uses VehicleClass enum to identify vehicle class)
	 * @param minimum bins i.e. minimum of some minutes max tallies or no vehicles in a day etc, so that there is some sense of activity in the time
	 * @param setEmptyBinsToZero	whether to set the empty categories to zero value (as oppsoed to NaN...which might shift the x axis when visualised if NaN is not recognised)
	 * 
	 * @return			a TimeSeries containing daily mean values for the target vehicle
	 * @throws Exception
	 */
	TimeSeries getAverageSteers(int loc_id, long from, long to, int consecutiveDaysFilter,
			TargetSteerAxleVehicle targetVehicle, int minimum, boolean setEmptyBinsToZero, boolean excludeTaggedVehicles) throws Exception;

	/**
	 * This overload returns nothing and takes consecutiveDays after the target vehicle; its
	 * results go to the filter.
	 */
	public abstract void getAverageSteers(int loc_id, long from, long to,
			TargetSteerAxleVehicle tsav, int consecutiveDays, VehicleFilter _filter) throws Exception;

	/**
	 * List a range of tally comments that are within a certain interval of some time
	 */
	public Collection<ApplicationEvent> getCommentsForTally(int loc_id, long timestamp) throws Exception;
	
	public void writeMonthlyQCFile(User user, StandardMonthlyQualityMetrics metrics) throws Exception;
	public StandardMonthlyQualityMetrics getMonthlyQCFile(String stationID, int year, int month) throws Exception;
}
