/*
 * Defines the nine-bin NPS vehicle classification as a fixed table built in the constructor. Slot
 * 0 holds an Unknown entry of the error super type, and slots 1 to 9 hold the named classes.
 * Compared with the 8-bin scheme, it splits trailers and motorhomes into three classes, all under
 * the passenger-car super type, and splits buses into transit and tour. Property lookups read
 * straight from the table, and class assignment returns slot 0 for any vehicle.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class NPS9BinVehicleClassificationSystem extends VehicleClassifier {

    public NPS9BinVehicleClassificationSystem() {
        super.setNameDescription(10, "NPS Classification System 9 Bin", "National Park Service 9 Bin Classification Classification");
        vehClasses[0] = createVC("Unknown", VehicleClassificationSuperType.error, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[1] = createVC("Motorcycles", VehicleClassificationSuperType.motorcycles, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(15, 0));
        vehClasses[2] = createVC("Passenger Cars", VehicleClassificationSuperType.passenger_cars, 2.0, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        // Slots 3 to 5 all map to the passenger_cars super type, so grouping by super type cannot
        // tell them apart from slot 2.
        vehClasses[3] = createVC("Passenger Cars pulling Trailers or RV's", VehicleClassificationSuperType.passenger_cars, 3.0, 2, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[4] = createVC("Class B and C Motorhomes", VehicleClassificationSuperType.passenger_cars, 2.2, 2, 5, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[5] = createVC("Class A Motorhomes", VehicleClassificationSuperType.passenger_cars, 3.0, 2, 6, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[6] = createVC("Transit Buses", VehicleClassificationSuperType.buses, 2.2, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
        vehClasses[7] = createVC("Tour Buses", VehicleClassificationSuperType.buses, 2.2, 2, 3, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
        vehClasses[8] = createVC("Light-Duty Trucks", VehicleClassificationSuperType.light_goods, 2.0, 2, 2, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(40, 0));
        vehClasses[9] = createVC("Heavy-Duty Trucks", VehicleClassificationSuperType.truck, 4.0, 3, 8, 0.0, USCustomaryUnitFormatter.convertFeetToMeters(120, 0));
    }

    @Override
    public int getNumberOfClasses() {
        return 9;
    }

    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        return 0;
    }

    @Override
    public long getGCID() {
        // Fixed identifier, distinct from the 8-bin scheme's value.
        return 1750882118031L;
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
