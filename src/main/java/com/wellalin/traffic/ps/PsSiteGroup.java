package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationGroupFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Site groups and group categories
 * 
 */
public interface PsSiteGroup extends PsInitializable {

    /**
     * Exchange one string for another.
     * The classes with source traffic data must have their STATION_GROUP / STATION_ID name changed.
     * @param oldName
     * @param newName
     * @return number of records changed
     * @throws Exception 
     */
    public int changeGroupName(String oldName, String newName) throws Exception;

    /**
     * Get total number of station in one group
     * @param groupName
     * @return
     * @throws Exception 
     */
    int getNumberOfStationsInGroup(String groupName) throws Exception;

    /**
     * Get number of stations in a group by device type
     * @param groupName
     * @return like GeneralManagement.STATUS_DISPLAY LIST
     * @throws Exception 
     */
    int[] getNumberOfStationsInGroupByDeviceType(String groupName) throws Exception;

    /**
     * Add a site group
     * @param user
     * @param g
     * @throws Exception 
     */
    void addSiteGroup(User user, SiteGroup g) throws Exception;

    /**
     * Remove a station group. Any stations in that group will also be removed from it.
     * @param user
     * @param group
     * @throws Exception 
     */
    void deleteStationGroup(User user, String group) throws Exception;

    /**
     * Update site group data
     * @param user
     * @param g
     * @throws Exception 
     */
    void updateSiteGroup(User user, SiteGroup g) throws Exception;

    /**
     * Remove a station from all site groups. When necessary, a stations is disassociated
     * from internal sites or models, in addition to the physical SITES group assignment.
     * @param user
     * @param siteId
     * @throws Exception 
     */
    public void removeStationFromGroups(User user, int siteId) throws Exception;

    /**
     * Remove all stations from a groups. The station should not be valid in any of the PS models.
     * @param user
     * @param targetGroup
     * @return number of records removed
     * @throws Exception 
     */
    int removeAllStationsFromGroup(User user, String targetGroup) throws Exception;

    /**
     * Get a site group
     * @param group
     * @return null if nothing is found
     * @throws Exception 
     */
    SiteGroup getSiteGroup(String group) throws Exception;

    /**
     * Get a SITE GROUP using its unique description
     * @param desc
     * @return 
     * @throws Exception 
     */
    SiteGroup getSiteGroupByDescription(String desc) throws Exception;

    /**
     * Select a set of SITE GROUPs satisfying a criterion
     * @param search
     * @param param
     * @exception UnsupportedOperationException when the operation is not available in a PS instance
     * @throws Exception 
     */
    public Collection<SiteGroup> getSiteGroupsBy(StationGroupFieldEnum search, String param) throws Exception;

    /**
     * Return all site groups
     * @param getAverageNumDays
     * @param includeMagic include magic region groups
     * @param today
     * @return
     * @throws Exception 
     */
    public SiteGroupList getSiteGroups(boolean getAverageNumDays, boolean includeMagic, User today) throws Exception;

    /**
     * Get station groups for a site
     * @param siteId
     * @param getAverageNumDays
     * @param today
     * @return
     * @throws Exception 
     */
    public SiteGroupList getStationGroups(int siteId, boolean getAverageNumDays, User today) throws Exception;

    /**
     * Public groups for a single site.
     * This method is present in all PS implementations, but it can produce a slow result under WIM PS.
     *
     * @param siteId
     * @return
     * @throws Exception 
     */
    public SiteGroupList getPublicStationGroups(int siteId) throws Exception;

    /**
     * @param user
     * @return accessor object to get groups a one site. AutoCloseable. Never returns null
     * @throws Exception 
     */
    public GetStationStationGroups getPublicStationGroups(User user) throws Exception;

    /**
     * Get site groups of a certain category
     * @param u next field checks are done on this user
     * @param getAverageNumDays pass to getNumberOfStationsInGroup
     * @param type
     * @return
     * @throws Exception 
     */
    public SiteGroupList getSiteGroupsByCategory(User u, boolean getAverageNumDays, StationGroupCategory type) throws Exception;

    /**
     * Retrieves regions only
     * @param u
     * @return
     * @throws Exception 
     */
    public SiteGroupList getRegionSiteGroups(User u) throws Exception;

    /**
     * Selects all regions at a series of sites
     * @param siteIDs
     * @return null IDs are ignored and an empty list is returned
     * @throws Exception 
     */
    public SiteGroup[] getRegionStationGroups(int[] siteIDs) throws Exception;

    /**
     * Selects a region for a site
     * @param siteId
     * @return null if not in class
     * @throws Exception 
     */
    public SiteGroup getRegionStationGroup(int siteId) throws Exception;

    /**
     * Calls PsSite.getRegionStationGroups(siteids) and appends the regions
     * in turn to the provided station data
     * @param tmss
     * @throws Exception 
     */
    void attachPrimaryRegions(StationList tmss) throws Exception;

    /**
     * Call SITE_GROUPS SP_GET_CENTROID for a region. Use float or double fields, if available.
     * @param regionName
     * @return {lng,lat} -or- NULL if not found
     * @throws Exception 
     */
    double[] getCentroid(String regionName) throws Exception;

    /**
     * Call SP_SITE_GROUPS.SP_GET_CENTROIDS with a target group name.
     * @param regionName
     * @return 
     * @throws Exception 
     */
    SiteGroupList getCentroidsByGroupType(StationGroupCategory regionName) throws Exception;
    
    
    //----------------------------------------------------------------STATION/STATION GROUPS-------------------------------------------------------------------
    /**
     * Adds many STATIONS to one STATION GROUP, using a call to the SP_ADD_MANY_STATION_TO_GROUPS SP,
     * or the SP_ADDTO_SITE_GROUP SP, if the server only supports one relationship
     * at a time. The user is asked to lock and commit their changes.
     * The base implementation catches errors for each separate case, allowing the transaction
     * to continue, despite some problems.
     * The base implementation sets the server to NAMES UTF8, allowing 2-byte characters to be inserted.
     * @param user
     * @param stationIDs
     * @param group
     * @param commentFor1Station ignored
     * @param errors recording errors, mapped by the station's index in the array. Empty unless errors occur.
     * @throws Exception errors that are catastrophic, such as *MT exceptions. This exception may still
     * contain inner subscription exceptions that provide detail.
     */
    public void addStationsToGroup(User user, int[] stationIDs, String group, String commentFor1Station, Map<Integer, Exception> errors) throws Exception;

    /**
     * Copy stations from one STATION GROUP to another
     * @param user
     * @param fromGroup
     * @param toGroup
     * @return number of records affected
     * @throws UnsupportedOperationException
     * @throws Exception 
     */
    public int copyToGroup(User user, String fromGroup, String toGroup) throws Exception;

    /**
     * Removes many STATIONS from one STATION GROUP.
     * @param user
     * @param stationIDs
     * @param group
     * @return number of records removed
     * @throws Exception 
     */
    public int removeStationsFromGroup(User user, int[] stationIDs, String group) throws Exception;

    /**
     * Begins a transaction to get/assign/delete station/station groups from a lookup table (STATIONS_IN_GROUP).
     * The database may require tables to be locked or a BEGIN/COMMIT phase to be ignored.
     * Thrown exceptions may be linked to another thrown subscription exception.
     * NULL will never be returned from this method, only exceptions thrown. */
    public StationStationGroupAssignment newBulkAssignment(User user, boolean removeTablesLockedOnReturn, boolean noActionWithoutEntries) throws Exception;

    /**
     * Change the public / private attribute of a group.
     * The notification should be sent after the update.
     * @param user
     * @param group
     * @param isPublicGroup
     * @throws Exception
     */
    void setPublic(User user, String group, boolean isPublicGroup) throws Exception;

    /**
     * Gets a distinct array of STATION GROUP CATEGORYs currently in use in the database.
     * The scope of this objects may include groups which are there purely for
     * internal functions q.a. internal catagories such as NETWORK (Site used in an SGN).
     * @param u
     * @return the return value may be null 
     * @throws Exception 
     */
    StationGroupCategory[] getStationGroupCategories(User u) throws Exception;

    /**
     * Selects station / station group assignments of a category
     * @param category
     * @param maxQuery
     * @param filter
     * @throws Exception 
     */
    void getStationStationGroups(StationGroupCategory category, int maxQuery, VehicleFilter filter) throws Exception;

    /**
     * Gets the groups that a station belongs to.
     *
     * The base implementation can be used for PS instances which support a POSITION GROUP view, containing only sites (not logging positions)}.
     * @param stnLocaID
     * @param includeArchivedStations
     * @return PUBLIC STATION GROUPS are a special case, and cannot be retrieved using this method
     * In the base implementation, an exception is thrown if PUBLIC_STATIONGROUP is specified.
     * To get station public groups, use of the getPublicStationGroups(User) mehod.
     * @throws Exception 
     */
    List<StationStationGroup> getStationStationGroups(String stnLocaID, boolean includeArchivedStations) throws Exception;

    /**
     * Changes the comment associated with a group, referring to a specific physical station
     * @param user
     * @param siteId
     * @param groupName
     * @param comment
     * @throws Exception 
     */
    void setStationRelationshipComment(User user, int siteId, String groupName, String comment) throws Exception;

    /**
     * Retrieves a single mapping between group and station
     * @param siteId
     * @param groupName
     * @return NULL is nothing is found.
     * @throws Exception 
     */
    StationStationGroup getStationStationGroup(int siteId, String groupName) throws Exception;

    /**
     * Get station count by RFC
     * @param user
     * @param category
     * @param into
     * @throws Exception 
     */
    void getCountStationsByRFC(User user, StationGroupCategory category, MagicStationGroupingList into) throws Exception;

    /**
     * Get station count by device type
     * @param user
     * @param category
     * @param into
     * @throws Exception 
     */
    void getCountStationsByDeviceTypes(User user, StationGroupCategory category, MagicStationGroupingList into) throws Exception;

    /**
     * Counts stations in groups by region
     * @param user
     * @param description
     * @param middleManRegionGroupCount
     * @throws Exception 
     */
    void getCountStationsInGroupsByRegion(User user, String[] description, RegionGroupCountReceiver middleManRegionGroupCount) throws Exception;

    /**
     * Select stations from a category - magic group tuple, then get only those with
     * a minimum count for some group in the target category
     * @param category
     * @param minimumAssignments
     * @return never NULL, may be empty
     * @throws Exception 
     */
    List<StationStationGroup> getStationsWithMinAssignmentsToGroupCategory(StationGroupCategory category, int minimumAssignments) throws Exception;

    /**
     * One brief entry of a station to site group relationship with geodata
     */
    interface StationStationGroup {

        /**
         * Numeric site id of the station in this assignment entry.
         */
        int getSiteId();

        /**
         * String station id matching getSiteId.
         */
        String getStationId();

        /**
         * RFC value of the station, as used by the RFC counting queries.
         */
        int getStationRFC();

        /**
         * Group this station is assigned to.
         */
        SiteGroup getGroup();

        /**
         * Station coordinate as a two-element array; the name gives lat before lng, unlike the
         * {lng,lat} order used by getCentroid, so callers must check which order an implementation
         * fills.
         */
        double[] getLatLng();

        /**
         * Comment or reason text stored with the station-to-group relationship.
         */
        String getReason();

        /**
         * Type code of the station, returned as a raw int.
         */
        int getMoniType();
    }

    /**
     * Transaction object to add and remove from STATION / STATION GROUP table
     * @see PsSiteGroup#newBulkAssignment(bias.security.User, boolean, boolean)
     */
    interface StationStationGroupAssignment extends AutoCloseable {

        /**
         * Checks if the restriction exists. If not, adds a new record.
         * A null comment is valid - if it isn't, exceptions may be thrown.
         * @param stationId
         * @param sitegroup
         * @param comment
         * @exception UnsupportedOperationException if not all columns are used
         * @throws Exception 
         */
        void addStationToGroup(int stationId, String sitegroup, String comment) throws Exception;

        /**
         * Removes the group/station relationship and returns TRUE if it existed before
         * @param siteId
         * @param siteGroupName
         * @throws UnsupportedOperationException if not all columns are used
         * @throws Exception 
         */
        boolean removeStationFromGroup(int siteId, String siteGroupName) throws Exception;
    }

    /**
     * Transation object to modify a groups definition in the database.
     * If any records have a reference to the group, their values are first changed.
     */
    public interface ModifyGroupsInStationTableAdapter extends StationStationGroupAssignment {

        /**
         * Removes values
         * @param groupName
         * @throws Exception 
         */
        void removeGroup(String groupName) throws Exception;
    }

    /**
     * Retrieves all the public groups associated with one site.
     * This interface requires the keeping of one open connection.
     */
    public interface GetStationStationGroups extends Closeable {

        /**
         * Gets PUBLIC STATION GROUPS associated with a site.
         * @param siteId
         * @return null exceptions are carefully avoided to guarantee the result.
         * And empty list is retuned for any errors, rather than an exception.
         * @throws Exception 
         */
        SiteGroupList getAssignments(int siteId) throws Exception;
    }
}
