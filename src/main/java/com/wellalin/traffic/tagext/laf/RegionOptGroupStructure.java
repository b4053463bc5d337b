/*
 * Groups county-level site groups under their districts so a select box can show one option group
 * per district. The constructor registers each primary region definition under its parent
 * district, then files each site group by description into the matching district set or into an
 * "Unmatched" set, and finally sorts the districts. addAsHTMLOptGroup emits the sorted districts
 * followed by the unmatched set.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class RegionOptGroupStructure
{
    /**
     * Maps county name to its district set; groups are looked up by description, so a group
     * matches only if its description equals a county name exactly.
     */
    private HashMap<String,PrimaryRegionSet> stgrpToCountyMap =
    		new HashMap<String,PrimaryRegionSet>();

    /**
     * Guarantees one set per district name, while districtList keeps those same sets for ordered
     * output.
     */
    private HashMap<String,PrimaryRegionSet> regionByDistrict =
    		new HashMap<String,PrimaryRegionSet>();

    private ArrayList<PrimaryRegionSet> districtList =
    		new ArrayList<PrimaryRegionSet>();

    /**
     * Catch-all set for groups whose description matches no registered county.
     */
    private PrimaryRegionSet unmatched = new PrimaryRegionSet(null,"Unmatched",null);
    
    public RegionOptGroupStructure(SiteGroupList countyGroups,
    		List<RegionalHierarchy.RegionDefinition> primaryRegionDefs, String nameOfDistrictLevel)
    {
        for (RegionalHierarchy.RegionDefinition rd:primaryRegionDefs)
          addToStructure(rd,
        		  nameOfDistrictLevel);

        for (SiteGroup grp : countyGroups)
        {
          PrimaryRegionSet prs =
        		  stgrpToCountyMap.get(grp.getDescription());
          if (prs != null)
        	prs.groups.add(grp);
          else
        	unmatched.groups.add(grp);
        }

        // Sorting runs after every group is filed and uses PrimaryRegionSet's natural order.
        Collections.sort(districtList);
    }

    private void addToStructure(RegionalHierarchy.RegionDefinition county,
    		String nameOfDistrictLevel)
    {
    	if (county == null) return;

    	RegionalHierarchy.RegionDefinition district = county.getParent();
    	// Counties with the same parent district name share one set, labelled with the district
    	// name plus the level name, e.g. "North" and "District" give "North District".
    	PrimaryRegionSet result = regionByDistrict.get(district.getName());
    	if (result == null)
    	{
    		result = new PrimaryRegionSet(district.getName(),
    				district.getName()+" "+nameOfDistrictLevel,
    				"ogallgroups");
    		regionByDistrict.put(district.getName(),result);
    		districtList.add(result);
    	}
    	// If a county name is registered twice, the later district replaces the earlier one.
    	stgrpToCountyMap.put(county.getName(),result);
    }

    public void addAsHTMLOptGroup(HTMLSelect select,
    		boolean addAllGroupsInDistrictsOption, String selectedValue)
    {
    	for (PrimaryRegionSet s : districtList)
    		s.addAsHTMLOptGroup(select,
    				addAllGroupsInDistrictsOption,
                    selectedValue);

    	// The unmatched set always comes last and never gets the all-groups-in-district option.
    	unmatched.addAsHTMLOptGroup(select,false,selectedValue);
    }
}
