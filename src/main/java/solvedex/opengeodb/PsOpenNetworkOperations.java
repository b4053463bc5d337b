package solvedex.opengeodb;

import solvedex.gcfuri.protocol.GCFDomain;

import java.util.List;

/**
 * operations on an network of geometric objects.
 */
public interface PsOpenNetworkOperations {

    /**
     * 
     * @param orgID
     */
    boolean hasRoadNetwork(long orgID) throws Exception;

    /**
     * 
     * @param orgID
     * @return null if networkID does not exist
     */
    OpenGeoNetworkDefinition getRoadNetworkFromOrgID(long orgID, GCFDomain domain) throws Exception;

    /**
     * Return a list of all roadNetworks within region
     * 
     * @param domain
     * @throws Exception
     */
    List<OpenGeoNetworkDefinition> getRoadNetworks(GCFDomain domain) throws Exception;

    /**
     * @param defn
     * @return true if definition was created, false otherwise
     */
    boolean lazyCreate(OpenGeoNetworkDefinition defn) throws Exception;

    /**
     * Removes items imported in a chain from the network
     * 
     * @param networkID
     * @param chainID
     */
    int deleteFromChain(OpenGeoNetworkID networkID, String chainID) throws Exception;

    /**
     * Get chains already imported.
     * 
     * @param networkID
     * @throws Exception
     */
    List<OpenNetworkImportEvent> getChains(OpenGeoNetworkID networkID) throws Exception;

}
