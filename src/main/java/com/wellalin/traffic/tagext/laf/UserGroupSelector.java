/*
 * Builds an HTML select of user groups, arranged into option groups by the group type the security
 * broker assigns. The list-taking toSelector sorts groups into four type lists and passes them to
 * the second toSelector. That method adds any leading null items, then one option group per
 * non-empty list in the order system, region, partner organisation, other. It preselects a value
 * last. Callers set its behaviour through the public options object before calling.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.Group;
import bias.security.GroupList;
import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.TrafficServerSecurityBroker;

import java.util.ArrayList;

public class UserGroupSelector
{
	public final UserGroupSelectorOptions options;


	public UserGroupSelector(User u)
	{
		this.options = new UserGroupSelectorOptions(u);
	}


	public HTMLSelect toSelector(String selectName, GroupList allGroups)
	{
		GroupList systemGroups = new GroupList();
		GroupList clientRegionGroups = new GroupList();
		GroupList partnerOrgGroups = new GroupList();
		GroupList clientOtherGroups = new GroupList();

		for(int i = 0; i < allGroups.size(); i++)
		{
			Group grp = allGroups.get(i);
			// A type that matches none of the four cases below falls through the switch, so that
			// group is left out of the select.
			TrafficServerSecurityBroker.UserGroupType ugType = TrafficServerSecurityBroker.UserGroupType.fromUserGroup(grp);
			switch(ugType)
			{
			case system:
				systemGroups.add(grp);
				break;
			case region:
				clientRegionGroups.add(grp);
				break;
			case partnerorg:
				partnerOrgGroups.add(grp);
				break;
			case otheruser:
				clientOtherGroups.add(grp);
				break;
			}
		}

		return toSelector(selectName, systemGroups, clientRegionGroups, partnerOrgGroups, clientOtherGroups);
	}


	public HTMLSelect toSelector(String selectName, GroupList systemGroups, GroupList clientRegionGroups, GroupList partnerOrgGroups, GroupList clientOtherGroups)
	{
		HTMLSelect result = new HTMLSelect(selectName);
		// When both flags are set, the no-users item comes before the all-users item, and the
		// all-users label is a localized message from the options.
		if(options.addNoUsers)
			result.addNullItem(false);
		if(options.addAllUsers)
			result.addNullItem(options.getMessage(1431), false);

		addGroups(systemGroups, TrafficServerSecurityBroker.UserGroupType.system.getDescription(), result);
		addGroups(clientRegionGroups, TrafficServerSecurityBroker.UserGroupType.region.getDescription(), result);
		addGroups(partnerOrgGroups, TrafficServerSecurityBroker.UserGroupType.partnerorg.getDescription(), result);
		addGroups(clientOtherGroups, TrafficServerSecurityBroker.UserGroupType.otheruser.getDescription(), result);

		// Selecting runs after every item is added, so the stored value can match any of them.
		if(options.selected != null)
			result.selectValue(options.selected);

		return result;
	}


	/**
	 * Null or empty lists add nothing, so no empty option-group header appears. Otherwise each
	 * group's name and description go in as parallel lists, in list order.
	 */
	private void addGroups(GroupList groups, String label, HTMLSelect result)
	{
		if(groups != null && groups.size() > 0)
		{
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			for(int i = 0; i < groups.size(); i++)
			{
				names.add(groups.get(i).getName());
				values.add(groups.get(i).getDescription());
			}
			result.addOptGroup(label, names, values, null);
		}
	}


	public class UserGroupSelectorOptions extends WidgetOptions
	{
		private UserGroupSelectorOptions(User u) { super(u);}

		public boolean addNoUsers = false;
		public boolean addAllUsers = false;
		public String selected;
	}
}
