/*
 * Plugs the Kansas county-district hierarchy into the US customization defaults, reporting version
 * 1; everything else is inherited.
 */
package gov.mirenix.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver {

    @Override
    public int getVersion() {
        return 1;
    }
    
    @Override
    public String getRegionalHierarchy() {
        return KansasRegionalHierarchy.class.getName();
    }

}
