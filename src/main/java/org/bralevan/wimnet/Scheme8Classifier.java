/*
 * Assigns each vehicle one of 18 class indexes, 0 for unknown and 1 to 17 otherwise, from its axle
 * count, axle-group count, wheelbase and axle spacings, and describes each class in a table built
 * by the constructor. getVehicleClass tests its cases in a fixed order, so the first match wins.
 * getVehicleClass2 folds that result into the four-class toll scheme through a held
 * Scheme9Classifier. The range accessors and the property lookup all read the same table, so every
 * branch result must stay a valid index into it.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class Scheme8Classifier extends VehicleClassifier {

    
    //Constructor for the vehicle classifier
    public Scheme8Classifier() {
        // The 18 passed here matches the entries 0 to 17 filled below, while getNumberOfClasses
        // and getMaximum read the array length instead of a constant.
        super.setNameDescription(18, "RSA Scheme 8 - 17 Class", "RSA Scheme 8 - 17 Class");

        // Each row index is the class number returned by getVehicleClass and read by Scheme9's
        // range mapping (1-3, 4-5, 6-9, 10-17), so moving a row changes both.
        vehClasses[0] = createVC("Unknown Vehicle", VehicleClassificationSuperType.error, 2, 0, 100, 0, 100);//Creates the unknown vehicle type
        vehClasses[1] = createVC("Motorcycle", VehicleClassificationSuperType.motorcycles, 2, 2, 2, 0, 100);
        vehClasses[2] = createVC("Light Motor Vehicles", VehicleClassificationSuperType.passenger_cars, 2, 2, 3, 0, 100);
        vehClasses[3] = createVC("Light Motor Vehicles Towing", VehicleClassificationSuperType.passenger_cars, 3.1, 3, 4, 0, 100);
        vehClasses[4] = createVC("Two axle Busses", VehicleClassificationSuperType.buses, 2, 2, 2, 0, 100);
        vehClasses[5] = createVC("Two axle, 6 tyre single units", VehicleClassificationSuperType.single_unit_trucks, 2, 2, 2, 0, 100);
        vehClasses[6] = createVC("Busses with 3 or 4 axles", VehicleClassificationSuperType.buses, 3.5, 3, 4, 0, 100);
        vehClasses[7] = createVC("Two axle 6 tyre single unit with light trailer (4 axles max)", VehicleClassificationSuperType.combination_trucks, 3.5, 3, 4, 0, 100);
        vehClasses[8] = createVC("Three axle single unit including single axle light trailer", VehicleClassificationSuperType.combination_trucks, 3.2, 3, 5, 0, 100);
        vehClasses[9] = createVC("Four or Less axle including a single trailer", VehicleClassificationSuperType.combination_trucks, 4, 3, 4, 0, 100);
        vehClasses[10] = createVC("Busses with 5 or more axles", VehicleClassificationSuperType.buses, 6, 5, 8, 0, 100);
        vehClasses[11] = createVC("Three axle single unit and light trailer (more than 4 axles)", VehicleClassificationSuperType.combination_trucks, 5, 5, 10, 0, 100);
        vehClasses[12] = createVC("Five axle single trailer", VehicleClassificationSuperType.combination_trucks, 5, 5, 5, 0, 100);
        vehClasses[13] = createVC("Six axle single trailer", VehicleClassificationSuperType.combination_trucks, 6, 6, 6, 0, 100);
        vehClasses[14] = createVC("Five or less axle multi-trailer", VehicleClassificationSuperType.combination_trucks, 4.8, 3, 5, 0, 100);
        vehClasses[15] = createVC("Six axle multi-trailer", VehicleClassificationSuperType.combination_trucks, 6, 6, 6, 0, 100);
        vehClasses[16] = createVC("Seven axle multi-trailer", VehicleClassificationSuperType.combination_trucks, 7, 7, 7, 0, 100);
        vehClasses[17] = createVC("Eight or more axle multi-trailer", VehicleClassificationSuperType.combination_trucks, 10, 8, 15, 0, 100);
    }

    /**
     * Two-axle vehicles with a wheelbase above this value become class 4; those above 3.2 and up
     * to this value become class 5.
     */
    public static final double BUS_LENGTH = 5.1;

    public boolean bussesSeparateToSingleUnits() {
        return true;
    }
    
    /**
     * Fixed at 15, the six-axle multi-trailer row in the table.
     */
    public final int getSteerWeightCheckClass() {        
        return 15;
    }

    //This function tries to establish the vehicle class on the scheme chosen above
    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        aVehicle.reclassifyGroups();
        // Two axles are split by wheelbase alone: 1.5 gives 1, 2.8 gives 2, 4.0 gives 5 and 6.0
        // gives 4, which holds only because the 3.2 test runs before the BUS_LENGTH test.
        if (aVehicle.numberOfAxles() == 2) {
            if (aVehicle.wheelBase() <= 1.7) {
                return 1;
            } else if (aVehicle.wheelBase() <= 3.2) {
                return 2;
            } else if (aVehicle.wheelBase() > BUS_LENGTH) {
                return 4;
            } else {
                return 5;
            }
        } else if (aVehicle.numberOfGroups() == 3 && 
                aVehicle.getAxle(1).getSpacing() >= 2.1 && aVehicle.getAxle(1).getSpacing() <= 3.2 &&
                aVehicle.getAxle(2).getSpacing() >= 2.1 &&
                aVehicle.numberOfAxles() <= 5) {
            // This test runs before the five-axle test, so a five-axle, three-group vehicle whose
            // spacings fit here is class 3, not 12.
            return 3;
        } else if (aVehicle.numberOfAxles() == 5 && aVehicle.numberOfGroups() == 3) {//Five axle single trailer
            return 12;            
        } else if (aVehicle.numberOfAxles() == 6 && aVehicle.numberOfGroups() == 3) {//Six axle single trailer
            return 13;
        } else if (aVehicle.numberOfGroups() == 4) {
            if (aVehicle.numberOfAxles() <= 5) {
                return 14;
            } else if (aVehicle.numberOfAxles() == 6) {
                return 15;
            } else if (aVehicle.numberOfAxles() == 7) {
                return 16;
            } else if (aVehicle.numberOfAxles() >= 8) {
                return 17;
            }
        }
        // Classes 6 to 11 are never returned here, so vehicles that would fit them end up as
        // class 0.
        return 0;
    }

    public final Scheme9Classifier class2 = new Scheme9Classifier();

    /**
     * The vehicle argument is ignored; for example, class 12 maps to toll class 4.
     */
    public int getVehicleClass2(int vehclass1, Vehicle aVehicle) throws Exception {
        return class2.getVehicleClassFromScheme8(vehclass1);
    }

    public int getNumberOfClasses() {
        return vehClasses.length;
    }

    public int getMinimum() {
        return 0;
    }

    public int getMaximum() {
        return vehClasses.length - 1;        
    }

    /**
     * An index at or past the end of the table gives null rather than an exception.
     */
    public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
        if (vehClass < vehClasses.length) {
            return vehClasses[vehClass].get(property);
        } else {
            return null;
        }
    }

}
