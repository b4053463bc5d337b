/*
 * Sorts each vehicle into one of three ring-buffer monitors of the same size. Commercial vehicles
 * go to trucks, and those over the limit also go to speedingTrucks. All other vehicles go to cars.
 */
package com.wellalin.traffic.common;

class _TruckSpeedLimiterSpeedMonitor extends SpeedMonitor {

    private _TimeWeightedAverageSpeedMonitor trucks;
    private _TimeWeightedAverageSpeedMonitor speedingTrucks;
    private _TimeWeightedAverageSpeedMonitor cars;
    private TruckSpeedLimit speedLimit;

    public _TruckSpeedLimiterSpeedMonitor(TruckSpeedLimit speedLimit, int numberOfVehiclesInSample) throws Exception {
        super();
        this.speedLimit = speedLimit;
        trucks = new _TimeWeightedAverageSpeedMonitor(numberOfVehiclesInSample);
        speedingTrucks = new _TimeWeightedAverageSpeedMonitor(numberOfVehiclesInSample);
        cars = new _TimeWeightedAverageSpeedMonitor(numberOfVehiclesInSample);
    }

    /*
     * Get the time-weighted average speed of commercial vehicles.
     */
    @Override
    public double getAverage() {
        return trucks.getAverage();
    }

    public double getAverageSpeedingTrucks() {
        return speedingTrucks.getAverage();
    }

    public double getAverageCars() {
        return cars.getAverage();
    }

    @Override
    protected boolean doAddSpeed(Vehicle veh) throws Exception {
        boolean result = false;
        if (veh.isCommercial()) {
            trucks.consume(veh);
            // A positive testLimit result counts as speeding. A speeding truck is therefore
            // counted in both trucks and speedingTrucks.
            if (speedLimit.testLimit(veh) > 0) {
                speedingTrucks.consume(veh);
            }
            // True is returned for every commercial vehicle, even when a zero speed left its
            // buffer unchanged. Non-commercial vehicles are stored in cars but return false.
            result = true;
        } else {
            cars.consume(veh);
        }
        return result;
    }
}
