/*
 * Plugs the ACT settings into the shared Australian driver; its one real setting is the hierarchy
 * class name, and both publication lists and both identification schemes return null.
 */
package gov.quavenor.act.traffic;

import com.wellalin.traffic.AUS_CustomizationDriver;

public class CustomizationDriver extends AUS_CustomizationDriver {

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String[] getCustomPubsDownload() {
		return null;
	}

	@Override
	public String[] getCustomPubsUpload() {
		return null;
	}

	@Override
	public String getRegionalHierarchy() {
		// The hierarchy is named by its fully qualified class name rather than passed as an
		// instance.
		return ACTRegionalHierarchy.class.getName();
	}

	@Override
	public String getStationIdentification() {
		return null;
	}

	@Override
	public String getRoadSectionIdentification() {
		return null;
	}

}
