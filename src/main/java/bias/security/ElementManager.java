package bias.security;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import org.mindrot.jbcrypt.BCrypt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and changes the elements of a realm (users, their attributes, groups, memberships and
 * resources) in the realm's tables. Passwords are stored as BCrypt hashes.
 */
public class ElementManager {
	/** operations of supportsOperation */
	public static final int OP_EDIT_USER = 0, OP_ADD_USER = 1, OP_DELETE_USER = 2, OP_EDIT_GROUP = 3, OP_CHANGE_PASSWORD = 4;

	private final String adminUserName;
	private final String adminGroupName;

	ElementManager(String adminUserName, String adminGroupName) {
		this.adminUserName = adminUserName;
		this.adminGroupName = adminGroupName;
	}

	/**
	 * Creates the admin group, the admin user (active, with the given password) and the membership
	 * between them where they are missing.
	 */
	synchronized void createAdmin(String password) throws Exception {
		// Each part is created only when missing, so repeated runs change nothing once all three
		// exist.
		if (getGroup(adminGroupName) == null) {
			Group g = new Group();
			g.setName(adminGroupName);
			g.setDescription("Administrators");
			// The caller is null because no user is logged in during setup.
			addGroup(null, g);
		}
		if (findUser(adminUserName) == null) {
			User u = new User(adminUserName);
			// Set before adding, since addUser stores the flag as isActive gives it.
			u.setActive(true);
			addUser(null, u, password, System.currentTimeMillis());
		}
		if (getGroupsForUser(adminUserName).get(adminGroupName) == null)
			assignUserToGroup(null, adminUserName, adminGroupName);
	}

	public User getAdminUser() throws Exception {
		// getUser throws when the admin user is missing, so createAdmin must have run first.
		User result = getUser(adminUserName);
		getUserAttributes(result);
		// Groups are added so the admin is returned with the same detail as a login gives.
		result.getGroups().add(getGroupsForUser(adminUserName));
		return result;
	}

	public Group getAdminGroup() throws Exception {
		return getGroup(adminGroupName);
	}

	/**
	 * Every operation of this manager is supported; an operation number it does not know gives the
	 * default.
	 */
	public boolean supportsOperation(int operation, boolean defaultValue) {
		// The range relies on the OP_ constants running consecutively from 0 to 4; a number
		// outside gets defaultValue.
		if (operation >= OP_EDIT_USER && operation <= OP_CHANGE_PASSWORD)
			return true;
		return defaultValue;
	}

	// ------------------------------------------------------------------ users

	/**
	 * The user of that name without attributes or groups.
	 *
	 * @throws Exception when there is none
	 */
	public User getUser(String userName) throws Exception {
		User result = findUser(userName);
		if (result == null)
			throw new Exception("User not found: " + userName);
		return result;
	}

	/**
	 * The user of that name without attributes or groups, or null when there is none.
	 */
	User findUser(String userName) throws Exception {
		// Only the first row is used; addUser refuses a name that exists.
		List<User> users = queryUsers(SQL.SQL_GET_USER, userName);
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * The user with this e-mail address (any case), or null.
	 */
	User getUserByEmail(String email) throws Exception {
		// The address is lowercased; a null email fails with NullPointerException.
		List<User> users = queryUsers(SQL.SQL_GET_USER_BYEMAIL, email.toLowerCase());
		return users.isEmpty() ? null : users.get(0);
	}

	public UserList getUsers(boolean withAttributes) throws Exception {
		return toList(queryUsers(SQL.SQL_GET_USERS, null), withAttributes);
	}

	public UserList getUsersForGroup(String groupName, boolean withAttributes) throws Exception {
		return toList(queryUsers(SQL.SQL_GET_USERS_BYGROUP, groupName), withAttributes);
	}

	private UserList toList(List<User> users, boolean withAttributes) throws Exception {
		UserList result = new UserList();
		for (User u : users) {
			// Attributes cost one more query per user, so callers needing only account fields pass
			// false.
			if (withAttributes)
				getUserAttributes(u);
			result.add(u);
		}
		return result;
	}

	private List<User> queryUsers(String sql, String param) throws Exception {
		return query(sql, param, rs -> {
			// Column order of every user query: 1 id, 2 name, 3 first and 4 last name, 5 e-mail, 6
			// phone, 7 role, 8 created, 9 ended, 10 active.
			User u = new User(rs.getString(2));
			u.setId(rs.getInt(1));
			u.setFirstLastName(rs.getString(3), rs.getString(4));
			u.setEmail(rs.getString(5));
			u.setPhone(rs.getString(6));
			u.setRole(rs.getString(7));
			// A NULL time reads as 0.
			u.setCreated(rs.getLong(8));
			u.setEnded(rs.getLong(9));
			u.setActive(rs.getInt(10) != 0);
			return u;
		});
	}

	/** Reads the element of one row of a query. */
	private interface RowReader<T> {
		T read(ResultSet rs) throws Exception;
	}

	/**
	 * Runs a query of the realm's tables with one text parameter (none when param is null).
	 *
	 * @return the element of each row
	 */
	private <T> List<T> query(String sql, String param, RowReader<T> reader) throws Exception {
		List<T> result = new ArrayList<T>();
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(sql);
			// A statement given a null param must have no placeholder, else it runs with an unset
			// parameter.
			if (param != null)
				ps.setString(1, param);
			rs = ps.executeQuery();
			while (rs.next())
				result.add(reader.read(rs));
		} finally {
			// Connection, statement and result set are released even when a row reader throws.
			DataSourceManager.release(pc, ps, rs);
		}
		return result;
	}

	/**
	 * Adds a user with the given password and creation time.
	 *
	 * @return the new user's id
	 */
	public synchronized int addUser(User caller, User user, String password, long created) throws Exception {
		// Checked under the method lock, so two adds of one name through this manager cannot both
		// pass.
		if (findUser(user.getName()) != null)
			throw new Exception("User exists: " + user.getName());
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			// SQL.nextId picks the id on this connection; the lock keeps two adds here from
			// picking at once.
			int id = SQL.nextId(pc, "bias_users", "user_id");
			ps = pc.prepareStatement(SQL.SQL_ADD_USER);
			// Placeholders are filled in order; the order must match SQL_ADD_USER's columns.
			int i = 1;
			ps.setInt(i++, id);
			ps.setString(i++, user.getName());
			// A null password stores a null hash, so authenticate rejects every password for this
			// user. gensalt gives each hash a fresh salt.
			ps.setString(i++, password == null ? null : BCrypt.hashpw(password, BCrypt.gensalt()));
			ps.setString(i++, user.getFirstname());
			ps.setString(i++, user.getLastname());
			ps.setString(i++, user.getEmail());
			ps.setString(i++, user.getPhone());
			ps.setString(i++, user.getRole());
			pc.setLong(ps, i++, created);
			pc.setLong(ps, i++, user.getEnded());
			ps.setInt(i++, user.isActive() ? 1 : 0);
			ps.executeUpdate();
			// Id and creation time reach the object only after the insert succeeds.
			user.setId(id);
			user.setCreated(created);
			return id;
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * The stored (hashed) password of the user, or null.
	 */
	public String getPassword(String userName) throws Exception {
		// Null both when no user matches and when the stored hash is NULL.
		List<String> passwords = query(SQL.SQL_GET_PASSWORD, userName, rs -> rs.getString(1));
		return passwords.isEmpty() ? null : passwords.get(0);
	}

	/**
	 * Records whether the account is active, on the user object and in the realm.
	 */
	public void setActive(User user, boolean active) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_SET_USER_ACTIVE);
			ps.setInt(1, active ? 1 : 0);
			ps.setString(2, user.getName());
			ps.executeUpdate();
			// The object changes only after the statement ran, so a failed update leaves it as it
			// was.
			user.setActive(active);
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Loads the stored attributes of the user into its profile.
	 */
	public void getUserAttributes(User user) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_GET_ATTRIBUTES);
			// Looked up by id, so the user must have been read from the realm or added first.
			ps.setInt(1, user.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString(2);
				// NULL values are skipped, leaving any value already in the profile.
				if (value != null)
					user.getProfile().put(rs.getString(1), value);
			}
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}

	/**
	 * Replaces the stored attributes of the user with this id by the given ones. Attributes whose
	 * name starts with '_password' are session values and are not stored. When the caller is the
	 * user of this id, its account details (first and last name, e-mail, phone and role) are
	 * stored too; another caller leaves that user's details as they are.
	 */
	public synchronized void updateUserAttributes(User caller, int userId, Properties attributes) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			// A null caller, or a different user, changes attributes only.
			if (caller != null && caller.getId() == userId) {
				ps = pc.prepareStatement(SQL.SQL_UPDATE_USER);
				// The details come from the caller object, not from the attributes, so it must
				// hold the new values.
				ps.setString(1, caller.getFirstname());
				ps.setString(2, caller.getLastname());
				ps.setString(3, caller.getEmail());
				ps.setString(4, caller.getPhone());
				ps.setString(5, caller.getRole());
				ps.setInt(6, userId);
				ps.executeUpdate();
				// Closed before ps is reassigned, since finally releases only the last statement.
				ps.close();
			}
			// Delete then insert, so the stored set becomes exactly the given attributes minus
			// those skipped.
			ps = pc.prepareStatement(SQL.SQL_DELETE_ATTRIBUTES);
			ps.setInt(1, userId);
			ps.executeUpdate();
			ps.close();
			// One statement is prepared and run once per attribute.
			ps = pc.prepareStatement(SQL.SQL_ADD_ATTRIBUTE);
			for (Map.Entry<Object, Object> e : attributes.entrySet()) {
				String name = e.getKey().toString();
				// E.g. "_password" and "_password2" are both skipped.
				if (name.startsWith("_password") || e.getValue() == null)
					continue;
				ps.setInt(1, userId);
				ps.setString(2, name);
				ps.setString(3, e.getValue().toString());
				ps.executeUpdate();
			}
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	// ------------------------------------------------------------------ groups

	/**
	 * The group of that name, or null when there is none.
	 */
	public Group getGroup(String groupName) throws Exception {
		GroupList groups = queryGroups(SQL.SQL_GET_GROUP, groupName);
		// Only the first match is used, as in findUser.
		return groups.size() == 0 ? null : groups.get(0);
	}

	public GroupList getGroups() throws Exception {
		return queryGroups(SQL.SQL_GET_GROUPS, null);
	}

	public GroupList getGroupsForUser(String userName) throws Exception {
		return queryGroups(SQL.SQL_GET_GROUPS_BYUSER, userName);
	}

	private GroupList queryGroups(String sql, String param) throws Exception {
		GroupList result = new GroupList();
		// Group rows: 1 id, 2 name, 3 description.
		for (Group g : query(sql, param, rs -> {
			Group row = new Group();
			row.setId(rs.getInt(1));
			row.setName(rs.getString(2));
			row.setDescription(rs.getString(3));
			return row;
		}))
			result.add(g);
		return result;
	}

	/**
	 * @return the new group's id
	 */
	public synchronized int addGroup(User caller, Group group) throws Exception {
		// Checked under the method lock, as in addUser.
		if (getGroup(group.getName()) != null)
			throw new Exception("Group exists: " + group.getName());
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			int id = SQL.nextId(pc, "bias_groups", "group_id");
			ps = pc.prepareStatement(SQL.SQL_ADD_GROUP);
			ps.setInt(1, id);
			ps.setString(2, group.getName());
			ps.setString(3, group.getDescription());
			ps.executeUpdate();
			group.setId(id);
			return id;
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Makes the user a member of the group; both must exist. A membership that exists is kept.
	 */
	public synchronized void assignUserToGroup(User caller, String userName, String groupName) throws Exception {
		// Both are checked so a membership never names a missing user or group.
		if (findUser(userName) == null)
			throw new Exception("User not found: " + userName);
		if (getGroup(groupName) == null)
			throw new Exception("Group not found: " + groupName);
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_IS_MEMBER);
			ps.setString(1, userName);
			ps.setString(2, groupName);
			rs = ps.executeQuery();
			// Any row means the membership exists.
			boolean member = rs.next();
			rs.close();
			// Nulled so finally does not close the result set again.
			rs = null;
			ps.close();
			if (!member) {
				ps = pc.prepareStatement(SQL.SQL_ADD_MEMBER);
				ps.setString(1, userName);
				ps.setString(2, groupName);
				ps.executeUpdate();
			}
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}

	// ------------------------------------------------------------------ resources

	/**
	 * @throws ResourceNotFoundException when no resource has that name
	 */
	public Resource getResource(String resourceName) throws Exception {
		ResourceList list = queryResources(SQL.SQL_GET_RESOURCE, resourceName);
		// Throws instead of returning null; Authorization treats this exception as an unregistered
		// name.
		if (list.size() == 0)
			throw new ResourceNotFoundException(resourceName);
		return list.get(0);
	}

	public ResourceList getResources() throws Exception {
		return queryResources(SQL.SQL_GET_RESOURCES, null);
	}

	/**
	 * The resources of these names, in the same order; null where a name is not registered.
	 */
	public Resource[] getResources(String[] resourceNames) throws Exception {
		// One query for all resources instead of one per name.
		ResourceList all = getResources();
		Resource[] result = new Resource[resourceNames.length];
		for (int i = 0; i < result.length; i++)
			result[i] = all.get(resourceNames[i]);
		return result;
	}

	private ResourceList queryResources(String sql, String param) throws Exception {
		ResourceList result = new ResourceList();
		// Resource rows: 1 id, 2 name, 3 description.
		for (Resource r : query(sql, param, rs -> {
			Resource row = new Resource();
			row.setId(rs.getInt(1));
			row.setName(rs.getString(2));
			row.setDescription(rs.getString(3));
			return row;
		}))
			result.add(r);
		return result;
	}

	/**
	 * Registers the resource under its resource name; a name that is registered already keeps its
	 * resource.
	 *
	 * @return the id of the resource
	 */
	public synchronized int addResource(User caller, Resource resource) throws Exception {
		// A registered name returns its id and leaves its description as stored; updateResource
		// changes that.
		ResourceList existing = queryResources(SQL.SQL_GET_RESOURCE, resource.getResourcename());
		if (existing.size() > 0)
			return existing.get(0).getId();
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			int id = SQL.nextId(pc, "bias_resources", "resource_id");
			ps = pc.prepareStatement(SQL.SQL_ADD_RESOURCE);
			ps.setInt(1, id);
			ps.setString(2, resource.getResourcename());
			ps.setString(3, resource.getDescription());
			ps.executeUpdate();
			resource.setId(id);
			return id;
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Stores the description of the resource.
	 */
	public void updateResource(User caller, Resource resource) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_UPDATE_RESOURCE);
			ps.setString(1, resource.getDescription());
			ps.setString(2, resource.getResourcename());
			// No row updated means the name is not registered.
			if (ps.executeUpdate() == 0)
				throw new ResourceNotFoundException(resource.getResourcename());
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Removes the resource and every permission granted on it.
	 */
	public synchronized void deleteResource(User caller, String resourceName) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			// Permissions go first so no permission row is left naming a deleted resource.
			// Afterwards Authorization treats the name as unregistered and grants access.
			ps = pc.prepareStatement(SQL.SQL_DELETE_RESOURCE_PERMISSIONS);
			ps.setString(1, resourceName);
			ps.executeUpdate();
			// Closed before ps is reassigned, since finally releases only the last statement.
			ps.close();
			ps = pc.prepareStatement(SQL.SQL_DELETE_RESOURCE);
			ps.setString(1, resourceName);
			ps.executeUpdate();
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	String getAdminGroupName() {
		return adminGroupName;
	}
}
