/*
 * Returns segments for virtual groups defined in code rather than stored as data. The parent ID is
 * matched against SegmentVirtualEnum, and the matching constant builds the list from traffic
 * server data. An unknown name, or any failure while building, gives null, so exec prints nothing.
 */
package solvedex.opengeodb.queries;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class group_segment2 extends NetworkQuery<GCNetworkSegmentList>
{
    @Override
    public GCNetworkSegmentList select(String parentID) throws Exception {

        // Exceptions from the lookup are discarded, leaving segments null.
        List<GCNetworkSegment> segments = null;
        try {
            SegmentVirtualEnum gc = getSGVirtualEnum(parentID);
            if (gc != null) segments = gc.get(parentID, TrafficServer.instance());
        } catch (Exception e) { }

        if (segments == null) {
            return null;
        }
        // A result that is already a GCNetworkSegmentList is returned as is. Any other List is
        // copied into a new one.
        if (segments instanceof GCNetworkSegmentList) return (GCNetworkSegmentList) segments;

        GCNetworkSegmentList result = new GCNetworkSegmentList();
        result.addAll(segments);
        return result;
    }

    enum SegmentVirtualEnum {
        anywithstations {
            @Override
            public List<GCNetworkSegment> get(String ID, TrafficServer trafficserver) throws Exception {

                // A set is used so that a segment referenced by several stations or logging
                // positions is requested only once.
                Set<String> segmentIDs = new HashSet<>();
                StationList stations = new StationList();
                trafficserver.getPsStationSegments().getStationsWithSegment(stations);
                for (TrafficMonitoringStation s : stations) addSegmentIDs(s, segmentIDs);

                ArrayList<String> deadIDs = new ArrayList<>();
                ArrayList<Long> IDs = new ArrayList<>();
                // Segment IDs that do not parse as longs are set aside in deadIDs and left out of
                // the lookup.
                for (String s : segmentIDs) try { IDs.add(Long.parseLong(s)); } catch (Exception ee) { deadIDs.add(s); }
                return trafficserver.getPsOpenGeo().getPsSegments().getItems(trafficserver.getOpenGeoNetworkID(), IDs);
            }

            // Only logging positions that carry a client segment ID add to the set. Positions
            // without one are ignored.
            private void addSegmentIDs(TrafficMonitoringStation s, Set<String> target) {
                for (LoggingPosition lp : s.getLoggingPositions())
                    if (lp.hasLRS_ClientSegmentID()) target.add(lp.getLRS_ClientSegmentID());
            }
        };

        public abstract List<GCNetworkSegment> get(String ID, TrafficServer trafficserver) throws Exception;
    }

    public static SegmentVirtualEnum getSGVirtualEnum(String name) {
        // valueOf needs the exact constant name. "anywithstations" matches, but "AnyWithStations"
        // or an empty string gives null.
        try { return SegmentVirtualEnum.valueOf(name); } catch (Exception e) { return null; }
    }

    @Override
    protected void print(GCNetworkSegmentList selections, GeoJSONWriter writer) throws Exception {
        super.getGCNetworkObjectPrinter().printSegments(selections, null, null, null, writer);
    }
}
