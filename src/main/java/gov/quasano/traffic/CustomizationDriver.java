/*
 * Adapts the US customization by naming, as class-name strings, the regional hierarchy and a
 * weather service whose state id is PR.
 */
package gov.quasano.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

/**
 * Puerto Rico customisation of the US traffic setup.
 */
public class CustomizationDriver extends US_CustomizationDriver
{	
	/**
	 * Version of this customization.
	 */
    @Override
    public final int getVersion() {
        return 1;
    }

    @Override
    public String getRegionalHierarchy() {
    	return PRRegionalHierarchy.class.getName();
    }

    
    @Override
    public String getWeatherService() {
    	return US_NationalWeatherService_PR.class.getName();
    
    }
    
    	
    /**
     * Differs from the inherited US weather service only in the state id it returns.
     */
    public static class US_NationalWeatherService_PR extends US_CustomizationDriver.US_NationalWeatherService {
    	@Override
    	protected String getStateId() {
    		return "PR";
    	}
    
    }

    
}
