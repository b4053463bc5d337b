/*
 * Defines a three-bin length-based vehicle scheme with a code per bin, and reports the ID under
 * which CustomizationDriver registers it.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class NC2BinClassifier extends VehicleLengthClassifier {

  public static final String ID = "ncdotlength2";

  public NC2BinClassifier() {
    super.setNameDesc(3, "GARROTIX 2 Class Scheme", "North Carolina 2 Class scheme used in projects");
    // Lengths are written in feet and converted to meters by 0.3048, so 44 ft becomes 13.4112 m.
    super.add(0, "Unclassified", 6 * 0.3048, VehicleClassificationSuperType.error, 2).setCode("UNK");
    super.add(1, "Short vehicles", 44 * 0.3048, VehicleClassificationSuperType.passenger_cars, 2).setCode("SHORT");
    super.add(2, "Long vehicles", 115 * 0.3048, VehicleClassificationSuperType.combination_trucks, 3.2).setCode("LONG");
  }

  @Override
  public String getID() {
    return ID;
  }

}
