/*
 * Orders traffic data files by their numeric id, and passes the direction flag to the base sorter.
 */
package com.wellalin.traffic.common;

class _sortByFileId extends _trafficDataFileSorter {

    public _sortByFileId(boolean direction) {
        super(direction);
    }

    @Override
    protected int doCompare(TrafficDataFile a, TrafficDataFile b) {
        return Long.compare(a.getId(), b.getId());
    }
}
