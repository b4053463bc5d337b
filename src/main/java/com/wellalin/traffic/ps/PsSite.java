package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.Collection;
import java.util.List;

/**
 * Reading and modifying Sites/Station Data.
 * 
 */
public interface PsSite extends PsInitializable {

    /**
     * Get capabilities of this data store
     * @return 
     */
    PsSiteCapabilities getCapabilities();

    /**
     * 
     * @return the number of active logging positions for all sites 
     * 
     * @throws Exception 
     */
    int numberOfLoggingPositions() throws Exception;
    
    /**
     * 
     * @param search
     * @param optionalParam
     * @return the number of stations satisfying a criterion. The criterion must 
     * not require an SQL selection result set
     * @throws Exception 
     */
    int numberOfSites(StationFieldEnum search, Object optionalParam) throws Exception;
    
    /**
     * Gets Site IDs of a logger's active and archived locations at at site, ordered by id.
     * @param loggerId
     * @return 
     * @throws Exception 
     */
    int[] getLoggerSiteIDs(String loggerId) throws Exception;
    
    /**
     * Search keys enabling sites to be found
     * @param search
     * @param optionalParam
     * @return like TrafficMonitoringStation.getData()[], but not all GENERAL site field have data
     * @throws Exception 
     */
    List<Object> getStationKeys(PsSiteSingleStationSearchKey search, String optionalParam) throws Exception;

    /**
     * Select TrafficMonitoringStation objects from database
     * @param search
     * @param operand
     * @param includeRelatedRecords
     * @param includeVirtualSites
     * @param maxQuery
     * @param filter
     * @return number of stations selected
     * @throws Exception 
     */
    int getStations(PsSiteSearchKey search, Object operand, boolean includeRelatedRecords, boolean includeVirtualSites, int maxQuery, VehicleFilter filter) throws Exception;

    /**
     * Select exactly one TrafficMonitoringStation object from database
     * @param search
     * @param operand
     * @param includeRelatedRecords
     * @return single station, null if none found
     * @throws Exception 
     */
    TrafficMonitoringStation getStation(PsSiteSingleStationSearchKey search, Object operand, boolean includeRelatedRecords) throws Exception;

    /**
     * Gets logging positions of a Site
     * @param siteId
     * @param active
     * @return
     * @throws Exception 
     */
    LoggingPositionList getLoggingPositionsAtSite(int siteId, boolean active) throws Exception;
    
    /**
     * Attach logging positions to sites
     * @param stations
     * @throws Exception 
     */
    void attachLoggingPositions(List<TrafficMonitoringStation> stations) throws Exception;
    
    /**
     * Get logging position values from the PS
     * @param loggingPositionId
     * @return the position with data, null if id does not exist
     * @throws Exception 
     */
    LoggingPosition getLoggingPosition(int loggingPositionId) throws Exception;

    /**
     * Get logging position data from the set owner
     * @param owner
     * @return 
     * @throws UnsupportedOperationException
     * @throws Exception 
     */
    LoggingPosition getLoggingPositionFromOwnerId(String owner) throws Exception;

    /**
     * Get a virtual station
     * @param siteId
     * @param locationId
     * @return null if nothing is found
     * @throws Exception 
     */
    LoggingPosition getLoggingPositionVirtual(int siteId, int locationId) throws Exception;
    
    /**
     * Add a station
     * @param user
     * @param stn
     * @return the new station site id 
     * @throws Exception 
     */
    int addStation(User user, TrafficMonitoringStation stn) throws Exception;
    
    /**
     * Update station properties, using values from the physical location
     * @param user
     * @param vmii
     * @param stationCentroid NULL, or a new coordinate as {lng,lat}
     * @throws Exception 
     */
    void modifyStationProperties(User user, TrafficMonitoringStation vmii, double[] stationCentroid) throws Exception;

    /**
     * Assign the appropriate location as the physical station properties
     * @param user
     * @param stationId
     * @return the locations that were previously at the site
     * @throws Exception 
     */
    LoggingPositionList makeStationPhysical(User user, String stationId) throws Exception;
    
    /**
     * Transaction to update the station data source in one well-defined site
     */
    interface ModifyStationPropertyTransaction {

        /**
         * Transaction method writing a string value to the named field of the given site; the site
         * must exist in the data store being modified.
         */
        void modify(int siteId, String stringField, String text) throws Exception;

        /**
         * Overload for numeric fields; the field is named by string, so a wrong name is only
         * detected by the implementation at run time.
         */
        void modify(int siteId, String doubleField, double value) throws Exception;

        /**
         * Overload keyed by the station field enum rather than a free field name, taking the value
         * as text.
         */
        void modify(int siteId, StationFieldEnum field, String value) throws Exception;
        
        /**
         * Must be called once all modifications are made; the transaction obtained from
         * modifyStationProperties(User) is to be closed after use.
         */
        void close();
    }
    
    /**
     * Returns a transaction to update the station data source in one well-defined site
     * @param user
     * @return transaction object, to be closed after use
     * @throws Exception
     */
    ModifyStationPropertyTransaction modifyStationProperties(User user) throws Exception;
    
    /**
     * Modify a sites's string id
     * @param user
     * @param oldStationId
     * @param newStationId
     * @throws Exception 
     */
    void modifyStationId(User user, String oldStationId, String newStationId) throws Exception;
    
    /**
     * Change coordinates of a site
     * @param newCoordinate
     * @param user
     * @param siteId
     * @throws Exception 
     */
    void modifyStationCoordinate(User user, int siteId, double[] newCoordinate) throws Exception;
    
    /**
     * Remove a station and all associated logging positions. Note that this calls 
     * the internal delete methods, rather than deleting the record.
     * @param user
     * @param vmii
     * @throws Exception 
     */
    void deleteStation(User user, TrafficMonitoringStation vmii) throws Exception;
    
    /**
     * Delete a location
     * @param user
     * @param locationId
     * @param physical
     * @throws Exception 
     */
    void deleteLocation(User user, int locationId, boolean physical) throws Exception;

    /**
     * Add logging position
     * @param user
     * @param lp
     * @param siteId
     * @return return the new logging position id
     * @throws Exception 
     */
    int addLocation(User user, LoggingPosition lp, int siteId) throws Exception;
    
    /**
     * Update location data
     * @param user
     * @param updates
     * @param physical
     * @param rebuildWidthHeight
     * @throws Exception 
     */
    void updateLocation(User user, LoggingPosition updates, boolean physical, boolean rebuildWidthHeight) throws Exception;
    
    /**
     * Move physical logging position to a different site
     * @param user
     * @param sourceSid
     * @param targetSid
     * @throws Exception 
     */
    void modifyLoggingPositionSite(User user, int sourceSid, int targetSid) throws Exception;
    
    /**
     * Moves virtual site id to a different site. The same method is used to change name, description, code & act:
     * The update must always be done.
     * @param user
     * @param locid
     * @param siteid
     * @param directionTo
     * @param lane
     * @param description
     * @param addOrRemove
     * @throws Exception 
     */
    void modifyLoggingPositionVirtualSite(User user, int locid, int siteid, 
            String directionTo, String lane, String description, boolean addOrRemove) throws Exception;

    /**
     * Gets all Site positions of the logger (except the 'MOVED_OFF' and 'ARCHIVED'), ordered by id.
     * @param loggerId
     * @return 
     * @throws Exception 
     */
    LoggingPositionList getLoggingPositionList(String loggerId) throws Exception;
    
    /**
     * Select all logging positions of all devices
     * @param active
     * @param filter
     * @return the number selected
     * @throws Exception 
     */
    int getLoggingPositions(boolean active, VehicleFilter filter) throws Exception;
    
    /**
     * Select all sites having a given device type
     * @param stationGroupName
     * @param deviceTypeId
     * @param extendedProperties
     * @param attachPositions
     * @param maxNumber
     * @param out
     * @return number of record found
     * @throws Exception 
     */
    int getStationsWithDeviceTypeId(String stationGroupName, int deviceTypeId, boolean extendedProperties, boolean attachPositions, int maxNumber, VehicleFilter out) throws Exception;

    /**
     * Get sites with a property of a certain value
     * @param f
     * @param value
     * @param includeRelatedRecords
     * @param filter
     * @return 
     */
    int getStationsWithProperty(String f, String value, boolean includeRelatedRecords, VehicleFilter filter) throws Exception;

    /**
     * Get sites with a boolean property having a given value
     * @param f
     * @param value
     * @param filter
     * @return 
     */
    int getStationsWithProperty(String f, boolean value, VehicleFilter filter) throws Exception;

    /**
     * Get file support object
     * @return
     */
    PsSiteFiles getFiles();

    /**
     * Site group union analysis entry
     */
    public interface StationGroupUnionAnalysis {

        /**
         * String station id of the site reported in this union entry; it identifies the same
         * station as getSiteId.
         */
        String getStationId();

        /**
         * Numeric site id of the entry, alongside the string station id.
         */
        int getSiteId();

        /**
         * True when the station appears in the left group passed to analyzeUnion.
         */
        boolean hasLeft();

        /**
         * True when the station appears in the right group passed to analyzeUnion; an entry in
         * both groups has hasLeft and hasRight both true.
         */
        boolean hasRight();

        /**
         * Comment attached to the station's membership in the left group, only meaningful when
         * hasLeft is true.
         */
        String getLeftComment();

        /**
         * Comment attached to the station's membership in the right group, only meaningful when
         * hasRight is true.
         */
        String getRightComment();
    }

    /**
     * Union analysis of two station groups
     * @param leftGroup
     * @param rightGroup
     * @return
     * @throws Exception 
     */
    Collection<StationGroupUnionAnalysis> analyzeUnion(String leftGroup, String rightGroup) throws Exception;

    /**
     * Counts stations grouped by DATA_TYPE and RFC
     * @param statusList
     * @return
     * @throws Exception 
     */
    MagicStationGroupingDataTypeByRFC countStationsByDataTypeAndRFC(String statusList) throws Exception;
    
    /**
     * Gets site relationships
     * @param stationId a station that is referenced by a source or a target
     * @return
     * @throws Exception 
     */
    List<TrafficMonitoringStationRelationship> getRelationships(String stationId) throws Exception;
    
    /**
     * Adds a station relationship
     * @param rel
     * @return
     * @throws Exception 
     */
    long addRelationship(TrafficMonitoringStationRelationship rel) throws Exception;
    
    /**
     * Deletes a relationship. Does not do referential integrity checks
     * @param pk
     * @return
     * @throws Exception 
     */
    boolean removeRelationship(long pk) throws Exception;
    
    /**
     * Site features and capabilities
     */
    public static class PsSiteCapabilities {

        /**
         * True if the database supports virtual sites, false when it has only one data store area
         */
        public boolean functionVirtualSitesEnabled;
        /**
         * True if the database supports an external files objects
         */
        public boolean functionSiteFilesEnabled;
        /**
         * True if the database supports geometry
         */
        public boolean functionGeometryEnabled;
        /**
         * When storing geometry, multiply by this amount
         */
        public double storageDistanceFactor;

        /**
         * Whether 'regular' or NCHAR fields are used for station references
         */
        public boolean useRegularOrNCharFieldsForStationReferences = true;
    }
}
