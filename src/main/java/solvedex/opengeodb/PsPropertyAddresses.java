package solvedex.opengeodb;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegmentList;
import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.GCPropertyAddressList;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Operations to access PropertyAddresses
 */
public interface PsPropertyAddresses extends PsOpenGeoObject<GCPropertyAddress> {

    /**
     * @param networkID
     */
    boolean lazyCreate(OpenGeoNetworkID networkID) throws Exception;

    /**
     * Get a list of all postCodes within network
     * 
     * @param networkID
     * @throws Exception
     */
    GCPropertyAddress.PlaceInfoList getPostCodes(OpenGeoNetworkID networkID) throws Exception;

    /**
     * Get addresses near to coordinate
     * 
     * @param networkID
     * @param center
     * @param radiusDegrees
     * @throws Exception
     */
    GCPropertyAddressList getAddressesNearTo(OpenGeoNetworkID networkID, LatLongCoordinate center, double radiusDegrees)
            throws Exception;

    /**
     * Get addresses within given polygon
     * 
     * @param networkID
     * @param points
     * @throws Exception
     */
    GCPropertyAddressList getAddressesWithin(OpenGeoNetworkID networkID, Iterable<LatLongCoordinate> points)
            throws Exception;

    /**
     * Get a list of all streets within network whose names match 'startWith'.
     * 
     * @param networkID
     * @param startWith
     * @throws Exception
     */
    GCPropertyAddressList getStreetsStartingWith(OpenGeoNetworkID networkID, String startWith) throws Exception;

    /**
     * get a list of all streets in postcode
     * 
     * @param networkID
     * @param postCode
     * @throws Exception
     */
    GCNetworkSegmentList getStreetsInPostcode(OpenGeoNetworkID networkID, String postCode) throws Exception;

    /**
     * @param networkAddressIDs
     * @param existenceFilter
     * @return count of items returned
     * @throws Exception
     */
    int getAddresses(OpenGeoNetworkID networkID, Collection<Long> networkAddressIDs,
            Predicate<GCPropertyAddress> existenceFilter) throws Exception;

    /**
     * Get addresses that match a particular postcode and street.
     * 
     * @param postCode
     * @param streetAndPostCode
     * @throws Exception
     */
    GCPropertyAddressList getAddressesInPostCodeAndStreet(OpenGeoNetworkID networkID, String postCode,
            String streetAndPostCode) throws Exception;

    /**
     * Get all addresses with the given source ids
     * 
     * @param uids
     * @throws Exception
     */
    GCPropertyAddressList getAddressesWithSourceID(OpenGeoNetworkID networkID, Iterable<String> uids) throws Exception;

    /**
     * Get all addresses in the same building as address
     * 
     * @param address
     * @throws Exception
     */
    GCPropertyAddressList getAddressesInBuilding(OpenGeoNetworkID networkID, GCPropertyAddress address)
            throws Exception;

    /**
     * 
     * @param networkID
     * @param chainID
     * @param importTime
     * @param translator
     * @throws Exception
     */
    int addPropertyAddress(OpenGeoNetworkID networkID, String chainID, long importTime, GCPropertyAddress translator)
            throws Exception;

    /**
     * @param networkID
     * @param chainID
     * @param importTime
     * @throws Exception
     */
    ToLongFunction<GCPropertyAddress> newAddPropertyAddresses(OpenGeoNetworkID networkID, String chainID, long importTime)
            throws Exception;

}
