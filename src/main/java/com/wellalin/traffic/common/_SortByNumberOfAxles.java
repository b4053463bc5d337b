/*
 * Orders vehicles by axle count for _VLSortBy: doCompare returns 1, -1 or 0 as the first vehicle
 * has more, fewer or the same number of axles.
 */
package com.wellalin.traffic.common;

class _SortByNumberOfAxles extends _VLSortBy {

    public _SortByNumberOfAxles(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.numberOfAxles() > oo2.numberOfAxles()) {
                return 1;
            } else if (oo2.numberOfAxles() > oo1.numberOfAxles()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
