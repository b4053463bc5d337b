/*
 * Edits an existing volume profile found by name. The request handler gathers factor values and
 * optional fields, and the private doProcess applies them to the stored profile. It replaces the
 * values, and keeps the old year and group when none are sent. If a station group is given, it
 * checks that the group allows factors and is not used by another profile of the same year, and
 * then saves and logs.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.PsTrafficFactorsAndBands;

/**
 * Action to edit a volume profile
 *
 */
public class _VolumeProfileEdit extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		// This reads 200 slots, p0 to p199, and missing values become 0.0. Only the first
		// profile.size() slots are copied into the profile.
		double[] newFactors = new double[200];
		for (int i = 0; i < newFactors.length; i++) {
			newFactors[i] = request.getParameter("p" + i, 0.0);
		}

		doProcess(request.getUser(),
				  request.assertString("name"),
				  request.assertString("description"),
				  request.getParameter("_sitegroup"),
				  request.getParameter("_yearfrom", -1),
				  request.getParameter("group", -1),
				  newFactors,
				  request.getParameter("_tableinfo", null));
		
		return "ok";
	}

	private void doProcess(User user,
						   String oldFactorTableName,
						   String newDesc,
						   String stationGroupName,
						   int newYear,
						   int newGroup,
						   double[] newFactors,
						   String extraTableInfo) throws Exception {

		PsTrafficFactorsAndBands psTF = super.getWimnetService().getPs().getPsTrafficFactors();

		// A null group name is turned into "", and that marks the profile as having no station
		// group.
		if (stationGroupName == null) {
			stationGroupName = "";
		}

		// The profile is found under its old name. That same name is set again before the update,
		// so an edit never renames a profile.
		EstimationProfile profile = psTF.get(oldFactorTableName);

		for (int i = 0; i < profile.size(); i++) {
			profile.setValue(i, newFactors[i]);
		}

		if (extraTableInfo != null) {
			profile.setTableInfoAsString(extraTableInfo);
		}

		if (newYear == -1) {
			newYear = profile.getYear();
		}

		if (newGroup == -1) {
			newGroup = profile.getGroup();
		}

		profile.setYearAndGroup(newYear, newGroup);
		profile.setDescription(newDesc);

		// Group checks run only when a group name was actually given.
		if (stationGroupName != null && stationGroupName.length() > 0) {
			SiteGroup group = super.getWimnetService().getPs().getPsSitegroup().getSiteGroup(stationGroupName);

			// Check if site group allows factors
			if (!group.getCategory().hasTrafficFactors()) {
				ThrowWimnetException.stationGroupDoesNotAllowFactors(group);
			}
			// Check that this station group is not already used in another table factor of the same year
			EstimationProfileList epl = psTF.getByStationGroup(stationGroupName).getForYear(newYear);
			// Every profile already linked to this group for the target year is checked. Any
			// profile with a different name throws, and the profile being edited does not count
			// against itself.
			for (EstimationProfile ep : epl) {
				if (!ep.getName().equals(profile.getName())) {
					ThrowWimnetException.stationGroupAlreadyHasFactors(ep);
				}
			}
		}

		// Sets the group name after validation passes, and sets "" when no group was given.
		profile.setNames(oldFactorTableName, stationGroupName);
		psTF.update(user, profile);
		super.log(user, "editvolumeprofile", profile.getName());
	}
}
