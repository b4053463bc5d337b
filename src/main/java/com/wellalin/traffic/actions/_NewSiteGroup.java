package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficFactorManager;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteGroup;

/**
 * WIMNET web action
 * 
 * Used to create a new site group.
 */
public class _NewSiteGroup extends WIMNetAction {

	private final PsSiteGroup psSG;

	public _NewSiteGroup(final PsFactory ps) {
		this.psSG = ps.getPsSitegroup();
	}

	@Override
	public String doProcess(final Application application, final BIASServletRequestWrapper request, final WimnetProgressMeter meter) throws Exception {
		boolean isPublic = request.getParameter("ispublic", true);
		String groupname = request.getParameter("groupname");
		String groupdesc = request.assertString("groupdesc");
		int year = request.getParameter("_yearfrom", 0);

		boolean isPolygon = request.getParameter("ispolygon", false);

		StationGroupCategory category = null;
		try {
			category = StationGroupCategory.valueOf(request.getParameter("groupcat"));
		} catch (Exception ex) {
			// pick a default later
		}

		SiteGroup group = null;
		if (isPolygon) {
			group = this.doProcessFromPolygon(groupname, groupdesc, category, year, request.assertString("_polygon"), isPublic, request.getUser());
		} else {
			// The non-polygon path uses the submitted name; a new name is generated only when none is given.
			group = this.doProcessNoPolygon(groupname, groupdesc, category, year, isPublic, request.getUser(), null);
		}

		return group.getName();
	}

	private SiteGroup doProcessFromPolygon(String groupname, String groupdesc, final StationGroupCategory category, final int year, final String polygon, final boolean isPublic, final User user) throws Exception {

		return this.doProcess(groupname, groupdesc, category, year, true, polygon, isPublic, user);
	}

	/** Name will be auto generated if null */
	public SiteGroup doProcessNoPolygon(String groupname, String groupdesc, final StationGroupCategory category, final int year, final boolean isPublic, final User user, final String initialGroupOwner) throws Exception {
		return this.doProcess(groupname, groupdesc, category, year, false, null, isPublic, user);
	}

	/** Creates a private group (never public)
	 * 
	 * @param groupDesc
	 * @param year
	 * @param owner
	 * @param siteIds which stations to add to the group after creation.
	 * @return
	 * @throws Exception
	 */
	public SiteGroup newPrivateGroup(String groupDesc, int year, User owner, int[] siteIds) throws Exception {
		SiteGroup result = this.doProcess(null, groupDesc, StationGroupCategory.reprt, year, false, // polygon?
				null, // polygon
				false, // public?
				owner);

		if (siteIds != null && siteIds.length > 0) {
			this.psSG.addStationsToGroup(owner, siteIds, result.getName(), null, null);
		}

		return result;
	}

	/**
	 * @param groupname
	 * @param groupdesc
	 * @param year
	 * @param isPolygon
	 * @param polygon
	 * @param isPublic
	 * @param user
	 * @return
	 * @throws Exception
	 */
	private SiteGroup doProcess(String groupname, final String groupdesc_in, StationGroupCategory category, final int year, final boolean isPolygon, final String polygon, final boolean isPublic, final User user) throws Exception {
		String groupdesc = groupdesc_in;
		if (groupname == null) {
			// A generated unique id is used as the group name when none is given.
			groupname = Long.toString(this.getWimnetService().uniqueId());
		}

		if (groupdesc == null) {
			// A public group with no description keeps a null description.
			if (isPublic == false) {
				groupdesc = "Private group " + groupname;
			}
		} else {
			// Single quotes in the description are turned into spaces.
			groupdesc = groupdesc.replace('\'', ' ');
		}

		if (category == null) {
			category = StationGroupCategory.other;
		}

		SiteGroup result = new SiteGroup();
		result.setName(groupname);
		result.setDescription(groupdesc);
		result.setIsPolygon(isPolygon);
		result.setPolygon(polygon);
		result.setIspublic(isPublic);
		result.setOwner(user.getName());
		result.setCategory(category);
		result.setYear(year);

		// Business rules are checked before the group is stored.
		getWimnetService().getApplicationCustomizationFactory().getStationBusinessRules().checkCreate(result);
		this.psSG.addSiteGroup(user, result);

		// the new group is removed again if its estimation profile cannot be created
		try {
			checkCreateEstimationProfile(user, result);
		} catch (Exception ex) {
			this.psSG.deleteStationGroup(user, result.getName());
			throw ex;
		}

		this.log(user, "newsitegroup", result.getName());

		return result;
	}

	/** Enable this group to support manually entered factors.
	 *  Do nothing if the group is incapable of supporting factors.
	 */
	private void checkCreateEstimationProfile(User user, SiteGroup stationGroup) throws Exception {
		// Categories without traffic factors get no estimation profile.
		if (stationGroup.getCategory().hasTrafficFactors() == false) { // e.g. usually the case with category='other'
			return;
		}

		// Factor Type
		EstimationProfile.FactorType ft = null;

		switch (stationGroup.getCategory()) {
		case patta:
			ft = EstimationProfile.FactorType.ACF_And_Truck;
			break;
		case pattn:
			ft = EstimationProfile.FactorType.SeasonalAndDaily;
			break;
		case pattg:
			ft = EstimationProfile.FactorType.Annual;
			break;
		case pattp:
			ft = EstimationProfile.FactorType.Phvdhv;
			break;
		case pattc:
			ft = EstimationProfile.FactorType.ClassFactors;
			break;
		case patth:
			ft = EstimationProfile.FactorType.HourByDow;
			break;
		default:
			// no manually entered factors for the other categories
			break;
		}

		// Categories that need factors but have no mapping here also get no profile.
		if (ft != null) {
			EstimationProfile factors = TrafficFactorManager.makeFactorProfile(ft, stationGroup.getYear(), stationGroup.getName(), stationGroup.getDescription());
			_VolumeProfileAdd vpa = new _VolumeProfileAdd();
			vpa.doProcess(user, factors, stationGroup, true);
		}
	}
}
