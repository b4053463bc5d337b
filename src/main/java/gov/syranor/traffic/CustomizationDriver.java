/*
 * Configures the inherited Australian driver: version 3, null publication download and upload
 * lists, null road section identification, station IDs and regions from local classes, and one
 * extra data source decoder.
 */
package gov.syranor.traffic;

import com.wellalin.traffic.AUS_CustomizationDriver;

import java.util.List;

public class CustomizationDriver extends AUS_CustomizationDriver {

	@Override
	public int getVersion() {
		return 3;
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
	public String getStationIdentification() {
		return DIERStationIdentification.class.getName();
	}
	
	@Override
	public String getRoadSectionIdentification() {
		return null;
	}
	
	@Override
	public String getRegionalHierarchy() {
		return DIERRegionalHierachy.class.getName();
	}
	
	@Override
	protected void addCustomDatasourceClasses(List<String> result) {
		result.add(MetrocountTasSingleLaneDecoder.class.getName());
	}
	
}
