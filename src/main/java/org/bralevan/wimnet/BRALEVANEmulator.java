/*
 * Builds per-interval tallies from individual vehicles. Each received vehicle updates one shared
 * multi-vehicle tracker and is added to the four record types held in the current header block.
 * When a tally is requested, those records are written into it and a fresh block replaces them.
 * doInit must run first, since both fields start null.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TallyEmulator;

/**
 * Tally filter which emulates a WIMNet/BRALEVAN Bar encoder.
 */
public class BRALEVANEmulator extends TallyEmulator {

    private HeaderBlock currentTallies;
    private BRALEVAN_Multiple_Vehicle_Parameters multiVehicleParams;

    public BRALEVANEmulator() {
        
    }

    protected void doInit() throws Exception {
        // One tracker serves every vehicle received, whatever its lane.
        multiVehicleParams = new BRALEVAN_Multiple_Vehicle_Parameters(3000L);
        resetTallies();
    }

    protected void populate(WimnetTally tally) throws Exception {
        // Bin width is the second speed boundary minus the first, starting at the first; e.g.
        // boundaries 0 and 10 give width 10 from 0.
        currentTallies.getRecord21().addToTally(tally, currentTallies.getRecord21().H_Speed_Bin_Boundaries[1]-currentTallies.getRecord21().H_Speed_Bin_Boundaries[0], 
        		currentTallies.getRecord21().H_Speed_Bin_Boundaries[0]);
        currentTallies.getRecord30().addToTally(tally);
        currentTallies.getRecord51().addToTally(tally);
        currentTallies.getRecord70().addToTally(tally);
        // Replacing the block makes each tally hold only vehicles received since the previous one.
        resetTallies();
    }

    protected void doReceive(Vehicle vehicle) throws Exception {
        // Order matters: the tracker gets the vehicle before its headway and free-flow values are
        // read, and replace runs only after all four records are updated.
        multiVehicleParams.newVehicle(vehicle);
        currentTallies.getRecord21().add(vehicle, multiVehicleParams.Headway_Time());
        currentTallies.getRecord30().add(vehicle);
        currentTallies.getRecord51().add(vehicle);
        currentTallies.getRecord70().add(vehicle, multiVehicleParams.freeFlowing());
        multiVehicleParams.replace();
    }

    public String getClassifierClass() {
        return Scheme8Classifier.class.getName();
    }

    private void resetTallies() {
        currentTallies = new HeaderBlock(true);
    }
}
