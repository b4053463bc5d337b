package solvedex.opengeodb;

import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.network.GCNetworkObject;

import java.util.List;
import java.util.Map;

/**
 * Generic storage for all chainDBObjects.
 */
public interface PsOpenGeoObject<T extends GCNetworkObject> {

    /**
     * Get a list of unique ChainNames imported in this network
     * 
     * @param networkID
     * @throws Exception
     */
    List<OpenNetworkImportEvent> getChains(OpenGeoNetworkID networkID) throws Exception;

    /**
     * Get the boundaries of all objects in the network
     * 
     * @param networkID
     * @throws Exception
     */
    CoordinateBoundingBox getBounds(OpenGeoNetworkID networkID) throws Exception;

    /**
     * Return an object by openGeoDBID
     * 
     * @param networkID
     * @param openGeoDbID unique id for table == DBObject.id
     * @throws Exception
     */
    T getItem(OpenGeoNetworkID networkID, long openGeoDbID) throws Exception;

    /**
     * Return many objects by openGeoDBID
     * 
     * @param networkID
     * @param ids openGeoDbID = unique id
     * @throws Exception
     */
    List<T> getItems(OpenGeoNetworkID networkID, Iterable<Long> ids) throws Exception;

    /**
     * @param networkID
     * @param openGeoID the OpenGeo ID
     */
    boolean deleteItem(OpenGeoNetworkID networkID, long openGeoID) throws Exception;

    /**
     * 
     * @param networkID
     * @param chainID
     * @return number of items deleted
     */
    int deleteAll(OpenGeoNetworkID networkID, String chainID) throws Exception;

    /**
     * @param networkID
     * @param oldOpenGeoID
     * @param newSourceID override previous source id
     * @return 1 item updated, 0 no item with oldOpenGeoID
     */
    int updateSourceID(OpenGeoNetworkID networkID, long oldOpenGeoID, String newSourceID) throws Exception;

    /**
     * 
     * @param networkID
     * @param oldOpenGeoID
     */
    Map<String, Map<String, Object>> getAllItemInfo(OpenGeoNetworkID networkID, long oldOpenGeoID) throws Exception;

    /**
     * 
     * @param networkID
     * @param oldOpenGeoID
     */
    Map<Long, Map<String, Map<String, Object>>> getAllItemInfo(OpenGeoNetworkID networkID, List<Long> oldOpenGeoID)
            throws Exception;

    /**
     * Return metadata stored at key:infoName. e.g. for 998_statistics, 999_region
     * 
     * @param networkID
     * @param openGeoID OpenGeoDBID
     * @param infoName key for JSON metadata. e.g. 998_statistics
     * @throws Exception
     */
    Map<String, Object> getItemInfo(OpenGeoNetworkID networkID, long openGeoID, String infoName) throws Exception;

    /**
     * Store metadata to key:infoName. e.g. for 998_statistics, 999_region
     * 
     * @param networkID
     * @param openGeoID OpenGeoDBID
     * @param infoName key to store JSON metadata. e.g. 998_statistics
     * @param info metadata
     * @throws Exception
     */
    int storeItemInfo(OpenGeoNetworkID networkID, long openGeoID, String infoName, Map<String, Object> info)
            throws Exception;

    /**
     * Delete all metadata stored at key:infoName. e.g. 998_statistics
     * 
     * @param networkID
     * @param openGeoID OpenGeoDBID
     * @param infoName key to store JSON metadata. e.g. 998_statistics
     * @throws Exception
     */
    int deleteItemInfo(OpenGeoNetworkID networkID, long openGeoID, String infoName) throws Exception;
}
