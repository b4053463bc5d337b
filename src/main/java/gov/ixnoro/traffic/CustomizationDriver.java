/*
 * Plugs regional customization into a US base driver: it reports a fixed version, names the
 * regional hierarchy and screens-and-actions classes by class name, and registers the six-bin
 * length classifier under an id string.
 */
package gov.ixnoro.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;

import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {
    public CustomizationDriver() {
    }

    public final int getVersion() { return 3; }

    public String getRegionalHierarchy() { return IxnoRoRegionalHierarchy.class.getName(); }

    public String getScreensAndActions() { return IxnoRoScreensAndActions.class.getName(); }

    public void addVehicleClassifiers( List<VehicleClassifierDefinition> result ) {
        // The id string must equal IxnoRo6BinWavetronix.getID() for the classifier to line up.
        result.add(new VehicleClassifierDefinition("wtnxhdmndotclass6", IxnoRo6BinWavetronix.class.getName(), true));
    }
}
