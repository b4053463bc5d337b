/*
 * Keeps a fixed-size ring buffer of the most recent nonzero absolute speeds and reports their
 * plain mean. doAddSpeed writes each speed into the slot at currentIndex, and getAverage scans the
 * whole buffer on each call.
 */
package com.wellalin.traffic.common;

class _TimeWeightedAverageSpeedMonitor extends SpeedMonitor {

        private double[] data;
        private int currentIndex = 0;

        public _TimeWeightedAverageSpeedMonitor(int numberOfVehiclesInSample) throws Exception {
            super();
            // A size of zero or less is rejected, because a zero-length buffer would make the
            // first write in doAddSpeed fail.
            if (numberOfVehiclesInSample <= 0) {
                throw new IllegalArgumentException("" + numberOfVehiclesInSample);
            }
            data = new double[numberOfVehiclesInSample];
        }

        @Override
        public double getAverage() {
            int totalVehs = 0;
            double sumOfSpeeds = 0D;
            for (int i = 0; i < data.length; i++) {
                // Unfilled slots still hold 0 and are skipped. For example, with a size of 3 and
                // stored speeds 50 and 70, the mean is (50+70)/2 = 60.
                if (data[i] > 0) {
                    totalVehs++;
                    sumOfSpeeds += data[i];
                }
            }
            if (totalVehs == 0) {
                return 0;
            } else {
                return sumOfSpeeds / totalVehs;
            }
        }

        @Override
        protected boolean doAddSpeed(Vehicle veh) throws Exception {
            // The sign is dropped, so -40 is stored as 40. A speed of 0 is never stored and the
            // method returns false.
            double sp = Math.abs(veh.getSpeed());
            if (sp > 0) {
                data[currentIndex] = sp;
                currentIndex++;
                // The index wraps to 0 once it reaches the end, so each new speed overwrites the
                // oldest one. With a size of 3, the fourth speed replaces the first.
                if (currentIndex == data.length) {
                    currentIndex = 0;
                }
                return true;
            } else {
                return false;
            }
        }
        
    }
