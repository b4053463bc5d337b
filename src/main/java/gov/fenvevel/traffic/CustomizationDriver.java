/*
 * Plugs Nigerian specifics into the traffic server. It names NigeriaStates as the regional
 * hierarchy, adds one download publication writer and adds one vehicle classifier. Every other
 * extension point is answered with null or an empty array.
 */
package gov.fenvevel.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

/**
 * Implements Nigerian functionality.
 */
public class CustomizationDriver implements TrafficServerCustomizationDriver
{
    @Override
    public void init(String value) throws Exception {
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public String getClassname(String systemExtension) {
        // Only the "RegionalHierarchy" extension is overridden, and any other name gets null. A
        // null systemExtension throws NullPointerException, because equals is called on it.
        if (systemExtension.equals("RegionalHierarchy")) {
            return NigeriaStates.class.getName();
        } else {
            return null;
        }
    }

    @Override
    public String[] getCustomPubsDownload() {
        // The writer is named by its fully qualified class name as a string, so a wrong name shows
        // up only when that class is looked up, not at compile time.
        return new String[]{"com.wellalin.traffic.thirdparty.hdm4.HDM4PubWriterClass"};
    }

    @Override
    public String[] getCustomPubsUpload() {
        return new String[]{};
    }

    @Override
    public String[] getCustomPubsStats() {
        return new String[]{};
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
     * Appends to the caller's list, adding the ixdalin94X classifier without removing any
     * already there.
     */
    @Override
    public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result) {
        // The flag and both names are passed to VehicleClassifierDefinition exactly as written
        // here.
        result.add(new VehicleClassifierDefinition("austroads94X", "org.ixdalin.wimnet.ARXClassifier", true));
    }

    @Override
    public NameDescriptionInterface[] getStates() {
        return null;
    }

}
