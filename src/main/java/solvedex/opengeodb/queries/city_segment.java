/*
 * Returns the network segments tagged with a city's region, printed as segment lines.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkSegmentList;

public class city_segment extends NetworkQuery<GCNetworkSegmentList>
{
    @Override
    public GCNetworkSegmentList select(String parentID) throws Exception {
        // parentID must be a numeric city ID. Segments are then matched on the city's source ID,
        // not on its numeric ID.
        GCNetworkArea city = getPs().getPsUrbanAreas().getItem(getNetworkID(), Long.parseLong(parentID));
        return getPs().getPsSegments().getSegmentsWithRegion(getNetworkID(), city.getSourceID(), false);
    }


    @Override
    protected void print(GCNetworkSegmentList selections, GeoJSONWriter writer) throws Exception{
        getGCNetworkObjectPrinter().printSegments(selections, null, null, null, writer);
    }
}
