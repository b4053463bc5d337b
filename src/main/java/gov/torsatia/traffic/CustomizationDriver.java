package gov.torsatia.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

/**
 * This class is responsible for configuring the application to meet the needs of
 * the Oregon Department of Transportation.
 *
 **/

public class CustomizationDriver extends US_CustomizationDriver {

    @Override
    public int getVersion() {
        // Version of this customization, reported to the base driver; the base class decides what
        // the number is compared against.
        return 1;
    }        
        
    @Override
    public String getRegionalHierarchy() {
        // The hierarchy is named by class name, so OregonRegionalHierarchy must keep a public
        // no-argument constructor.
        return OregonRegionalHierarchy.class.getName();
    }

}
