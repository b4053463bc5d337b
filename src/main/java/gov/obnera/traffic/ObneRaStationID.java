/*
 * Represents a station id made of a county and a numeric site code, rendered as a two-digit county
 * id followed by a four-digit zero-padded site code. The county and siteCode fields are filled
 * either by set(int,int), which looks the county up by a 1-based number in
 * ObneRaRegionalHierarchy, or by parsing a string against a county-district hierarchy; toStationId
 * and getFields read that shared state, and reset clears it.
 */
package gov.obnera.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class ObneRaStationID extends StationIdentification {
    
    /**
     * Appends value padded with padChar to length: true puts the padding before the digits, false
     * after; a value already as long as length or longer is appended whole with no padding.
     */
    private void pad(int value, int length, boolean flushRightOrLeft, char padChar, StringBuilder result) {
        String _value = Integer.toString(value);
        
        
        if (flushRightOrLeft) {
            for (int i=0; i < length-_value.length(); i++)
                result.append(padChar);
            result.append(_value);
        }
        else {
            result.append(_value);
            for (int i=0; i < length-_value.length(); i++)
                result.append(padChar);
        }
        
    }
    
    private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = null;
    private int siteCode = 0;

    public String getSystemName() { return "Michigan DOT Station ID"; }

    public int getPrimaryRegionFieldId() { return 0; }

    public String toStationId(int displayFormatID) {
        StringBuilder sb = new StringBuilder();
        if (county != null)
            sb.append(
              county.getRegionIdAs2DigitString()
              );
        else
            sb.append("00");
        // E.g. county "05" and site code 42 give "050042".
        pad(siteCode, 4, true, '0', sb);

        return sb.toString();
    }

    public StationIdentificationUserInformation getFieldConstraintInformation() {
        StationIdentificationUserInformation result = new StationIdentificationUserInformation(
          new String[] {"380112"}
          );

        result.addField(
          "County",
          "Exactly 2",
          "zeros",
          1,
          0,
          null
          );

        result.addField(
          "Site Code",
          "Exactly 4",
          "none",
          1,
          0,
          null
          );


        return result;
    }

    public int getMinimumNumberOfStartingCharsForSearch() { return 3; }

    /**
     * The definitions are shared by all instances, and getFieldDefinitions returns this array
     * itself.
     */
    private static StationIdentificationFieldDefinition [] defs =
            new StationIdentificationFieldDefinition[] {
                new StationIdentification.StationIdentificationFieldDefinition(
                  StationIdentification.StationIdentificationFieldEnum.Primary_Region,
                  LanguageLabel.getMessage(1252, null),
                  true,
                  null,
                  null,
                  false
                  ),
                new StationIdentification.StationIdentificationFieldDefinition(
                  StationIdentification.StationIdentificationFieldEnum.Generic_Integer,
                  "Site Code",
                  true,
                  null,
                  null,
                  false
                  )
            };

    public StationIdentificationField [] getFields(User user) {
        StationIdentificationField[] result = new StationIdentificationField[] {
            null,
            null
        };
        // The county field carries the county object with no display string, while the site code
        // field carries the integer and its decimal text.
        result[0] = new StationIdentificationField(
          defs[0], county, null
        );
        result[1] = new StationIdentificationField(
          defs[1], siteCode, Integer.toString(siteCode)
        );

        return result;
    }

    public StationIdentificationFieldDefinition [] getFieldDefinitions(User user) { return defs; }
    
    public void reset() {
        county = null;
        siteCode = 0;
    }
    
    public void set(int cty, int stn) {
        this.siteCode = stn;
        // Counties are indexed from 0 in the hierarchy, so county number 1 maps to index 0.
        this.county = ObneRaRegionalHierarchy.instance.getCounty(cty - 1);
        
    }
    
    protected void set(String value, RegionalHierarchy hierarchy) throws Exception {
        // Everything before the trailing 4-digit site code is the county id
        try {
            // A hierarchy that is not a CountyDistrictRegionalHierarchy throws ClassCastException,
            // and the catch rethrows every exception unchanged.
            final CountyDistrictRegionalHierarchy regions = (CountyDistrictRegionalHierarchy)hierarchy;
            
            // Equals length minus 4: "120042" gives a 2-character county 12 and site 42, while a
            // seven-character value gives a 3-character county.
            int lengthOfCounty = (value.length() - 6) + 2;
            int countyId = Integer.parseInt(value.substring(0, lengthOfCounty));
            county = regions.getCounty(countyId - 1);

            siteCode = Integer.parseInt(value.substring(lengthOfCounty));
        }
        catch(Exception e) {
            throw e;
        }
    }
}
