/*
 * Answers a region-to-segment query. select passes the parameter as the region to the current
 * network's segment store, and print writes the resulting segments as GeoJSON through the shared
 * printer.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.network.GCNetworkSegmentList;

public class region_segment extends NetworkQuery<GCNetworkSegmentList> {

    @Override
    public void print(GCNetworkSegmentList selections, GeoJSONWriter gjsonWriter) throws Exception {
        getGCNetworkObjectPrinter().printSegments(selections, null, null, null, gjsonWriter);
    }

    @Override
    public GCNetworkSegmentList select(String param) throws Exception {
        boolean useOwnerID = false;
        GCNetworkSegmentList segments = getPs().getPsSegments().getSegmentsWithRegion(getNetworkID(), param, useOwnerID);
        return segments;
    }
    
}
