/*
 * Creates a new volume or factor profile from form fields and stores it. The request path builds
 * the profile with a generated name, then passes it to a shared doProcess overload. That overload
 * can also be called directly with a site group and validation flags. When validation is on, it
 * rejects a year that does not match the group and a duplicate default or group profile for the
 * same period and year. It then adds the profile and logs it.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsTrafficFactorsAndBands;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Adds a new volume profile
 *
 */
public class _VolumeProfileAdd extends WIMNetAction {
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		EstimationProfile.FactorType ft = EstimationProfile.FactorType.fromId(request.assertString("period"));
		
        EstimationProfile factorTable = new EstimationProfile(ft);
		// The name is "vp_" plus the service's unique id; an id of 42 gives "vp_42". The station
		// group name is null, so a profile made from a form is always a default one.
		factorTable.setNames("vp_" + super.getWimnetService().uniqueId(), null);
		// A missing year or group becomes 0.
		factorTable.setYearAndGroup(request.getParameter("_yearfrom", 0), request.getParameter("group", 0));
		factorTable.setTableInfoAsString(request.getParameter("_tableinfo", null));
		factorTable.setDescription(request.assertString("description"));
		factorTable.setDatatype(request.assertString("datatype"));

		// The period decides how many values the profile has. Each value is read from p0 up to
		// p(size-1), and a missing value becomes 0.0.
		for (int i = 0; i < factorTable.size(); i++) {
			factorTable.setValue(i, request.getParameter("p" + i, 0.0));
		}
		doProcess(request.getUser(), factorTable, null, true);
		return "ok";
	}
	
	/**
	 * Same as the full overload, with the year check switched on.
	 */
	public void doProcess(User user, EstimationProfile factorTable, SiteGroup siteGroup, boolean validateTable) throws Exception {
		doProcess(user, factorTable, siteGroup, validateTable, true);
	}

	public void doProcess(User user, EstimationProfile factorTable, SiteGroup siteGroup, boolean validateTable, boolean validateYear) throws Exception {

		PsSiteGroup psG = super.getWimnetService().getPs().getPsSitegroup();
		PsTrafficFactorsAndBands ps = super.getWimnetService().getPs().getPsTrafficFactors();

		// Validation must run before add, because it throws before anything is stored.
		if (validateTable) validateTable(ps, psG, factorTable, siteGroup, validateYear, user);

		ps.add(user, factorTable, true);
		super.log(user, "addvolumeprofile", factorTable.getName());
	}

	private void validateTable(PsTrafficFactorsAndBands psF, PsSiteGroup psG, EstimationProfile profile, SiteGroup stationGroup, boolean validateYear, User user) throws Exception {

		// Applies only when a group was passed and the year check is on. For example, a group for
		// 2020 and a profile for 2021 fail here.
		if (validateYear && stationGroup != null && stationGroup.getYear() != profile.getYear()) {
            throw new Exception("Year does not match the station group");
		}

        EstimationProfileList list = psF.getProfilesForYear(profile.getPeriod(), profile.getYear());
		// With no profiles for this period and year, there is nothing to clash with.
		if(list.size() == 0) {
			return;
		}
		// If default factor table, check if default factor table for year doesn't exists
		if(profile.getStationGroupName() == null) {
			for(int i=0; i<list.size(); i++) {
				if(list.get(i).getStationGroupName() == null) { 
					throw new Exception("There is already a default factor group of type '" + LanguageLabel.getMessage(profile.getPeriod().getTitleId(), user) + "' defined for " + profile.getYear());
				}	
			}
		}
		else {
			for(int i=0; i<list.size(); i++) {
                String sgName = list.get(i).getStationGroupName();
				SiteGroup sg = null;
				try {
					// If an existing profile names a group that cannot be loaded, sg stays null
					// and that profile is left out of the check.
					sg = psG.getSiteGroup(sgName);	
				} catch(Exception e) {
					// Table factor points to a non-existent station group. Ignore to validate.
				}
				// Throws only when an existing profile names the same group that was passed in,
				// and that group's year equals the new profile's year. If no stationGroup argument
				// was passed, nothing in this branch throws.
				if(sg != null && sgName != null && stationGroup != null && sgName.equals(stationGroup.getName()) && sg.getYear() == profile.getYear()) { 
					throw new Exception("There is already a factor group '" + sg.getDescription() + "' of type '" + LanguageLabel.getMessage(profile.getPeriod().getTitleId(), user) + "' defined for " + profile.getYear());
				}	
			}
		}
	}
}
