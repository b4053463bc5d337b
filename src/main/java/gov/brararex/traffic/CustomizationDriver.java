/*
 * Supplies the traffic server with this deployment's customization, reporting version 3. Its only
 * real content is the class-name lookup in getClassname, which swaps in the Kuwait regional
 * hierarchy and an Eastern-world human activity clock. Every other hook is left empty: init does
 * nothing, the classifier callback adds nothing to its list, and the remaining getters return null
 * or, for published stats, an empty array.
 */
package gov.brararex.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock_EasternWorld;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

public class CustomizationDriver implements TrafficServerCustomizationDriver {

    @Override
    public void init(String value) throws Exception {
    }

    @Override
    public int getVersion() {
        return 3;
    }
    
    @Override
    public String getClassname(String systemExtension) {
        // Names are matched exactly and case-sensitively, so any other extension name yields null;
        // systemExtension must not be null because equals is called on it.
        if (systemExtension.equals("RegionalHierarchy")) {
            return KuwaitRegions.class.getName();
        } else if (systemExtension.equals("HumanActivityClock")) {
            return HumanActivityClock_EasternWorld.class.getName();
        }
        return null;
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

    @Override
    public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result) {
    }

    @Override
    public NameDescriptionInterface[] getStates() {
        return null;
    }
    
}
