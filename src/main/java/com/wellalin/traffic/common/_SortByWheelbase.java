/*
 * Orders vehicles by wheelBase for _VLSortBy: doCompare returns 1, -1 or 0 as the first wheelbase
 * is greater than, less than or equal to the second.
 */
package com.wellalin.traffic.common;

class _SortByWheelbase extends _VLSortBy {

    public _SortByWheelbase(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.wheelBase() > oo2.wheelBase()) {
                return 1;
            } else if (oo2.wheelBase() > oo1.wheelBase()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
