package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.SpeedLimiter;

import java.util.List;

/**
 * Maintenance methods for storing speed limits
 * 
 */
public interface PsSpeedLimits extends PsInitializable {

    /**
     * Gets one limiter from the server
     * @param id
     * @return null if id does not exist
     * @throws Exception 
     */
    public SpeedLimiter getSpeedLimit(int id) throws Exception;

    /**
     * Get all the limiters recorded in the speed limiter table, ordered by ascending id
     * @return
     * @throws Exception 
     */
    public List<SpeedLimiter> getAllSpeedLimits() throws Exception;

    /**
     * Add limit to server
     * @param limit
     * @return the new ID, pre-posted into the limit parameters
     * @throws Exception 
     */
    public int addLimit(SpeedLimiter limit) throws Exception;

    /**
     * Update - all numeric values are LIMIT = new
     * @param limit
     * @throws Exception 
     */
    public void updateLimit(SpeedLimiter limit) throws Exception;

    /**
     * Copy the LIMIT objects GROUP_NAME and LIMITS fields to a new object
     * @param id
     * @return the new object with a blank TMG_GROUP_ID
     * @throws Exception 
     */
    public SpeedLimiter cloneLimit(int id) throws Exception;

    /**
     * Deleting by ID rather than TMG_GROUP_ID opens up the possibility of
     * deleting a limit, but leaving children behind for the same site
     * @param id
     * @throws Exception 
     */
    public void remove(int id) throws Exception;

    /**
     * Gets the theoretically valid unique values for a limit
     * @return
     * @throws Exception 
     */
    String[] getSpeedLimitTypes() throws Exception;
}
