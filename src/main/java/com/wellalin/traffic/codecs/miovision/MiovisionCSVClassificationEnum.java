/*
 * Maps Miovision CSV class labels to constants. Each constant is tied to a general vehicle super
 * type and a list of accepted labels, whose first entry is its description. fromName tries the
 * exact constant name first. Failing that, it tests whether the input starts with a label,
 * ignoring case, walking constants and labels in declaration order. Several constants share a
 * super type; for example Light, Medium and Truck all map to single-unit trucks.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.common.VehicleClassificationSuperType;

public enum MiovisionCSVClassificationEnum
{
    Motorcycles(VehicleClassificationSuperType.motorcycles, new String[]{"Motorcycles"}),
    Car(VehicleClassificationSuperType.passenger_cars, new String[]{"Car"}),
    Bus(VehicleClassificationSuperType.buses, new String[]{"Bus"}),
    Light(VehicleClassificationSuperType.single_unit_trucks, new String[]{"Lights","Light Goods"}),
    Medium(VehicleClassificationSuperType.single_unit_trucks, new String[]{"Medium","Medium truck"}),
    Heavy(VehicleClassificationSuperType.combination_trucks, new String[]{"Heavy","Heavy truck","Articulated Truck"}),
    Truck(VehicleClassificationSuperType.single_unit_trucks, new String[]{"Truck","Single-Unit"}),
    Tram(VehicleClassificationSuperType.buses, new String[]{"Tram","Trams"}),
    Bike(VehicleClassificationSuperType.other_nonpowered, new String[]{"Bike","Bicycle","Pedalbikes","Onroadpedalbikes","Bicycles on Road","Pedal Bike"}),
    Ped(VehicleClassificationSuperType.other_nonpowered, new String[]{"Ped","People"}),
    Other(VehicleClassificationSuperType.other_nonpowered, new String[]{"All Vehicles","Other Vehicles"});
       
    public final VehicleClassificationSuperType vc;
    private final String[] namesUsed;
    
    MiovisionCSVClassificationEnum(VehicleClassificationSuperType st, String[] d)
    {
        vc = st;
        namesUsed = d;
    }
    public String getDescription()
    {
        return namesUsed[0];
    }
    
    public static MiovisionCSVClassificationEnum fromName (String value) throws Exception
    {
        try
        {
            // valueOf needs the exact, case-sensitive constant name, such as "Bus".
            return valueOf(value);
        }
        catch (Exception ex)
        {
            // search names used
            for (MiovisionCSVClassificationEnum e : values())
                for (String s : e.namesUsed)
                {
                    // The first prefix hit wins, so order matters. "Buses" starts with "bus" and
                    // gives Bus. "Heavy truck" matches Heavy before Truck is reached. "Single-Unit
                    // Truck" gives Truck.
                    if (value.toLowerCase().startsWith(s.toLowerCase()))  // start match
                        return e;
                }
            // Rethrows the valueOf exception when no label is a prefix of the input.
            throw ex;   // not resolvable
        }
    }
}
