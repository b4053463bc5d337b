/*
 * Finds property addresses by street and post code in the current network and writes them as
 * GeoJSON points.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.GCPropertyAddressList;

public class street_address extends NetworkQuery<GCPropertyAddressList> {


    @Override
    protected void print(GCPropertyAddressList selections, GeoJSONWriter gjsonWriter) throws Exception {
        getGCNetworkObjectPrinter().printPoints(selections, gjsonWriter);
    }

    @Override
    public GCPropertyAddressList select(String param) throws Exception {
        // Uses only parts 0 and 2, trimmed, so "Main St, Springfield, 3000" searches street "Main
        // St" in post code "3000". A parameter with fewer than three parts throws.
        String[] streetname_suburb_postCode = RawFmtUtils.split(param, ',');
        return getPs().getPsPropertyAddresses().getAddressesInPostCodeAndStreet(getNetworkID(), streetname_suburb_postCode[2].trim(), streetname_suburb_postCode[0].trim());
    }
    
}
