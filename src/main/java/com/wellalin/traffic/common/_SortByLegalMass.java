/*
 * Orders vehicles by legal mass for _VLSortBy: doCompare returns 1, -1 or 0 as the first vehicle's
 * mass is greater than, less than or equal to the second's.
 */
package com.wellalin.traffic.common;

class _SortByLegalMass extends _VLSortBy {

    public _SortByLegalMass(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getLegalMass() > oo2.getLegalMass()) {
                return 1;
            } else if (oo2.getLegalMass() > oo1.getLegalMass()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
