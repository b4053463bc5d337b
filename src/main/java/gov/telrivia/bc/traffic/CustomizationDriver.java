/*
 * Implements the driver interface directly instead of extending the US base class. It resolves
 * only the RegionalHierarchy extension, mapping it by class name to BCRegionalDistricts, and
 * leaves every other customization empty or null.
 */
package gov.telrivia.bc.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

public class CustomizationDriver implements TrafficServerCustomizationDriver {

	@Override public void init(String value) throws Exception {
		
	}

	@Override public int getVersion() {
		return 1;
	}

	/**
	 * equals is called on the argument, so systemExtension must not be null; any other extension
	 * name yields null.
	 */
	@Override public String getClassname(String systemExtension) {
		if (systemExtension.equals("RegionalHierarchy")) {
			return BCRegionalDistricts.class.getName();
		}
		return null;
	}

	/**
	 * The publication getters return empty arrays, whereas the list getters below return null
	 * rather than empty lists.
	 */
	@Override public String[] getCustomPubsDownload() {
		return new String[0];
	}

	@Override public String[] getCustomPubsUpload() {
		return new String[0];
	}

	@Override public String[] getCustomPubsStats() {
		return new String[0];
	}

	@Override public List<String> getCustomTrafficExports() {
		return null;
	}

	@Override public List<String> getRoadClassificationClasses() {
		return null;
	}

	@Override public List<DataFormatting> getCustomDataRoundingMethods() {
		return null;
	}

	@Override public List<Datasource_Template> getCustomDatasourceTemplates() {
		return null;
	}

	@Override public List<String> getCustomDatasourceClasses() {
		return null;
	}

	@Override public void getCustomVehicleClassifiers(
			List<VehicleClassifierDefinition> result) {
		// No custom classifiers to add
	}

	@Override public NameDescriptionInterface[] getStates() {
		return null;
	}

	
	
}
