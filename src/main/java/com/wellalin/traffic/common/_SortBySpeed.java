/*
 * Orders vehicles by getSpeed for _VLSortBy: doCompare returns 1, -1 or 0 as the first speed is
 * greater than, less than or equal to the second.
 */
package com.wellalin.traffic.common;

class _SortBySpeed extends _VLSortBy {

    public _SortBySpeed(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getSpeed() > oo2.getSpeed()) {
                return 1;
            } else if (oo2.getSpeed() > oo1.getSpeed()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
