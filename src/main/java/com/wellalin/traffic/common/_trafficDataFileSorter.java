/*
 * Base comparator for TrafficDataFile sorts. When direction is true, a and b go to doCompare in
 * order; when false, they are swapped, which reverses the order. Exceptions are not caught.
 */
package com.wellalin.traffic.common;

import java.util.Comparator;

abstract class _trafficDataFileSorter implements Comparator<TrafficDataFile> {
    private boolean direction;

    public _trafficDataFileSorter(boolean direction) {
        this.direction = direction;
    }

    @Override
    public int compare(TrafficDataFile a, TrafficDataFile b) {
        return direction ? doCompare(a, b) : doCompare(b, a);
    }

    protected abstract int doCompare(TrafficDataFile a, TrafficDataFile b);
}
