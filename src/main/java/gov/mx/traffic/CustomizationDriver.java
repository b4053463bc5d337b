/*
 * Plugs a Mexico-specific regional hierarchy into the traffic server's customization hooks and
 * leaves every other extension point empty. Most getters return null, except getCustomPubsStats,
 * which returns an empty array. getClassname maps only the "RegionalHierarchy" key to
 * MxRegionalHierarchy's class name.
 */
package gov.mx.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

public class CustomizationDriver implements TrafficServerCustomizationDriver {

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
	public String[] getCustomPubsStats() {
		return new String[0];
	}
	
	@Override
	public void init(String artifactsDir) throws Exception {
	}

	@Override
	public String getClassname(String systemExtension) {

		// Any other key yields null; a null key throws NullPointerException from equals.
		if(systemExtension.equals("RegionalHierarchy")) {			
			return MxRegionalHierarchy.class.getName();
		}
		return null;
	}

	@Override
	public List<String> getCustomTrafficExports() {
		return null;
	}

	@Override
	public List<String> getRoadClassificationClasses() {
		return null;
	}

	@Override
	public List<DataFormatting> getCustomDataRoundingMethods() {
		return null;
	}

	@Override
	public List<Datasource_Template> getCustomDatasourceTemplates() {
		return null;
	}

	@Override
	public List<String> getCustomDatasourceClasses() {
		return null;
	}

	/**
	 * Leaves the caller's list untouched, so no vehicle classifiers are contributed.
	 */
	@Override
	public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result) {
	}

	@Override
	public NameDescriptionInterface[] getStates() {
		return null;
	}

	
}
