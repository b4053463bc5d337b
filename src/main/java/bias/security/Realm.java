package bias.security;

import com.caldelin.bias.impl.SQL;

/**
 * The security database of an application: users, groups, resources and the permissions of
 * groups on resources. It is kept in the tables of the "logonservice" data source, which are
 * created when the realm starts.
 */
public class Realm {
	/** the data source alias of the realm's tables */
	public static final String DATASOURCE = "logonservice";

	private final String name;
	private final ElementManager elementManager;
	private final Authorization authorization;
	private final Authentication authentication;

	/**
	 * Opens the realm and makes sure its admin user and admin group exist.
	 *
	 * @param name the realm's name, the name of its application
	 * @param adminUser name of the user that administers the realm
	 * @param adminGroup name of the group of administrators
	 * @param adminPassword initial password of the admin user when the realm creates it
	 */
	public Realm(String name, String adminUser, String adminGroup, String adminPassword) throws Exception {
		this.name = name;
		// The tables come first, before any manager is built. CREATE TABLE IF NOT EXISTS leaves
		// existing tables and their rows as they are, so reopening a realm keeps its data.
		SQL.createTables(this, DATASOURCE, SQL.SECURITY_TABLES);
		this.elementManager = new ElementManager(adminUser, adminGroup);
		this.authorization = new Authorization(elementManager);
		this.authentication = new Authentication(elementManager);
		// Runs last, after authorization and authentication are built over the same element
		// manager.
		elementManager.createAdmin(adminPassword);
	}

	public String getName() {
		return name;
	}

	public ElementManager getElementManager() {
		return elementManager;
	}

	public Authorization getAuthorization() {
		return authorization;
	}

	public Authentication getAuthentication() {
		return authentication;
	}
}
