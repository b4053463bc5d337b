/*
 * Pairs an exception with the id of the vehicle it arose for; both are fixed at construction.
 */
package com.caldelin.wim.hitrac;

public class HiTracErrorRecord {
    private Exception e;
    private int vehicleId;
    public HiTracErrorRecord(Exception e, int vehicleId){
        this.e = e;
        this.vehicleId = vehicleId;
    }

    public Exception getE() {
        return e;
    }

    public int getVehicleId() {
        return vehicleId;
    }
}
