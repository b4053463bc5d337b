/*
 * Ranks vehicles by ESA: 1 when the first is larger, -1 when smaller, 0 when equal.
 */
package com.wellalin.traffic.common;

class _SortByESA extends _VLSortBy {

    public  _SortByESA(boolean asc) {
        super(asc);
    }

    public int doCompare(Vehicle oo1, Vehicle oo2) {
        if (oo1.getESA() > oo2.getESA()) {
            return 1;
        } else if (oo2.getESA() > oo1.getESA()) {
            return -1;
        } else {
            return 0;
        }
    }
}
