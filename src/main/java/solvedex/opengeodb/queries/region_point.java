/*
 * Returns the network points in a region given as text, printed as points. The parent ID goes
 * through unchanged.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkPointList;

public class region_point extends NetworkQuery<GCNetworkPointList>
{
    @Override
    public GCNetworkPointList select(String parentID) throws Exception {
        GCNetworkPointList result = getPs().getPsPoints().getPointsInRegion(getNetworkID(), parentID);
        return result;
    }

    @Override
    protected void print(GCNetworkPointList selections, GeoJSONWriter writer) throws Exception {
        super.getGCNetworkObjectPrinter().printPoints(selections, writer);
    }
}
