/*
 * Looks up, in the current network, the routes that include the segment with the given numeric ID,
 * and writes them as GeoJSON through the shared printer.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkRouteList;

/**
 * What Routes contain a segment with the given id?
 */
public class segment_route extends NetworkQuery<GCNetworkRouteList> {


    @Override
    public GCNetworkRouteList select(String param) throws Exception {
        // A non-numeric parameter throws NumberFormatException out of select.
        GCNetworkRouteList routes = getPs().getPsRoutes().getRoutesFromSegment(getNetworkID(), Long.parseLong(param), true);
        return routes;
    }

    @Override
    public void print(GCNetworkRouteList selections, GeoJSONWriter gjsonWriter) throws Exception {
        getGCNetworkObjectPrinter().printRoutes(selections, gjsonWriter);
    }
    
}
