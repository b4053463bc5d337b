/*
 * Orders vehicles by tare mass for _VLSortBy: doCompare returns 1, -1 or 0 as the first vehicle's
 * mass is greater than, less than or equal to the second's.
 */
package com.wellalin.traffic.common;

class _SortByTareMass extends _VLSortBy {

    public _SortByTareMass(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getTareMass() > oo2.getTareMass()) {
                return 1;
            } else if (oo2.getTareMass() > oo1.getTareMass()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
