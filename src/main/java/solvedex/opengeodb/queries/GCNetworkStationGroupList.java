/*
 * Holds several station lists as one network object, so a group of groups can be passed wherever a
 * GCNetworkObject is expected. Its coordinate is computed from its contents, and the other
 * interface getters return fixed values.
 */
package solvedex.opengeodb.queries;

import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkObject;
import solvedex.traffic.network.GCNetworkStationList;

import java.util.ArrayList;
import java.util.Map;

public class GCNetworkStationGroupList extends ArrayList<GCNetworkStationList> implements GCNetworkObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Recomputes the centroid from the current member lists on every call, so adding or removing
     * lists changes the result. Nothing is cached.
     */
    public LatLongCoordinate getCoordinate() {
        return CoordinateObjectComputation.getCentroid(this);
    }

    @Override
    public long getAsLong() { return 0; }
    public long getOwner() { return 0; }
    public String getSourceID() { return null; }
    public int getLevel() { return 0; }
    public long getCreated() { return 0; }
    public long lengthM() { return 0; }
    @Override
    public Map<String, Map<String, Object>> getAdditionalInfo() { return null; }
}
