/*
 * Defines a length-based vehicle classifier whose bins come from the nested enum: the constructor
 * sets the scheme's name, then adds one bin per enum constant with the constant's ordinal as class
 * id, plus its label, cutoff length in meters and super type.
 */
package gov.ixnoro.traffic;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class IxnoRo6BinWavetronix extends VehicleLengthClassifier {
    public IxnoRo6BinWavetronix() {
        super();

        super.setNameDesc(7, "Wavetronix IxnoRo 6 Bin", "Wavetronix 6 Bin IxnoRo Classification Scheme");
        // Adds bins in declaration order, so each bin's class id equals its position, e.g. Pass is
        // added with id 2.
        for ( IxnoRo6LengthBin tvc : IxnoRo6LengthBin.values() )
            super.add(tvc.getClassID(), tvc.name, tvc.cutoffLengthMeters, tvc.getSuperType(), 0.0);
    }
    public boolean bussesSeparateToSingleUnits() { return false; }
    public String getID() { return "wtnxhdmndotclass6"; }

    public enum IxnoRo6LengthBin {
        UN("Unknown", VehicleClassificationSuperType.error, 0.0),
        /**
         * Cutoffs are written in feet and converted to meters, e.g. 7.0 ft for Moto; the second
         * argument is 0.0 for every bin.
         */
        Moto("Motorcycle", VehicleClassificationSuperType.motorcycles, USCustomaryUnitFormatter.convertFeetToMeters(7.0,0.0)),
        Pass("Passenger Cars", VehicleClassificationSuperType.passenger_cars, USCustomaryUnitFormatter.convertFeetToMeters(19.0,0.0)),
        Lt_Truck("Light Pickups", VehicleClassificationSuperType.passenger_cars, USCustomaryUnitFormatter.convertFeetToMeters(24.0,0.0)),
        SU("Single Units", VehicleClassificationSuperType.single_unit_trucks, USCustomaryUnitFormatter.convertFeetToMeters(49.0,0.0)),
        SEMI("Semis", VehicleClassificationSuperType.single_unit_trucks, USCustomaryUnitFormatter.convertFeetToMeters(80.0,0.0)),
        TWIN("Twins", VehicleClassificationSuperType.combination_trucks, USCustomaryUnitFormatter.convertFeetToMeters(120.0,0.0));

        private VehicleClassificationSuperType st;
        public final String name;
        public final double cutoffLengthMeters;
        IxnoRo6LengthBin(String name, VehicleClassificationSuperType vcst, double cutLengthM) {
            st = vcst;
            this.name = name;
            cutoffLengthMeters = cutLengthM;
        }

        /**
         * Because the id is the ordinal, UN is 0 and TWIN is 6, and reordering the constants
         * changes the ids.
         */
        public int getClassID() { return this.ordinal(); }
        public VehicleClassificationSuperType getSuperType() { return st; }
    }
}
