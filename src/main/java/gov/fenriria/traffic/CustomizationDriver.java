/*
 * Plugs state-specific pieces into the inherited customization driver: the getters return class
 * names as strings, not instances, for the regional hierarchy, the weather service, an extra data
 * source decoder and a road classification system, and the two add methods each append one class
 * name to a list the caller supplies.
 */
package gov.fenriria.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {
    

    public static class US_NationalWeatherService_ME extends US_CustomizationDriver.US_NationalWeatherService {
        @Override
        protected String getStateId() {
            // The state code is the only change from the inherited weather service.
            return "ME";
        }
    }


    

    public CustomizationDriver() {}


    @Override
    public final int getVersion() {
        return 3;
    }

    @Override
    public String getRegionalHierarchy() {
        return FenriRiaRegionalHierarchy.class.getName();
    }


    @Override
    public String getWeatherService() {
        return CustomizationDriver.US_NationalWeatherService_ME.class.getName();
    }
    

    @Override
    public void addCustomDatasourceClasses(List<String> result) {       
        result.add(gov.fenriria.traffic.MainePortableVolume.class.getName());
    }

    @Override
    protected void addRoadClassificationClasses(List<String> result) {
        result.add(gov.fenriria.traffic.MaineRFC.class.getName());
    }



}
