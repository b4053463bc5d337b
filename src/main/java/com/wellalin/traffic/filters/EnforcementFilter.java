package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;

/**
 * The base class for a legal enforcement filter
 *
 */
public abstract class EnforcementFilter extends VehicleClassifier{

    /**
     * When false, doFilter only sets the legal mass and passes every vehicle.
     */
    private boolean filterFailures = false;

    /**
     * Gets the flag indicating whether or not overloaded vehicles are to be filtered.
     *
     * @return The flag indicating whether or not overloaded vehicles are to be filtered.
     */
    public boolean getFilterFailures() {
        return filterFailures;
    }

    /**
     * Sets the flag indicating whether or not overloaded vehicles are to be filtered.
     *
     * @param val The flag indicating whether or not overloaded vehicles are to be filtered.
     */
    public void setFilterFailures(boolean val) {
        filterFailures = val;
    }

    /**
     * Tests a vehicle against all legal limits
     *
     * @param veh The vehicle to check
     * @return True if the vehicle passes all checks, false otherwise
     * @throws Exception
     */
    public abstract boolean testAll(Vehicle veh) throws Exception;

    /**
     * Tests an individual axle group against its legal limit
     *
     * @param veh The Vehicle data
     * @param i The ordinal axle group to check
     * @param axleGroupMass The actual mass of the current axle group
     * @return The test result
     * @throws Exception
     */
    public abstract boolean test(Vehicle veh, int i, double axleGroupMass) throws Exception;

    /**
     * Gets the legal (allowable) mass of the whole vehicle
     *
     * @param veh The Vehicle data
     * @return The legal mass
     * @throws Exception
     */
    public double getLegalGVM(Vehicle veh) throws Exception {
        // Subclasses that do not override this report a legal mass of zero.
        return 0;
    }

    /**
     * Gets the legal (allowable) mass of a specified axle group
     *
     * @param veh The Vehicle data
     * @param axleGroupIndex The Axle group index
     * @return The legal mass
     * @throws Exception
     */
    public abstract double getLegalGroupMass(Vehicle veh, int axleGroupIndex) throws Exception;

    /**
     * Filter the vehicle, setting its legal mass
     *
     * @param veh The vehicle to check
     * @return False if failures are filtered and the vehicle fails the checks, true otherwise
     * @throws Exception
     */
    @Override
    public final boolean doFilter(Vehicle veh) throws Exception {

        // The legal mass is set before testing, so it is recorded even for vehicles that are then
        // filtered out.
        veh.setLegalMass(getLegalGVM(veh));

        if (filterFailures) {
            if (!testAll(veh)) return false;
        }

        return true;
    }

    @Override
    public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
        return null;
    }
}
