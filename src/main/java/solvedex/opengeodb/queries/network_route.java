/*
 * Lists network routes, either every route in the network or those of one route group, printed as
 * routes.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkRouteList;

public class network_route extends NetworkQuery<GCNetworkRouteList>
{
    /**
     * Matched without regard to case, so "ALL" and "All" also select every route.
     */
    final String ALL = "all";

    @Override
    public GCNetworkRouteList select(String networkID) throws Exception {
        GCNetworkRouteList routes = null;
        // Any other text must be a numeric route-group ID; otherwise Long.parseLong throws.
        if (networkID.equalsIgnoreCase(ALL)) routes = getPs().getPsRoutes().getAllRoutes(getNetworkID(), false);
        else routes = getPs().getPsRouteGroups().getRouteGroup(getNetworkID(), Long.parseLong(networkID), true);
        return routes;
    }

    @Override
    public void print(GCNetworkRouteList routes, GeoJSONWriter writer) throws Exception {
        getGCNetworkObjectPrinter().printRoutes(routes, writer);
    }
}
