/*
 * Customizes the US base driver for North Carolina by returning class-name strings for the
 * regional hierarchy, linear referencing and weather service, and by appending the two length
 * classifiers. The nested weather service differs from its parent only in the state id it reports.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;

import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {
  
  @Override
  public final int getVersion() {
    return 2;
  }

  @Override
  public String getRegionalHierarchy() {
    return NCRegionalHierarchy.class.getName();
  }

  @Override
  public String getLinearReferencing() {
    return NCLRS.class.getName();
  }
  
  @Override
  public void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
    // Each definition pairs a classifier's ID constant with its class name; entries already in the
    // list are kept.
    result.add(new VehicleClassifierDefinition(NC2BinClassifier.ID, NC2BinClassifier.class.getName(), true));
    result.add(new VehicleClassifierDefinition(NC4BinClassifier.ID, NC4BinClassifier.class.getName(), true));
  }
  
  @Override
  public String getWeatherService() {
    return US_NationalWeatherService_NC.class.getName();
    
  }

  
  
  public static class US_NationalWeatherService_NC extends US_NationalWeatherService {
    @Override
    protected String getStateId() {
      return "NC";
    }
    
    
  }

}
