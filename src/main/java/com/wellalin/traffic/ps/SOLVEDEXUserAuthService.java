package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.app.BIASConfiguration;
import bias.jsp.BiasSession;
import bias.jsp.UserManager;
import bias.security.User;

import com.wellalin.traffic.UserPreferences;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 * Retrieve user rights from a SOLVEDEX authentication service.
 * The user and rights come back in a Java Realm Principal object.
 *
 */
public class SOLVEDEXUserAuthService implements SOLVEDEXUserSignin
{
	/**
	 * This may only be performed after WimnetServiceImpl has started up, because
	 * it needs to use the Wellalin system databases.
	 */
	@Override public BiasSession doLogonNormal(String emailAnyCase, String rawPassword, String userIPAddress, String userAgent, Application app, HttpSession s) throws Exception
	{
		// The cast holds because authenticate always returns the result of
		// convertToPrincipalProperties.
		SOLVEDEXAuthRealmUser p = (SOLVEDEXAuthRealmUser) authenticate(emailAnyCase, rawPassword, userIPAddress, userAgent);

		//  Retrieve the corresponding TrafficServer User ID for this authenticated user
		GCSocialRole taID = p.getSocialRole("ta");
		// A user without a "ta" social role gets null here, which skips the ID fallback in
		// getBiasSession.
		String trafficserverUserID = (taID != null) ? taID.userID : null;

		return getBiasSession(p.getName(), trafficserverUserID, p.getUserID(), p.getOrgID(), app, s);
	}
	
	public BiasSession getBiasSession(String email, String trafficserverUserID, long gcUserID, long gcOrgID, Application app, HttpSession s) throws Exception
	{
		User userInWellalinDB = null;
		try
		{
			//  Look the user up by email first, falling back to the TrafficServer user ID
			userInWellalinDB = app.getRealm().getAuthentication().authenticateBy("email", email);
		}
		catch (Exception ex)
		{
			// This runs only when the email lookup throws. If the TrafficServer ID lookup also
			// gives null, the original exception is rethrown.
			if (trafficserverUserID != null)
				userInWellalinDB = app.getRealm().getElementManager().getUser(trafficserverUserID);
			if (userInWellalinDB == null)
				throw ex;
		}

		// Set the SOLVEDEX org ID on the user
		userInWellalinDB.setGCOrgID(gcOrgID);

		//  Get the users preference attributes from the Wellalin DB/Registry
		app.getRealm().getElementManager().getUserAttributes(userInWellalinDB);
		
		// Save SolveDex UserID
		UserPreferences prefs = new UserPreferences(userInWellalinDB);
		prefs.setGCID(gcUserID);
		
		// Writes the user's attributes back after the SOLVEDEX user id was set through its
		// preferences.
		app.getRealm().getElementManager().updateUserAttributes(userInWellalinDB, userInWellalinDB.getId(), userInWellalinDB.getProfile());
		
		//  Add the user's group memberships before creating the session
		userInWellalinDB.getGroups().add(app.getRealm().getElementManager().getGroupsForUser(userInWellalinDB.getName()));

		return UserManager.createSession(userInWellalinDB, app, s, true);
	}

	/**
	 * URL of login endpoint to call: the setting solvedex.auth.url, else the SOLVEDEX service's.
	 */
	public String SERVICE_ENDPOINT = BIASConfiguration.getProperty("solvedex.auth.url", "https://auth-service.example/auth2/signin");
	
	/**
	 * Application ID
	 */
	public String appID = "trafficserver";

	/**
	 * Authenticate against SOLVEDEX users.
	 * @param username email
	 * @param credentials raw password
	 * @return the authenticated user with its org, user, app, project and social roles
	 * @throws Exception
	 */
	public Principal authenticate(String username, String credentials, String userIPAddress, String userAgent) throws Exception
	{
		//  Call GC Auth login API
		URL url = new URL(SERVICE_ENDPOINT);
		URLConnection con = url.openConnection();
		HttpURLConnection http = (HttpURLConnection)con;
		Map<String,Object> arguments = new HashMap<>();
		arguments.put("_username", username);
		arguments.put("_password", credentials);
		if (appID != null)
			arguments.put("appid", appID);
		if (userIPAddress != null)
		{
			arguments.put("ipaddress", userIPAddress);
			http.setRequestProperty("X-FORWARDED-FOR", userIPAddress);
		}
		arguments.put("f", "properties"); //Force response to be in properties rather than json
		if (userAgent != null)
			http.setRequestProperty("User-Agent", userAgent);
		AuthConnectionUtils.post(http, arguments);
		// Any status other than 200 throws with that code, and the body is not read.
		if (http.getResponseCode() == 200)
		{
			return convertToPrincipalProperties(username, http.getInputStream());
		}
		else
		{
			throw new Exception("GC Auth endpoint returned HTTP code " + http.getResponseCode());
		}
	}
	
	//  Use Properties groupings to generate the Roles array for the SolveDex auth realm
	private SOLVEDEXAuthRealmUser convertToPrincipalProperties(String email, InputStream inStream) throws Exception
	{
		Properties props = new Properties();
		props.load(inStream);
		// An empty body counts as bad credentials. Otherwise result must equal "ok", and any other
		// value, null included, becomes the exception message.
		if (props.size() == 0)
			throw new GeneralSecurityException("Invalid credentials");

		String result = props.getProperty("result");
		final String OK = "ok";
		if (!OK.equals(result))
			throw new GeneralSecurityException(result);

		//  Custom realm user object
		long userID = Long.parseLong(props.getProperty("userid"));
		long orgID = Long.parseLong(props.getProperty("orgid"));
		SOLVEDEXAuthRealmRoles roles = new SOLVEDEXAuthRealmRoles(orgID, userID);
		
		Enumeration<?> names = props.propertyNames();
		while (names.hasMoreElements())
		{
			String key = (String) names.nextElement();
			// Keys take the form app.<appID>=role, project.<projectID>=<int roleID> or
			// social.<network>=<name>, and all others are ignored. For example, "project.42=3"
			// gives project 42 with role 3.
			if (key.startsWith("app."))
			{
				// This local appID shadows the field of the same name.
				String appID = key.substring(4);
				String role = props.getProperty(key);
				roles.addAppRole(appID, role);
			}
			else if (key.startsWith("project."))
			{
				String projectID = key.substring(8);
				String roleID = props.getProperty(key);
				roles.addProjectRole(Long.parseLong(projectID), Integer.parseInt(roleID));
			}
			else if (key.startsWith("social."))
			{
				String socialNetwork = key.substring(7);
				String socialName = props.getProperty(key);
				roles.addSocialRole(socialNetwork, socialName);
			}
		}
		SOLVEDEXAuthRealmUser user = new SOLVEDEXAuthRealmUser(email, roles);
		user.fullName = props.getProperty("fullname");
		return user;
	}
	
	public static class AuthConnectionUtils
	{
		/**
		 * Post form arguments to an authentication endpoint
		 * @param http The connection to post to
		 * @param arguments Post arguments
		 * @throws Exception
		 */
		public static void post(HttpURLConnection http, Map<String,Object> arguments) throws Exception
		{
			ArrayList<String> cookies = new ArrayList<String>();
			post(http, arguments, cookies);
		}
		
		/**
		 * output_cookies is not filled here.
		 */
		public static void post(HttpURLConnection http, Map<String,Object> arguments, List<String> output_cookies) throws Exception
		{
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setDoInput(true);

			// Arguments are joined in HashMap iteration order. A null value is sent as "key=" with
			// nothing after it. For example, "_username" = "a b" becomes "_username=a+b".
			StringBuilder sj = new StringBuilder();
			int i = 0;
			for (Map.Entry<String,Object> entry : arguments.entrySet())
			{
				if (i > 0)
					sj.append('&');
				i++;
				sj.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sj.append('=');
				if (entry.getValue() != null)
					sj.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			}
			byte[] out = sj.toString().getBytes(StandardCharsets.UTF_8);

			// Fixed-length mode needs the exact byte count, so the body is encoded before connect.
			http.setFixedLengthStreamingMode(out.length);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			http.connect();

			OutputStream os = http.getOutputStream();
			try
			{
				os.write(out);
			}
			finally
			{
				os.close();
			}
		}

		public static String inputToString(HttpURLConnection http) throws IOException
		{
			InputStream is = http.getInputStream();
			try
			{
				Scanner s = new Scanner(is);
				// The "\\A" delimiter makes the whole stream one token. An empty stream gives "".
				s.useDelimiter("\\A");
				String result = s.hasNext() ? s.next() : "";
				return result;
			}
			finally
			{
				is.close();
			}
		}
	}

	/**
	 * We use our own user object in order to include project and app roles.
	 */
	public static class SOLVEDEXAuthRealmUser implements Principal
	{
		private static final long serialVersionUID = 1L;

		public SOLVEDEXAuthRealmUser()
		{
			// Gives a null email, with org and user 0.
			this(null, new SOLVEDEXAuthRealmRoles());
		}

		/**
		 * Create a user with role data
		 * @param email user email
		 * @param roles org, user, project, application and social roles
		 */
		public SOLVEDEXAuthRealmUser(String email, SOLVEDEXAuthRealmRoles roles)
		{
			this.email = email;
			this.gcroles = roles;
		}

		private SOLVEDEXAuthRealmRoles gcroles;
		private final String email;
		public String fullName;

		public long getUserID() { return gcroles.getUserID(); }

		public long getOrgID() { return gcroles.getOrgID(); }

		public Iterable<GCProjectRole> getProjectRoles() { return gcroles.getProjectRoles(); }

		public GCProjectRole getProjectRole(long projectID) { return gcroles.getProjectRole(projectID); }

		public Iterable<GCAppRole> getAppRoles() { return gcroles.getAppRoles();}

		/**
		 * App roles are a list that can hold duplicates, so the first match wins.
		 */
		public GCAppRole getAppRole(String appID)
		{
			for (GCAppRole role : gcroles.getAppRoles())
			{
				if (role.getAppID().equals(appID))
					return role;
			}
			return null;
		}

		public Iterable<GCSocialRole> getSocialRoles() { return gcroles.getSocialRoles(); }

		public GCSocialRole getSocialRole(String netID)
		{
			for (GCSocialRole role : gcroles.getSocialRoles())
			{
				if (role.nameOfNetwork.equals(netID))
					return role;
			}
			return null;
		}

		@Override public String getName()
		{
			return this.email;
		}
	}

	/**
	 * Role data for a particular user - also from SOLVEDEX authentication service
	 */
	public static class SOLVEDEXAuthRealmRoles implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private long orgID;
		private long userID;
		private ArrayList<GCAppRole> apps = new ArrayList<GCAppRole>();
		private HashMap<Long, GCProjectRole> projects = new HashMap<Long, GCProjectRole>();
		private HashMap<String, GCSocialRole> socials = new HashMap<String, GCSocialRole>();

		public SOLVEDEXAuthRealmRoles()
		{
			this(0, 0);
		}

		/**
		 * Construct empty roles for an organization and user
		 * @param orgid
		 * @param userid
		 */
		public SOLVEDEXAuthRealmRoles(long orgid, long userid)
		{
			this.orgID = orgid;
			this.userID = userid;
		}

		/**
		 * Construct roles by parsing the format produced by asArray
		 * @param roles
		 */
		public SOLVEDEXAuthRealmRoles(String[] roles)
		{
			//Parse roles
			for (String role : roles)
			{
				// Prefix order matters: org_, user_, project_ and social_ are tested before the
				// generic app form, so they are never read as app ids.
				int pos = role.indexOf('_');
				if (role.startsWith("org_"))
				{
					this.orgID = Long.parseLong(role.substring(4));
				}
				else if (role.startsWith("user_"))
				{
					this.userID = Long.parseLong(role.substring(5));
				}
				else if (role.startsWith("project_"))
				{
					// Searching from index 9 requires a project id of at least one character.
					// Without a second underscore the entry is dropped. For example,
					// "project_42_3" gives project 42 with role 3.
					int pos2 = role.indexOf('_', 9);
					if (pos2 > 0)
					{
						String projectID = role.substring(8, pos2);
						String roleID = role.substring(pos2 + 1);
						GCProjectRole p = new GCProjectRole(Long.parseLong(projectID));
						p.roleID = Integer.parseInt(roleID);
						projects.put(p.projectID, p);
					}
				}
				else if (role.startsWith("social_"))
				{
					// social roles are skipped
				}
				else if (pos > 1)
				{
					GCAppRole p = new GCAppRole(role.substring(0, pos));
					p.role = role.substring(pos + 1);
					apps.add(p);
				}
			}
		}

		public long getOrgID() { return this.orgID; }

		public long getUserID(){ return this.userID; }

		/**
		 * Get an array of roles in properties format, e,g. org_1556, user_123432, abc_support
		 * for a user in org 1556 who can do support for app ABC
		 * @return
		 */
		public List<String> asArray()
		{
			// Order is app, project and social roles, then org and user last.
			ArrayList<String> result = new ArrayList<String>();
			for (GCAppRole r : apps)
				result.add(r.toString());
			for (GCProjectRole p : projects.values())
				result.add(p.toString());
			for (GCSocialRole p : socials.values())
				result.add(p.toString());

			result.add("org_" + this.orgID);
			result.add("user_" + this.userID);

			return result;
		}

		public GCAppRole addAppRole(String appID, String role)
		{
			GCAppRole result = new GCAppRole(appID);
			result.role = role;
			// Appends, so the same app can appear twice.
			apps.add(result);
			return result;
		}
		public Iterable<GCAppRole> getAppRoles()
		{
			return apps;
		}
		public Iterable<GCProjectRole> getProjectRoles()
		{
			return projects.values();
		}
		public GCProjectRole addProjectRole(long projectID, int roleID)
		{
			GCProjectRole result = new GCProjectRole(projectID);
			result.roleID = roleID;
			// Keyed by project id, so adding the same project again replaces its role. Social
			// roles likewise keep one per network.
			projects.put(projectID, result);
			return result;
		}
		public GCProjectRole getProjectRole(long projectID)
		{
			return projects.get(projectID);
		}

		public GCSocialRole addSocialRole(String nameOfNetwork, String userID)
		{
			GCSocialRole result = new GCSocialRole();
			result.nameOfNetwork = nameOfNetwork;
			result.userID = userID;
			socials.put(nameOfNetwork, result);
			return result;
		}
		public Iterable<GCSocialRole> getSocialRoles()
		{
			return socials.values();
		}
		public GCSocialRole getSocialRole(String nameOfSocial)
		{
			return socials.get(nameOfSocial);
		}
	}

	public static class GCAppRole implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String id;
		public String role;

		public GCAppRole()
		{
		}
		private GCAppRole(String appID)
		{
			this.id = appID;
		}

		public String getAppID()
		{
			return this.id;
		}

		@Override public String toString()
		{
			//appID_role
			return this.id + "_" + this.role;
		}
	}

	public static class GCProjectRole implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public long projectID;
		public int roleID;

		public GCProjectRole()
		{
		}
		private GCProjectRole(long pID)
		{
			this.projectID = pID;
		}

		public long getProjectID()
		{
			return this.projectID;
		}

		@Override public String toString()
		{
			//project_projectID_roleID
			return "project_" + this.projectID + "_" + this.roleID;
		}
	}
	public static class GCSocialRole implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String nameOfNetwork;
		public String userID;

		@Override public String toString()
		{
			return "social_" + this.nameOfNetwork + "_" + this.userID;
		}
	}
}
