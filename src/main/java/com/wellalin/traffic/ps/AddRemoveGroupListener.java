/*
 * Callback for station group changes: called after a group is added, and before all stations of a
 * group are removed.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;

interface AddRemoveGroupListener {

	public void afterAddGroup(User user, SiteGroup group) throws Exception;
	public void beforeRemoveAllStationsInGroup(User user, String groupName) throws Exception;

}
