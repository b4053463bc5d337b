/*
 * Updates a user's stored data from a profile form. The user edited is the requester, or the user
 * named by "_username". Contact fields are written only when the security broker allows user data
 * editing. The display, colour and table preferences are always written. The user's profile
 * attributes are then persisted through the realm, and the user's cached menu is dropped.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

/**
 * Update The user's Profile with the user attribute values provided in the request.
 *
 */
public class _UpdateUserProfile extends WIMNetAction {

	@Override
	public String doProcess(Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {

		// Read once up front. It decides whether phone, role, name and email may be changed at
		// all.
		boolean OPuserEditing = super.getWimnetService().getSecurityBroker().supportsUserDataEditing();
		
		// When this parameter is absent, the code edits the user making the request. Otherwise it
		// fetches the named user from the realm.
		String username = req.getParameter("_username");
		User user = null;
		if(username == null) {
			user = req.getUser();
		}
		else {
			user = application.getRealm().getElementManager().getUser(username);
		}
		
		UserPreferences userPrefs = WimnetWebHelper.getUserPrefs(user);
		// Missing contact fields are saved as defaults, not kept. Phone, role and email become
		// empty, and the name becomes "new" "user".
		if (OPuserEditing)
		{
			user.setPhone(req.getParameter("phone", ""));
			user.setRole(req.getParameter("role",""));
			user.setFirstLastName(req.getParameter("firstname", "new"), req.getParameter("lastname","user"));
			user.setEmail(req.getParameter("email",""));
		}
		// These setters get the raw parameter, so a field missing from the form is passed as null.
		// Only the calls given a default, such as the menu flag or the region popup, fall back to
		// a fixed value.
		userPrefs.setCorporateID(req.getParameter("corpid1"));
		userPrefs.setUnits(req.getParameter("units"));
		userPrefs.setDateFormat(req.getParameter("dateformat"));
		userPrefs.setMenuVersion(req.getParameter("_menuversion"));
		userPrefs.setMenuFixed(req.getParameter("_menufixed", false));
		userPrefs.setXUACompatible(req.getParameter("xuacompatible"));
		userPrefs.setLandingScreen(req.getParameter("_landingscreen"));
		userPrefs.setLanguage(req.getParameter("_language"));
		userPrefs.setSupportPassword(req.getParameter("caseman_password"));
		userPrefs.setColor_BannerFont(req.getParameter("_bannerfontcolor"));
		userPrefs.setReportMemoText(req.getParameter("reportmemotext"));
		userPrefs.setShowPopupRegions(req.getParameter("regionpopup", true));
		userPrefs.setBanner_Image(req.getParameter("_bannerimage"));
		userPrefs.setBanner_ShowName(req.getParameter("_bannershowname"));
		

		//Color settings
			userPrefs.setColor_TableHeader(req.getParameter("_tableheadercolor"));
			userPrefs.setColor_TableHeaderFont(req.getParameter("_tableheadfontcolor"));
			userPrefs.setColor_PAU(req.getParameter("_paucolor"),
												   req.getParameter("_paufontcolorscreen"),
												   req.getParameter("_paufontcolortitle"),
												   req.getParameter("_paufontcolor"),
												   req.getParameter("_paufonthelpconst"));
			userPrefs.setColor_Link(req.getParameter("_linkcolor"));
			// Numeric preferences use fixed defaults when absent. Scroll height is 0, cell padding
			// is 2, console lines are 420, console chars are 900 and the map log level is 3.
			userPrefs.setHeightOfScrollingTables(req.getParameter("scrolltbpx", 0));
			userPrefs.setTableCellPadding(req.getParameter("_tablecellpadding",2));
			userPrefs.setUseDynamicTables(req.getParameter("pagetb",false));
			userPrefs.setTableRowsPerHeader(req.getParameter("tbrowhead"));
			userPrefs.setPAUConsoleLines(req.getParameter("paulines",420));
			userPrefs.setPAUConsoleChars(req.getParameter("paulen",900));
			userPrefs.setMapLogLevel(req.getParameter("maplog",3));
	
    	// Writes the edited user's id and profile back through the realm's element manager. The
    	// cached menu is removed only after this step.
    	super.getWimnetService().getApplication().getRealm().getElementManager().updateUserAttributes(user, user.getId(), user.getProfile());

    	//remove old cached menu
    	super.getWimnetService().getReporter().getCache().deleteMenu(user.getName());
		return "ok";
	}
}
