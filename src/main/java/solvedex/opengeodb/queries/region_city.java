/*
 * Finds a region by ID or by name and returns the urban areas within it, printed as regions.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkAreaList;

public class region_city extends NetworkQuery<GCNetworkAreaList>
{
    @Override
    public GCNetworkAreaList select(String parentID) throws Exception {

        long ID = 0;
        // Text that does not parse, or parses to zero or less, selects the region by name instead.
        try { ID = Long.parseLong(parentID); } catch (Exception e) { }
        GCNetworkArea region = null;
        if (ID > 0) region = getPs().getPsRegions().getItem(getNetworkID(), ID);
        else region = getPs().getPsRegions().getNetworkArea(getNetworkID(), parentID, true);

        GCNetworkAreaList result = null;
        // A region that is not found gives an empty list rather than null, so exec still prints.
        if (region != null) result = getPs().getPsUrbanAreas().getNetworkAreasWithin(getNetworkID(), region, true);
        else result = new GCNetworkAreaList();
        return result;
    }

    @Override
    protected void print(GCNetworkAreaList selections, GeoJSONWriter writer) throws Exception {
        getGCNetworkObjectPrinter().printRegions(selections, writer);
    }
}
