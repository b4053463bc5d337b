/*
 * Acts as a vehicle filter that feeds a MassSpeedReportResult: for each vehicle whose speed lies
 * in the half-open range from the low to the high bound, it adds the vehicle's id, class and the
 * measure picked by the property enum. The class range, bin layout and capture limit go straight
 * to the result's constructor.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.MassSpeedReportResult;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;

class _MassSpeedResultBridge extends VehicleFilter {

    private MassSpeedReportResult result;
    private double vehSpeedLow = 0;
    private double vehSpeedHigh = 0;
    private _MassSpeedReport.MassSpeedReportPropertyEnum propertyToUse;

    public _MassSpeedResultBridge(_MassSpeedReport.MassSpeedReportPropertyEnum propToUse, double binstart, int bins, double binwidth, double speedLow, double speedHigh, int vehclass_min, int vehclass_max, int vehCaptureLimit) throws Exception {
        this.vehSpeedLow = speedLow;
        this.vehSpeedHigh = speedHigh;
        this.propertyToUse = propToUse;

        result = new MassSpeedReportResult(vehclass_min, vehclass_max, binstart, binwidth, bins, vehCaptureLimit);
    }

    @Override
    protected boolean doFilter(Vehicle vehicle) throws Exception {
        // Low bound inclusive, high bound exclusive: with bounds 60 and 99999, a vehicle at
        // exactly 60 is counted and one at 99999 is not.
        if (vehicle.getSpeed() >= vehSpeedLow && vehicle.getSpeed() < vehSpeedHigh) {
            result.addVehicle(vehicle.getId(), vehicle.getVehicleClass(), this.propertyToUse.applyAsDouble(vehicle));
        }
        // Returns true for every vehicle, including those outside the speed range, so this filter
        // excludes none.
        return true;
    }

    public ThreeDimArrayReportResult getResult() {
        return result;
    }

}
