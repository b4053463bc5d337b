/*
 * Returns the routes in a region named by the parent ID, printed as routes.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkRouteList;

public class region_route extends NetworkQuery<GCNetworkRouteList>
{
    @Override
    public GCNetworkRouteList select(String regionName) throws Exception {
        // Routes are requested without their segments, so the result carries only route-level
        // data.
        boolean getSegments = false;
        GCNetworkRouteList result = getPs().getPsRoutes().getRoutesInRegion(getNetworkID(), regionName, getSegments);
        return result;
    }

    @Override
    public void print(GCNetworkRouteList routes, GeoJSONWriter writer) throws Exception {
        getGCNetworkObjectPrinter().printRoutes(routes, writer);
    }
}
