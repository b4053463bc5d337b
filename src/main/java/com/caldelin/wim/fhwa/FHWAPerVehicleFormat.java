/*
 * Enumerates per-vehicle record layouts, each keyed by a one-letter id taken from its constant
 * name and each with a writer and a parser for the layout's extra fields. Every layout writes
 * through V, which appends the per-vehicle record type id and the state code. Parsing is layered:
 * T runs V's parser, then reads speed, class, axle count and length at fixed columns, and C, W and
 * Z each begin by running T's parser. toString(Vehicle) converts a Vehicle to an FHWAC7Rec before
 * formatting.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Vehicle;

public enum FHWAPerVehicleFormat {
    /**
     * vehicle
     */
    V {
        @Override
        public void toString(FHWAC7Rec vehicle, StringBuilder result) {
            result.append(TMGRecordType.RECORD_PVF.ID);
            result.append(vehicle.getStateCode());
        }

        @Override
        public void parseExtra(String line, FHWAC7Rec result) {
            // Lines shorter than 32 characters throw here; T, C, W and Z all run this first, so
            // they need it too.
            String vehicleID = line.substring(28, 32);
        }
    },
    /**
     * vehicle + speed, vehicle class, number of axles, length
     */
    T {
        @Override
        public void toString(FHWAC7Rec vehicle, StringBuilder result) {
            V.toString(vehicle, result);
        }

        @Override
        public void parseExtra(String line, FHWAC7Rec result) {
            V.parseExtra(line, result);
            // Columns are 0-based substring offsets; speed sits in tenths of a mile per hour, so
            // 0655 gives 65.5, and a blank or unreadable field gives 0.
            result.setSpeedMPH((FHWACardRecord.getInteger(line,32,36) / 10.0));
            result.VehicleClass = FHWACardRecord.getInteger(line,36,38);
            result.NumberOfAxles= FHWACardRecord.getInteger(line,38,40);
            // Length is in tenths of a foot, so 0523 gives 52.3.
            result.setLength_Ft(FHWACardRecord.getInteger(line, 40, 44)/ 10.0);
        }
    },
    /**
     * vehicle,  axle spacing
     */
    C {
        @Override
        public void toString(FHWAC7Rec vehicle, StringBuilder result) {
            V.toString(vehicle, result);

        }

        @Override
        public void parseExtra(String line, FHWAC7Rec result) {
            T.parseExtra(line, result);
            for (int i = 0 ;i < result.NumberOfAxles; i++) {
            }
        }
    },
    /**
     * vehicle,  axle spacing, axle weights
     */
    W {
        @Override
        public void toString(FHWAC7Rec vehicle, StringBuilder result) {
            V.toString(vehicle, result);
        }

        @Override
        public void parseExtra(String line, FHWAC7Rec result) {
            T.parseExtra(line, result);
            int gvv = FHWACardRecord.getInteger(line,44,47);

            for (int i = 0 ;i < result.NumberOfAxles; i++) {
            }
        }
    },
    /**
     * vehicle,  axle spacing, axle weights, air ride
     */
    Z {
        @Override
        public void toString(FHWAC7Rec vehicle, StringBuilder result) {
            V.toString(vehicle, result);
        }

        @Override
        public void parseExtra(String line, FHWAC7Rec result) {
            T.parseExtra(line, result);
            int gvv = FHWACardRecord.getInteger(line,44,47);

            for (int i = 0 ;i < result.NumberOfAxles; i++) {
            }
        }
    },
    ;
    /**
     * The id is the first letter of the constant's name, such as W.
     */
    public final char getID() {
        return name().charAt(0);
    }

    public abstract void toString(FHWAC7Rec vehicle, StringBuilder result);
    public abstract void parseExtra(String line, FHWAC7Rec result);

    /**
     * Converts the vehicle into an FHWAC7Rec first and then uses this constant's writer.
     */
    public String toString(Vehicle vehicle) {
        FHWAC7Rec c7rec = new FHWAC7Rec();
        c7rec.fromVehicle(vehicle);
        StringBuilder result = new StringBuilder();
        this.toString(c7rec, result);
        return result.toString();
    }

    private void appendDouble(double value, StringBuilder result, int len)
    {
    }
}
