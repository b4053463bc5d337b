/*
 * Defines a fixed six-entry class table for Miovision five-bin counts: an error entry at index 0,
 * then motorcycles, passenger cars, single-unit trucks, articulated trucks and buses. Length
 * limits are given in feet and converted to metres. The table only describes the classes.
 * getVehicleClass returns 0 for every vehicle, so this scheme assigns no class from measurements.
 * Class properties are read by index through getVehicleClassProperty.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class Miovision5BinVehicleClassificationSystem extends VehicleClassifier 
{      
    public Miovision5BinVehicleClassificationSystem()
    {
        // The table is sized for six entries, indices 0 to 5. Most entries get a 40 ft limit,
        // about 12.19 m. Articulated trucks get 120 ft, about 36.58 m.
        super.setNameDescription(6,"Miovision 5 Bin ", "Miovision 5 Bin Classification Scheme");
        
        // maxLen is in meters 
        
        vehClasses[0] =  createVC("Error",VehicleClassificationSuperType.error, 2d, 2, 2,
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));
        vehClasses[1] =  createVC("Motorcycles",VehicleClassificationSuperType.motorcycles, 2d, 2, 3,
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));
        vehClasses[2] =  createVC("Passenger Cars",VehicleClassificationSuperType.passenger_cars, 2d, 2, 3,
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));
        vehClasses[3] = createVC("Single-Unit Trucks",VehicleClassificationSuperType.single_unit_trucks, 3d, 2, 6, 
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));
        vehClasses[4] = createVC("Articulated Trucks",VehicleClassificationSuperType.combination_trucks, 5.5d, 4, 9,
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(120.0, 0d));
        vehClasses[5] =  createVC("Buses",VehicleClassificationSuperType.buses, 2.2d, 2, 5,
                            0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));                
    }
    
        @Override
    public int getNumberOfClasses() 
    {
        // Counts the five bins only; the error entry at index 0 is not included, although the
        // table holds six.
        return 5;
    }

    @Override
    public long getGCID() 
    {
        return 1712252248672l;
    }

    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception 
    {
        // Every vehicle gets class 0, the error entry.
        return 0;
    }
 
    @Override
    public Object getVehicleClassProperty (int vehClass, VehicleClassification.VehClassSchemeProperty prop)
    {
        // Indices at or beyond the table length return null instead of throwing.
        if (vehClass < vehClasses.length)
            return vehClasses[vehClass].get(prop);
        else
            return null;
    }
}
