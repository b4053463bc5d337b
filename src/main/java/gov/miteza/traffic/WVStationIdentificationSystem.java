/*
 * Parses a WV station id into a station type, county, site code, survey series, HPMS flag and
 * turning-movement year, and rebuilds an id and a five-entry field list from those parts. set()
 * picks the format by length alone: three characters or fewer is PATR, six or seven is AVC, and
 * any other length (four or five included) is TM. getFields, toStationId and getPaddedSiteCode
 * read only the state that the last set() or reset() left behind. The field definitions are built
 * once in the constructor, and getFields relies on their index order.
 */
package gov.miteza.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Wrapper defining how WV stations are identified
 * 
 * PATR: "<siteid>" (up to 3 characters)
 * AVC: "<countyid><siteid>" (6 or 7 characters)
 * TM: "<county-code><siteid>" or "<county-code><siteid>-<year>"
 * 
 */
public class WVStationIdentificationSystem extends StationIdentification
{
    /**
     * Station types offered as the choices of the station-type field; no branch of set() assigns
     * ATR.
     */
    public enum WVStationType implements NameDescriptionInterface
    {		
        ATR ("ATR - Single Tube"), 
        AVC ("Short Term AVC/MCC"), 
        PATR ("Continuous PATR/WIM"),
        TM ("Turning Movement");
        
        /**
         * getId and getValue both give the constant name, e.g. "AVC", since the enum does not
         * override toString; getDescription gives the text passed to the constructor.
         */
        public String getId() { return name(); }
        
        public String getDescription() { return description; }
        
        public String getValue() { return this.toString(); }
        
        private String description = null;
        WVStationType(String desc) { this.description = desc; }
    }
    
    public WVStationIdentificationSystem()
    {
        initFieldDefs();
    }
    
    @Override
    public void reset()
    {
        // Returns every parsed part to its empty value; set() leaves isHPMS untouched for PATR,
        // seven-character AVC and TM ids, and leaves tm_year untouched unless a year parses, so
        // only this method puts those back to false and 0.
        stationType = null;
        isHPMS = false;
        county = null;
        tm_county = null;
        sitecode = 0;
        survey_series = 0;
        tm_year = 0;
    }
    
    @Override
    protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception
    {
        // A bare numeric site id, e.g. "42" gives PATR site 42 with no county; an empty or
        // non-numeric id makes parseInt throw.
        if (stationId.length() <= 3)
        {
            stationType = WVStationType.PATR;
            sitecode = Integer.parseInt(stationId);
            survey_series = 0;
            county = null;
            tm_county = null;
        }
        else if (stationId.length() == 6)
        {
            //AVC
            stationType = WVStationType.AVC;
            // Six characters: a two-digit county code, then a four-digit site code whose first
            // digit is the survey series and whose last three decide HPMS. E.g. "051512" looks up
            // county index 4 (code minus one), site 1512, series 1, and 512 >= 500 marks it HPMS,
            // while "051499" would not be.
            int countyCode = Integer.parseInt(stationId.substring(0, 2));
            county = MITEZARegionalHierarchy.instance.getCounty(countyCode-1);
            sitecode = Integer.parseInt(stationId.substring(2));
            // the survey series is the digit right after the county code
            survey_series = Integer.parseInt(stationId.substring(2,3));
            
            isHPMS = Integer.parseInt(stationId.substring(3)) >= 500;
        }
        else if (stationId.length() == 7)
        {
            //AVC
            stationType = WVStationType.AVC;
            // Seven characters: the same two-digit county code and a five-digit site code whose
            // first two digits are the series, e.g. "0512345" gives site 12345 and series 12.
            int countyCode = Integer.parseInt(stationId.substring(0, 2));
            county = MITEZARegionalHierarchy.instance.getCounty(countyCode-1);
            sitecode = Integer.parseInt(stationId.substring(2));
			survey_series = Integer.parseInt(stationId.substring(2,4));
        }
        else
        {
            // Every length not matched above is read as TM, so the first three characters must be
            // a county's three-character code.
            stationType = WVStationType.TM;
            //"<county-code><siteid>-2 digit year" or "<county-code><siteid>"
            //format: BRO01-09
            tm_county = stationId.substring(0,3).toUpperCase();
            
            // The lookup uses the upper-cased code, so "bro01" and "BRO01" resolve alike; an
            // unknown code aborts before the site code is parsed.
            county = MITEZARegionalHierarchy.instance.getCountyBy3DigitCode(tm_county);
            if (county==null)
                throw new Exception("County not found: " + tm_county);
            
            // Without a dash the site code runs to the end of the id, so an undashed id such as
            // "BRO12" gives site 12. The site code must be numeric, or parsing throws.
            int pos = stationId.indexOf('-');
            if (pos==-1)
                pos = stationId.length();
            sitecode = Integer.parseInt(stationId.substring(3, pos));
            try
            {
                // With a dash, the text after it is the year, e.g. "BRO01-09" gives site 1 and
                // year 9; without one, pos+1 is past the end, substring throws, and the catch
                // leaves tm_year as it was.
                tm_year = Integer.parseInt(stationId.substring(pos+1));
            }
            catch (Exception ex)
            {
                //year is optional
            }
        }
    }
    


    @Override
    public StationIdentificationFieldDefinition[] getFieldDefinitions(User user)
    {
        // Hands back the shared definitions array itself, whatever the user.
        return fieldDefs;
    }

    @Override
    public StationIdentificationField[] getFields(User user)
    {
        StationIdentificationFieldDefinition[] defs = getFieldDefinitions(user);
        // Slots follow initFieldDefs: county, site, type, survey series, HPMS. Slot 3 is filled
        // only for AVC and TM, so it stays null for PATR and ATR, while an unset type gets empty
        // type and series fields instead.
        StationIdentificationField[] result = new StationIdentificationField[5];
        result[0] = new StationIdentificationField(defs[0], county, null);
        // The site field carries both the number and its display text, e.g. TM site 7 as 7 and
        // "007".
        result[1] = new StationIdentificationField(defs[1], Integer.valueOf(sitecode), getPaddedSiteCode());
        
        if (stationType!=null)
        {
	        result[2] = new StationIdentificationField(defs[2], stationType.getValue(), stationType.getDescription());
	        
	        if (stationType == WVStationType.AVC || stationType == WVStationType.TM)
	        {
	            result[3] = new StationIdentificationField(defs[3], Integer.valueOf(this.getSurveySeriesAsInt()), SurveySeries.getDescription2(survey_series, tm_year));	            
	        }
        }
        else
        {
        	result[2] = new StationIdentificationField(defs[2], null, null);
        	result[3] = new StationIdentificationField(defs[3], null, null);
        }
        
        result[4] = new StationIdentificationField(defs[4], isHPMS ? Boolean.TRUE : Boolean.FALSE, isHPMS ? "Yes" : "No");
        return result;
    }

    @Override
    public int getPrimaryRegionFieldId()
    {
        // Returns -1 rather than a field index, even though field 0 is declared as Primary_Region.
        return -1;
    }

    @Override
    public String getSystemName()
    {
        return "WV DOT Identification system";
    }

    @Override
    public String toStationId(int displayFormatID)
    {
        //construct id according to station type & properties
        StringBuilder result = new StringBuilder();
        
        // Builds the id from parsed parts and ignores displayFormatID. TM gives the three-letter
        // code plus the padded site, e.g. "BRO" and 1 give "BRO001", with no year; AVC gives the
        // county's region index padded to two digits then the site, e.g. index 5 and site 1512
        // give "051512"; any other type gives the bare site.
        if (stationType == WVStationType.TM)
        {
            result.append(tm_county);
        }
        else if (stationType == WVStationType.AVC)
        {   
            if (county.getRegionIndex()<10)
                result.append('0'); 
            result.append(county.getRegionIndex());
        }
        
        result.append(getPaddedSiteCode());
        
        return result.toString();
    }

    @Override
    public StationIdentificationUserInformation getFieldConstraintInformation()
    {
        return new StationIdentificationUserInformation(null);
    }

    @Override
    public int getMinimumNumberOfStartingCharsForSearch()
    {
        return 3;
    }
    
    public WVStationType getStationType()
    {
        return stationType;
    }
    
    public String getTMCountyCode()
    {
        return tm_county;
    }
    
    public int getSiteCode()
    {
        return sitecode;
    }
    
    public String getPaddedSiteCode()
    {
    	// Only TM site codes are padded, to at least three digits: 12 becomes "012", while 1234
    	// passes through unchanged.
    	if (stationType != WVStationType.TM)
    	{
    		return Integer.toString(sitecode);
    	}
    	else
    	{
	    	StringBuilder result = new StringBuilder();
	        String siteCodeStr = Integer.toString(sitecode);
	    	for(int i = siteCodeStr.length(); i < 3; i++) {
	    		result.append('0');
	        }

	        result.append(siteCodeStr);
	        return result.toString();
    	}
    }
    
    public int getSurveySeriesAsInt()
    {
        return survey_series;
    }
    
    private WVStationType stationType;
    /**
     * Null for PATR ids; AVC fills it from the two-digit code and TM from the three-letter code.
     */
    private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county;
    /**
     * Upper-cased three-letter county code, set only when parsing a TM id.
     */
    private String tm_county;
    private int sitecode;
    /**
     * For AVC, the one or two digits after the county code; 0 for PATR; TM parsing does not set
     * it.
     */
    private int survey_series;
    private boolean isHPMS;
    /**
     * Year after the dash of a TM id as an integer, so "-09" is stored as 9.
     */
    private int tm_year;

    private StationIdentificationFieldDefinition[] fieldDefs = new StationIdentificationFieldDefinition[5];
    
    private void initFieldDefs()
    {
        // These positions 0 to 4 are the indices getFields reads from defs, so reordering here
        // must be matched there.
        fieldDefs[0] = new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Primary_Region, "County", true, null, null, false);
        fieldDefs[1] = new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Site code", true, null, null, true);
        fieldDefs[2] = new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Station type", false, WVStationType.values(), false);
        fieldDefs[3] = new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Survey series", false, SurveySeries.values(), true);
        fieldDefs[4] = new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Boolean, "Is HPMS", false, null, new String[] {"Yes", "No"}, false);
    }
}
