/*
 * Runs the text search conditions in a fixed order on the calling thread, each appending hits to
 * one synchronized list that is returned. The route-name, station-by-city, intersection-by-region
 * and station-group searches always run. The others depend on the input's return flags, and the
 * OpenStreetMap search runs only when its flag is set.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.trafficserver.TrafficServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrafficServerTextSearch {

    private final TrafficServer trafficServer;

    public TrafficServerTextSearch(TrafficServer ts) {
        trafficServer = ts;
    }

    public List<TrafficServerSearchResultObject> search(TrafficServerTextSearchInput inputs) {

        List<TrafficServerSearchResultObject> result = Collections.synchronizedList(new ArrayList<TrafficServerSearchResultObject>());

        // setText leaves text null for input shorter than two characters, so such a search returns
        // an empty list without running any condition.
        if (inputs.text == null) {
            return result;
        }

        execute(new SearchRouteByName(), inputs, result);
        execute(new SearchRouteByNameStarting(), inputs, result);
        if (inputs.returnUrbanAreas) {
            execute(new SearchCityByName(), inputs, result);
        }
        if (inputs.returnSegments) {
            execute(new SearchSegmentBySourceID(), inputs, result);
            execute(new SearchSegmentByDescriptionAndName(), inputs, result);
            execute(new SearchSegmentByID(), inputs, result);
        }
        if (inputs.returnPoints) {
            execute(new SearchPointByID(), inputs, result);
        }
        if (inputs.returnStations) {
            execute(new SearchStationByName(), inputs, result);
        }
        if (inputs.returnAddresses) {
            execute(new SearchAddressByID(), inputs, result);
            execute(new SearchAddressBySourceID(), inputs, result);
            execute(new SearchStreetByName(), inputs, result);
        }
        execute(new SearchStationByCityName(), inputs, result);
        execute(new SearchIntersectionByRegionName(), inputs, result);
        execute(new SearchByStationGroup(), inputs, result);

        if (inputs.openStreetMap) {
            execute(new TextSearchOpenStreetMap(), inputs, result);
        }

        return result;
    }

    /**
     * Uses the same order as the spatial driver: input, then init, then run, whose caught
     * exceptions keep the other conditions running.
     */
    private void execute(TrafficServerSearchCondition<TrafficServerTextSearchInput> sc, TrafficServerTextSearchInput inputs, List<TrafficServerSearchResultObject> result) {
        sc.input = inputs;
        sc.init(trafficServer, result);
        sc.run();
    }
}
