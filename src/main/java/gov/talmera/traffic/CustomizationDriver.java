/*
 * Plugs the Bulgarian setup into the traffic server. getClassname supplies
 * BulgariaRegionalHierarchy when the "RegionalHierarchy" extension is requested, and getStates
 * returns that hierarchy's provinces. The remaining list and array hooks return empty arrays or
 * null, and init and getCustomVehicleClassifiers do nothing, so no publications, exports, data
 * sources or classifiers are added.
 */
package gov.talmera.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

public class CustomizationDriver
    implements TrafficServerCustomizationDriver
{
    public void init(String value) throws Exception
    {
    }

    public int getVersion()
    {
        return 3;
    }

    public String getClassname(String systemExtension)
    {
        // Any other extension name yields null. A null name throws NullPointerException because
        // equals is called on it.
        if( systemExtension.equals("RegionalHierarchy") ) return BulgariaRegionalHierarchy.class.getName();
        return null;
    }

    public String[] getCustomPubsDownload()
    {    
        // Empty arrays rather than null, unlike the list hooks below.
        return new String[] { };
    }

    public String[] getCustomPubsUpload()
    {    
        return new String[] { };
    }

    public String[] getCustomPubsStats()
    {
        return new String[] { };
    }

    public List<String> getCustomTrafficExports()
    {    
        return null;
    }

    public List<String> getRoadClassificationClasses()
    {
        return null;
    }

    public List<DataFormatting> getCustomDataRoundingMethods()
    {
        return null;
    }

    public List<Datasource_Template> getCustomDatasourceTemplates()
    {    
        return null;
    }

    public List<String> getCustomDatasourceClasses()
    {    
        return null;
    }

    @Override
    public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result)
    {    
    	// this is used to customize names of vehicle classes 
    }

    public NameDescriptionInterface[] getStates()
    {    
        // Each call builds a fresh hierarchy, so all 28 provinces are recreated and that new
        // instance's array is returned.
        return new BulgariaRegionalHierarchy().getAllProvinces();
    }
}
