/*
 * Configures the US customization base for National Park Service traffic data. The overrides hand
 * back class names for the regional hierarchy, station naming, screens and actions, and road
 * classification. They also register the 8-bin and 9-bin vehicle classifiers and choose the
 * rounding and publication statistics on offer. Most hooks answer with a fully qualified class
 * name string rather than an object.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;

import java.util.ArrayList;
import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {

    /**
     * Override this to indicate which version of customization this points to.
     */
    @Override
    public int getVersion() {
        return 3;
    }

    @Override public String getRegionalHierarchy() {
        return NationalParkRegionalHierarchy.class.getName();
    }

    @Override public String getStationIdentification() {
        return NPSStationNamingConvention.class.getName();
    }

    @Override public String getScreensAndActions() {
        return NPSScreensAndActions.class.getName();
    }

    @Override protected void addRoadClassificationClasses(List<String> result) {
        result.add(NPSRoadClassificationSystem.class.getName());
    }

    /**
     * Keys of custom publication statistics; getCustomPubsStats offers the first four, while the
     * lane percentage and park VKT keys are not in that array.
     */
    public static final String PUB_NPS_PCTMADTAADT = "aadtpct";
    public static final String PUB_NPS_MONTHFACTOR = "aadtfactor";
    public static final String PUB_NPS_MONTHFACTORSADT = "sadtfactor";
    public static final String PUB_NPS_AVERAGEANNUALSPLIT = "avgdirsplit";
    public static final String PUB_NPS_AADTPCTLANE = "pctaadtlane";
    public static final String PUB_NPS_PARKVKT = "groupvkt";

    @Override
    public List<DataFormatting> getCustomDataRoundingMethods() {
        // Holds exactly one method, SELLERIO rounding.
        ArrayList<DataFormatting> result = new ArrayList<>();
        result.add(DataFormatting.RoundingTypes.SELLERIO_ROUNDING.create());
        return result;
    }

    @Override public void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
        // Entries are added 8-bin first, then 9-bin, each pairing a string key with the
        // classifier's class name.
        result.add(new VehicleClassifierDefinition("nps8bin", NPS8BinVehicleClassificationSystem.class.getName(), true));
        result.add(new VehicleClassifierDefinition("nps9bin", NPS9BinVehicleClassificationSystem.class.getName(), true));
    }

    @Override public String[] getCustomPubsStats() {
        return new String[]{
                PUB_NPS_PCTMADTAADT,
                PUB_NPS_MONTHFACTOR,
                PUB_NPS_MONTHFACTORSADT,
                PUB_NPS_AVERAGEANNUALSPLIT,
            };
    }

}
