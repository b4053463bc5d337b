/*
 * Plugs regional settings into the traffic server. It maps extension names to the Saudi Arabia
 * region and activity-clock classes and registers the ADA spreadsheet decoder as a custom data
 * source.
 */
package gov.valnoro.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock_SaudiArabia;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;
import java.util.List;

public class CustomizationDriver implements TrafficServerCustomizationDriver
{
  @Override
  public void init(String value) throws Exception
  {
  }

  @Override
  public int getVersion()
  {
    return 3;
  }

  @Override
  public String getClassname(String systemExtension)
  {
    // Matching is exact and case-sensitive; any other extension name returns null.
    if (systemExtension.equals("RegionalHierarchy")) return SaudiArabiaRegions.class.getName();
    if (systemExtension.equals("HumanActivityClock")) return HumanActivityClock_SaudiArabia.class.getName();
      return null;
  }

  public String[] getCustomPubsDownload()
  {
    return null;
  }

  public String[] getCustomPubsUpload()
  {
    return null;
  }

  /**
   * Returns an empty array, where the other custom publication lists return null.
   */
  public String[] getCustomPubsStats()
  {
    return new String[0];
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

  /**
   * Registers the decoder by its fully qualified class name, so renaming or moving that class
   * changes the registered string.
   */
  public List<String> getCustomDatasourceClasses()
  {
    ArrayList<String> result= new ArrayList<String>();
    result.add(ADAExcel24VolumeCounts.class.getName());             
    return result;
  }

  /**
   * Leaves the supplied list unchanged, so no custom vehicle classifiers are added.
   */
  public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result)
  {
    
  }

  public NameDescriptionInterface[] getStates()
  {
    return null;
  }
}
