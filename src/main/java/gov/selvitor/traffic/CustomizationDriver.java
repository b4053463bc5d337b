/*
 * Selects the Indiana regional hierarchy, by class name, as this region's customization, reporting
 * version 1.
 */
package gov.selvitor.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver {

    @Override
    public final int getVersion(){
        return 1;
    }

    @Override
    public String getRegionalHierarchy(){
        return IndianaRegionalHierarchy.class.getName();
    }

}
