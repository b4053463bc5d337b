/*
 * Customizes the US driver with version 1 and the class name of the VeldeTra regional hierarchy.
 */
package gov.veldetra.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver
{
	@Override
	public final int getVersion() {
		return 1;
	}
	
	@Override
	public String getRegionalHierarchy() {
		return VeldeTraRegionalHierarchy.class.getName();
	}
}
