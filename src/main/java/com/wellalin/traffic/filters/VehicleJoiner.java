package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

/**
 *
 *
 * Vehicle concatenation:
 * A vehicle whose rear group has two axles (two groups in total),
 * followed within the concatenation gap by a short unit of at least
 * two axles, is joined with that following unit into one vehicle.
 */
public class VehicleJoiner extends VehicleFilter {

    // Concat the following unit when its wheelbase < this
    private static double LOW_LOADER_REAR_GROUP_LENGTH = 4.0;

    // Concat only when the gap to the vehicle ahead < this
    private double CONCATENATION_LENGTH = 12.0;

    /**
     * Counts joins only; incremented once per call to concat, so a unit joined in a chain still
     * counts one per pair.
     */
    private int vehicles_concat = 0;

    /**
     * Look-behind vehicle held back until the next arrival decides whether it is forwarded alone
     * or merged; null means nothing is pending.
     */
    private Vehicle prev = null;

    /**
     * Flushes the last held vehicle, which would otherwise be lost; any exception from forwarding
     * it is discarded.
     */
    public void onClose() throws Exception {
        try {
            forward(prev);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the number of vehicle joins performed by this joiner
     */
    public int getVehiclesJoined() {
        return vehicles_concat;
    }

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
        if (prev == null) {
            prev = vehicle;
            return false;
        }
        // Gap from the held vehicle to this one, reused below as the spacing of the joined axle.
        double gapahead = vehicle.headway(prev);
        if (shouldConcat(vehicle, gapahead)) {
            concat(vehicle, gapahead);
            // The merged vehicle's earlier classification no longer applies to its new axle set.
            vehicle.declassify();
            // Both parts are consumed by the join, so the merged vehicle is not held for a further
            // join.
            prev = null;
            return true;
        } else {
            // No join: the held vehicle goes on unchanged and this one takes its place.
            forward(prev);
            prev = vehicle;
            return false;
        }
    }

    /**
     * Returns true if the 2 vehicles should be concatenated
     */
    private boolean shouldConcat(Vehicle current, double gapahead) {
        if (gapahead >= CONCATENATION_LENGTH) {
            return false;
        }
        if (prev.numberOfGroups() != 2) {
            return false;
        }
        if (prev.getGroup(1).numberOfAxles() != 2) {
            return false;
        }
        if (current.numberOfAxles() < 2) {
            return false;
        }
        // Written as a negated comparison so a NaN wheelbase also rejects the join.
        if (!(current.wheelBase() < LOW_LOADER_REAR_GROUP_LENGTH)) {
            return false;
        }
        return true;
    }

    /**
     * Concatenates the look-behind vehicle with the provided vehicle.
     * @param current the following vehicle, which receives the axles of the look-behind vehicle
     * @param gapahead the gap between the two vehicles
     * @return the provided vehicle, now holding the concatenation
     */
    private Vehicle concat(Vehicle current, double gapahead) {
        vehicles_concat++;
        // Axle 0 of the following unit now sits behind the leading vehicle's axles, so its spacing
        // becomes the gap, e.g. 6.5 m.
        current.getAxle(0).setSpacing(gapahead);
        for (int i = 0; i < prev.numberOfAxles(); i++) {
            // Inserting each leading axle at index i keeps their order ahead of the following
            // unit's axles.
            current.addAxleAt(prev.getAxle(i), i);
        }
        current.setConcatenationStatus(2);
        current.reclassifyGroups();
        // The joined vehicle takes the time of the leading part, which was seen first.
        current.setTime(prev.getTime());
        return current;
    }
}
