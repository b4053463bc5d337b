/*
 * Orders traffic data files by getImportTime: doCompare returns 1, -1 or 0 as a's value is greater
 * than, less than or equal to b's.
 */
package com.wellalin.traffic.common;

class _sortByImportTime extends _trafficDataFileSorter {

    public _sortByImportTime(boolean direction) {
        super(direction);
    }

    @Override
    protected int doCompare(TrafficDataFile a, TrafficDataFile b) {
        if (a.getImportTime() > b.getImportTime()) {
            return 1;
        } else if (a.getImportTime() < b.getImportTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
