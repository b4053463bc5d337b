/*
 * Finds the stations along a named route. select looks the route pair up by name in the current
 * network, and getStationsOnRoute asks the TrafficServer's station-segment index for the stations
 * on it. Each station is then converted to a GCNetworkStation so it can be printed as a GeoJSON
 * point.
 */
package solvedex.opengeodb.queries;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

public class route_station extends NetworkQuery<GCNetworkStationList> {


    @Override
    protected void print(GCNetworkStationList selections, GeoJSONWriter gjsonWriter) throws Exception {
        super.getGCNetworkObjectPrinter().printStationPoints(selections, gjsonWriter);
    }

    @Override
    public GCNetworkStationList select(String param) throws Exception {
        GCNetworkRoutePair routes = this.ps.getPsRoutes().getRouteFromName(this.getNetworkID(), param, true);
        return getStationsOnRoute(routes);
    }

    public GCNetworkStationList getStationsOnRoute(GCNetworkRoutePair route) throws Exception {
        StationList r = TrafficServer.instance().getPsStationSegments().getStationsOnRoute(route, false, true);
        GCNetworkStationList l = new GCNetworkStationList();
        // Each TrafficMonitoringStation is converted with the server's toGCNetworkStation
        // function, keeping the order in which the index returned them.
        for(TrafficMonitoringStation rs:r){
            l.add(TrafficServer.instance().toGCNetworkStation.apply(rs));
        }
        return l;
    }
}
