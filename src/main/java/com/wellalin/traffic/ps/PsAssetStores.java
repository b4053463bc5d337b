/*
 * Declares storage operations for counting equipment: listing stores, vehicles and assets;
 * registering stores and assets; recording vehicle positions and counter files; placing and
 * removing counters; logging issues; and reading vehicle history. The interface fixes only
 * signatures. Every method declares Exception, so callers must handle failures from whichever
 * implementation is used.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.CountAsset;
import com.wellalin.traffic.common.CountAssetStore;
import com.wellalin.traffic.common.CountOfAsset;
import com.wellalin.traffic.common.VehicleCountAsset;
import com.wellalin.traffic.common.VehicleCountAssetLog;

import java.util.List;

public interface PsAssetStores
    {

/**
 * The position arrives as one latlon array, together with a time as a long, a speed and a vehicle
 * ID; what the boolean result means is left to the implementation.
 */
boolean trackVehicle(User user, String location, boolean lookup, double[] latlon, long time, double speed, String carID) throws Exception;


long trackCounterFile(User user, String location, String filePath, String extension, long start_time, long end_time, long tag) throws Exception;


List<CountAssetStore> getAllStores(boolean includeHidden) throws Exception;


List<VehicleCountAsset> getAllVehicles(boolean includeHidden) throws Exception;


List<CountOfAsset> getCountOfAssets() throws Exception;


List<CountAsset> getAllAssets(String store) throws Exception;


void logIssue(User user, String name, int level, String message, int code, String ref) throws Exception;


void addAssetStore(String name, String description, double lat, double lon) throws Exception;


void addAsset(String deviceID_Or_location, String description, String type, String status, double battery_lvl) throws Exception;


List<VehicleCountAssetLog> getVehicleHistory(String vehicleID, long max_days, long maxdetail) throws Exception;


/**
 * Both counter operations take the position as a latlon array plus a road name and a camera
 * azimuth, and report a long result.
 */
long placeCounter(User user, String location, double latlon[], long tag, String roadname, String camera_azimuth) throws Exception;


long removeCounter(User user, String location, String counter_id, double latlon[], long tag, String roadname, String camera_azimuth) throws Exception;


CountAsset getAsset(String deviceID) throws Exception;
    
    }
