/*
 * Supplies the inherited US customization driver with version 1 and the class name of
 * VelveNiaRegionalHierarchy as its regional hierarchy.
 */
package gov.velvenia.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver{
    @Override
    public final int getVersion(){
        return 1;
    }
    @Override
    public String getRegionalHierarchy(){
        return VelveNiaRegionalHierarchy.class.getName();
    }    
}
