/*
 * Defines a seven-bin, length-based vehicle classification scheme: an unknown bin, then
 * motorcycle, car, truck and three trailer bins. Each bin has an upper length cutoff in meters and
 * a super type. The constructor registers every enum constant with the base length classifier. It
 * uses each constant's ordinal as its class ID, so the enum order fixes the IDs the scheme
 * reports.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

/**
 * Classification system for HD SmartSensor 125 version
 * <p/>
 */
public class HD125ClassificationSystem extends VehicleLengthClassifier {

    /**
     * Compiles information about known classes
     */
    public HD125ClassificationSystem() {
        super.setNameDesc(7, "Wavetronix North America",
                "Wavetronix 6 Bin North American Classification Scheme");
        // Class IDs come from ordinal(), so UN registers as 0, MC as 1 and TR3 as 6; inserting or
        // reordering constants shifts every later ID.
        for (HD125VehicleClass tvc : HD125VehicleClass.values()) {
            super.add(tvc.getClassID(), tvc.name, tvc.cutoffLengthMeters,
                    tvc.getSuperType(), 0.0);
        }
    }

    /**
     * Returns false
     */
    @Override
    public boolean bussesSeparateToSingleUnits() {
        return false;
    }

    /**
     * classification code
     */
    @Override
    public String getID() {
        return "wtnxhd125class6";
    }


    /**
     * Known HD 125 Vehicle Classes
     * <p/>
     *
     */
    public enum HD125VehicleClass {
        /**
         * The unknown bin has a zero cutoff and the error super type; the other cutoffs are given
         * in feet and rise strictly: 8, 20, 40, 60, 110 and 255.
         */
        UN("Unknown", VehicleClassificationSuperType.error, 0.0),
        MC("Motorcycle", VehicleClassificationSuperType.motorcycles,
                USCustomaryUnitFormatter.convertFeetToMeters(8.0, 0.0)),
        CR("Car", VehicleClassificationSuperType.passenger_cars,
                USCustomaryUnitFormatter.convertFeetToMeters(20.0, 0.0)),
        TK("Truck", VehicleClassificationSuperType.single_unit_trucks,
                USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0.0)),
        TR1("Trailer 1", VehicleClassificationSuperType.combination_trucks,
                USCustomaryUnitFormatter.convertFeetToMeters(60.0, 0.0)),
        TR2("Trailer 2", VehicleClassificationSuperType.combination_trucks,
                USCustomaryUnitFormatter.convertFeetToMeters(110.0, 0.0)),
        TR3("Trailer 3", VehicleClassificationSuperType.combination_trucks,
                USCustomaryUnitFormatter.convertFeetToMeters(255.0, 0.0));

        /**
         * Set only by the constructor and read only through getSuperType.
         */
        private VehicleClassificationSuperType st;

        /**
         * Class name
         */
        public final String name;

        /**
         * Maximum vehicle length if vehicles exactly adhere to this class, meters.
         * This attribute provides a rough estimate.
         */
        public final double cutoffLengthMeters;

        HD125VehicleClass(String name, VehicleClassificationSuperType vcst, double cutLengthM) {
            this.st = vcst;
            this.name = name;
            this.cutoffLengthMeters = cutLengthM;
        }

        /**
         * Returns ordinal as class ID
         */
        public int getClassID() {
            return ordinal();
        }

        /**
         * Returns the super type
         */
        public VehicleClassificationSuperType getSuperType() {
            return st;
        }
    }
}
