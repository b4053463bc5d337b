package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.FilterSummary;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.List;

/**
 * Provides functions working with vehicle level data.<br/>
 *
 */
public interface PsVehicle extends PsInitializable {

	/**
	 * Creates a vehicle producer, i.e., a worker to retrieve vehicle data given criteria.
	 * @param meterCount The meter used to provide progress updates on the number of vehicles produced.
	 * @return The producer for vehicles.
	 * @throws Exception
	 */
	PsExportVehicle getProducer(int locationIds, WimnetProgressMeter meterCount) throws Exception;
	
	/**
	 * 
	 * @see PsVehicle#getProducer(int, WimnetProgressMeter)
	 */
	PsExportVehicle getProducer(int[] locationIds, WimnetProgressMeter meterCount) throws Exception;
	
	/**
	 * Creates a vehicle consumer, i.e., a worker to consume vehicle data.
	 * @param usr The logged-in user.
	 * @param locationId The location ID of the vehicle.
	 * @param timezoneId The timezone of the incoming vehicle data.
	 * @param meterCount The meter used to report progress.
	 * @return The vehicle consumer.
	 * @throws Exception
	 */
	VehicleConsumer getConsumer(User usr, int locationId, String timezoneId, WimnetProgressMeter.MeterCounter meterCount) throws Exception;

	/**
	 * Creates a consumer to facilate vehicle number assignment.
	 * @param usr The logged-in user.
	 * @param station The monitoring station.
	 * @return The consumer for vehicle numbers.
	 * @throws Exception
	 */
	TagConsumer getTagConsumer(User usr, int station) throws Exception;


	/**
	 * Creates a consumer for the highest axle loads at a location.
	 * @see HighestAxleLoadConsumer
	 */
	HighestAxleLoadConsumer getTopAxleLoadsConsumer(User usr, int locationId) throws Exception;

	/**
	 * Creates a consumer for the highest vehicle loads at a location.
	 * @see HighestVehicleLoadConsumer
	 */
	HighestVehicleLoadConsumer getTopVehicleLoadsConsumer(User usr, int locationId) throws Exception;
	
	/**
	 * Removes tags from vehicles.
	 * @param usr The user clearing the tags.
	 * @param locIds The location IDs of the vehicles to update.
	 * @param fromDate The start of the time window to update.
	 * @param toDate The end (exclusive) of the time window to update.
	 * @param meterCount The meter to report progress to.
	 * @throws An exception if the update could not be completed.
	 */
	void clearTags(User usr, int[] locIds, long fromDate, long toDate, WimnetProgressMeter meterCount) throws Exception;
	
	/**
	 * Deletes a single vehicle.
	 * @param usr The user performing the deletion.
	 * @param locationId The location of the vehicle to delete.
	 * @param vehicleId The vehicle's ID.
	 * @return The result of the deletion.
	 * @throws Exception If the deletion failed.
	 */
	VehicleDeletionInfo deleteVehicle(User usr, int locationId, long vehicleId) throws Exception;
	
	/**
	 * Clears all vehicles.
	 * @param usr The user performing the clearance.
	 * @param locationId The location at which vehicles are to be cleared.
	 * @return The result of the clear operation.
	 * @throws Exception If the clear operation failed.
	 */
	VehicleDeletionInfo clear(User usr, int locationId) throws Exception;

	/**
	 * Deletes vehicles by date.
	 * @param usr The user performing the deletion.
	 * @param locationId The location at which vehicles are to be cleared.
	 * @param fromDate The start of the deletion date window.
	 * @param toDate The end of the deletion date window.
	 * @return The result of the deletion operation.
	 * @throws Exception If the deletion failed.
	 */
	VehicleDeletionInfo deleteVehiclesByDate(User usr, int locationId, long fromDate, long toDate) throws Exception;

	/**
	 * Deletes vehicles by ID.
	 * @param usr The user performing the deletion.
	 * @param locationId The location at which vehicles are to be cleared.
	 * @param fromVehId The starting vehicle ID.
	 * @param toVehId The vehicle ID end of sequence.
	 * @return The result of the deletion operation.
	 * @throws Exception If a this failed.
	 */
	VehicleDeletionInfo deleteVehiclesById(User usr, int locationId, long fromVehId, long toVehId) throws Exception;

	/**
	 * Extracts a vehicle.
	 * @param locationId The location ID of the vehicle.
	 * @param veh_id The vehicle's ID.
	 * @return The vehicle.
	 * @throws Exception If the vehicle could not be found.
	 */
	Vehicle getVehicle(int locationId, long veh_id) throws Exception;
	
	/**
	 * Gets a vehicle by its ID alone.
	 * @see PsVehicle#getVehicle(int, long)
	 */
	Vehicle getVehicle(long veh_id) throws Exception;

	/**
	 * Extracts a summary of the vehicles in a period of an hour.
	 * @param locationId The location at which the vehicles are summarized.
	 * @param date The date from which the containing day of the vehicles will be pulled.
	 * @param hour The hour within the day from which the vehicles will be generated.
	 * @return The list of summarized vehicles.
	 * @throws Exception If the summary could not be extracted.
	 */
	VehicleList vehiclesInHourSummary(int locationId, long date, int hour) throws Exception;
	
	/**
	 * Gets a summary of vehicles in each of the 24 hours of a day, for a number of sites.
	 * @param onlySites The list of site IDs for sites to be included in the result.
	 * @param fromDate The start of the period to be summarized.
	 * @param toDate The end of the period to be summarized.
	 * @return A list containing a summary for each of the sites in the list. The summary is a 24-element array indexed by hour.
	 * @throws Exception
	 */
	List<PsVehicle_VehicleCountAtLocation> vehiclesInHourCount(int[] onlySites, long fromDate, long toDate) throws Exception;
	
	/**
	 * Gets a summary of the vehicles on a set of days.
	 * @param locationId The location at which the vehicles are summarized.
	 * @param days The list of days to summarize.
	 * @return The list of summarized vehicles.
	 * @throws Exception If the summary could not be extracted.
	 */
	VehicleList vehiclesSummary(int locationId, long[] days) throws Exception;

	/**
	 * Assigns a group to a vehicle.
	 * @param usr The user performing this assignment.
	 * @param location The location ID of the vehicle.
	 * @param vehicleId The ID of the vehicle to update group membership.
	 * @param groupNumber The group number to assign to the vehicle.
	 * @throws An exception if the group could not be assigned.
	 */
	void assignGroups(User usr, int location, long vehicleId, int groupNumber) throws Exception;
	
	/**
	 * Shift the times of vehicles.
	 * @param usr The user performing the times shift.
	 * @param location The location at which the times of the vehicles will be shifted.
	 * @param fromTime The starting time of the time window by which vehicle times will be shifted. 
	 * @param toTime The ending time of the time the times shift.
	 * @param shift The number of seconds by which vehicle times will be shifted, +ve or -ve.
	 * @return The number of vehicles shifted.
	 * @throws If the operation failed.
	 */
	int shiftTimes(User usr, int location, long fromTime, long toTime, int shift) throws Exception;
	
	/**
	 * Gets the number of vehicles at a site.
	 * @param location The location of the vehicles.
	 * @return The number of vehicles at the site.
	 * @throws Exception
	 */
	int countVehicles(int location) throws Exception;
	
        /**
         * Returns a list with a selected group sum for every station.
         * @param regionGroupName The region group's name.
         * @param fromTime The start time from when the tallies for every station in a region group to be selected for counting.
         * @param toTime The end time until when the tallies for every station in a region group to be selected for counting.
         * @return The list with the number of vehicles in the group for the time period for every station.
         * @throws Exception If the query failed. 
         */
        List<PsVehicle_VehicleDataExtentAtStation> countVehiclesInGroup(String regionGroupName, long fromTime, long toTime) throws Exception;
        
        /**
         * Returns all the vehicles for a time period that include the number of axles and belong in a Group.
         * @param locationId The location of the vehicles.
         * @param fromTime The start time from when the vehicles are included in result (inclusive).
         * @param toTime The end time of vehicles (exclusive).
         * @param numOfAxles The number of axles of the vehicles.
         * @param groupNum The group number of vehicle.
         * @param consumer A vehicle consumer.
         */
        void get_ByAxlesAndGroups(int locationId, long fromTime, long toTime, int numOfAxles, int groupNum, VehicleFilter consumer) throws Exception;
        
        /**
         * Returns all the vehicles for a time period that include the vehicle class group.
         * @param locationId The location of the vehicles.
         * @param fromTime The start time from when the vehicles are included in result (inclusive).
         * @param toTime The end time of vehicles (exclusive).
         * @param vClass The vehicle class classification.
         * @param consumer A vehicle consumer.
         */
        void get_ByVehicleClass(int locationId, long fromTime, long toTime, int vClass, VehicleFilter consumer) throws Exception;
        

        /**
         * Returns all vehicles for an id range.
         * @param fromId The start id number.
         * @param toId The end id number.
         * @param consumer A vehicle consumer.
         */
        void get_ByVehID(long fromId, long toId, VehicleFilter consumer) throws Exception;
        
        /**
         * Callbacks that getVehicleQuickStats uses to decide which vehicles count and which
         * tallies they add to. Vehicles for which shouldInclude returns false are left out.
         * isSpeeding and isGVMOverweight may throw. getNeedsAxles says whether axle data must be
         * loaded for each vehicle.
         */
        public interface VehicleQuickStatsFilter {
            /**
             * Determines if the vehicle is between the dates of the filter. 
             * @param v The vehicle.
             * @return True if it between the dates.
             */
            boolean shouldInclude(Vehicle v);
            
            /**
             * Determines if the vehicle is speeding. 
             * @param v The vehicle.
             * @return True if it is speeding.
             */
            boolean isSpeeding(Vehicle v) throws Exception;
            
            /**
             * Determines if the vehicle reported Gross Vehicle Mass overweight/underweight. 
             * @param v The vehicle.
             * @return True if it is Gross Vehicle Mass overweight/underweight.
             */
            boolean isGVMOverweight(Vehicle v) throws Exception;
            
            /**
             * Get specification of axles usage. 
             * @return True if we should include vehicle axle information.
             */
            boolean getNeedsAxles();
        }
        
        /**
         * Returns a list with every vehicle class data.
         * @param onlySite The site to include.
         * @param fromTime The start time of vehicles.
         * @param toTime The end time of vehicles (exclusive).
         * @param filter A filter for vehicle stats collection.
         * @param meter A progress meter for updates to clients.
         * @return The list with the classes and every data for the vehicle classes.
         */
        List<PsVehicle_VehicleQuickStats> getVehicleQuickStats(int onlySite, long fromTime, long toTime, VehicleQuickStatsFilter filter, WimnetProgressMeter meter) throws Exception;
	
	/**
	 * A source of vehicles.
	 */
	interface PsExportVehicle {
		
		/**
		 * Exports vehicles from a location to a {@link VehicleFilter} source.
		 * @param fromDate The time of the first vehicle in the export.
		 * @param toDate The time of the last vehicle in the export.
		 * @param locationId The location ID of the granular station to be exported.
		 * @param lane The lane at the granular station to be exported.
		 * @param vehicleClass The class of vehicle to be exported.
		 * @param minLength The minimum length of vehicle to be exported.
		 * @param maxLength The maximum length of vehicle to be exported.
		 * @param minWeight The minimum weight of vehicle to be exported.
		 * @param maxWeight The maximum weight of vehicle to be exported.
		 * @param minAxles The number of axles of vehicle to be exported.
		 * @param excludeAxles <code>true</code> if axle data is to be excluded
		 * from the exported vehicles.
		 * @param currentDirection The direction to be exported for the data source.
		 * @param consumer The consumer of the vehicles exported.
		 * @return The summary of the vehicles that were exported.
		 */
		FilterSummary produceFromLocation(long fromDate,
				long toDate, 
				int locationId,
				int lane,
				int vehicleClass,    
				double minLength,    
				double maxLength,    
				double minWeight,
				double maxWeight,
				int minAxles,
				boolean excludeAxles,
				int currentDirection,
				VehicleFilter consumer) throws Exception;
                
		/**
		 * Exports vehicles from a location to a {@link VehicleFilter} source.
		 * @param fromDate The time of the first vehicle in the export.
		 * @param toDate The time of the last vehicle in the export.
		 * @param locationId The location ID of the granular station to be exported.
		 * @param lane The lane at the granular station to be exported.
		 * @param vehicleClass The class of vehicle to be exported.
		 * @param numberOfAxes The number of axles of vehicle to be exported.
		 * @param useAxovo <code>true</code> if we use VehicleClass+Axles+Overweight to determine class record.
		 * @param currentDirection The direction to be exported for the data source.
		 * @param consumer The consumer of the vehicles exported.
		 * @return The summary of the vehicles that were exported.
		 */
		FilterSummary produceFromLocation(long fromDate,
				long toDate, 
				int locationId,
				int lane,
				int vehicleClass,
				int numberOfAxes,
                boolean useAxovo,
				int currentDirection,
				VehicleFilter consumer) throws Exception;
	}

	/**
	 * Used to consume axle loads.
	 *
	 */
	interface HighestAxleLoadConsumer extends AutoCloseable {
		
		/**
		 * Gets the highest axle loads at a site.
		 * @param locId The location of the axles.
		 * @param fromDate The time of the first axle to include in the load consumption.
		 * @param toDate The time of the last axle to include in the load consumption.
		 * @return The highest axles, or an empty list if there are none.
		 * @throws Exception If the highest axle loads could not be retrieved.
		 */
		List<PsVehicle_AxleInVeh> getTopAxles(int locId, long fromDate, long toDate) throws Exception;
	}
	
	/**
	 * Used to consume heavy vehicles by load.
	 *
	 */
	interface HighestVehicleLoadConsumer extends AutoCloseable {
		
		/**
		 * Gets the highest loaded vehicles at a site.
		 * @param locId The location of the vehicles.
		 * @param fromDate The time of the first vehicle to include in the load consumption.
		 * @param toDate The time of the last vehicle to include in the load consumption.
		 * @return The highest vehicles, or an empty list if there are none.
		 * @throws Exception If the highest vehicles by load could not be retrieved.
		 */
		List<PsVehicle_HighestVehicleLoads> getTopVehicles(int locId, long fromDate, long toDate) throws Exception;
	}
}
