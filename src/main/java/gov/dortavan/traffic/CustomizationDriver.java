/*
 * Plugs the DortaVan hierarchy and route numbering classes, by class name, into the inherited US
 * customization driver at version 1.
 */
package gov.dortavan.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver {

	@Override
	public final int getVersion() {
		return 1;
	}

	@Override
	public String getRegionalHierarchy() {
		return DortaVanRegionalHierarchy.class.getName();
	}

	@Override
	public String getRouteNumberingConvention() {
		return DortaVanRouteNumbering.class.getName();
	}
}
