/*
 * Defines the eight-bin NPS vehicle classification as a fixed table built in the constructor. Slot
 * 0 is an Unknown entry of the error super type, and slots 1 to 8 hold the named classes. Each
 * class maps to a shared super type, with a final value converted from feet to meters. Property
 * lookups read straight from that table, and class assignment returns slot 0 for any vehicle.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class NPS8BinVehicleClassificationSystem extends VehicleClassifier {

    public NPS8BinVehicleClassificationSystem() {
        super.setNameDescription(9, "NPS Classification System", "National Park Service Classification Classification");
        // Slot 0 sits outside the count of eight returned by getNumberOfClasses. Recreational
        // vehicles map to single-unit trucks and trailer combinations to combination trucks,
        // unlike the 9-bin scheme.
        vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[1] = createVC("Motorcycles", VehicleClassificationSuperType.motorcycles, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(15, 0));
        vehClasses[2] = createVC("Passenger Cars", VehicleClassificationSuperType.passenger_cars, 2.0, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[3] = createVC("Recreational Vehicles (RVs)", VehicleClassificationSuperType.single_unit_trucks, 3.0, 2, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[4] = createVC("Vehicles pulling Trailers or RV", VehicleClassificationSuperType.combination_trucks, 2.2, 2, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[5] = createVC("Transit Buses", VehicleClassificationSuperType.buses, 3.0, 2, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[6] = createVC("Tour Buses", VehicleClassificationSuperType.buses, 5.5, 4, 9, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
        vehClasses[7] = createVC("Light-Duty Trucks", VehicleClassificationSuperType.light_goods, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[8] = createVC("Heavy-Duty Trucks", VehicleClassificationSuperType.truck, 2.0, 3, 8, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
    }

    @Override
    public int getNumberOfClasses() {
        return 8;
    }

    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        return 0;
    }

    @Override
    public long getGCID() {
        // Fixed identifier, distinct from the 9-bin scheme's value.
        return 1728401079748L;
    }

    @Override
    public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty prop) {
        // An index at or past the table length yields null rather than a property value.
        if (vehClass < vehClasses.length) {
            return vehClasses[vehClass].get(prop);
        }
        else {
            return null;
        }
    }
}
