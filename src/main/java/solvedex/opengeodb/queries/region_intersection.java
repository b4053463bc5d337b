/*
 * Returns every intersection for a region given as text, printed as points. The parent ID goes
 * through unparsed.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkStationList;

public class region_intersection extends NetworkQuery<GCNetworkStationList>
{
    @Override
    public GCNetworkStationList select(String parentID) throws Exception {
        GCNetworkStationList result = getPs().getPsIntersections().getAllIntersections(getNetworkID(), parentID);
        return result;
    }

    @Override
    protected void print(GCNetworkStationList selections, GeoJSONWriter writer) throws Exception {
        super.getGCNetworkObjectPrinter().printPoints(selections, writer);
    }
}
