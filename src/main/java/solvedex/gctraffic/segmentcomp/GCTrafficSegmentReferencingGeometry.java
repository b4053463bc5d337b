/*
 * Three lat/long points describe a segment's line; copyFrom copies each into this instance's own
 * final coordinate objects, and toGC writes them into a station shape.
 */
package solvedex.gctraffic.segmentcomp;

import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.StationShape;

public class GCTrafficSegmentReferencingGeometry {
    
    public final LatLongCoordinate start = new LatLongCoordinate();
    public final LatLongCoordinate center = new LatLongCoordinate();
    public final LatLongCoordinate end  = new LatLongCoordinate();

    public boolean isLineValid() {
        // Valid needs all three points set and start different from end.
        return start.isSet() && center.isSet() && end.isSet() && !start.equals(end); // we need at least a triad
    }
    
    public final void copyFrom(GCTrafficSegmentReferencingGeometry other) {
        this.start.setFrom(other.start);
        this.center.setFrom(other.center);
        this.end.setFrom(other.end);
    }

    public void toGC(StationShape shape) {
        // When the line is not valid the shape is left untouched.
        if (isLineValid())
            shape.setFrom(true, new LatLongCoordinate[]{start,center,end});
    }
    
}
