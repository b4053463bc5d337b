/*
 * Holds a road network's identity, creation time, bounding box and station-layer region settings.
 * It derives the country names and a CQL region filter from these.
 */
package solvedex.opengeodb;

import solvedex.traffic.formats.CoordinateBoundingBoxImpl;

public class OpenGeoNetworkDefinition {

    public final OpenGeoNetworkID ID;

    public long created;

    public OpenGeoNetworkDefinition(OpenGeoNetworkID id) {
        ID = id;
    }

    public long orgID() {
        return ID.orgID;
    }

    public String getCountryCodeUpperCase() {
        // Uses the top level of the domain, so vic.au gives AU.
        return ID.domain.getTopLevel().toUpperCase();
    }

    public String getCountryRegions() {
        return getCountryCodeUpperCase() + "_REGIONS";
    }

    public final CoordinateBoundingBoxImpl bounds = new CoordinateBoundingBoxImpl();

    public String regionNameInStationLayer;

    public String regionStations;

    public String getRegionNameInTrafficServer() {
        return regionNameInStationLayer;
    }

    /**
     * @return null if no region name is set
     */
    public String toCQLFilter() {
        if (regionNameInStationLayer == null)
            return null;
        // A region name of Melbourne yields cql_filter='regionname=Melbourne'.
        return "cql_filter='regionname=" + regionNameInStationLayer + "'";
    }

    @Override
    public String toString() {
        return ID.toString();
    }
}
