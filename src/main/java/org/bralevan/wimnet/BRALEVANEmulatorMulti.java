/*
 * Per-lane version of the tally emulator. Arrays hold one header block and one multi-vehicle
 * tracker per lane, and each vehicle or tally is routed to its slot by the index derived from its
 * location id. Receiving a vehicle also overwrites its secondary class with the Scheme 5 result
 * before it is counted. Writing a tally flushes that lane's four records into it and starts a
 * fresh block for that lane only, so other lanes keep their counts.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TallyEmulatorMulti;

/**
 * Tally filter which emulates a WIMNet/BRALEVAN Bar encoder. This class assumes that it is the only destination for filtered vehicle data,
 * so it sets the secondary vehicle class.
 */
public class BRALEVANEmulatorMulti extends TallyEmulatorMulti {

    /**
     * Shared by all lanes; its result replaces whatever secondary class the vehicle arrived with.
     */
    private Scheme5Classifier scheme5 = new Scheme5Classifier();
    
    private HeaderBlock[] currentTallies;
    private BRALEVAN_Multiple_Vehicle_Parameters[] multiVehicleParams;

    public BRALEVANEmulatorMulti() {
        super();
    }

    protected void doInit() throws Exception {
        // Both arrays are sized from getNumberOfLanes, so an index from getIndexFromLocId outside
        // 0 to lanes-1 throws ArrayIndexOutOfBoundsException in receive or populate.
        this.multiVehicleParams = new BRALEVAN_Multiple_Vehicle_Parameters[this.getNumberOfLanes()];
        this.currentTallies = new HeaderBlock[this.getNumberOfLanes()];        
        for (int i=0;i<this.multiVehicleParams.length;i++) {
            this.multiVehicleParams[i] = new BRALEVAN_Multiple_Vehicle_Parameters(3000L);
            resetTallies(i);
        }        
    }

    public void populate(WimnetTally tally) throws Exception {
        final int index = this.getIndexFromLocId(tally.getLocId());
        
        // Bin width is boundary 1 minus boundary 0, starting at boundary 0; e.g. 20 and 30 give
        // width 10 from 20.
        this.currentTallies[index].getRecord21().addToTally(tally, this.currentTallies[index].getRecord21().H_Speed_Bin_Boundaries[1]-this.currentTallies[index].getRecord21().H_Speed_Bin_Boundaries[0], 
                		this.currentTallies[index].getRecord21().H_Speed_Bin_Boundaries[0]);
        this.currentTallies[index].getRecord30().addToTally(tally);
        this.currentTallies[index].getRecord51().addToTally(tally);
        this.currentTallies[index].getRecord70().addToTally(tally);
        resetTallies(index);
    }

    private void resetTallies(final int index) {
        this.currentTallies[index] = new HeaderBlock(true);
    }

    public void doReceive(Vehicle vehicle) throws Exception {
        final int index = this.getIndexFromLocId(vehicle.getLocId());
        this.multiVehicleParams[index].newVehicle(vehicle);
        // Set before the records are updated, so any record reading the secondary class gets the
        // Scheme 5 value.
        vehicle.setVehicleClass2(scheme5.getVehicleClass(vehicle));
        
        this.currentTallies[index].getRecord21().add(vehicle, this.multiVehicleParams[index].Headway_Time());
        this.currentTallies[index].getRecord30().add(vehicle);
        this.currentTallies[index].getRecord51().add(vehicle);
        this.currentTallies[index].getRecord70().add(vehicle, this.multiVehicleParams[index].freeFlowing());
        // Each lane's tracker sees only that lane's vehicles, so the headway and free-flow values
        // above come from one lane's stream.
        this.multiVehicleParams[index].replace();
    }

    public String getClassifierClass() {
        return Scheme8Classifier.class.getName();
    }
}
