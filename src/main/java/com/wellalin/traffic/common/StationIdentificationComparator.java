/*
 * Static sorting helpers that order TrafficMonitoringStation lists in place with Collections.sort,
 * which is stable. They do this either by client ID, compared as strings or as integers, or by
 * station property keys, where each later key breaks ties in the one before it.
 */
package com.wellalin.traffic.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationIdentificationComparator {

	public static final void sortBy_StationClientId(boolean byStringOrByInt, List<TrafficMonitoringStation> list) {
        Collections.sort( list, new SortBy_StationClientId(newComparator(byStringOrByInt)) );
    }

    public static final Comparator<String> newComparator(boolean byStringOrByInt) {
        return byStringOrByInt ? new CompareAsString() : new CompareAsInt();
    }

    public static final void sortBy_DFOStart(List<TrafficMonitoringStation> list) {
        // Orders by LRS id, then segment DFO start and end, then DFO, with station ID as the final
        // tie-breaker.
        Collections.sort( list, new SortBy_StationProperty(StationFieldEnum.LRSId, StationFieldEnum.LRS_SegmentDFOStart, StationFieldEnum.LRS_SegmentDFOEnd, StationFieldEnum.LRSDFO, StationFieldEnum.stationId) );
    }

    public static final void sortBy(List<TrafficMonitoringStation> list, StationFieldEnum field) {
        // Station ID is added as a secondary key so that stations equal on the chosen field still
        // get a fixed order.
        Collections.sort(list, new SortBy_StationProperty(field, StationFieldEnum.stationId));
    }

    public static final void sortBy(List<TrafficMonitoringStation> list, StationFieldEnum... keys) {
        Collections.sort(list, new SortBy_StationProperty(keys));
    }
}
