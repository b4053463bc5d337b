/*
 * Ranks vehicles by the spacing of axle num: 1 when the first vehicle's spacing is larger, -1 when
 * smaller, and 0 on ties.
 */
package com.wellalin.traffic.common;

class _SortByAxleLength extends _VLSortBy {

    public _SortByAxleLength(boolean asc, int axleNum) {
        super(asc, axleNum);
    }

    public int doCompare(Vehicle oo1, Vehicle oo2) {
        if (oo1.getAxle(num).getSpacing() > oo2.getAxle(num).getSpacing()) {
            return 1;
        } else if (oo2.getAxle(num).getSpacing() > oo1.getAxle(num).getSpacing()) {
            return -1;
        } else {
            return 0;
        }
    }
}
