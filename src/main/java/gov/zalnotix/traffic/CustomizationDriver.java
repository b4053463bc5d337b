/*
 * Supplies North Dakota pieces to the inherited US driver. The hierarchy and weather getters
 * return fully qualified class names rather than instances, and the nested weather service differs
 * from its parent only by returning the state id "ND".
 */
package gov.zalnotix.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;

import java.util.List;

/**
 * North Dakota customization of the traffic project.
 **/
public class CustomizationDriver
    extends US_CustomizationDriver
{
    public final int getVersion() {
        return 2;
    }
    
    public String getRegionalHierarchy() {
        return NDRegionalHierarchy.class.getName();
    }

    public String getWeatherService() {
        return US_NationalWeatherService_ND.class.getName();
    }

    /**
     * The body is empty, so the list passed in comes back unchanged and no classifiers are added
     * here.
     */
    protected void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
    }

    public static class US_NationalWeatherService_ND extends US_NationalWeatherService {
        protected String getStateId() {
            return "ND";
        }
    }
}
