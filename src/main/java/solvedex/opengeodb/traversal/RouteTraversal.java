/*
 * Declares a traverse method that takes a list of network segments in order.
 */
package solvedex.opengeodb.traversal;

import solvedex.traffic.network.GCNetworkSegment;

import java.util.List;

public class RouteTraversal {
    public void traverse(List<GCNetworkSegment> orderedSegments){
    }
}
