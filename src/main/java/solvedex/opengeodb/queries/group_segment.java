/*
 * Selects segments for a composite parent ID in one of two forms. An ID starting with "network"
 * names a route group, and the segments of all its routes are gathered. Any other ID is read as a
 * year and a statistic code, and segments with that statistic in that year are returned.
 * getSegmentQuery picks the form, and the ID split on '_' becomes the arguments.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsOpenGeoFactory;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRouteList;
import solvedex.traffic.network.GCNetworkSegmentList;

public class group_segment extends NetworkQuery<GCNetworkSegmentList>
{
    @Override
    public GCNetworkSegmentList select(String parentID) throws Exception {
        SegmentQuery qry = getSegmentQuery(parentID);
        // For "network_Main" the parts are "network" and "Main". For "5_abc" they are "5" and
        // "abc". An ID with fewer than two parts fails with an index error in either form.
        String[] parts = RawFmtUtils.split(parentID, '_');
        return qry.get(getPs(), getNetworkID(), parts);
    }

    @Override
    protected void print(GCNetworkSegmentList selections, GeoJSONWriter writer) throws Exception {
        getGCNetworkObjectPrinter().printSegments(selections, null, null, null, writer);
    }

    public SegmentQuery getSegmentQuery(String parentID) {
        // This is a prefix test, so any ID beginning with "network" takes the route-group form.
        // Everything else, including malformed text, is treated as year and statistic.
        if (parentID.startsWith(SegmentQuery.network.name())) return SegmentQuery.network;
        else return SegmentQuery.year_stat;
    }

    enum SegmentQuery {
        network {
            @Override
            public GCNetworkSegmentList get(PsOpenGeoFactory ps, OpenGeoNetworkID networkID, String[] parts) throws Exception {
                String network = parts[0];
                String name = parts[1];
                GCNetworkSegmentList result = new GCNetworkSegmentList();
                // Only the group name in the second part is used. The routes are looked up in the
                // query's own network.
                GCNetworkRouteList routes = ps.getPsRouteGroups().getRouteGroupFromName(networkID, name, true);

                for (GCNetworkRoute route : routes) {
                    // Each route is fetched again by its numeric ID, and its segments are appended
                    // in route order.
                    GCNetworkRoute r = ps.getPsRoutes().getRoute(networkID, route.getAsLong(), true);
                    result.addAll(r.segments());
                }
                return result;
            }
        },
        year_stat {
            @Override
            public GCNetworkSegmentList get(PsOpenGeoFactory ps, OpenGeoNetworkID networkID, String[] parts) throws Exception {
                // A non-numeric first part throws NumberFormatException. The statistic is
                // upper-cased, so "5_abc" asks for statistic "ABC" in year 5.
                int year = Integer.parseInt(parts[0]);
                String stat = parts[1].toUpperCase();
                return ps.getPsSegmentsWithStatistics().getSegmentsWithStatisticInYear(networkID, year, stat);
            }
        };

        public abstract GCNetworkSegmentList get(PsOpenGeoFactory ps, OpenGeoNetworkID networkID, String[] parts) throws Exception;
    }
}
