package org.selvovan;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroupList;
import com.ixnovia.io.XMLWriter;

import gov.uscensus.CensusDotGov;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The county/district/region heirarchy object.
 */
public class CountyDistrictRegionalHierarchy extends RegionalHierarchy
{
  private int stateFIPs;
  private RegionalHierarchyCounty[] counties;
  /**
   * Filled only by addCounty; a repeated FIPS code replaces the earlier entry here while both stay
   * in the counties array.
   */
  private HashMap<Integer,RegionalHierarchyCounty> countiesByFIPS = new HashMap<Integer,RegionalHierarchyCounty>();
  private RegionalHierarchyDistrict[] districts;
  private RegionalHierarchyRegion[] regions;
  
  /**
   * The display names of the county, district and region levels.
   */
  private String[] terms = { "County", "District", "Region" };

  private String description = "County/District/Region";

  /**
   * The name, used to describe the regional heirachy object.
   * (summary description)
   */
  public final String getDescription() { return description; }
  protected void setDescription(String value) { if( value != null ) description = value; }

  /**
   * Create a new hierarchy object.
   * @param stateFIPs The state Fips ID
   * @param numberOfCounties the number of counties
   * @param numberOfDistricts the number of districts
   * @param numberOfRegions the number of regions
   */
  public CountyDistrictRegionalHierarchy(int stateFIPs, int numberOfCounties, int numberOfDistricts, int numberOfRegions)
  {
    this.stateFIPs = stateFIPs;
    counties = new RegionalHierarchyCounty[numberOfCounties];
    districts = new RegionalHierarchyDistrict[numberOfDistricts];
    regions = new RegionalHierarchyRegion[numberOfRegions];
  }
  
  /**
   * Override the default descriptive name for the county level
   * @param value
   */
  protected void setCountyTerm(String value) { terms[0] = value; }
  /**
   * Override the default descriptive name for the district level
   * @param value
   */
  protected void setDistrictTerm(String value) { terms[1] = value; }
  /**
   * Override the default descriptive name for the region level
   * @param value
   */
  protected void setRegionTerm(String value) { terms[2] = value; }
  
  
  public final int getStateFipsId()
  {
    return stateFIPs;
  }
  
  /**
   * Returns the state code. 
   * @return
   */
  public final String getStateCode()
  {
    return Integer.toString(stateFIPs);
  }
  
  public final RegionDefinition getDefinition(int levelIndex, int regionIndex)
  {
	// Region indices are 1-based, so 0 or negative gives null; indices above the level size throw.
	if( regionIndex < 1 )
		return null;
	  
    switch(levelIndex)
    {
      case 0: return counties[regionIndex-1];
      case 1: return districts[regionIndex-1];
      case 2: return regions[regionIndex-1];
      default: return null;
    }
  }
  
  public final int getNumberOfRegions(int levelIndex)
  {
    switch(levelIndex)
    {
      case 0: return counties.length;
      case 1: return districts.length;
      case 2: return regions.length;
      default: return 0;
    }
  }
  
  public final int numberOfCounties()
  {
    return getNumberOfRegions(0);
  }
  
  public final int getPrimaryRegionalLevel()
  {
    return 0;
  }
  
  public final String getThumbnailImg(RegionDefinition rd)
  {
    if( rd instanceof RegionalHierarchyCounty )
      return getCountyImg((RegionalHierarchyCounty)rd);
    else if( rd instanceof RegionalHierarchyDistrict )
      return getDistrictImg((RegionalHierarchyDistrict)rd);
    else
      return null;
  }
  
  public String getCountyImg(RegionalHierarchyCounty county)
  {
    return county.img;
  }
  
  public String getDistrictImg(RegionalHierarchyDistrict rd)
  {
    return rd.img;
  }
  
  public final String getRegionLevelName(int levelIndex)
  {
    return terms[levelIndex];
  }
  
  public final int numberOfRegionalLevels()
  {
    // The region level counts only when at least one region slot was allocated, so levels are 2 or
    // 3.
    return 2 + ((regions.length > 0) ? 1 : 0);
  }
  
  public final RegionalHierarchyCounty getCounty(int countyZeroIndex)
  {
    return counties[countyZeroIndex];
  }
  
  /**
   * Get the county record for the county name specified. 
   * @param countyName
   * @return
   */
  public final RegionalHierarchyCounty getCountyFromName(String countyName)
  {
    return (RegionalHierarchyCounty)super.getFromName(0, countyName);
  }
  
  /**
   * Get the county from the FIPS code that represents the county.  
   * @param fipsCode County FIPS code
   * @return The specified county if found, or null if not.
   */
  public final RegionalHierarchyCounty getCountyFromFIPSCode(int fipsCode)
  {
    return countiesByFIPS.get(fipsCode);
  }
  
  /**
   * Returns all the districts. 
   * @return Collection of all the districts for the hierarchy.
   */
  public final List<RegionalHierarchyDistrict> getAllDistricts()
  {
    ArrayList<RegionalHierarchyDistrict> result = new ArrayList<RegionalHierarchyDistrict>();
    for(int i=0; i < districts.length; i++ )
      result.add(districts[i]);
    
    return result;
  }
  
  /**
   * Get a district record. 
   * @param districtIndex Zero-based district index.
   * @return The specified district (if any).
   */
  public final RegionalHierarchyDistrict getDistrict(int districtIndex)
  {
    return districts[districtIndex];
  }
  
  /**
   * Get a district record. 
   * @param districtName Name of the district
   * @return The specified district (if any).
   */
  public final RegionalHierarchyDistrict getDistrictFromName(String districtName)
  {
    return (RegionalHierarchyDistrict)super.getFromName(1, districtName);
  }
  
  
  /**
   * Get the district object for the specified county. 
   * @param countyName Name of the county
   * @return The specified district (if any).
   */
  public final RegionalHierarchyDistrict getDistrictFromCountyName(String countyName)
  {
    RegionalHierarchyCounty county = getCountyFromName(countyName);
    // Throws NullPointerException when no county has that name.
    return county.getDistrict();
  }
  
  public final List<RegionDefinition> getCountiesForDistrict(String districtName)
  {
    RegionalHierarchyDistrict dist = getDistrictFromName(districtName);
    // Throws NullPointerException when no district has that name.
    return super.getRegionDefinitionsOfParent( 1, dist.getRegionIndex() );
  }
  
  /**
   * Returns the district from the District code (which can be different from the district identifier).
   * @param stateDistrictCode
   * @return
   */
  protected final RegionalHierarchyDistrict getDistrictFromDistrictCode(int stateDistrictCode)
  {
    for(int i=0; i < districts.length; i++ )
    {
      if( districts[i].getCode() == stateDistrictCode )
        return districts[i];
    }
    return null;
  }

  protected final RegionalHierarchyRegion addRegion(String name, int stateRegionCode)
  {
    // Region codes are 1-based array slots; a code outside 1..numberOfRegions throws.
    regions[stateRegionCode-1] = new RegionalHierarchyRegion(this, stateRegionCode, name);
    return regions[stateRegionCode-1];
  }
  
  protected final RegionalHierarchyDistrict addDistrict(String name, int index)
  {
    // The index also serves as the district code, and -1 marks no parent region.
    return addDistrict(name, index, index, -1);
  }
  
  protected final RegionalHierarchyDistrict addDistrict(String name, int index, int stateDistrictCode, int stateRegionCode)
  {
    // Each slot is overwritten when the same index is added again.
    districts[index-1] = new RegionalHierarchyDistrict(this, index, stateDistrictCode, name, stateRegionCode);
    return districts[index-1];
  }
  
  protected final RegionalHierarchyCounty addCounty(String name, int countyIndex, int fipsCode, int stateDistrictCode)
  {
    // The district with stateDistrictCode must already be added, because the county constructor
    // looks it up and dereferences it.
    counties[countyIndex-1] = new RegionalHierarchyCounty(this, countyIndex, fipsCode, name, stateDistrictCode);
    countiesByFIPS.put(fipsCode, counties[countyIndex-1]);
    return counties[countyIndex-1];
  }
  
  public SiteGroupList countiesAsStationGroups()
  {
    return super.getPrimaryRegionsAsStationGroups();
  }
  

  public class RegionalHierarchyCounty extends RegionDefinition
  {
    private int fipsCode;
    public String img;
    
    /**
     * 
     * @param countyIndex The index of the county within the array.
     * @param fipsCode The FIPS code of the county.
     * @param name Name of the county
     * @param parentDistrictCode  The code of the district that the county belongs to.
     *     Note: this is not a FIPS code. 
     * @see RegionalHierarchyDistrict
     */
    public RegionalHierarchyCounty(CountyDistrictRegionalHierarchy hierarchy, int countyIndex, int fipsCode, String name, int parentDistrictCode)
    {
      this.fipsCode = fipsCode;
      // Looks up the district by its state code, not its index; a missing district throws
      // NullPointerException.
      int districtIndex = hierarchy.getDistrictFromDistrictCode(parentDistrictCode).getRegionIndex();
      super.setup(hierarchy, 0, countyIndex, name, districtIndex);
    }
    
    
    
    /**
     * Get the FIPS code for the county.
     * @return The FIPS code.
     */
    public final int getFipsCode()
    {
      return fipsCode;
    }
    
    /**
     * Returns the county FIPS Id.
     */
    public int getCode()
    {
      return getFipsCode();
    }
    
    /**
     * Returns the district that the county belongs to. 
     * @return
     */
    public final RegionalHierarchyDistrict getDistrict()
    {
      return (RegionalHierarchyDistrict)super.getParent();
    }
    
    /**
     * Returns the region id as a string (e.g. 01 to 99). 
     * @return
     */
    public final String getRegionIdAs2DigitString()
    {
      StringBuilder result = new StringBuilder();
      // Pads single-digit indices to two characters, so 7 becomes "07"; 100 or more stays as three
      // digits.
      if( super.getRegionIndex() < 10 )
        result.append('0');
      result.append(super.getRegionIndex());
      
      return result.toString();
    }
    
    /**
     * Returns the US Census.Gov website URL that lists the statistics for the county. 
     * @return
     */
    public final String getCensusUrl()
    {
    	CountyDistrictRegionalHierarchy h = (CountyDistrictRegionalHierarchy)super.getHierarchy();
    	int stateId = h.getStateFipsId();
    	CensusDotGov census = new CensusDotGov();
    	return census.getQuickFacts(stateId, this.fipsCode);
    }
    
    /**
     * Returns the index of the county as a string. 
     */
    public String toString()
    {
      return Integer.toString( super.getRegionIndex() );
    }
  }
  
  
  public class RegionalHierarchyDistrict extends RegionDefinition
  {
    private int districtCode;
    public String img;

    public RegionalHierarchyDistrict(CountyDistrictRegionalHierarchy hierarchy, int index, int districtCode, String name, int parentRegionIndex)
    {
      this.districtCode = districtCode;
      super.setup(hierarchy, 1, index, name, parentRegionIndex);
    }
    
    public int getCode()
    {
      return districtCode;
    }
  }
  
  public class RegionalHierarchyRegion extends RegionDefinition
  {
    public RegionalHierarchyRegion(CountyDistrictRegionalHierarchy hierarchy, int stateRegionCode, String name)
    {
      super.setup(hierarchy, 2, stateRegionCode, name, -1);
    }
  }
  
  @Override
  public String getUrl(RegionalHierarchy.RegionDefinition rd)
  {
    if( rd instanceof RegionalHierarchyRegion )
    {
      RegionalHierarchyRegion h = (RegionalHierarchyRegion)rd;
      return getRegionUrl(h);
    }
    else if( rd instanceof RegionalHierarchyDistrict )
    {
      RegionalHierarchyDistrict d = (RegionalHierarchyDistrict)rd;
      return getDistrictUrl(d);
    }   
    else if( rd instanceof RegionalHierarchyCounty )
    {
      RegionalHierarchyCounty c = (RegionalHierarchyCounty)rd;
      return getCountyUrl(c);
    }
    else
      return null;
  }
  
  /**
   * Returns the URL for the county web page. 
   * @param county
   * @return
   */
  public String getCountyUrl(RegionalHierarchyCounty county)
  {
    return county.getCensusUrl();
  }
  
  public String getDistrictUrl(RegionalHierarchyDistrict district)
  {
    return null;
  }
  
  public String getRegionUrl(RegionalHierarchyRegion region)
  {
    return null;
  }
  
  public final void save(File file)
    throws Exception
  {
  // The writer is closed in finally so the file handle is released even if writing fails.
  FileWriter pw = new FileWriter(file);
      try
      {
        save(pw);
      }
      finally
      {
        pw.close();
      }
  }
  
  public final void save(Writer pw)
  {
    XMLWriter out = new XMLWriter(pw);
    HashMap<String,Object> map = new HashMap<String,Object>();
    map.put("levels", numberOfRegionalLevels());
    map.put("description", getDescription());
    
    // Only the root element carrying the level count and description is written; region entries
    // are not.
    out.writeOpenTag("regional-hierarchy", map);
    
    out.writeCloseTag("regional-hierarchy");
  }
  
}
