/*
 * Ranks vehicles by id: 1 when the first id is greater, -1 when less, 0 when equal.
 */
package com.wellalin.traffic.common;

class _SortByID extends _VLSortBy {

    public _SortByID(boolean asc) {
        super(asc);
    }

    public int doCompare(Vehicle oo1, Vehicle oo2) {
        if (oo1.getId() > oo2.getId()) {
            return 1;
        } else if (oo2.getId() > oo1.getId()) {
            return -1;
        } else {
            return 0;
        }
    }
}
