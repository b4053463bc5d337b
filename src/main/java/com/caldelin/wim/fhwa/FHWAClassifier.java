/*
 * Implements FHWA Scheme F as a VehicleClassifier: a table of 16 entries (index 0 unknown, 1 to 13
 * vehicle classes, 14 and 15 errors) holds names, super types, codes and lengths. A vehicle is
 * classed by copying its axle spacings into a VehicleRec and taking the first matching rule from
 * SchemeFClassifier. getVehicleClass2 collapses the classes into six broader groups, reGroup hands
 * axle grouping to an ASTM group classifier, and getTypicalVehicle builds a sample vehicle with
 * representative spacings for each class. Property and description lookups are bounded by the
 * table length.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import solvedex.traffic.classification.VCRule;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.usa.SchemeFClassifier;

/**
 * Will return the vehicle class if the vehicle is within tolerence to a class,
 * but if there is not match will return the Vehicle-unclassified class
 */
public class FHWAClassifier extends VehicleClassifier {

    /**
     * Supplies the ordered Scheme F rule list; getVehicleClass takes the first rule that matches.
     */
    private final SchemeFClassifier rules = new SchemeFClassifier();
    /**
     * Used only by reGroup to assign axle groups.
     */
    private final ASTMAxleGroupClassifier groupClassifier = new ASTMAxleGroupClassifier();
    /**
     * Float literals widened to double, so this holds about 2.0999999 rather than exactly 2.1;
     * BUS_DISTANCE is written as a double.
     */
    public static final double MOTORCYCLE_DISTANCE = 2.1f;
    public static final double CAR_DISTANCE = 3.2f;
    public static final double BUS_DISTANCE = 6.0;

    /**
     * The highest class id is 15, covering the 13 vehicle classes and the two error classes.
     */
    public FHWAClassifier() {
        initClasses(15, "FHWA Scheme F", "FHWA Scheme F (14 classes)");
    }

    protected void initClasses(int maxClassID, String name, String desc) {
        // One more than the highest id is passed on, and the table is then filled at every index
        // from 0 through maxClassID; the last argument of each entry is a length given in feet and
        // converted to metres.
        super.setNameDescription(maxClassID + 1, name, desc);
        // Index 0 holds the unknown entry, which lies below getMinimum and so is not counted as a
        // class.
        vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error,
                2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0.0));
        vehClasses[0].setCode("Unk");
        vehClasses[1] = createVC("Motorcycles", VehicleClassificationSuperType.motorcycles,
                2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(15.0, 0.0));
        vehClasses[1].setCode("MC");
        vehClasses[2] = createVC("Passenger Cars", VehicleClassificationSuperType.passenger_cars,
                2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(20.0, 0.0));
        vehClasses[2].setCode("PC");
        vehClasses[3] = createVC("Other Two-Axle, Four-Tire Single Unit Vehicles",
                VehicleClassificationSuperType.light_goods,
                2.0, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0.0));
        vehClasses[3].setCode("PC2ASU");
        vehClasses[4] = createVC("Buses", VehicleClassificationSuperType.buses,
                2.2, 2, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0.0));
        vehClasses[4].setCode("BUS");

        vehClasses[5] = createVC("Two-Axle, Six-Tire, Single-Unit Trucks",
                VehicleClassificationSuperType.single_unit_trucks,
                2.0, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0.0));
        vehClasses[5].setCode("2ASU");
        vehClasses[6] = createVC("Three-Axle Single-Unit Trucks",
                VehicleClassificationSuperType.single_unit_trucks,
                3.0, 2, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(30.0, 0.0));
        vehClasses[6].setCode("3ASU");
        vehClasses[7] = createVC("Four or More Axle Single-Unit Trucks",
                VehicleClassificationSuperType.single_unit_trucks,
                4.0, 3, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(35.0, 0.0));
        vehClasses[7].setCode("4A+SU");


        vehClasses[8] = createVC("Four or Fewer Axle Single-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                4.0, 4, 4, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(70.0, 0.0));
        vehClasses[8].setCode("4A-2U");
        vehClasses[9] = createVC("Five-Axle Single-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                5.0, 5, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(75.0, 0.0));
        vehClasses[9].setCode("5A2U");
        vehClasses[10] = createVC("Six or More Axle Single-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                6.0, 6, 7, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(80.0, 0.0));
        vehClasses[10].setCode("6A+2U");
        vehClasses[11] = createVC("Five or fewer Axle Multi-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                5.0, 5, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(110.0, 0.0));
        vehClasses[11].setCode("5A-MU");
        vehClasses[12] = createVC("Six-Axle Multi-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                6.0, 6, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120.0, 0.0));
        vehClasses[12].setCode("6AMU");
        vehClasses[13] = createVC("Seven or More Axle Multi-Trailer Trucks",
                VehicleClassificationSuperType.combination_trucks,
                7.0, 7, 9, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120.0, 0.0));
        vehClasses[13].setCode("7A+MU");
        // The two error classes take integer arguments spanning 0 to 25 and the longest length,
        // 140 feet, wider than any vehicle class.
        vehClasses[14] = createVC("Classification Error",
                VehicleClassificationSuperType.error,
                2.0, 0, 25, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(140.0, 0.0));
        vehClasses[14].setCode("Err1");
        vehClasses[15] = createVC("Equipment Error",
                VehicleClassificationSuperType.error,
                2.0, 0, 25, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(140.0, 0.0));
        vehClasses[15].setCode("Err2");
    }

    @Override
    public long getGCID() {
        // Fixed identifier for this scheme, returned regardless of the table contents.
        return 1393823272770L;
    }

    /**
     * With entries 0 through 15 this is 15 - 1 + 1 = 15, leaving out the unknown entry at index 0.
     */
    @Override
    public int getNumberOfClasses() {
        // max - min + 1
        return getMaximum() - getMinimum() + 1;
    }

    @Override
    public int getMinimum() {
        return 1;
    }

    /**
     * Follows the table size, so 16 entries give 15.
     */
    @Override
    public int getMaximum() {
        return vehClasses.length - 1;
    }
    @Override
    public boolean bussesSeparateToSingleUnits() {
        return true;
    }

    /**
     * Returns class 9, the five-axle single-trailer entry; final, so subclasses cannot change it.
     */
    @Override
    public final int getSteerWeightCheckClass() {
        return 9;
    }

    /**
     * Copies every axle's spacing, in order from axle 0, into a blank VehicleRec and asks the rule
     * list for its first match, returning that rule's class id. When no rule matches or any step
     * throws, the vehicle is reported as unclassified instead.
     */
    @Override
    public int getVehicleClass(Vehicle vehicle) {
        try {
        VehicleRec rec = VehicleRec.createNoTZ(0, 0L);
        for (int pos = 0; pos < vehicle.numberOfAxles(); pos++) {
            Axle axle = vehicle.getAxle(pos);
            rec.addAxle().aspaceMeters = axle.getSpacing();
        }
            VCRule rule = rules.vehicleClasses.getFirstMatch(rec);
            if (rule != null) {
                return rule.vehClassID();
            }

        } catch (Exception rx) {

        }
        return getUnclassified();
    }

    /**
     * Collapses Scheme F classes into six groups: 1 to 4 keep their ids, 5 to 7 become 5, and 8 to
     * 13 become 6, so class 9 gives 6. Class 0, the error classes 14 and 15 and any other value
     * give the unclassified id.
     */
    @Override
    public int getVehicleClass2(int vehclass1, Vehicle aVehicle) throws Exception {

        if (vehclass1 == 1) {
            return 1;
        } else if (vehclass1 == 2) {
            return 2;
        } else if (vehclass1 == 3) {
            return 3;
        } else if (vehclass1 == 4) {
            return 4;
        } else if (vehclass1 >= 5 && vehclass1 < 8) {
            return 5;
        } else if (vehclass1 >= 8 && vehclass1 < 14) {
            return 6;
        }
        // no match
        return getUnclassified();
    }

    @Override
    public String getDescription2() {
        return "HPMS Vehicle type";
    }


    /**
     * Only the upper bound is checked: ids at or past the table length return null.
     */
    @Override
    public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
        if (vehClass < this.vehClasses.length){
            return this.vehClasses[vehClass].get(prop);
        }
        return null;
    }

    /**
     * Ids at or past the table length are ignored, so setting them has no effect.
     */
    @Override
    public void setVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop, Object value) {
        if (vehClass < this.vehClasses.length){
            this.vehClasses[vehClass].set(prop, value);
        }
    }

    /**
     * Ids beyond the table fall back to the base class description.
     */
    @Override
    public String getVehicleDescription(int vehclass) {
        if (vehclass < vehClasses.length) {
            return vehClasses[vehclass].getName();
        } else {
            return super.getVehicleDescription(vehclass);
        }
    }
    @Override
    public void reGroup(Vehicle vehicle) {
        this.groupClassifier.classify(vehicle);
    }

    /**
     * Builds a vehicle with the rounded-up typical axle count for the class, then sets each
     * spacing from axle 1 on; axle 0 keeps its value as created. Each case writes up to a fixed
     * axle index, so the vehicle needs more axles than that index, e.g. class 13 reaches axle 6
     * and needs at least 7.
     */
    @Override
    public Vehicle getTypicalVehicle(int vehclass) {
        Vehicle result = new Vehicle((int)Math.ceil(this.axlesPerVehicle(vehclass)));
        result.setVehicleClass(vehclass);
        // Distances in metres; TRUCK_AXLE_SPACE is exactly 17 feet.
        final double AXLE_PAIR_SPACE = 1.2;
        final double TRUCK_AXLE_SPACE = 5.1816;
        final double SHORT_TRAILER = 6.5;
        final double LONG_TRAILER = 9.4;
        // in meters
        switch (vehclass) {
            // Motorcycles, cars and the other two-axle classes set only axle 1, so two axles are
            // enough for them.
            case 1: // Motorcycles
                result.getAxle(1).setSpacing(1.5);
                break;
            case 2: // Passenger Car
                result.getAxle(1).setSpacing(3.2);
                break;
            case 3: // Other Two-Axle, Four-Tire Single Unit Vehicles
                result.getAxle(1).setSpacing(3.6);
                break;
            case 4: // Buses
                result.getAxle(1).setSpacing(7.02);
                result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 5: // 2ASU Two-Axle, Six-Tire, Single-Unit Trucks
                result.getAxle(1).setSpacing(3.6);
                break;
            case 6: // 3ASU Three-Axle Single-Unit Trucks
                result.getAxle(1).setSpacing(7.02);
                result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 7: // 4A+SU Four or More Axle Single-Unit Trucks
                result.getAxle(1).setSpacing(7.02);
                result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 8: // 4A-2U Four or Fewer Axle Single-Trailer Trucks
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(LONG_TRAILER);
                result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 9:  // 5A2U Five-Axle Single-Trailer Trucks
                // The four spacings here, 5.1816, 1.2, 9.4 and 1.2, sum to 16.9816 m.
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(3).setSpacing(LONG_TRAILER);
                result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 10: // 6A+2U Six or More Axle Single-Trailer Trucks
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(3).setSpacing(LONG_TRAILER);
                result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(5).setSpacing(AXLE_PAIR_SPACE);
                break;
            case 11: // 5A-MU Five or fewer Axle Multi-Trailer Trucks
                // The multi-trailer layouts alternate tractor and trailer spacings, using
                // SHORT_TRAILER rather than LONG_TRAILER.
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(SHORT_TRAILER);
                result.getAxle(3).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(4).setSpacing(SHORT_TRAILER);
                break;
            case 12: // 6AMU Six-Axle Multi-Trailer Trucks
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(SHORT_TRAILER);
                result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(4).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(5).setSpacing(SHORT_TRAILER);
                break;
            case 13: // 7A+MU Seven or More Axle Multi-Trailer Trucks
                result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(2).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(3).setSpacing(SHORT_TRAILER);
                result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
                result.getAxle(5).setSpacing(TRUCK_AXLE_SPACE);
                result.getAxle(6).setSpacing(SHORT_TRAILER);
                break;
            case 14: // Classification Error
                result.getAxle(1).setSpacing(1.5);
                break;
            case 15: // Equipment Error
                result.getAxle(1).setSpacing(1.5);
                break;
            // Classes outside 1 to 15, including 0, keep every spacing as created.
            default:
                break;
        }


        return result;
    }
}
