/*
 * Keeps a running mean of absolute vehicle speeds; zero-speed vehicles are refused, and getAverage
 * returns 0 until one is accepted.
 */
package com.wellalin.traffic.common;

//simple data for construction of hourly objects
class _SimpleSpeedMonitor extends SpeedMonitor {

    @Override
    public double getAverage() {
        if (totalVehs > 0) {
            return sumOfSpeeds / totalVehs;
        } else {
            return 0;
        }
    }
    private int totalVehs = 0;
    private double sumOfSpeeds = 0;

    @Override
    protected boolean doAddSpeed(Vehicle veh) throws Exception {
        // Negative speeds count by magnitude, e.g. -50 adds 50.
        double sp = Math.abs(veh.getSpeed());
        if (sp > 0) {
            sumOfSpeeds += sp;
            totalVehs++;
            return true;
        } else {
            return false;
        }
    }

}
