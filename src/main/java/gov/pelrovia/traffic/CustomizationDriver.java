/*
 * Plugs the Arizona station naming, county hierarchy and two length classifiers into the inherited
 * US driver by returning class names rather than instances.
 */
package gov.pelrovia.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;

import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {

  public CustomizationDriver() {
    super();
  }

  public final int getVersion() {
    return 1;
  }

  public String getStationIdentification() {
    return AzStationNamingConvention.class.getName();
  }

  public String getRegionalHierarchy() {
    return AzRegionalHierarchy.class.getName();
  }

  protected void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
    // Each key matches the getID value of the classifier class it names.
    result.add(new VehicleClassifierDefinition("azdotlength4", Az4BinClassifier.class.getName()));
    result.add(new VehicleClassifierDefinition("azdotlength5", Az5BinClassifier.class.getName()));
  }
}
