/*
 * Resolves a route identifier to its positive and negative direction routes and writes each
 * direction's segments as GeoJSON. select first looks the route up by name and falls back to a
 * numeric route ID; print labels each direction with its source ID and a [+] or [-] marker.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;

public class route_segment extends NetworkQuery<GCNetworkRoutePair> {


    @Override
    public GCNetworkRoutePair select(String routeID) throws Exception {
        if(routeID==null) return null;
        GCNetworkRoutePair r = getPs().getPsRoutes().getRouteFromName(getNetworkID(), routeID, true);
        // Neither direction matched by name, so the parameter is retried as a numeric ID. Text
        // that does not parse keeps -1 and yields null, as does a negative number such as "-5".
        if(r.negative==null && r.positive==null){
            long routeIDNum = -1;
            try{
                routeIDNum = Long.parseLong(routeID);
            }catch(Exception ex){}
            if(routeIDNum>-1){
                GCNetworkRoute rte = getPs().getPsRoutes().getRoute(getNetworkID(), routeIDNum, true);
                // A found route fills the slot chosen by its cardinality; if none is found, the
                // pair is returned with both directions still null.
                if(rte!=null){
                    if(rte.getCardinality()) r.positive = rte;
                    else r.negative = rte;
                }
                return r;
            }else return null;
        }else return r;
    }

    @Override
    public void print(GCNetworkRoutePair selected, GeoJSONWriter gjsonWriter) throws Exception {
        if(selected.positive!=null){
            String endPoints = selected.positive.getSourceID() + " [+]";
            this.getGCNetworkObjectPrinter().printSegments(selected.positive.segments(), true, selected.positive.getIDAsString(),  endPoints, gjsonWriter);
        }
        if(selected.negative!=null) {
            String endPoints2 = selected.negative.getSourceID() + " [-]";
            // The negative route's segments are reversed in place before printing, so the pair
            // keeps the reversed order afterwards.
            selected.negative.reverseSegmentOrder();
            this.getGCNetworkObjectPrinter().printSegments(selected.negative.segments(), false, selected.negative.getIDAsString(),  endPoints2, gjsonWriter);
        }
    }
}
