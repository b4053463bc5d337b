/*
 * Orders vehicles by getVendorstatus for _VLSortBy: doCompare returns 1, -1 or 0 as the first
 * value is greater than, less than or equal to the second.
 */
package com.wellalin.traffic.common;

class _SortByStatus extends _VLSortBy {

    public _SortByStatus(boolean asc) {
        super(asc);
    }

    @Override
        public int doCompare(Vehicle oo1, Vehicle oo2) {
            if (oo1.getVendorstatus() > oo2.getVendorstatus()) {
                return 1;
            } else if (oo2.getVendorstatus() > oo1.getVendorstatus()) {
                return -1;
            } else {
                return 0;
            }
        }
        
}
