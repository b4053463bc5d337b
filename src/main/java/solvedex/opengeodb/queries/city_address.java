/*
 * Finds a city area by ID or by name and returns the property addresses inside it, printed as
 * points.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCPropertyAddressList;

public class city_address extends NetworkQuery<GCPropertyAddressList>
{
    @Override
    public GCPropertyAddressList select(String parentID) throws Exception {
        long ID = 0;
        // Text that does not parse, or parses to zero or less, leaves ID at 0. For example, "42"
        // loads area 42 directly, while "abc" or "-3" falls to the lookup by name.
        try { ID = Long.parseLong(parentID); } catch (Exception e) { }
        GCNetworkArea city = null;
        if (ID > 0) city = getPs().getPsUrbanAreas().getItem(getNetworkID(), ID);
        else city = getPs().getPsUrbanAreas().getNetworkArea(getNetworkID(), parentID, true);
        return getPs().getPsPropertyAddresses().getAddressesWithin(getNetworkID(), city);
    }

    @Override
    protected void print(GCPropertyAddressList selections, GeoJSONWriter writer) throws Exception {
        getGCNetworkObjectPrinter().printPoints(selections, writer);
    }
}
