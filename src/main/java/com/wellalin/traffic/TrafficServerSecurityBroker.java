package com.wellalin.traffic;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.BiasSession;
import bias.jsp.UserManager;
import bias.jsp.forms.BIASAction;
import bias.jsp.forms._addUser;
import bias.jsp.forms._login;
import bias.security.Group;
import bias.security.GroupList;
import bias.security.Realm;
import bias.security.Resource;
import bias.security.ResourceList;
import bias.security.User;
import bias.security.UserList;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.SOLVEDEXUserAuthService;
import com.wellalin.traffic.ps.SOLVEDEXUserDatabase;
import com.wellalin.traffic.ps.SOLVEDEXUserSignin;
import com.wellalin.traffic.tagext.LanguageLabel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates all behavior and logic for security and security related "things" that the Wellalin stack does.
 * 
 * The Wellalin stack uses BIAS security (based on a 'realm').
 * 
 * Responsibilities:
 * - abstract BIAS into something that TrafficServer can understand
 * - allow modification of the database: add resources, users, groups etc.
 * - permission checking
 * - cache web flows that are permission checks
 */
public class TrafficServerSecurityBroker {
	protected static final String SCREEN_PREFIX = "screen_";
	
	// use the myusername for synchronization
	private String MY_USERNAME = "_securitybroker";

	// for storing; key = webflow name, value = resource names
	private UserCache userCache;

	// location for report cache, i.e. userCache and maybe other stuff
	private File cacheDir;
	
	// main class
	private WimnetServiceImpl service; 
	
	// security database interface
	private Realm realm;
	
	// station group resourcing
	private boolean useStationGroupResourcing = true;
	
	// the user migration class
	private UserLoginMigration userMigration;
	
	/**
	 * constructor
	 * @param service
	 * @throws Exception
	 */
	public TrafficServerSecurityBroker(WimnetServiceImpl service) throws Exception {
		this.service = service;
		this.realm = service.getApplication().getRealm();
		
		//  specify the cache directory
		this.cacheDir = new File(service.getConfiguration().getReportCacheDir());

		userCache = new UserCache(cacheDir, MY_USERNAME); 
		
		this.useStationGroupResourcing = service.getCompatibility().useStationGroupResourcing();

		String userMigrationClassname = service.getCompatibility().getUserMigrationClassname();
		try {
			// Any failure to load or cast the class leaves userMigration null, and logins then run
			// with no migration. The class needs a public no-argument constructor.
			if (userMigrationClassname != null) this.userMigration = (UserLoginMigration) Class.forName(userMigrationClassname).newInstance(); 
		} catch (Exception ex) {
			// ignored, no migration is used
		}

		// database details for SOLVEDEX user sign in
		switch (service.getCompatibility().useSOLVEDEXLogin()) {
			case db:
				this.userSignin_gcDB = new SOLVEDEXUserDatabase();
				this.userSignin_allowTrafficServerDirect = true;
				break;
			case auth2:
				this.userSignin_gcDB = new SOLVEDEXUserAuthService();
				this.userSignin_allowTrafficServerDirect = true;
				break;
			case auth2_no_ts:
				this.userSignin_gcDB = new SOLVEDEXUserAuthService();
				this.userSignin_allowTrafficServerDirect = false;
				break;
			default:
				break;
		}
 
	}


	/**
	 * determine if the site group resourcing is active, if not then station groups do not represent
	 * security resources
	 * @return
	 */
	public boolean useStationGroupResourcing() {
		return useStationGroupResourcing;
	}

	/**
	 * return a user's (read) station groups from their resource list	
	 */
	public SiteGroupList getUserStationGroups(User user, boolean inOrOut, boolean showPrivate) throws Exception  {
		SiteGroupList list = service.getPs().getPsSitegroup().getSiteGroups(true, showPrivate, user);
		// Without station group resourcing every group is "in" and the "out" list is always empty.
		if (!useStationGroupResourcing) {
			if (inOrOut) {
				setIsRegistered(list);
				return list;
			} else return new SiteGroupList();
		}
		// results is indexed like list, one flag per station group in the same order; the regn
		// override and select() both depend on that alignment.
		Resource[] res = realm.getElementManager().getResources(list.toResourceArray());
		boolean[] results = realm.getAuthorization().hasReadAccess(user, res);
		for (int i=0; i<list.size(); i++) {
			SiteGroup sg = list.getGroup(i);
			// Station groups of category regn always count as readable, so they appear in the "in"
			// list and never in the "out" list.
			if (sg.getCategory()==StationGroupCategory.regn) results[i] = true;
		}
		SiteGroupList result = null;
		if (inOrOut) {
			result =list.select(results);
		} else {
			// Inverting after the regn override gives the complement: groups the user cannot read,
			// regn excluded.
			for (int i=0; i<results.length; i++) results[i] = !results[i];
			result = list.select(results);
		}
		// a user can see the station group, if the station group is registered
		this.setIsRegistered(result);
		return result;
	}

	/**
	 * callback method to allow customization
	 * @param list
	 * @throws Exception
	 */
	private void setIsRegistered(SiteGroupList list) throws Exception {
		service.getApplicationCustomizationFactory().getStationBusinessRules().setIsRegistered(list);
	}
	
	public SiteGroupList getUsergroupStationGroups(Group group, boolean inOrOut) throws Exception  {
		// All non-private groups are listed (no user filter), then checked against the group's
		// permissions.
		SiteGroupList list = service.getPs().getPsSitegroup().getSiteGroups(true, false, null);
		if (!useStationGroupResourcing) {
			if (inOrOut) {
				setIsRegistered(list);
				return list;
			} else return new SiteGroupList();
		}
		Resource[] res = realm.getElementManager().getResources(list.toResourceArray());
		boolean[] results = realm.getAuthorization().hasReadAccess(group, res);
		for (int i=0; i<list.size(); i++) {
			if (list.getGroup(i).getCategory() == StationGroupCategory.regn) results[i] = true;
		}
		SiteGroupList result = null;
		if (inOrOut) {
			result =list.select(results);
		} else {
			for (int i=0; i<results.length; i++) results[i] = !results[i];
			result = list.select(results);
		}
		// a user can see the station group, if the station group is registered
		this.setIsRegistered(result);
		return result;
	}
	
	
	/**
	 * determine if impersonation supported
	 * @return
	 */
	public boolean supportsImpersonation() { 
		// controlled by a configuration property
		return service.getConfiguration().getProperty("security.supports.impersonation", false); 
	}
	
	/**
	 * return a boolean on whether we support user data editing, a configuration property
	 * overrides the realm if specified
	 * @return
	 */
	public boolean supportsUserDataEditing() {
		String supportsUserDataEditing = service.getConfiguration().getProperty("security.supports.userediting");
		// When the property is set it overrides the realm; any value other than "true", ignoring
		// case, gives false.
		if (supportsUserDataEditing != null) return Boolean.parseBoolean(supportsUserDataEditing);
		return this.realm.getElementManager().supportsOperation(0, false);
	}
	
	/**
	 * return a boolean on whether we can change passwords
	 * @return
	 */
	public boolean supportsUserChangePassword() {
		return this.realm.getElementManager().supportsOperation(4, false);
	}
	
	public SimplePasswordPolicyStatement getPasswordPolicy() {
		return new SimplePasswordPolicyStatement();
	}
	
	/**
	 * the class for the simple password policy
	 *
	 */
	public static class SimplePasswordPolicyStatement {
		public String name = "Wellalin AD Password Policy";
		public int minLength = 8;
		public int maxLength = 0;
		public String[] disallowedRules = {
				"Cannot contain the user's account name",
				"Cannot contain the user's first name",
				"Cannot contain the user's last name"
		};
		public String[] requiredRules = {
				"Must contain at least three of the following four types of characters: uppercase letters, lowercase letters, numbers and symbols"
		};
		
		/**
		 * With the defaults (min 8, max 0, one required rule, three disallowed rules) this gives 5
		 * lines; a maxLength of 0 produces no maximum line.
		 */
		public String[] toStrings() {
			int numberOfRules = (minLength>0 ? 1 : 0) + (maxLength>0 ? 1 : 0) + requiredRules.length + disallowedRules.length;
			String[] result = new String[numberOfRules];
			int index = 0;
			if (minLength > 0) result[index++] = "Minimum length is " + minLength + " characters";
			if (maxLength > minLength) result[index++] = "Maximum length is " + maxLength + " characters";
			for (String s : requiredRules) result[index++] = s;
			for (String s : disallowedRules) result[index++] = s;
			return result;
		}
	}
	

	
	//
	// REVIEW SECURITY MISC
	//
	
	
	/**
	 * return a list of resources of a certain type
	 * @param resourceType
	 * @return
	 * @throws Exception
	 */
	public ResourceList getResourcesOfType(TrafficServerResourceType resourceType) throws Exception {
		ResourceList result = new ResourceList();
		ResourceList resources = realm.getElementManager().getResources();
		for (Resource r : resources.resourceIterable()) {
			TrafficServerResourceType tsrt = TrafficServerResourceType.fromResourceName(r.getName());
			if (tsrt == resourceType) result.add(r);
		}
		return result;
	}
	
	/**
	 * enumeration with details about the different resource types in traffic server
	 * system-defined are the predefined ones
	 */
	public static enum TrafficServerResourceType {
		/**
		 * Never matches; it is only the fallback returned by fromResourceName.
		 */
		otherData(null) { public boolean matches(String resName) { return false; } },
		stationGroup("sg_"),
		timeFilter("tf_"),
		featurePack("fp_"),
		/**
		 * Checked last in fromResourceName, so a system id that also starts with "sg_", "tf_" or
		 * "fp_" resolves to the prefix type. Constants with a null prefix must override matches,
		 * since the default would call startsWith(null).
		 */
		systemDefined(null) { public boolean matches(String resName) { return (TrafficServerSecuredResource.fromId(resName) != null); }};
		
		private final String startsWith;
		private TrafficServerResourceType(String prefix) { this.startsWith = prefix; }
		public boolean matches(String resName) {
			return resName.startsWith(startsWith);
		}
		
		public static TrafficServerResourceType fromResourceName(String resName) {
			for (TrafficServerResourceType tsrt : TrafficServerResourceType.values()) {
				if (tsrt.matches(resName)) return tsrt;
			}
			return otherData;
		}
	}
	
	//////////////////////////////////////////////////////////////////
	/// REVISED STUFF FOR SECURITY
	//////////////////////////////////////////////////////////////////

	/**
	 * An additional user login migration class
	 *
	 */
	public static interface UserLoginMigration {
		/**
		 * return a description of the service
		 * @return
		 */
		public String getServiceDescription();
		/**
		 * perform user migration
		 */
		public UserLoginMigrationStatus migrate(User userLoggingIn);
	}
	
	/**
	 * status
	 *
	 */
	public static enum UserLoginMigrationStatus {
		failed, userexists, migratedok
	};
	
	///////////////////////////////////////////////////////////////
	// RESOURCE and ACTION OBJECTS - high-level resource detail
	///////////////////////////////////////////////////////////////

	/**
	 * return a list of permitted actions for a security resource
	 * @param resourceName
	 * @return
	 */
	public RegisteredActionId[] getActionIdsForResource(String resourceName) {
		return userCache.getWriteActionIdsForResource(resourceName);
	}
	
	/**
	 * assert that the user has access for the specified action Id
	 * @param user
	 * @param actionId
	 * @throws Exception
	 */
	public void assertAction(User user, String actionId) throws Exception {
		// A null user or a null id returns without any check.
		if (user == null) return;
		if (actionId == null) return;
		// Every resource mapped to the action must be writable; one failure rejects it.
		// hasAccessToAction instead passes when any single resource is writable.
		String[] protectedResources = userCache.getWriteResourceIdsForAction(actionId);
		for (String resourceId : protectedResources) {
			if (!realm.getAuthorization().hasWriteAccess(user, resourceId)) {
				ThrowWimnetException.actionNotFound(actionId);
			}
		}
	}
	
	/**
	 * assert that the user has access for the specified screen Id
	 * @param user
	 * @param screenId
	 * @throws Exception
	 */
	public void assertScreen(User user, String screenId) throws Exception {
		if (user == null) return;
		if (screenId == null) return;
		// Screens need read access, not write, to every resource mapped to them.
		String[] protectedResources = userCache.getReadResourceIdsForScreen(screenId);
		for (String resourceId : protectedResources) {
			if (!realm.getAuthorization().hasReadAccess(user, resourceId)) {
				ThrowWimnetException.actionNotFound(screenId);
			}
		}
	}

	/**
	 * add the specified resource to an action
	 * @param actionOrScreen true for action, false for screen
	 * @param screenOrActionId
	 * @param resourceName
	 * @return
	 * @throws Exception if the resource does not exist 
	 */
	public boolean assignResourceToAction(boolean actionOrScreen, String screenOrActionId, String resourceName) throws Exception {
		// Only action ids are checked against the web flow service; screen ids are accepted as
		// given.
		if (actionOrScreen) {
			BIASAction action = service.getApplication().getServices().getWebFlowService().getBIASAction(screenOrActionId); 
			if (action == null) return false;
		}
		// Called only for its exception when the resource does not exist; the result is unused.
		realm.getElementManager().getResource(resourceName);
		RegisteredActionId newAction = actionOrScreen ? RegisteredActionId.newAction(screenOrActionId) : RegisteredActionId.newScreen(screenOrActionId);
		return userCache.assignResourceToAction(newAction, resourceName);
	}
	
	/**
	 * remove the action from the resource
	 * @param actionOrScreen
	 * @param screenOrActionId
	 * @param resourceName
	 * @return
	 * @throws Exception if the resource does not exist
	 */
	public boolean removeActionFromResource(boolean actionOrScreen, String screenOrActionId, String resourceName) throws Exception {
		if (actionOrScreen) {
			BIASAction action = service.getApplication().getServices().getWebFlowService().getBIASAction(screenOrActionId); 
			if (action == null) return false;
		}
		realm.getElementManager().getResource(resourceName);
		// Builds the same key as RegisteredActionId.newScreen by hand; both must use
		// SCREEN_PREFIX.
		if (!actionOrScreen) screenOrActionId = SCREEN_PREFIX + screenOrActionId;
		return userCache.removeResourceFromAction(screenOrActionId, resourceName);
	}

	
	
	//////////////////////////////////////////////////////////////////
	///// GENERAL USER MANAGEMENT
	//////////////////////////////////////////////////////////////////

	// add an active user, this does a lot of other stuff below that is abstracted if necessary
	//  - assigns user to manually specified group (group ID specified here)
	//  - runs through all features for security Ids
	public User addUser(String userName, String groupName, User registrar, BIASServletRequestWrapper otherAttributes, WimnetProgressMeter meter) throws Exception {
		Application application = service.getApplication();

		// add the user
		_addUser addUser = new _addUser();
		String userId = addUser.doProcess(application, otherAttributes.getBIASServletRequest());	
		
		// assign a user to a group
		application.getRealm().getElementManager().assignUserToGroup(registrar, userName, groupName);
		
		// active on add automatically
		User newUser = application.getRealm().getElementManager().getUser(userName);
		application.getServices().getRegistrationService().activate(newUser);

		// Loads the profile before UserPreferences is built on it; updateUserAttributes below
		// writes newUser's profile back under the numeric id returned by _addUser.
		application.getRealm().getElementManager().getUserAttributes(newUser);
		UserPreferences prefs = new UserPreferences(newUser);
		// An FHWA license selects USA units; any other license selects metric.
		prefs.setUnits(service.getLicense().hasFHWA() ? 
							UnitFormatter.Units.USA.getId() : 
							UnitFormatter.Units.METRIC.getId()
						);

		// update again - with unique id stuff
		application.getRealm().getElementManager().updateUserAttributes(registrar, Integer.parseInt(userId), newUser.getProfile());
		
		// run through all features for security options
		Iterator<ApplicationFeature> features = service.getFeatures().iterator();
		while (features.hasNext()) {
			ApplicationFeature af = features.next();
			// A failing feature is reported to the meter and the loop goes on, so one feature
			// cannot stop the user from being added.
			try {
				if (af.getSecurity() != null) {
					af.getSecurity().addUser(newUser);
				}
			} catch (Throwable ex) {
				meter.error(af.getExtensionName(), ex);
			}
		}
		return newUser;
	}
	
	/**
	 * set the active status of the user
	 * @param userName
	 * @param activeOrNot
	 * @throws Exception
	 */
	public void setUserActiveStatus(String userName, boolean activeOrNot) throws Exception {
		User user = this.getUser(userName);
		if (activeOrNot) {
			service.getApplication().getServices().getRegistrationService().activate(user);
		} else {
			service.getApplication().getServices().getRegistrationService().deactivate(user);
		}
	}

	
	/**
	 * add a resource - this adds one and returns the resource ID
	 * @param user
	 * @param resName
	 * @param desc
	 * @return
	 * @throws Exception
	 */
	public int addResource(User user, String resName, String desc) throws Exception {
		TrafficServerResourceType tsrt = TrafficServerResourceType.fromResourceName(resName);
		// specific type of resource
		if (tsrt == TrafficServerResourceType.stationGroup) {
			// Strips the three-character "sg_" prefix: "sg_north" looks up station group "north".
			// The desc argument is not used for station groups; the description comes from the
			// station group.
			SiteGroup sg = service.getPs().getPsSitegroup().getSiteGroup(resName.substring(3));
			return addSGResource(user, sg);
		}
		
		// allow descriptions to be automatic from definitions
		if (tsrt == TrafficServerResourceType.systemDefined) {
			TrafficServerSecuredResource tssr = TrafficServerSecuredResource.fromId(resName);
			// Replaces the caller's description with the predefined one when the id is known.
			if (tssr != null) desc = tssr.getDescription();
		}
		Resource res = new Resource();
		res.setName(resName);
		res.setDescription(desc);
		return realm.getElementManager().addResource(user, res);
	}
	public void deleteResource(User caller, String resourceName) throws Exception {
		realm.getElementManager().deleteResource(caller,  resourceName);
	}

	/**
	 * add a user group of a type - this auto-generates the unique group name
	 * @param caller
	 * @param type
	 * @param groupDesc
	 * @return
	 * @throws Exception
	 */
	public int addUserGroup(User caller, UserGroupType type, String groupDesc) throws Exception {
		if (type == UserGroupType.partnerorg) {
			// the partner organization must be defined
			CoBranding org = service.getPs().getPsOrganizations().getOrganizationFromName(groupDesc);
			if (org==null) ThrowWimnetException.securityException("Partner organization is not defined", groupDesc);
		}
		// Example: a unique id 1234567890 drops its first four characters, so a partnerorg group
		// is named "og567890".
		String groupName = type.startsWith + Long.toString(service.uniqueId()).substring(4);
		return addUserGroup(caller, groupName,groupDesc);
	}
		
	/**
	 * add a user group
	 */
	public int addUserGroup(User caller, String groupName, String groupDesc) throws Exception {
		Group group = new Group();
		group.setName(groupName);
		group.setDescription(groupDesc);
		return realm.getElementManager().addGroup(caller, group);
	}
	

	// assign a user to the first group whose description matches (ignoring case)
	// returns false if no such group exists
	public boolean addUserToUserGroupFromDesc(User caller, String userName, String userGroupDesc) throws Exception {
		GroupList groups = service.getApplication().getRealm().getElementManager().getGroups();
		for (int i=0; i<groups.size(); i++) {
			if (groups.get(i).getDescription().equalsIgnoreCase(userGroupDesc)) {
				this.addUserToUserGroup(caller, userName, groups.get(i).getName());
				return true;
			}
		}
		return false;
	}

	// assign a user to a group
	public void addUserToUserGroup(User caller, String userName, String groupName) throws Exception {
		// preconditions - a user can only belong to a single partner org
		Group targetAdd = realm.getElementManager().getGroup(groupName);
		// A user may belong to at most one partner organization group, so adding the same
		// organization twice is also rejected.
		if (UserGroupType.partnerorg.isType(targetAdd)) {
			GroupList user_existing_groups = realm.getElementManager().getGroupsForUser(userName);
			for (int i=0; i<user_existing_groups.size(); i++) {
				if (UserGroupType.partnerorg.isType(user_existing_groups.get(i))) {
					ThrowWimnetException.securityException("User already belongs to an organization", user_existing_groups.get(i).getDescription()); 
				}
			}
		}
		realm.getElementManager().assignUserToGroup(caller, userName, groupName);
	}
	
	/**
	 * change the description for a station group
	 * @param sg
	 * @return
	 */
	public boolean changeStationGroupDescription(SiteGroup sg, User user) {
		try {
			// Any failure, including a missing resource, gives false instead of an exception.
			Resource result = realm.getElementManager().getResource(sg.getResourcename());
			result.setDescription(sg.getDescription());
			realm.getElementManager().updateResource(user, result);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * add a site group (automatically adds resource)
	 */
	public int addSGResource(User caller, SiteGroup grp) throws Exception  {
		Resource res = new Resource();
		res.setName(grp.getResourcename());
		res.setDescription(grp.getDescription());
	   return realm.getElementManager().addResource(caller, res);
	}
	
	/**
	 * removes a resource, and removes any cache associations to actions
	 * @param resourceName
	 * @throws Exception
	 */
	public void removeResource(User user, String resourceName) throws Exception {
		// remove from the cache
		userCache.removeResource(resourceName);
		
		// now remove it
		realm.getElementManager().deleteResource(user, resourceName);
	}
	
	
	/**
	 * grant permissions for an entire user group
	 * @param caller
	 * @param resourceName
	 * @param userGroupDesc
	 * @param read
	 * @param write
	 * @throws Exception
	 */
	public void grant(User caller, String resourceName, String userGroupDesc, boolean read, boolean write) throws Exception {
		Group userGroup = null;
		GroupList groups = realm.getElementManager().getGroups();
		// The first group whose description matches, ignoring case, is used; if none matches the
		// method returns without granting anything.
		for (int i=0; i<groups.size(); i++) { if (groups.get(i).getDescription().equalsIgnoreCase(userGroupDesc)) {
			userGroup = groups.get(i);
			break;
		}}
		if (userGroup==null) return;

		Resource resource = realm.getElementManager().getResource(resourceName);
		// Both assignPermission calls always run, so a false read or write flag is written too,
		// not skipped.
		realm.getAuthorization().assignPermission(caller, resource, userGroup, true, read);		
		realm.getAuthorization().assignPermission(caller, resource, userGroup, false, write);		
	}

	/**
	 * grant permissions for an entire user group
	 * @param caller
	 * @param userGroupName
	 * @param resource
	 * @param read
	 * @param write
	 * @throws Exception
	 */
	public void grant(User caller, String userGroupName, TrafficServerSecuredResource resource, boolean read, boolean write) throws Exception {
		Group group = realm.getElementManager().getGroup(userGroupName);
		Resource r = realm.getElementManager().getResource(resource.getId());
		realm.getAuthorization().assignPermission(caller, r, group, true, read);
		realm.getAuthorization().assignPermission(caller, r, group, false, write);
	}
	
	/**
	 * locked data
	 * @param user
	 * @param yearToExamine
	 * @throws Exception
	 */
	public void assertLockedDataYear(User user, int yearToExamine) throws Exception {
		int lockedYear = service.getConfiguration().getProgramOptions().getLockedDataYear();
		// A locked year of 1900 or less disables locking.
		if (lockedYear <= 1900) return; // no locked data at all

		// now examine the year
		if (yearToExamine <= lockedYear) {
			ThrowWimnetException.dataYearIsLocked(lockedYear, yearToExamine);
		}
	}

	/**
	 * check for direct, java version of time
	 * @param user
	 * @param time
	 * @throws Exception
	 */
	public void assertLockedData(User user, long time) throws Exception {
		// The year is taken from the calendar TimeUtils.newCalendar builds, so a time near New
		// Year falls in whichever year that calendar's zone gives.
		GregorianCalendar gc = TimeUtils.newCalendar(time);
		int yearToExamine = gc.get(Calendar.YEAR);
		assertLockedDataYear(user, yearToExamine);
	}
	
	
	//////////////////////////////////////////////////////////////////
	///// SOLVEDEX LOGIN
	//////////////////////////////////////////////////////////////////

	/**
	 * user sign in services
	 */
	private SOLVEDEXUserSignin userSignin_gcDB;
	/**
	 * Field initializers run before the constructor body, so this stays true unless the
	 * constructor's switch sets it; the default case leaves it true with userSignin_gcDB null,
	 * giving plain BIAS login only.
	 */
	private boolean userSignin_allowTrafficServerDirect = true;

	
	/**
	 * assign a wellalin user to a "foreign" user
	 * @param userName
	 * @return
	 */
	public int assignWellalinUserToGCUser(String userName) throws Exception  {
		// Only the SOLVEDEX database sign-in supports linking; with no sign-in or the auth service
		// this returns 0 and does nothing.
		if (userSignin_gcDB==null) return 0;
		if (!(userSignin_gcDB instanceof SOLVEDEXUserDatabase)) return 0;
		SOLVEDEXUserDatabase db = (SOLVEDEXUserDatabase) userSignin_gcDB;
		User user = realm.getElementManager().getUser(userName);
		realm.getElementManager().getUserAttributes(user);
		return db.assignGCUserAsTrafficServer(user.getEmail(), user.getName());
	}
	
	/**
	 * remove a wellalin user from a "foreign" user
	 * @param userName
	 * @return
	 */
	public int removeWellalinUserFromGCUser(String userName) throws Exception  {
		if (userSignin_gcDB==null) return 0;
		if (!(userSignin_gcDB instanceof SOLVEDEXUserDatabase)) return 0;
		SOLVEDEXUserDatabase db = (SOLVEDEXUserDatabase) userSignin_gcDB;
		User user = realm.getElementManager().getUser(userName);
		return db.removeWellalinUserFromGCUser(user.getEmail(), user.getName());
	}
	
	/**
	 * login
	 * @param userName
	 * @param password
	 * @param s
	 * @return
	 * @throws Exception
	 */
	private User login(String userName, String password, String userIPAddress, String userAgent, boolean createIfNotFound, HttpSession s) throws Exception {
		BiasSession bs = null;
		// A name containing '@' goes to SOLVEDEX sign-in only when it is configured; a failed
		// SOLVEDEX login never falls back to direct login. With no SOLVEDEX configured, '@' names
		// use direct BIAS login.
		if (userSignin_gcDB != null && userName.indexOf('@') > -1) {
			bs = userSignin_gcDB.doLogonNormal(userName, password, userIPAddress, userAgent, service.getApplication(), s);
		} else if (userSignin_allowTrafficServerDirect) {
				_login biasLogin = new _login();
				// A null or empty password is replaced by a fixed non-empty string before the BIAS
				// logon.
				if ((password==null) || (password.length()==0)) password = "THIS_IS_WRONG";
				bs = biasLogin.doLogonNormal(userName, password, service.getApplication(), s);
		}
		// Reached with bs null when the name has no '@' and direct login is disabled
		// (auth2_no_ts), as well as when a logon returns no session.
		if (bs==null)  {
			ThrowWimnetException.securityException("You must login with a SOLVEDEX account", userName); 
		}

		// check active
		User result = bs.getUser();
		if (!result.isActive()) {
			ThrowWimnetException.securityException(LanguageLabel.getMessage(2164, result), userName);
		}
		// put the login password in the list for the user
		result.getProfile().put("_password", password);
		
		// optional migration of the user logging in
		if (userMigration != null) {
			UserLoginMigrationStatus migrateResult = userMigration.migrate(result);
			// Only migratedok is counted; failed and userexists leave the counter unchanged.
			if (migrateResult == UserLoginMigrationStatus.migratedok) numberOfUsersMigrated++;
		}
		return result;	
	}
	private int numberOfUsersMigrated = 0;
	public int getNumberOfUsersMigrated() { return this.numberOfUsersMigrated; }
	
	
	/**
	 * a normal username and password login
	 * @param userName
	 * @param password
	 * @param userIPAddress
	 * @param s
	 * @return
	 * @throws Exception
	 */
	public User login(String userName, String password, String userIPAddress, HttpSession s) throws Exception {
		User user = login(userName, password, userIPAddress, "trafficserver/176900", this.supportsUserDataEditing(), s);
		// Drops any cached menu for this user so one built under earlier permissions is not
		// reused.
		service.getReporter().getCache().deleteMenu(user.getName());
		return user;
	}

	/**
	 * a login from SOLVEDEX user details without a password, null if no active user
	 * @param emailAnyCase
	 * @param gcUserID
	 * @param gcOrgID
	 * @param s
	 * @return
	 * @throws Exception
	 */
	public User forceLoginV10(String emailAnyCase, long gcUserID, long gcOrgID, HttpSession s) throws Exception {
		SOLVEDEXUserAuthService auth = new SOLVEDEXUserAuthService();
		BiasSession bs = auth.getBiasSession(emailAnyCase, null, gcUserID, gcOrgID, service.getApplication(), s);
		// Returns null instead of throwing when no session, no user or an inactive user results.
		if (bs==null) return null;
		if (bs.getUser() == null) return null;
		if (!bs.getUser().isActive()) return null;
		
        service.getReporter().getCache().deleteMenu(bs.getUser().getName());
		
		return bs.getUser();
	}

	
	/**
	 * a guest login - this is for the pre login session - used by countmap
	 * @param session
	 * @param userIPAddress
	 * @param ignoreExistingSession
	 * @return
	 * @throws Exception
	 */
	public User forceGuestLogin(HttpSession session, String userIPAddress, boolean ignoreExistingSession) throws Exception {
		if (!ignoreExistingSession) {
			// An existing BIAS session is reused as is, so this returns whatever user is already
			// logged in, not necessarily the guest account.
			BiasSession bs = (BiasSession) session.getAttribute("BIAS_SESSION");
			if (bs!=null) return bs.getUser();
		}
		String userName = service.getConfiguration().getCountDatabaseMapUsername();
		String password = service.getConfiguration().getCountDatabaseMapPassword();
		return login(userName, password, userIPAddress, session);
	}
	
	/**
	 * impersonate a user
	 * @param userName
	 * @throws Exception
	 */
	public BiasSession impersonate(HttpSession currentsession, String userName) throws Exception {
		// Order: feature flag, then caller must be admin, then target must be active; each failure
		// stops before any session is created.
		if (!supportsImpersonation()) ThrowWimnetException.securityException("Service does not support impersonation", userName);
		
		// impersonate a different user  - we can only allow users in the "Admin" group to impersonate a user
		BiasSession currentUserSession = (BiasSession) currentsession.getAttribute("BIAS_SESSION");
		assertCanImpersonateUser(currentUserSession.getUser());

		User usr = this.realm.getElementManager().getUser(userName);
		if (!usr.isActive()) ThrowWimnetException.securityException("Account not active", usr.getName());
		
		// get the groups for the user
		usr.getGroups().add(this.realm.getElementManager().getGroupsForUser(usr.getName()));
		realm.getElementManager().getUserAttributes(usr);				
		String password = this.realm.getElementManager().getPassword(usr.getName());
		usr.getProfile().put("_password", password);
		BiasSession session = UserManager.createSession(usr, service.getApplication(), currentsession, false);
		service.getReporter().getCache().deleteMenu(usr.getName());
		return session;
	}
	

	
	
	
	/**
	 * get any admin group
	 * @return
	 */
	public String getAdminGroupName() { return service.getAdminGroup().getName(); }
	
	/**
	 * throws a security exception unless the user can impersonate
	 * @param user
	 */
	public void assertCanImpersonateUser(User user) throws Exception {
		String adminGroupName = getAdminGroupName();
		// Reads the caller's groups fresh from the realm instead of the groups attached to the
		// User, so it works on a session user without attached groups.
		Group ag = this.realm.getElementManager().getGroupsForUser(user.getName()).get(adminGroupName); 
		if (ag==null) ThrowWimnetException.securityException("Only users in the following group can perform this operation", adminGroupName);
		return;
	}
	
	
  public void logout(HttpServletRequest r) {
    try {
        User user = WimnetWebHelper.getUser(r);
        if (user != null) { 
        	// Failure to clear private station groups is ignored so the report cache cleanup and
        	// session kill still run.
        	try {
        		PrivateStationGroupManager pgm = new PrivateStationGroupManager(user, service);
        		pgm.clearAll();
        	} catch (Exception sgex) {}
        	
        	// clean the report caches
        	service.getReporter().getCache().cleanup(user.getName()); 
        }
        // The session is killed even when no user is found on the request.
        UserManager.killSession(WimnetWebHelper.getRequest(r).getBIASServletRequest());
    } catch (Exception err) { }	  
  }
	

	///////////////////////////////////////////////////////////////
	// permissions 
	///////////////////////////////////////////////////////////////

	/**
	 * return true if this group has access
	 * @param r
	 * @return
	 */
	public boolean hasReadAccess(Group group, Resource r) throws Exception {
		return this.realm.getAuthorization().hasReadAccess(group, r);
	}

	/**
	 * return true if this group has access
	 * @param r
	 * @return
	 */
	public boolean hasWriteAccess(Group group, Resource r) throws Exception {
		return this.realm.getAuthorization().hasWriteAccess(group, r);
	}
	
	/**
	 * return true if the user has access
	 * @param user
	 * @return
	 */
	public boolean hasReadAccess(User user, TrafficServerSecuredResource res) throws Exception {
		return realm.getAuthorization().hasReadAccess(user, res.getId());
	}


	/**
	 * return true if the user has access
	 * @param user
	 * @return
	 */
	public boolean hasWriteAccess(User user, TrafficServerSecuredResource res) throws Exception {
		return realm.getAuthorization().hasWriteAccess(user, res.getId());
	}

	/**
	 * return true if connapi is open access
	 * @return
	 */
	public boolean hasOpenAccessToConnapi() {
		return service.getConfiguration().getProgramOptions().getOpenConnapi();
	}
	
	/**
	 * return the user for the connapi
	 * @return
	 */
	public User getOpenAccessToConnapiUser() {
		String userName = service.getConfiguration().getCountDatabaseMapUsername();
		return new User(userName);
	}
	 
	
	/**
	 * return TRUE if the datasource is accessible to the specified user
	 * This checks for the following:
	 * (i) super user OK to see everything
	 * (ii) empty owning group => everyone can see
	 * (iii) owning group is a group that the user belongs to
	 * @param dsp
	 * @param user
	 * @return
	 */
	public boolean hasAccessToDatasource(DataSourceProperties dsp, User user) {
		if (isAdmin(user)) return true;
		// A null owner group is treated like an empty one, so the data source is visible to
		// everyone.
		String ownerGroup = (dsp.getOwnerGroup()==null) ? "" : dsp.getOwnerGroup();
		if (ownerGroup.length() == 0) return true;

		// Membership is checked by group name against the groups attached to the user.
		return (user.getGroups().get(ownerGroup) != null);
	}

	/**
	 * assert access
	 * @param user
	 * @param readOrWrite
	 * @param res
	 * @throws Exception
	 */
	public void assertAccess(User user, boolean readOrWrite, TrafficServerSecuredResource res) throws Exception {
		if (readOrWrite) {
			if (!hasReadAccess(user, res)) ThrowWimnetException.securityException("Cannot read resource", res.getDescription()); 			
		} else {
			if (!hasWriteAccess(user, res)) ThrowWimnetException.securityException("Cannot write resource", res.getDescription());
		}
	
	}
	
	/**
	 * return access
	 * @param user
	 * @param actionId
	 * @return
	 */
	public boolean hasAccessToAction(User user, String actionId) throws Exception { 
		// An action with no mapped resources is open to every user; otherwise write access to any
		// one mapped resource suffices.
		String[] resources  = userCache.getWriteResourceIdsForAction(actionId);
		if (resources.length==0) return true;
		for (String res : resources) {
			if (realm.getAuthorization().hasWriteAccess(user, res)) return true;
		}
		return false;
	}

	///////////////////////////////////////////////////////////////
	// user group TYPES  
	///////////////////////////////////////////////////////////////

	
	/**
	 * the different types of user groups
	 *
	 */
	public static enum UserGroupType implements NameDescriptionInterface {
		/**
		 * Matches any name not starting with "ug" or "og"; the "aa" prefix is never checked. Being
		 * first in values(), it takes every such group in fromUserGroup.
		 */
		system(false, "aa", "System defined") { public boolean isType(Group ug) { 
			if (ug.getName().startsWith(UserGroupType.otheruser.startsWith)) return false;
			if (ug.getName().startsWith(UserGroupType.partnerorg.startsWith)) return false;
			return true; 
		}},
		/**
		 * A "ug" group is regional only if its description, lowercased, contains REGION_NAME; a
		 * group made by addUserGroup(region, ...) with a description lacking "region" is later
		 * classified as otheruser.
		 */
		region(true, "ug", "Regional group") { public boolean isType(Group ug) { return (ug.getName().startsWith(this.startsWith)) && (ug.getDescription().toLowerCase().contains(REGION_NAME)); }},
		partnerorg(true, "og", "Partner organization") { public boolean isType(Group ug) { return ug.getName().startsWith(this.startsWith); }},
		/**
		 * Shares the "ug" prefix with region, so fromUserGroup must keep region ahead of this
		 * constant; otherwise every "ug" group would come back as otheruser.
		 */
		otheruser(true, "ug", "Other group") { public boolean isType(Group ug) { return ug.getName().startsWith(this.startsWith); }};

		public static String REGION_NAME = "region";
		
		public final String startsWith;	
		public final boolean isUserDefined;
		
		private final String desc;
		private UserGroupType(boolean userDefined, String startsWith, String desc) { this.isUserDefined = userDefined; this.startsWith = startsWith; this.desc = desc; }
		public abstract boolean isType(Group ug); 
		
		/**
		 * return the type of a user group, null if none matches
		 * @param ug
		 * @return
		 */
		public static UserGroupType fromUserGroup(Group ug) {
			// Returns the first type in declaration order whose isType matches, so constant order
			// decides ties.
			for (UserGroupType result : UserGroupType.values()) {
				if (result.isType(ug)) return result;
			}
			return null;
		}

		@Override
		public String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return this.desc;
		}

	}
	
	///////////////////////////////////////////////////////////////
	// user group LISTS  
	///////////////////////////////////////////////////////////////

	/**
	 * return a user group from its name
	 * @param userGroupname
	 * @return
	 */
	public Group getUserGroup(String userGroupname) throws Exception {
		return realm.getElementManager().getGroup(userGroupname);
	}
	
	/**
	 * get a list of the user groups of this user - all groups if admin and addAllIfAdmin is set
	 * @param user
	 * @return
	 */
	public GroupList getUserGroupsForUser(User user, boolean addAllIfAdmin) throws Exception {
		// Admins get every group only when addAllIfAdmin is set; otherwise only their own groups.
		if (addAllIfAdmin && isAdmin(user)) return realm.getElementManager().getGroups();
		return realm.getElementManager().getGroupsForUser(user.getName());
	}
	
	/**
	 * get the user groups of a type - all if null
	 * @param ugt
	 * @return
	 * @throws Exception
	 */
	public GroupList getAllUserGroups(UserGroupType ugt) throws Exception {
		GroupList groups = realm.getElementManager().getGroups();
		// A null type returns every group unfiltered.
		if (ugt == null) return groups;
		GroupList result = new GroupList();
		for (int i=0; i<groups.size(); i++) { if (ugt.isType(groups.get(i))) result.add(groups.get(i)); }
		return result;
	}
	
	
	///////////////////////////////////////////////////////////////
	// user LISTS  
	///////////////////////////////////////////////////////////////

	/**
	 * return the field team-user
	 * @return
	 */
	public UserList getFieldTeamUsers() throws Exception {
		String userGroupname = null; 
		String fieldTeamGroupname = service.getConfiguration().getProgramOptions().getFieldTeamGroupname(); 
		// If the option is unset or the group is not found, userGroupname stays null and getUsers
		// returns every user.
		if (fieldTeamGroupname != null) {
			Group grp = realm.getElementManager().getGroup(fieldTeamGroupname);
			if (grp != null) userGroupname = grp.getName();
		}
		return this.getUsers(userGroupname, true, false);
	}
	
	/**
	 * return the field team-user with a GCID
	 * @return
	 */
	public UserList getFieldTeamUsersWithGCID() throws Exception {
		UserList ftusers = getFieldTeamUsers();
		UserList result = new UserList();
		for (User u : ftusers) {
			UserPreferences up = new UserPreferences(u);
			// Keeps only field team users with a positive GCID.
			if (up.getGCID() > 0L) result.add(u);
		}
		return result;
	}

	
	/**
	 * get a list of users
	 * @param userGroup null to get all
	 * @param groupNameIsID_or_Description true if userGroup is the group name, false if it is the description
	 * @return
	 * @throws Exception
	 */
	public UserList getUsers(String userGroup, boolean groupNameIsID_or_Description, boolean attachGroups) throws Exception {
		UserList users = null;
		if (userGroup != null) {
			if (!groupNameIsID_or_Description) {
				GroupList allGroups = realm.getElementManager().getGroups();
				Iterator<?> iterator = allGroups.iterator();
				while (iterator.hasNext()) {
					Group grp = (Group) iterator.next();
					// Groups without a description are skipped.
					if (grp.getDescription() == null) continue;
					// Matches the description exactly and case-sensitively, unlike grant and
					// addUserToUserGroupFromDesc, which ignore case. If no description matches,
					// users stays null.
					if (grp.getDescription().equals(userGroup)) {
						users = realm.getElementManager().getUsersForGroup(grp.getName(), true);
						break;
					}
				}
			} else {
				users = realm.getElementManager().getUsersForGroup(userGroup, true);
			}
		} else {
			users  = realm.getElementManager().getUsers(true);
		}
		if (attachGroups) for (int i=0; i<users.size(); i++) {
			GroupList grps = getUserGroupsForUser(users.get(i), false);
			users.get(i).getGroups().add(grps);
		}
		return users;
	}
	
	/**
	 * get a user with its attributes and groups
	 * @param userName
	 * @throws Exception
	 */
	public User getUser(String userName) throws Exception {
		User result =  realm.getElementManager().getUser(userName);
		realm.getElementManager().getUserAttributes(result);
		GroupList ugs = getUserGroupsForUser(result, false);
		result.getGroups().add(ugs);
		return result;
	}
	
	/**
	 * get the user from the GCID
	 * @param gcID
	 * @throws Exception
	 */
	public User getUserFromGCID(long gcID) throws Exception {
		UserList allusers = realm.getElementManager().getUsers(true);
		for (User u : allusers) {
			UserPreferences up = new UserPreferences(u);
			if (up.getGCID() == gcID) return u;
		}
		return null;
	}

	/**
	 * return TRUE if user is admin
	 * @param user
	 * @return
	 */
	public boolean isAdmin(User user) {
		// Relies on groups already attached to the user (as getUser and getUsers with attachGroups
		// do); a User loaded straight from the realm without groups is never admin here.
		return (user.getGroups().get(getAdminGroupName()) != null);
	}
	
	/**
	 * get the datasources from a group
	 * @param group
	 * @return
	 * @throws Exception
	 */
	public List<DataSource> getDatasourcesForGroup(Group group) throws Exception {
		Iterator<String> it = service.getDataloader().getDataSourceNames();
		ArrayList<DataSource> result = new ArrayList<DataSource>();
		while(it.hasNext()) {
			DataSource ds = service.getDataloader().getDataSource(it.next());
			if (group.getName().equals(ds.getProps().getOwnerGroup())) result.add(ds);
		}
		// Only data sources whose owner group equals the group name exactly are kept, then sorted
		// by year.
		service.getDataloader().sortByYear(result);
		return result;
	}
	
	//////////////////////////////////////////////////////
	///// SUPPORTING
	/////////////////////////////////////////////////////
	
	/**
	 * automatically cached resource Ids
	 *
	 */
	public static class RegisteredActionId {
		
		// id to a BIAS action or a screen
		private final String Id;
		
		private RegisteredActionId(String id) {
			this.Id = id; 
		}
		
		/**
		 * returns a registered id for an action
		 * @param actionId
		 * @return
		 */
		public static RegisteredActionId newAction(String actionId) {
			return new RegisteredActionId(actionId);
		}
		
		/**
		 * returns a registered id for a screen
		 * @param screenId
		 * @return
		 */
		public static RegisteredActionId newScreen(String screenId) {
			return new RegisteredActionId(SCREEN_PREFIX + screenId);
		}
		
		/**
		 * return true if an ACTION
		 * @return
		 */
		public boolean isActionOrScreen() {
			// True means an action. An action id that itself starts with "screen_" is treated as a
			// screen.
			return (!Id.startsWith(SCREEN_PREFIX));
		}

		@Override
		public String toString() { return Id; }
		
		public String getId() { return Id;}
		
		public String getActionId() {
			// Example: "screen_report" gives "report"; "saveReport" is returned unchanged.
			return isActionOrScreen() ? Id : Id.substring(SCREEN_PREFIX.length());
		}
		
		
	}


}
