/*
 * Orders traffic data files by getVehiclesInFile: doCompare returns 1, -1 or 0 as a has more,
 * fewer or the same number of vehicles as b.
 */
package com.wellalin.traffic.common;

class _sortByActualVehs extends _trafficDataFileSorter {

    public _sortByActualVehs(boolean direction) {
        super(direction);
    }

    @Override
    protected int doCompare(TrafficDataFile a, TrafficDataFile b) {
        if (a.getVehiclesInFile() > b.getVehiclesInFile()) {
            return 1;
        } else if (a.getVehiclesInFile() < b.getVehiclesInFile()) {
            return -1;
        } else {
            return 0;
        }
    }
}
