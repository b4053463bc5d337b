/*
 * Ranks vehicles by gross mass: 1 when the first is heavier, -1 when lighter, 0 when equal.
 */
package com.wellalin.traffic.common;

class _SortByGrossMass extends _VLSortBy {

    public _SortByGrossMass(boolean asc) {
        super(asc);
    }

    public int doCompare(Vehicle oo1, Vehicle oo2) {
        if (oo1.grossMass() > oo2.grossMass()) {
            return 1;
        } else if (oo2.grossMass() > oo1.grossMass()) {
            return -1;
        } else {
            return 0;
        }
    }
}
