/*
 * Plugs a county-based regional hierarchy into the inherited US driver by returning that class's
 * name, and reports version 1.
 */
package gov.belnerix.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

/**
 * South Carolina customization driver.
 */
public class CustomizationDriver extends US_CustomizationDriver {
	public CustomizationDriver() {
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getRegionalHierarchy() {
		return SouthCarolinaRegionalHierarchy.class.getName();
	}
	
	
}
