/*
 * Returns the traffic server stations lying inside an urban area, printed as station points.
 */
package solvedex.opengeodb.queries;

import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkStationList;

public class city_station extends NetworkQuery<GCNetworkStationList>
{
    @Override
    public GCNetworkStationList select(String parentID) throws Exception {
        // A new getter is built per call, so its property and location flags keep their false
        // defaults.
        GetTrafficServerStations getter = new GetTrafficServerStations(TrafficServer.instance());
        return getter.getNetworkStationsWithinUrbanArea(parentID);
    }

    @Override
    protected void print(GCNetworkStationList selections, GeoJSONWriter writer) throws Exception {
        super.getGCNetworkObjectPrinter().printStationPoints(selections, writer);
    }
}
