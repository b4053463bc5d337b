/*
 * Returns monitoring stations for a group ID, printed as station points. The ID is first matched
 * against SGVirtualEnum; a match is built by filtering the CCS group on whether each station's
 * logging positions carry segment IDs. Any other ID, or a virtual lookup that throws, falls back
 * to a stored group looked up by description or name. Either way the stations are converted with
 * GetTrafficServerStations.
 */
package solvedex.opengeodb.queries;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkStationList;

import java.util.function.Predicate;

public class group_station extends NetworkQuery<GCNetworkStationList>
{
    @Override
    public GCNetworkStationList select(String parentID) throws Exception {

        StationList stations = null;
        try {
            SGVirtualEnum gc = getSGVirtualEnum(parentID);
            // Failures here are discarded so that the ID can still be tried as a stored group
            // below.
            if (gc != null) stations = gc.get(parentID, TrafficServer.instance());
        } catch (Exception e) { }

        GetTrafficServerStations getter = new GetTrafficServerStations(TrafficServer.instance());

        // A virtual group that matched but yielded no stations still returns an empty list. Only
        // null triggers the stored-group lookup.
        if (stations == null) {
            stations = getter.getStations(parentID);
        }

        return getter.toGCNetworkStationList(stations);
    }

    /**
     * Exact, case-sensitive match against the constant names. Anything else gives null.
     */
    public static SGVirtualEnum getSGVirtualEnum(String name) {
        try { return SGVirtualEnum.valueOf(name); } catch (Exception e) { return null; }
    }

    @Override
    protected void print(GCNetworkStationList selections, GeoJSONWriter writer) throws Exception 
    { super.getGCNetworkObjectPrinter().printStationPoints(selections, writer); }


    /**
     * Accepts a station only if it has at least one logging position and every one of them carries
     * a client segment ID.
     */
    static class CheckSegmentsAreAssigned implements Predicate<TrafficMonitoringStation>
    {

        public boolean test(TrafficMonitoringStation stn) {
            // A station with no logging positions counts as not assigned. Without this check the
            // loop below would pass it vacuously.
            if (stn.getLoggingPositions().size() == 0) return false;
            // One position without a segment ID is enough to reject the station. For example, a
            // station with two positions where only one has an ID is rejected.
            for (LoggingPosition lp : stn.getLoggingPositions()) if (!lp.hasLRS_ClientSegmentID()) return false;
            return true;
        }
    }

    /**
     * Each constant loads the whole CCS group from the server and keeps the stations on one side
     * of CheckSegmentsAreAssigned. It also names its default group and builds a matching
     * SiteGroup.
     */
    public enum SGVirtualEnum {
        ccsnosegment {
            @Override
            public StationList get(String ID, TrafficServer trafficserver) throws Exception {
                StationList CCS = new StationList();
                String groupID = trafficserver.getCCSGroupID();
                // The two true arguments sit where GetTrafficServerStations passes needsProperties
                // and needsLocations. Logging positions are needed for the test below.
                trafficserver.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,
                        groupID,
                        true, true, -1, CCS);

                Predicate<TrafficMonitoringStation> isOk = new CheckSegmentsAreAssigned();

                StationList result = new StationList();
                // Keeps the stations that fail the test. These have no logging positions, or at
                // least one position without a segment ID.
                for (TrafficMonitoringStation stn : CCS) if (!isOk.test(stn)) result.add(stn);

                return result;
            }

            public String getDefaultGroupName() { return "CCS"; }
            public SiteGroup newSiteGroup(String groupName) {
                SiteGroup group = new SiteGroup();
                // The group's name is the constant's own name, for example "ccsnosegment". With
                // the default group name, the description becomes "CCS without Segments".
                group.setName(name());
                group.setDescription(groupName + " without Segments");
                return group;
            }
        },

        ccswithsegment {
            @Override
            public StationList get(String ID, TrafficServer trafficserver) throws Exception {
                StationList CCS = new StationList();
                String groupID = trafficserver.getCCSGroupID();
                trafficserver.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,
                        groupID,
                        true, true, -1, CCS);

                Predicate<TrafficMonitoringStation> isOk = new CheckSegmentsAreAssigned();

                StationList result = new StationList();
                // Keeps only the stations that pass the test, the complement of ccsnosegment over
                // the same CCS list.
                for (TrafficMonitoringStation stn : CCS) if (isOk.test(stn)) result.add(stn);

                return result;
            }

            public String getDefaultGroupName() { return "CCS"; }
            public SiteGroup newSiteGroup(String groupName) {
                SiteGroup group = new SiteGroup();
                // The name is "ccswithsegment", and the description is the given group name
                // followed by " with Segments".
                group.setName(name());
                group.setDescription(groupName + " with Segments");
                return group;
            }
        };

        public abstract StationList get(String ID, TrafficServer trafficserver) throws Exception;

        public abstract String getDefaultGroupName();
        public abstract SiteGroup newSiteGroup(String newGroupName);
    }
}
