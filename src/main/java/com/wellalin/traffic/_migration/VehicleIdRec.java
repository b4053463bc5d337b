/*
 * Holds a range of old vehicle ids and the offset that maps those ids onto new ones.
 */
package com.wellalin.traffic._migration;

class VehicleIdRec {

    long startOldId;
    long endOldId;
    long idDiff;

    /**
     * Creates a new instance of VehicleIdRec
     */
    public VehicleIdRec(long oldVehId, long newVehId, long numVehs) {
        // For example, an old id of 100, a new id of 500 and 10 vehicles give endOldId 110 and
        // idDiff 400.
        startOldId = oldVehId;
        endOldId = startOldId + numVehs;
        idDiff = newVehId - oldVehId;
    }
}
