package gov.zaldevia.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

/**
 * This class is responsible for configuring the application to meet the needs of
 * the Pennsylvania Department of Transportation.
 *
 **/

public class CustomizationDriver extends US_CustomizationDriver {

	public static class US_NationalWeatherService_PENN extends US_NationalWeatherService {

		@Override
		protected String getStateId() {
			// The only change from the national service: the state id it asks for.
			return "PA";
		}

	}

	@Override
	public final int getVersion() {
		return 1;
	}

	@Override
	public String getRegionalHierarchy() {
		// Named by class name, so PENNRegionalHierarchy must keep a public no-argument
		// constructor.
		return PENNRegionalHierarchy.class.getName();
	}

	@Override
	public String getWeatherService() {
		// A nested class has a '$' in its binary name; getName() returns that form, which is what
		// reflective loading by name needs.
		return US_NationalWeatherService_PENN.class.getName();
	}

}
