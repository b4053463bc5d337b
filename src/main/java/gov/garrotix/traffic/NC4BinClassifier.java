/*
 * Defines a five-bin length scheme; bins 2, 3 and 4 are the class indexes that the manual
 * validation rules read for the duals, TTST and twins percentage checks.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class NC4BinClassifier extends VehicleLengthClassifier {

  public static final String ID = "ncdotlength4";

  public NC4BinClassifier() {
    super.setNameDesc(5, "GARROTIX 4 Class Scheme", "North Carolina 4 Class scheme used in manual counts");
    super.add(0, "Unclassified", 6 * 0.3048, VehicleClassificationSuperType.error, 2).setCode("UNK");
    // As in the two-bin scheme, feet become meters: 19.9 ft × 0.3048 = 6.06552 m.
    super.add(1, "Passenger vehicles", 19.9 * 0.3048, VehicleClassificationSuperType.passenger_cars, 2).setCode("PV");
    super.add(2, "Buses, Single-Unit Trucks", 41.9 * 0.3048, VehicleClassificationSuperType.single_unit_trucks, 3.2).setCode("DUALS");
    super.add(3, "Truck, Tractor with Semi Trailer", 72.9 * 0.3048, VehicleClassificationSuperType.combination_trucks, 4.6).setCode("TTST");
    super.add(4, "Twin Trailer Trucks", 115 * 0.3048, VehicleClassificationSuperType.combination_trucks, 6.2).setCode("TWINS");
  }

  @Override
  public String getID() {
    return ID;
  }

}
