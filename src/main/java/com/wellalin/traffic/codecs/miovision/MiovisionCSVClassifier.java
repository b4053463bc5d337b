/*
 * Builds a class table with "Unknown" at index 0 and one entry per MiovisionCSVClassificationEnum
 * constant after it, so each class number is that constant's ordinal plus one. Apart from
 * description and super type, every entry gets the same parameters. getVehicleClass returns 0, the
 * Unknown entry, for every vehicle.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class MiovisionCSVClassifier extends VehicleClassifier
{
    public MiovisionCSVClassifier()
    {
        // Sized as the enum count plus one, which is 12, leaving room for the Unknown entry at
        // index 0.
        super.setNameDescription(MiovisionCSVClassificationEnum.values().length+1,"Miovision Intersection", "Miovision Intersection Scheme");
        
        vehClasses[0] = createVC("Unknown",VehicleClassificationSuperType.error, 2d, 2, 2,
                0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));
        
        int index = 1;
        for (MiovisionCSVClassificationEnum e : MiovisionCSVClassificationEnum.values())
        {
            vehClasses[index] = createVC(e.getDescription(),e.vc, 2.0, 2, 2,
                0d,USCustomaryUnitFormatter.convertFeetToMeters(40.0, 0d));   
            index++;
        }
    }
            
    @Override
    public int getNumberOfClasses()
    {
        // Matches the table size, so the Unknown entry is counted here.
        return MiovisionCSVClassificationEnum.values().length+1;
    }

    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception
    {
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
    
    @Override
    public boolean bussesSeparateToSingleUnits() {
        return true;
    }
}
