package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StationCoordinates;
import com.ixnovia.io.StringTool;

/**
 * Typesafe access to user preferences.
 */
public class UserPreferences {
	public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";

	private User user;

	public UserPreferences(User user) {
		this.user = user;
	}

	public User getUserObject() {
		return user;
	}
	
	// get banner image path	
	public String getBanner_Image(){
		return getProperty("_bannerimage", "default");
	}
	
	// set banner img path
	public void setBanner_Image(String value){
		setProperty("_bannerimage", value);
	}

	// get banner show name enum; falls back to first name, last name
	public BannerShowNameEnum getBanner_ShowNameEnum(){
		BannerShowNameEnum result = BannerShowNameEnum.showfnln;
		try {
			// A missing key passes null to valueOf, which throws, as does an unknown name; either
			// way the catch keeps showfnln.
			result = BannerShowNameEnum.valueOf(getProperty("_bannershowname", null));
		} 
		catch (Exception e) {			
		} 
		return result;
	}
	
	// assume not null
	public String getBanner_ShowNameAsHTML() {
		return getBanner_ShowNameEnum().toHTML(this);
	}
	
	// set banner name
	public void setBanner_ShowName(String value){
		setProperty("_bannershowname", value);
	}
	
	// get memo text for regular reports
	public String getReportMemoText() {
		return getProperty("reportmemotext", null);
	}
	
	// set memo text
	public void setReportMemoText(String value) {
		setProperty("reportmemotext", value);
	}
	
	public boolean hasReportMemoText() {
		return getReportMemoText() != null;
	}
	
	// get one corporate id
	public String getCorporateID() {
		return getProperty("corpid1", null);
	}
	
	public void setCorporateID(String value) {
		setProperty("corpid1", value);			
	}
	
	// install last coordinates of the user
	public void setCoordinate(long mtime, double[] latlng) {
		setProperty("lastaction_mtime",  Long.toString(mtime));
		setProperty("lastaction_lat", Double.toString(latlng[0]));
		setProperty("lastaction_lng", Double.toString(latlng[1]));
	}
	
	// get last user coordinates
	public StationCoordinates getCoordinate() {
		StationCoordinates res = new StationCoordinates();
		res.latitude = getProperty("lastaction_lat", 0.0);
		res.longitude = getProperty("lastaction_lng", 0.0);
		// The time is read through the double parser and cast back, so a stored long above 2^53
		// loses its low digits.
		res.dateTime = (long) getProperty("lastaction_mtime", 0.0);
		
		return res;
	}
	
	// check if user is active
	public boolean getSignonStatus() {
		return user.isActive();
	}
	
	// set enabling/disabling of mobile tracking
	public void setMobileTracking(boolean value) {
		setProperty("mtracking", Boolean.toString(value));
	}
	
	// get status of mobile tracking
	public boolean getMobileTracking() {
		return getProperty("mtracking", true); 
	}
	
	// save vehicle id associated with the user
	public void setVehicle(String vehicleId) {	
		setProperty("vehicleid", vehicleId);
	}
	
	// get vehicle id associated with the user
	public String getVehicle() {
		return getProperty("vehicleid", null);
	}
	
	// set GCID both on the user and in the profile
	public void setGCID(long value) {
		user.setGCID(value);
		setProperty("gcid", Long.toString(value));
	}
	
	// get GCID; the user's value wins, otherwise the profile value, otherwise 0
	public long getGCID() {
		// The user object's GCID takes precedence; the profile copy is read only when that is zero
		// or negative.
		if(user.getGCID() > 0) {
			return user.getGCID();
		}
		
		double value = getProperty("gcid", 0.0);
		// A negative stored GCID is reported as 0, the same as unset.
		return  value > 0 ? (long) value : 0;
	}
	
	// get description of the user's region group
	public String getRegion() {
		for(int i = 0; i < user.getGroups().size(); i++) {
			if(TrafficServerSecurityBroker.UserGroupType.region.isType(user.getGroups().get(i))) {
				return user.getGroups().get(i).getDescription();
			}
		}
		
		return null;
	}
	
	// get organization name or description of the user
	public String getOrganization() {
		for(int i = 0; i < user.getGroups().size(); i++) {
			if(TrafficServerSecurityBroker.UserGroupType.partnerorg.isType(user.getGroups().get(i))) {
				return user.getGroups().get(i).getDescription();
			}
		}
		
		return null;
	}
	
	// get supported menu version
	public int getMenuVersion() {
		return getProperty("_menuversion", 4);
	}
	
	public void setMenuVersion(String value) {
		setProperty("_menuversion", value);
	}
	
	public boolean getMenuFixed() {
		return getProperty("_menufixed", false);
	}
	
	public void setMenuFixed(boolean value) {
		setProperty("_menufixed", Boolean.toString(value));
	}

	public BrowserXUACompatible getXUACompatible(){
		// Throws if the stored id is not an enum constant name, since valueOf is called without a
		// fallback.
		String id = getProperty("xuacompatible", "");
		return id.length() == 0 ? BrowserXUACompatible.ie_8 : BrowserXUACompatible.valueOf(id);
	}

	public void setXUACompatible(String value){

		// A non-null value must name a constant or valueOf throws before anything is stored; null
		// is stored as an empty string, which the getter reads as the default.
		if (value != null)
		{
            BrowserXUACompatible v = BrowserXUACompatible.valueOf(value);
            value = v.getId();
		}

		setProperty("xuacompatible", value);
	}

	// define level of map log
	public int getMapLogLevel(int defValue) {
		return getProperty("maplog", defValue);
	}

	public void setMapLogLevel(int value) {
		setProperty("maplog", value);
	}

	// get LandingScreen constant name (for converting into the enum, use getLandingScreenEnum)
	public String getLandingScreen() {
		return getProperty("_landingscreen", LandingScreen.regions.name());
	}
	
	public void setLandingScreen(String value) {
		setProperty("_landingscreen", value);
	}

	public LandingScreen getLandingScreenEnum(){
		return LandingScreen.fromString(getLandingScreen());
	}
	
	// get current language
	public String getLanguage() {
		return getProperty("_language", "en");
	}
	
	public void setLanguage(String value) {
		setProperty("_language", value);
	}
	
	public static String getLanguage(User user) {
		// Static variant for callers holding only a User; it reads the same key and default as the
		// instance getter.
		String result = (String) user.getProfile().get("_language");
		return result == null ? "en" : result;
	}
	
	// get measurement units of system.
	public String getUnits() {
		return getProperty("units", "metric");
	}
	
	public void setUnits(String value) {
		setProperty("units", value);
	}
	
	// get date format
	public String getDateFormat() {
		return getProperty("dateformat", DEFAULT_DATE_FORMAT);
	}
	
	public void setDateFormat(String value) {
		setProperty("dateformat", value);
	}
	
	// username for ArcGIS Online
	public String getArcGISOnlineUsername() {
		return getProperty("arcgis_user", "");
	}
	
	public void setArcGISOnlineUsername(String value) {
		setProperty("arcgis_user", value);
	}
	
	// case management password; optionally falls back to the session password
	public String getSupportPassword(boolean usePasswordInSession) {
		// Empty and missing are treated alike here: both trigger the session-password fallback
		// when it is requested.
		String result = getProperty("caseman_password", "");
		
		if(result.length() == 0 && usePasswordInSession) {
			result = getProperty("_password", "");
		}
		
		return result;
	}
	
	public void setSupportPassword(String value) {
		setProperty("caseman_password", value);
	}
	
	// get color of <a> html elements	
	public String getColor_Link(){
		return getProperty("_linkcolor", "blue");
	}
	
	// set color of <a> html elements
	public void setColor_Link(String value) {
		setProperty("_linkcolor", value);
	}
	
	// get color of font in banner div element
	public String getColor_BannerFont() {
		return getProperty("_bannerfontcolor", "#000000");
	}
	
	// set color of the banner's font
	public void setColor_BannerFont(String value) {
		setProperty("_bannerfontcolor", value); 		
	}
	
	// get color of table header background.
	public String getColor_TableHeader() {
		return getProperty("_tableheadercolor", "#324d5b");
	}
	
	// sets color of table header's background
	public void setColor_TableHeader(String value) {
		setProperty("_tableheadercolor", value);
	}
	
	// get color of the header's table font
	public String getColor_TableHeaderFont() {
		return getProperty("_tableheadfontcolor", "#FFFFFE");
	}
	
	// set color of the table header's font
	public void setColor_TableHeaderFont(String value) {
		setProperty("_tableheadfontcolor", value); 		
	}
	
	// PAU console colors (background and four fonts)
	public void setColor_PAU(String backColor, String fontColorScreen, String fontColorTitle, String fontColorHelpParam, String fontColorHelpConst) {									
		setProperty("_paucolor", backColor);
		setProperty("_paufontcolorscreen", fontColorScreen);
		setProperty("_paufontcolortitle", fontColorTitle);
		setProperty("_paufontcolor", fontColorHelpParam);
		setProperty("_paufonthelpconst", fontColorHelpConst);
	}
		
	public String getColor_PAUBackground() {
		return getProperty("_paucolor", "black");
	}
	
	public String getColor_PAUFontScreen() {
		return getProperty("_paufontcolorscreen", "lightgreen");
	}
	
	public String getColor_PAUFontTitle() {
		return getProperty("_paufontcolortitle", "yellow");
	}
	
	public String getColor_PAUFontHelpParam() {
		return getProperty("_paufontcolor", "white");
	}
	
	public String getColor_PAUFontHelpConst() {
		return getProperty("_paufonthelpconst", "#FFA0A0");
	}
	
	// access of cellpadding of grids
	public int getTableCellPadding() {
		return getProperty("_tablecellpadding", 2);
	}
	
	// sets number of pixels
	public void setTableCellPadding(int valuePx) {
		setProperty("_tablecellpadding", valuePx);
	}
	
	// whether region popups are shown
	public boolean getShowPopupRegions() {
		return getProperty("regionpopup", true);
	}
	
	// sets whether region popups are shown
	public void setShowPopupRegions(boolean value) {
		setProperty("regionpopup", Boolean.toString(value));
	}
	
	// returns height of scrolling tables
	public int getHeightOfScrollingTables() {
		return getProperty("scrolltbpx", 0);
	}
	
	// installs height of the scrolling tables - zero means no scrolling
	public void setHeightOfScrollingTables(int value) {
		setProperty("scrolltbpx", value);
	}
	
	// shows whether scrolling table are allowed
	public boolean getUseTableScrolling() {
		// Zero or any negative height disables scrolling.
		return getHeightOfScrollingTables() > 0;
	}
	
	// control dynamicity of paging of tables
	public boolean getUseDynamicTables() {
		return getProperty("pagetb", false);
	}
	
	// installs behaviour of dynamic tables
	public void setUseDynamicTables(boolean value) {
		setProperty("pagetb", Boolean.toString(value));
	}
	
	// number of table rows per header
	public int getTableRowsPerHeader() {
		return getProperty("tbrowhead", 40);
	}
	
	// rows per single table header
	public void setTableRowsPerHeader(String value) {
		setProperty("tbrowhead", value);					
	}
	
	// number of lines in PAU console
	public int getPAUConsoleLines() {
		return getProperty("paulines", 420);
	}
	
	public void setPAUConsoleLines(int value) throws Exception {
		setProperty("paulines", value);
	}
	
	// number of chars in PAU session
	public int getPAUConsoleChars() {
		return getProperty("paulen", 900);
	}
	
	public void setPAUConsoleChars(int value) throws Exception {
		setProperty("paulen", value);					
	}
	
	// returns lines and chars of the PAU console
	public int[] getPAUDimensions() {
		return new int[]{ getPAUConsoleLines(), getPAUConsoleChars() }; 		
	}
	
	// set visibility of a GIS map layer
	public void setGISLayer(String layerKey, boolean value) {
		setProperty("gisflexmapkey_" + layerKey, Boolean.toString(value));
	}
	
	// get visibility of a GIS map layer
	public boolean getGISLayer(String layerKey) {
		return getProperty("gisflexmapkey_" + layerKey, false);
	}
	
	// record last action and update the longest action
	public void setLastActionTime(String actionid, long actiontime) {
		setProperty("lastaction", actionid);
		setProperty("lastaction_time", Long.toString(actiontime));

		// Read before storing the new longest, so the comparison is against the previous record; a
		// tie keeps the earlier action.
		long longestAction = getLongestActionTime();

		if (actiontime > longestAction)
		{
			setProperty("longestaction", actionid);
			setProperty("longestaction_time", Long.toString(actiontime));
		}
	}
	
	// time of the last action
	public long getLastActionTime() {
		// Unlike the numeric getters, this parses without a catch, so a non-numeric stored value
		// throws NumberFormatException.
		return Long.parseLong(getProperty("lastaction_time", "0")) ;
	}
	
	// last action
	public String getLastAction() {
		return getProperty("lastaction", null);
	}
	
	// time of the longest operation
	public long getLongestActionTime() {
		return Long.parseLong(getProperty("longestaction_time", "0"));
	}
	
	// longest action
	public String getLongestAction() {
		return getProperty("longestaction", null);
	}
	
	private String getProperty(String name, String defaultValue) {
		String result = (String) user.getProfile().get(name);

		if(result == null) {
			return defaultValue;
		}

		return result;
	}
	
	private boolean getProperty(String name, boolean defaultValue) {
		try {
			String result = (String) user.getProfile().get(name);

			if(result == null) {
				return defaultValue;
			}

			// Any text other than "true", ignoring case, reads as false rather than the default.
			return Boolean.parseBoolean(result);
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}
	
	private int getProperty(String name, int defaultValue) {
		// Parsed as a double and rounded half to even, so "2.5" gives 2 and "3.5" gives 4; values
		// beyond int range saturate on the cast.
		return (int) Math.rint(getProperty(name, (double) defaultValue));
	}
	
	private double getProperty(String name, double defaultValue) {
		try {
			String result = (String) user.getProfile().get(name);

			if(result == null) {
				return defaultValue;
			}

			return Double.parseDouble(result);
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Null is stored as an empty string, so the key stays present and String getters return ""
	 * rather than their defaults.
	 */
	private void setProperty(String name, String value) {
		if(value == null) {
			value = "";
		}

		user.getProfile().put(name, value);
	}

	private void setProperty(String name, int value) {
		user.getProfile().put(name, Integer.toString(value));
	}

	/**
	 * Named field accessors that return each value as a String, or null where the source has none.
	 */
	public enum UserPreferencesFieldEnum {
		id { 
			@Override public String get(UserPreferences user){
				return Integer.toString(user.getUserObject().getId());
			}},
        username { 
			@Override public String get(UserPreferences user){
				return user.getUserObject().getName();
			}},	
		firstname {
			@Override public String get(UserPreferences user){
				return user.getUserObject().getFirstname();
			}},
		lastname {
			@Override public String get(UserPreferences user){
				return user.getUserObject().getLastname();
			}},
		role {
			@Override public String get(UserPreferences user){
				return user.getUserObject().getRole();
			}},
		phone {
			@Override public String get(UserPreferences user){
				return user.getUserObject().getPhone();
			}},
		email{
			@Override public String get(UserPreferences user){
				return user.getUserObject().getEmail();
			}},
        reportmemo{
            @Override public String get(UserPreferences user){
                return user.getReportMemoText();
            }},
		corpid1 {
			@Override public String get(UserPreferences user){
				return user.getCorporateID();
		}},
		region{
			@Override public String get(UserPreferences user){
				return user.getRegion();
		}},
		partnerorg{
			@Override public String get(UserPreferences user){
				return user.getOrganization();
		}},
		latitude {@Override public String get(UserPreferences user){
				return Double.toString(user.getCoordinate().latitude);
		}},
		longitude {@Override public String get(UserPreferences user){
				return Double.toString(user.getCoordinate().longitude);
		}},
		mtime {@Override public String get(UserPreferences user){
				return Long.toString(user.getCoordinate().dateTime);
			}},
		mtracking{
			@Override public String get(UserPreferences user){
				return Boolean.toString(user.getMobileTracking());
		}},
		vehicleid{
			@Override public String get(UserPreferences user){
				return user.getVehicle();
		}},
		gcid{	// null when no GCID is set
			@Override public String get(UserPreferences user){
				long value = user.getGCID();
				// Mapped to null so callers cannot mistake an unset GCID for a real id of 0.
				return value > 0 ? Long.toString(value) : null;
		}};

		public abstract String get(UserPreferences user);
	}

	public enum BannerShowNameEnum implements NameDescriptionInterface {
		shownone("None"){
			public String toHTML(UserPreferences userPrefs){
				return "";
		}},
		showfnln("First name, Last name"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				// A missing name part renders as a non-breaking space so the banner layout keeps
				// its spacing.
				notNull(result, UserPreferencesFieldEnum.firstname.get(userPrefs), "&nbsp;");
				result.append(' ');
				notNull(result, UserPreferencesFieldEnum.lastname.get(userPrefs), "&nbsp;");
				return result.toString();

		}},
		showlnfn("Last name, First name"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				notNull(result, UserPreferencesFieldEnum.lastname.get(userPrefs), "&nbsp;");
				result.append(' ');
				notNull(result, UserPreferencesFieldEnum.firstname.get(userPrefs), "&nbsp;");
				return result.toString();
		}},
		showrole("My Role"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				notNull(result, UserPreferencesFieldEnum.role.get(userPrefs), "&nbsp;");
				return result.toString();
		}},
		username("User name"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				notNull(result, UserPreferencesFieldEnum.username.get(userPrefs), "&nbsp;");
				return result.toString();
		}},
		corpid("Corporate ID"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				notNull(result, UserPreferencesFieldEnum.corpid1.get(userPrefs), "&nbsp;");
				return result.toString();
		}},
		showlnfnrg("Last name, First name, Region"){
			public String toHTML(UserPreferences userPrefs){
				StringBuilder result = new StringBuilder();
				notNull(result, UserPreferencesFieldEnum.lastname.get(userPrefs), "&nbsp;");
				result.append(' ');
				notNull(result, UserPreferencesFieldEnum.firstname.get(userPrefs), "&nbsp;");

				String region = UserPreferencesFieldEnum.region.get(userPrefs);

				// The region and its separator are left out entirely when the user has no region
				// group.
				if(region != null) {
					result.append(" - ");
					result.append(StringTool.toXML(region));
				}

				return result.toString();
		}
		};

		private String desc;

		BannerShowNameEnum(String description){
			desc = description;
		}

		public abstract String toHTML(UserPreferences userPrefs);

		@Override
		public final String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return desc;
		}

		protected void notNull(StringBuilder result, String n, String defValue) {
			if(n != null) {
				result.append(StringTool.toXML(n));
			}
			else {
				result.append(defValue);
			}
		}
	}

	// screens available as landing page
	public enum LandingScreen implements MessageLabel {
		/**
		 * none carries no action id, so callers must handle a null from getActionId.
		 */
		none(1048, null),
		regions(1209, "regions"),
		sites2(1463, "sites2"),
		/**
		 * This screen shares the action id of sites2.
		 */
		wim(1706, "sites2"),
		status(1199, "status"),
		sitefinder(230, "sitefinder"),
		siteview(1057, "siteview"),
		surveysummary(1115, "surveysummary"),
		datacoverage(791, "report_dataextents"),
		datagrid(74, "report_tallygrid"),
		dg2002(147, "dg2002");

		private int msgid;
		private String actionId;

		LandingScreen(int msgid, String actionId){
			this.msgid = msgid;
			this.actionId = actionId;
		}

		@Override
		public int getMessageID() {
			return msgid;
		}

		public String getActionId(){
			return actionId;
		}

		/**
		 * Unknown or null names map to none instead of throwing.
		 */
		public static LandingScreen fromString(String id){
			try {
				return LandingScreen.valueOf(id);
			}
			catch(Exception ex){
				return none;
			}
		}
	}

	public enum BrowserXUACompatible implements NameDescriptionInterface {
		ie_8("IE=8"),
		ie_edge("IE=Edge");
		public final String content;

		BrowserXUACompatible(String content){
			this.content = content;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return content;
		}
	}

	public static class CaseManagement{
		public final String userName;
		private final UserPreferences parent;

		private CaseManagement(String userName, UserPreferences parent){
			this.userName = userName;
			this.parent = parent;
		}

		public String getPassword(){
			// Reads the raw profile value with no default, so null when unset, unlike
			// getSupportPassword, which returns "".
			return (String)parent.user.getProfile().get("caseman_password");
		}

		public String getStream(){
			return (String)parent.user.getProfile().get("caseman_stream");
		}
	}

	/**
	 * Null if not defined.
	 *
	 * @return case management settings of the user, or null
	 */
	public CaseManagement getCaseManagement(){
		String userName = (String)user.getProfile().get("caseman_username");

		if(userName == null){
			return null;
		}

		return new CaseManagement(userName, this);
	}
}
