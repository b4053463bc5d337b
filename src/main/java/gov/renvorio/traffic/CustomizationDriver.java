/*
 * Tells the US customization base which classes to use by returning their fully qualified names:
 * the station ID system, the county-district hierarchy, and a weather service whose nested
 * subclass supplies a fixed state id.
 */
package gov.renvorio.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

public class CustomizationDriver extends US_CustomizationDriver
{
   public final int getVersion()
   {
      return 1;
   }
   
   public String getStationIdentification()
   {
      return StationIDSystem.class.getName();
   }
   
   public String getRegionalHierarchy()
   {
      return MdtRegionalHierarchy.class.getName();
   }
   
   @Override
   public String getWeatherService()
   {
      return US_NationalWeatherService_MT.class.getName();
   }
   
   /** Weather service implementation which retrieves weather data for Montana.
   * {@inheritDoc} 
   */
   public static class US_NationalWeatherService_MT extends US_NationalWeatherService
   {
      protected String getStateId()
      {
         return "MT";
      }
   }
}
