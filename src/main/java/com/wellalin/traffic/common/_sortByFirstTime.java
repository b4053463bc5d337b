/*
 * Orders traffic data files by getFirstTime: doCompare returns 1, -1 or 0 as a's value is greater
 * than, less than or equal to b's.
 */
package com.wellalin.traffic.common;

class _sortByFirstTime extends _trafficDataFileSorter {

    public _sortByFirstTime(boolean direction) {
        super(direction);
    }

    @Override
    protected int doCompare(TrafficDataFile a, TrafficDataFile b) {
        if (a.getFirstTime() > b.getFirstTime()) {
            return 1;
        } else if (a.getFirstTime() < b.getFirstTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
