/*
 * Orders vehicles by getVehicleClass for _VLSortBy: doCompare returns 1, -1 or 0 as the first
 * vehicle's class value is greater than, less than or equal to the second's.
 */
package com.wellalin.traffic.common;

class _SortByVehicleClass extends _VLSortBy {

    public _SortByVehicleClass(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getVehicleClass() > oo2.getVehicleClass()) {
                return 1;
            } else if (oo2.getVehicleClass() > oo1.getVehicleClass()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
