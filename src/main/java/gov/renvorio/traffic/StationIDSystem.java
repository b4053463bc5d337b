/*
 * Holds one station identifier made of a county, an urban area code and a site code. set parses it
 * from a dash-separated string, and toStationId renders it back. set needs a
 * CountyDistrictRegionalHierarchy to turn the county number into a county. getFields exposes the
 * three current values using the shared field definitions, and reset restores the empty state. An
 * instance keeps its state between calls, so each set overwrites the values left by the previous
 * one.
 */
package gov.renvorio.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import org.selvovan.CountyDistrictRegionalHierarchy;
import org.selvovan.CountyDistrictRegionalHierarchy.RegionalHierarchyCounty;

/** Station Identification System for Montana DOT
 * <p />
 * <code>County-Urban Area Code-Site Code</code>
 */
public class StationIDSystem extends StationIdentification
{
   /**
    * Stays null until set resolves a county, and toStationId writes 0 in its place.
    */
   private RegionalHierarchyCounty county = null;
   private String urbanCode = "";
   private int siteCode = 0;
   
   public StationIDSystem()
   {
      
   }
   
   public String getSystemName()
   {
      return "Montana DOT Station ID";
   }
   
   public int getPrimaryRegionFieldId()
   {
      return 0;
   }
   
   /**
    * displayFormatID is not used. A reset instance gives "0--0". After set("25-7b-27"), the result
    * is the county's region index followed by "-7b-27".
    */
   public String toStationId(int displayFormatID)
   {
      StringBuilder sb = new StringBuilder();
      sb.append(county != null ? county.getRegionIndex() : 0);
      sb.append('-');
      sb.append(urbanCode);
      sb.append('-');
      sb.append(siteCode);
      
      return sb.toString();
   }
   
   public StationIdentificationUserInformation getFieldConstraintInformation()
   {
      StationIdentificationUserInformation result = new StationIdentificationUserInformation(new String[] { "25-7b-27" });
      result.addField("County", "1 or 2", "none", 1, 0, null);
      result.addField("Urban Area Code", "1 or 2", "none", 2, 0, null);
      result.addField("Site Code", "1 to 3", "none", 1, 0, null);
      
      return result;
   }
   
   public int getMinimumNumberOfStartingCharsForSearch() { return 3; }
   
   /**
    * Because this array is static, every instance returns the same one from getFieldDefinitions.
    * Its order matches the result indices used in getFields.
    */
   private static StationIdentificationFieldDefinition[] defs =
      new StationIdentificationFieldDefinition[]
      {
         new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Primary_Region, LanguageLabel.getMessage(1252, null), true, null, null, false),
         new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Urban Area Code", true, null, null, false),
         new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Site Code", true, null, null, false)
     };
   
   public StationIdentificationField[] getFields(User user)
   {
      StationIdentificationField[] result = new StationIdentificationField[3];
      result[0] = new StationIdentificationField(defs[0], county, null);
      result[1] = new StationIdentificationField(defs[1], urbanCode, urbanCode);
      // The site code is passed twice: once as a boxed Integer and once as its decimal text.
      result[2] = new StationIdentificationField(defs[2], siteCode, Integer.toString(siteCode));
      
      return result;
   }
   
   public StationIdentificationFieldDefinition[] getFieldDefinitions(User user)
   {
      return defs;
   }
   
   public void reset()
   {
      county      = null;
      urbanCode   = "";
      siteCode    = 0;
   }
   
   /**
    * Example: "25-7b-27" gives countyId 25, which is looked up as getCounty(24), then urbanCode
    * "7b" and siteCode 27. Any exception is swallowed, such as a hierarchy of another type, fewer
    * than three parts, or a non-numeric number. Fields assigned before the failing step keep their
    * new values, so "25-7b-x" changes the county and the urban code but leaves the site code as it
    * was.
    */
   protected void set(String value, RegionalHierarchy hierarchy) throws Exception
   {
      try
      {
         CountyDistrictRegionalHierarchy regions = (CountyDistrictRegionalHierarchy)hierarchy;
         String[] threeParts = StringTool.split(value, '-');
         
         int countyId = Integer.parseInt(threeParts[0]);
         // The parsed number is reduced by one before the lookup, so county 1 is requested as 0.
         county = regions.getCounty(countyId - 1);
         urbanCode = threeParts[1];
         siteCode = Integer.parseInt(threeParts[2]);
      }
      catch (Exception ex)
      {
         // malformed values are ignored
      }
   }
}
