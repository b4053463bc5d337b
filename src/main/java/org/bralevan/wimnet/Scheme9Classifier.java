/*
 * Describes a five-entry toll scheme (0 for error, light vehicles, and heavy vehicles with 2, 3 to
 * 4, or 5 or more axles) and converts classes from the 17-class scheme into it. It does not
 * classify vehicles itself, because getVehicleClass returns 0 for every vehicle. Conversion
 * instead goes through getVehicleClassFromScheme8, which checkVehicleClassSchemesMatch also uses.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class Scheme9Classifier extends VehicleClassifier {

    
    public Scheme9Classifier() {
        setNameDescription(5, "RSA Scheme 9 - 4 Class", "RSA Scheme 9 - 4 Class for tolls");
        vehClasses[0] = super.createVC("Error", VehicleClassificationSuperType.error, 2, 0, 100, 0, 100);//Creates the unknown vehicle type
        vehClasses[1] = super.createVC("All light vehicles", VehicleClassificationSuperType.passenger_cars, 2, 2, 2, 2, 100);
        vehClasses[2] = super.createVC("2 axle heavy vehicles", VehicleClassificationSuperType.single_unit_trucks, 2, 2, 2, 2, 100);
        vehClasses[3] = super.createVC("3 or 4 axle heavy vehicles", VehicleClassificationSuperType.single_unit_trucks, 3.5, 3, 4, 2, 100);
        vehClasses[4] = super.createVC("5 or more axle heavy vehicles", VehicleClassificationSuperType.combination_trucks, 8, 5, 12, 2, 100);
    }

    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        return 0;
    }

    /**
     * Looks only at class1: 0 gives 0, 1 gives 1, and any other value, negatives and values above
     * 17 included, gives 2.
     */
    public int getVehicleClass2(int class1, Vehicle aVehicle) throws Exception {
        if (class1 == 0) {
            return 0;
        } else if (class1 == 1) {
            return 1;
        } else{
            return 2;
        } 
        
    }

    public int getNumberOfClasses() {
        return vehClasses.length;
    }
    
    public int getMinimum() {
        return 0;
    }

    public int getMaximum() {
        // Hard-coded to 4, the last index filled in the constructor.
        return 4;
    }
    

    /**
     * True only when the mapping below sends scheme8Class to scheme9Class; for example, 7 with 3
     * matches, and 7 with 2 does not.
     */
    public boolean checkVehicleClassSchemesMatch(int scheme8Class, int scheme9Class) {
        return getVehicleClassFromScheme8(scheme8Class) == scheme9Class;
    }

    public int getVehicleClassFromScheme8(int scheme8Class) {
        // Zero, negatives and anything above 17 all end as 0, through this branch or the final
        // else.
        if (scheme8Class == 0) {
            return 0;
        }else{
            if (scheme8Class >= 1 && scheme8Class <= 3) {//light vehicles
                return 1;
            } else if (scheme8Class >= 4 && scheme8Class <= 5) {//two axle heavy vehicles
                return 2;
            } else if (scheme8Class >= 6 && scheme8Class <= 9) {//3 or 4 axle heavy vehicles
                return 3;
            } else if (scheme8Class >= 10 && scheme8Class <= 17) {//5 or more axle heavy vehicles
                return 4;
            } else {
                return 0;
            }
        }
    }

    public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
        if (vehClass < vehClasses.length) {
            return vehClasses[vehClass].get(property);
        } else {
            return null;
        }
    }

}
