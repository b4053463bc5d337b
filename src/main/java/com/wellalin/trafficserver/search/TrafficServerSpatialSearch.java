/*
 * Runs the coordinate-based search conditions chosen by the input flags one after another on the
 * calling thread. Their hits go into one list, in the order the conditions ran.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.trafficserver.TrafficServer;

import java.util.ArrayList;
import java.util.List;

public class TrafficServerSpatialSearch {

    private final TrafficServer trafficServer;

    public TrafficServerSpatialSearch(TrafficServer ts) {
        trafficServer = ts;
    }

    public List<TrafficServerSearchResultObject> searchAllByCoordinate(TrafficServerSpatialSearchInput input) {
        // The cap is written back into the caller's input, so 25000 becomes 10000 and radiusKm()
        // then gives 10.0.
        if (input.radiusM > 10000) {
            // cap the search radius
            input.radiusM = 10000;
        }

        List<TrafficServerSearchResultObject> result = new ArrayList<>();

        if (input.returnSegments) {
            if (input.myNetwork) {
                // The same condition class runs once per network flag, with true for myNetwork and
                // false for otherNetworks.
                execute(new SpatialSearchSegments(true), input, result);
            }
            if (input.otherNetworks) {
                execute(new SpatialSearchSegments(false), input, result);
            }
        }
        if (input.returnStations) {
            execute(new SpatialSearchStations(), input, result);
        }
        if (input.openStreetMap) {
            execute(new SpatialSearchOpenStreetMap(), input, result);
        }

        return result;
    }

    private void execute(TrafficServerSearchCondition<TrafficServerSpatialSearchInput> sc, TrafficServerSpatialSearchInput input, List<TrafficServerSearchResultObject> result) {
        // Input is set before init so afterInit overrides can read it; a failing condition is
        // caught by run, and the hits from the other conditions stay in the list.
        sc.input = input;
        sc.init(trafficServer, result);
        sc.run();
    }
}
