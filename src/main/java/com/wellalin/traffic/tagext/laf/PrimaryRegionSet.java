package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.common.SiteGroupList;

import java.util.ArrayList;

class PrimaryRegionSet implements Comparable<PrimaryRegionSet>
{
	/** Prefix of the option that stands for all groups within a region */
	public static final String DISTRICT_MONIKER = "-D";
	private String districtId; 
	private String districtName;
	private String allGroupsStyleClass;
	public final SiteGroupList groups = new SiteGroupList(); 
	public PrimaryRegionSet(String dId, String dName, String allGroupsStyleClass)
	{
		this.districtId = dId;
		this.districtName = dName;
		this.allGroupsStyleClass = allGroupsStyleClass;
	}
	/** Add options for each group in the region, with current selected item highlighted, and optionally one option for all groups in the region.
	 * The all-groups option is prefixed with PrimaryRegionSet.DISTRICT_MONIKER; the other options use the group name and description.
	 * Returns null if the region has no groups.
	 */
	public HTMLSelect.HTMLOptGroup addAsHTMLOptGroup(HTMLSelect select, boolean addAllGroupsInDistrictsOption, String selectedValue)
	{
		// Returns null and adds nothing to the select when there are no groups.
		if (this.groups.size()==0) { return null; }
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (addAllGroupsInDistrictsOption)
		{
			
			// The all-groups entry goes first, so it is item 0 when the style class is applied
			// below.
			names.add(DISTRICT_MONIKER + districtId);
			values.add("All groups in " +  districtId);
		}
		for (int i=0; i<groups.size(); i++)
		{
			names.add(groups.get(i).getName());
			values.add(groups.get(i).getDescription());
		}
		HTMLSelect.HTMLOptGroup result = select.addOptGroup(districtName, names, values, selectedValue);
		if (addAllGroupsInDistrictsOption && allGroupsStyleClass!=null)
		{
			result.getItems().get(0).setStyleClass(allGroupsStyleClass);
		}
		return result;
	}
	
	@Override
	public int compareTo(PrimaryRegionSet o) {
		// Sorts regions by display name. A null district name throws here.
		return this.districtName.compareTo(o.districtName);
	}
}
