/*
 * Orders vehicles by getLocId for _VLSortBy: doCompare returns 1, -1 or 0 as the first vehicle's
 * value is greater than, less than or equal to the second's.
 */
package com.wellalin.traffic.common;

class _SortByLoggingPositionID extends _VLSortBy {

    public _SortByLoggingPositionID(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getLocId() > oo2.getLocId()) {
                return 1;
            } else if (oo2.getLocId() > oo1.getLocId()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
