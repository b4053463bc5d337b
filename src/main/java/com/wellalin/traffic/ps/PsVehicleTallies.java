package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.Closeable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Storage operations on hourly tallies: deletion, export, volume queries and time or volume
 * adjustment.
 */
public interface PsVehicleTallies 
	extends PsInitializable {
	
	/**
	 * A tally deleter deletes tallies in blocks of time.
	 *
	 */
	interface PsDeleteTallies extends Closeable {
		
		/**
		 * Delete records in a block no greater than a specified time.
		 * @param locId The location of the tallies to purge.
		 * @param fromDate The start time of tallies to purge.
		 * @param toDate The end time of tallies to purge; the time of the next block, or specified end.
		 * @throws Exception If the block purge failed.
		 */
		void deleteNextBlock(int locId, long fromDate, long toDate) throws Exception;
	}

	/**
	 * Gets deleter for tallies.
	 * @param usr The user wishing to delete.
	 * @return The deleter.
	 * @throws Exception
	 */
	PsDeleteTallies getDeleter(User usr) throws Exception;

	/**
	 * Deletes stored tallies and errors for a specific location.
	 * @param usr The logged in user.
	 * @param locId The location ID of the tallies to delete.
	 * @throws Exception If the deletion failed.
	 */
	void deleteTalliesByLocId(User usr, int locId) throws Exception;

	/**
	 * Deletes stored tallies for a location, between a specified range of hour ids.
	 * @param locId The location ID of the tallies to delete.
	 * @param fromHourId The start of the hour range to delete tallies.
	 * @param toHourId The end of the hour range to delete tallies.
	 * @throws Exception If the deletion failed.
	 */
	void deleteTalliesById(User usr, int locId, long fromHourId, long toHourId) throws Exception;

	/**
	 * Removes volume and other summary traffic data for the given sites and time window.
	 * @param usr The user responsible for the call.
	 * @param sites The serial IDs of the sites for which data is to be removed.
	 * @param fromDate The start date of the query.
	 * @param toDate The end date of the query.
	 * @throws Exception If the operation failed.
	 */
	void deleteTalliesByDate(User usr, int[] sites, long fromDate, long toDate) throws Exception;
	
	/**
	 * Producer of tallies.
	 *
	 */
	interface PsExportTallies {
		/**
		 * Invoked when new tallies requested from an external source.
		 * @param startTime the first tally requested
		 * @param endTime end of requested tallies
		 * @param grouped TRUE if results are to be grouped by station
		 * @param sites collection of sites to include in result
		 * @param laneUnited TRUE if lanes are to be considered unified eg for case of axle groups in one lane
		 * @param consumer VehicleFilter taking result
		 */
		int getTallies( 
				long startTime,
				long endTime,
				boolean grouped,
				Object sites,     	
				boolean laneUnited,
				VehicleFilter consumer) throws Exception;
	}
	
	/**
	 * Gets tag consumer.
	 * @param locId The location of the tallies.
	 * @param usr The logged in user.
	 * @return The tag consumer.
	 * @throws Exception
	 */
	TagConsumer getTagConsumer(int locId, User usr) throws Exception;
	
	/**
	 * Get a list of {@link HourlyTallyRecord} for a group of locations, over a timespan.
	 * @param locationIds list of locations
	 * @param startTime start time
	 * @param endTime end time
	 * @param grouped true if all files are for grouped tallies.
	 * @return list of tallies
	 */
	List<HourlyTallyRecord> getHourlyTalliesByFile(
			int[] locationIds,
			long[] startTime,
			long[] endTime,
			boolean grouped)
		throws Exception;
	
	/**
	 * Gets a WimnetTally.
	 * @param locationId the location to search
	 * @param date the date at which the tally starts
	 * @return the tally 
	 * @throws Exception
	 */
	WimnetTally getTally(int locationId, long date) 
		throws Exception;
	
	/**
	 * Gets tallies by date. <br/><br/>
	 * 
	 * @param stationId the station to get tallies for
	 * @param yearFrom the start year
	 * @param monthFrom the start month
	 * @param yearTo the end year
	 * @param monthTo the end month
	 * @return the tallies in the time window
	 */
	WimnetTally[] getTallyByDate(int stationId,
							     int yearFrom, int monthFrom,
						  	     int yearTo, int monthTo) 
		throws Exception;
		
	/***
	 * Gets volumes for the given locations on the given day.
	 * @param locationIds The locations to fetch volumes for.
	 * @param year The year.
	 * @param month The month.
	 * @param day The day.
	 * @return The volumes.
	 * @throws Exception If the query failed.
	 */
	int[] getVolumesByDate(int[] locationIds, int year, int month, int day) 
		throws Exception;
	
   /***
    * Gets volumes for the specified set of sites, date and lane.
    * <p>
    * @param sites The sites for which volume data are provided.
    * @param year The year.
    * @param month The month.
    * @param day The day.
    * @param lane Indicates the tally lane (counting from zero).
    * @return Volume values for each of the selected sites for the specified lane.
    */
    int [][] getVolumesByDate(int [] sites, int year, int month, int day, int lane) throws Exception;
		
	/***
	 * Gets a grouped listing of volume tallies.
	 * @param sites The sites to get tally data for.
	 * @param year The year.
	 * @param month The month.
	 * @param day The day.
	 * @return Grouped tally data, indexed by category.
	 * @throws Exception
	 */
	int[] getVolumeSplitByDate(int[] sites, int year, int month, int day) 
		throws Exception;
			
	/**
	 * Gets months for which tallies are held.
	 * @param siteIds The list of sites for which months are needed.
	 * @return The months, each represented as a time in milliseconds.
	 * @throws Exception If the query did not complete.
	 */
	List<Long> getMonthsWithTallies(int[] siteIds) throws Exception;
	
	/**
	 * Counts tallies by day for the specified location and time period.
	 * @param locId The location for which tallies are to be counted.
	 * @param fromTime The start time for which tallies are to be counted.
	 * @param toTime The end time for which tallies are to be counted.
	 * @param sites The station or stations for which tallies are to be counted.
	 * @return The count of tallies for each day.
	 * @throws Exception
	 */
	Map<Date, Integer> countTalliesByDay(int locId, long fromTime, long toTime, String sites) throws Exception;
	
	/**
	 * Counts tallies by day for the specified stations and time period.
	 * @param sites A {@link StationList} representing the station or stations for which tallies are to be counted.
	 * @param fromTime The start time for which tallies are to be counted.
	 * @param toTime The end time for which tallies are to be counted.
	 * @return The count of tallies for each day at each site.
	 * @throws Exception
	 */
	Map<TrafficMonitoringStation, Map<Date, Integer>> countTalliesByDay(StationList sites, long fromTime, long toTime) 
		throws Exception;
	
	/**
	 * Updates an existing tally.
	 * @param usr The user making the update.
	 * @param tally The updated tally record.
	 */
	void updateTally(User usr, WimnetTally tally) 
		throws Exception;
	
	/**
	 * Shift the times of tallies.
	 * @param usr The user performing the time adjustment.
	 * @param locId The location at which tally times are to be adjusted.
	 * @param fromDate The start date from which tally times are to be adjusted.
	 * @param toDate The end date from which tally times are to be adjusted.
	 * @param deltaSeconds The number of seconds by which tally times are to be adjusted, may be positive or negative.
	 * @throws An exception if an error occurred.
	 */
	void shiftTimes(User usr, int locId, long fromDate, long toDate, int deltaSeconds) throws Exception;
	
	/**
	 * Adjusts volumes by a scaling factor.
	 * 
	 * @param usr The user making the request.
	 * @param sites The sites to include in scaling.
	 * @param startDate The start time for volume scaling.
	 * @param endDate The end time for volume scaling.
	 * @param factor The scaling factor to apply.
	 * @throws Exception If there were problems performing this updates.
	 */
	void adjustVolumes(User usr, int[] sites, long startDate, long endDate, double factor) throws Exception;
	
	/**
	 * Creates tally production worker.
	 * @param station the station 
	 * @param pm the progress meter
	 * @return the producer
	 * @throws Exception
	 */
	PsExportTallies getProducer(TrafficMonitoringStation station, WimnetProgressMeter pm) 
		throws Exception;
	
	/**
	 * @see #getProducer(TrafficMonitoringStation, WimnetProgressMeter) 
	 */
	PsExportTallies getProducer(int[] stationId, WimnetProgressMeter pm) 
		throws Exception;
	
	/**
	 * @see #getProducer(TrafficMonitoringStation, WimnetProgressMeter) 
	 */
	PsExportTallies getProducer(int stationId, WimnetProgressMeter pm) 
		throws Exception;
	
	/**
	 * Creates a consumer that stores incoming vehicle data as tallies for the station, reporting
	 * progress to pm.
	 */
	VehicleConsumer getConsumer(User usr, int station, boolean grouped, WimnetProgressMeter.MeterCounter pm) 
		throws Exception; 
	
	/**
	 * Generates a number for the given table and location.
	 * @param conn The database connection to use.
	 * @param table The table the number is generated for.
	 * @param location The site the number is tied to.
	 * @throws Exception If a number could not be generated.
	 */
	long generateNumber(PooledConnection conn, String table, int location) throws Exception;
}
