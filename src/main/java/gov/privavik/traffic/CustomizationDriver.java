/*
 * Supplies FloridaRegionalHierarchy by class name to the inherited US customization driver,
 * reporting version 1.
 */
package gov.privavik.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver {

	@Override public int getVersion() {
		return 1;
	}

	@Override public String getRegionalHierarchy() {
		return FloridaRegionalHierarchy.class.getName();
	}
}
