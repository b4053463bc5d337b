package gov.alralio.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock_SaudiArabia;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Oman locations and system customizations
 */
public class CustomizationDriver implements TrafficServerCustomizationDriver {
    /**
     * No initialization is needed; initParams is ignored.
     */
    @Override
    public void init(String initParams) throws Exception {
    
    }
    
    @Override
    public int getVersion() {
        // Version number reported to the traffic server for this customization.
        return 3;
    }
    
    /**
     * Return the class name of the extension for a system component that is designed to be overridden
     *
     * @param extendableComponent name of the extendable component, eg. RegionalHierarchy or HumanActivityClock
     * @return class name of the extension, or null if the component is not extended
     */
    @Override
    public String getClassname(String extendableComponent) {
        // Only two components are extended; throws NullPointerException if extendableComponent is
        // null.
        if (extendableComponent.equals("RegionalHierarchy"))
            return OmanRegions.class.getName();
        else if (extendableComponent.equals("HumanActivityClock"))
            return HumanActivityClock_SaudiArabia.class.getName();
    
        // Any other component keeps its default implementation.
        return null;
    }
    
    /**
     * @return Array of static state data which can be downloaded from this state's data feed, or null for no state download
     */
    @Override
    public String[] getCustomPubsDownload() {
        // No state download is offered.
        return null;
    }
    
    /**
     * @return Array of static state data which can be uploaded to this state's data feed, or null for no state upload
     */
    @Override
    public String[] getCustomPubsUpload() {
        // No state upload is offered.
        return null;
    }
    
    /**
     * @return Array of static state data which can be exported for this state
     */
    @Override
    public String[] getCustomPubsStats() {
        // An empty array rather than null means no exportable state data.
        return new String[0];
    }
    
    /**
     * State-specific output modules for traffic (volume/classification) data
     *
     * @return List of module className that provide export services.
     */
    @Override
    public List<String> getCustomTrafficExports() {
        // Null here means no state-specific traffic export modules.
        return null;
    }
    
    /**
     * Road classifications specific to this State
     *
     * @return List of classNames to be loaded to come up with the road classification.
     */
    @Override
    public List<String> getRoadClassificationClasses() {
        // No custom road classifications; null is returned rather than an empty list.
        return null;
    }
    
    /**
     * @return List of DataFormatting to be loaded to be able to format numbers pertaining to this State's context
     */
    @Override
    public List<DataFormatting> getCustomDataRoundingMethods() {
        // No custom rounding methods.
        return null;
    }
    
    /**
     * Custom datasource templates available at the state level.
     *
     * @see Datasource_Template
     */
    @Override
    public List<Datasource_Template> getCustomDatasourceTemplates() {
        // No custom datasource templates.
        return null;
    }
    
    /**
     * @return List of custom datasource classNames
     */
    @Override
    public List<String> getCustomDatasourceClasses() {
        // A fresh, empty, mutable list is returned each call, unlike the null returned by the
        // other list getters.
        ArrayList<String> custom = new ArrayList<>();
        
        return custom;
    }
    
    /**
     * @param vehicleClassifiers list of custom exposed vehicle classifiers
     * @see VehicleClassifierDefinition
     */
    @Override
    public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> vehicleClassifiers) {
    }
    
    /**
     * @return list of regions of the country
     * @see NameDescriptionInterface
     */
    @Override
    public NameDescriptionInterface[] getStates() {
        // Regions are provided through OmanRegions instead of this list.
        return null;
    }
}
