/*
 * Customizes the US driver for New York: version 1, plus the class names of the New York regional
 * hierarchy and of a weather service subclass whose state id is NY.
 */
package gov.ixlerio.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver
{
	@Override
	public final int getVersion() {
		return 1;
	}
	
	@Override
	public String getRegionalHierarchy() {
		return NYRegionalHierarchy.class.getName();
	}
	
	@Override
	public String getWeatherService() {
		return US_NationalWeatherService_NY.class.getName();
	}
	
	public static class US_NationalWeatherService_NY extends US_NationalWeatherService
	{
		@Override
		protected String getStateId() {
			return "NY";
		}
	}
}
