package solvedex.domod;

/**
 * An app that can be used in a project.
 *
 */
public class GCProjectApp extends GCObject
{
	public boolean internalOrExternalApp;
	public String icon;
	public String name;
	public String description;
	public String urlsignin;
	public String landingpage;
	
	public GCProjectApp(long appid)
	{
		this.uniqueID = appid;
	}
	
	public long getAppID() { return uniqueID; }
	
	public final GCProjectAppRequires requires = new GCProjectAppRequires();
	public final GCProjectAppCosts costs = new GCProjectAppCosts();
	
	
	/**
	 * Permission is valid if one the following is true:
	 * Permission is not required
	 * Permission is required, and the userRole has the required permission.
	 * Permission is required, but no role is specified: assume false.
	 * @param userRole
	 * @return whether the role may use this app
	 */
	public boolean permitted(ProjectUserRole userRole) {
		if (requires.permission == null) {
			return true;
		}
		if (userRole == null) {
			return false;
		}
		return userRole.can(requires.permission);
	}
	
	public long getOwnerOrgID() { return ownerID; }
	public void setOwnerOrgID(long value) { this.ownerID = value; }

	public class GCProjectAppRequires
	{
		public ProjectPermission permission = null;
		public boolean videodata = false;
	}
	
	public class GCProjectAppCosts
	{
		public double dollarsPerClick = 0.0;
		public double dollarsPerRawfile = 0.0;
		public double dollarsPerDownload = 0.0;
	}
}
