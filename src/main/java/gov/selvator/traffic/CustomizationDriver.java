/*
 * Adapts the US customization driver for New Hampshire. It names its own regional hierarchy and
 * station-ID classes, and a weather service fixed to the "NH" state id.
 */
package gov.selvator.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver
{
    @Override
    public final int getVersion()
    {
        return 2;
    }
    
    public String getRegionalHierarchy()
    {
        return NHRegionalHierarchy.class.getName();
    }
    
    public String getStationIdentification()
    {
        return NHStationID.class.getName();
    }
    
    /**
     * A static nested class whose only override is the state id.
     */
    public static class US_NationalWeatherService_NH extends US_CustomizationDriver.US_NationalWeatherService
    {
        @Override
        protected String getStateId()
        {
            return "NH";
        }
    }
    
    @Override
    public String getWeatherService()
    {
        return US_NationalWeatherService_NH.class.getName();
    }
}
