/*
 * Base comparator for vehicle sorts. When ascending is false, compare swaps its operands before
 * delegating to doCompare. Any exception from doCompare makes the pair compare as equal, 0.
 */
package com.wellalin.traffic.common;

import java.util.Comparator;

abstract class _VLSortBy implements Comparator<Vehicle> {

    private boolean ascending;
    /**
     * Set only by the two-argument constructor and not read in this class. Otherwise it stays 0.
     */
    protected int num;

    public _VLSortBy(boolean asc) {
        super();
        ascending = asc;
    }

    public _VLSortBy(boolean asc, int value) {
        super();
        ascending = asc;
        this.num = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity, so two sorters with the same settings are still unequal.
        return obj == this;
    }

    @Override
    public int compare(Vehicle o1, Vehicle o2) {
        Vehicle oo1 = null;
        Vehicle oo2 = null;
        if (ascending) {
            oo1 = o1;
            oo2 = o2;
        } else {
            oo1 = o2;
            oo2 = o1;
        }
        try {
            return doCompare(oo1, oo2);
        } catch (Exception ex) {
            return 0;
        }
    }

    protected abstract int doCompare(Vehicle oo1, Vehicle oo2);

}
