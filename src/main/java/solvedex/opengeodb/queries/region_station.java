/*
 * Answers a region-to-station query by handing the parameter to a GetTrafficServerStations
 * function built over the running TrafficServer instance, then writing the returned stations as
 * GeoJSON points.
 */
package solvedex.opengeodb.queries;

import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkStationList;

import java.util.function.Function;

public class region_station extends NetworkQuery<GCNetworkStationList> {

    @Override
    protected void print(GCNetworkStationList selections, GeoJSONWriter gjsonWriter) throws Exception {
        super.getGCNetworkObjectPrinter().printStationPoints(selections, gjsonWriter);
    }

    @Override
    public GCNetworkStationList select(String param) throws Exception {
        // The function is built on each call, so it uses whatever server instance is current at
        // that moment.
        Function<String,GCNetworkStationList> f = new GetTrafficServerStations(TrafficServer.instance());
        return f.apply(param);
    }

}
