/*
 * Turns a traffic server's monitoring stations into network station lists. A station group is
 * found by description or by name, or an urban area is used as a polygon. The stations inside it
 * are fetched, and each station is converted with the server's toGCNetworkStation function. The
 * two public flags are read on each fetch, so set them before calling apply or the getters.
 */
package solvedex.opengeodb.queries;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCNetworkStationList;

import java.util.ArrayList;
import java.util.function.Function;

public class GetTrafficServerStations implements Function<String,GCNetworkStationList>
{
    private TrafficServer trafficserver;
    /**
     * Passed straight to every station search and read at call time. Both stay false unless a
     * caller sets them.
     */
    public boolean needsProperties = false, needsLocations = false;

    public GetTrafficServerStations(TrafficServer ts) {
        trafficserver = ts;
    }
 
  //gets the stations corresponding to the name
    @Override
    public GCNetworkStationList apply(String groupDesc_or_groupName) {

        try {
            StationList stations = getStations(groupDesc_or_groupName);
            return toGCNetworkStationList(stations);
        } catch (Exception ee) { throw new RuntimeException(ee); }
    }

    public StationList getStations(String groupDesc_or_groupName) throws Exception {

        PsFactory ps = trafficserver.getService().getPs();

        SiteGroup group = null;
        // The description is tried first. If that lookup throws or finds nothing, the same text is
        // tried as a group name. A string that matches neither gives an empty list, not an error.
        try { group = ps.getPsSitegroup().getSiteGroupByDescription(groupDesc_or_groupName); }
        catch (Exception e) { }

        if (group == null) try { group = ps.getPsSitegroup().getSiteGroup(groupDesc_or_groupName); }
        catch (Exception e) { }

        StationList result = new StationList();
        if (group == null) return result;

        ps.getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, group.getName(), needsProperties, needsLocations, -1, result);
        //Add the default region to these stations
        for (TrafficMonitoringStation station : result) {
            // Each fetched station takes the group's description as its default primary region, so
            // stations found by name still carry the description.
            station.setDefaultPrimaryRegion(group.getDescription());
        }
        return result;
    }

    public StationList getTrafficServerStationsWithinUrbanArea(String areaID) throws Exception {

        StationList result = new StationList();

        // The area ID must be numeric; Long.parseLong throws NumberFormatException otherwise. An
        // unknown numeric ID returns an empty list.
        long ID = Long.parseLong(areaID);
        GCNetworkArea area = trafficserver.getPsOpenGeo().getPsUrbanAreas().getItem(trafficserver.getOpenGeoNetworkID(), ID);
        if (area == null) return result;

        // Each corner of the area becomes one double array from toLatLngHeight, and the list forms
        // the polygon for the BY_POLYGON search.
        ArrayList<double[]> latLng = new ArrayList<>();
        for (LatLongCoordinate c : area) latLng.add(c.toLatLngHeight());

        PsFactory ps = trafficserver.getService().getPs();
        ps.getPsSite().getStations(PsSiteSearchKey.BY_POLYGON, latLng, needsProperties, needsLocations, -1, result);
        return result;
    }

    public GCNetworkStationList getNetworkStationsWithinUrbanArea(String areaID) throws Exception {
        StationList stations = getTrafficServerStationsWithinUrbanArea(areaID);
        return toGCNetworkStationList(stations);
    }
    
    /**
     * The output keeps the input order, one converted station per input station. An empty input
     * gives an empty list.
     */
    public GCNetworkStationList toGCNetworkStationList(StationList stations) {

        GCNetworkStationList result = new GCNetworkStationList();
        for (TrafficMonitoringStation stn : stations) {
            result.add(trafficserver.toGCNetworkStation.apply(stn));
        }
        return result;
    }
}
