package bias.security;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Answers and grants the read and write permissions of groups on resources. A user has a
 * permission when one of its groups has it, and members of the admin group have every permission.
 * A resource that is not registered in the realm protects nothing, so access to it is granted.
 */
public class Authorization {
	private final ElementManager elements;

	Authorization(ElementManager elements) {
		this.elements = elements;
	}

	public boolean hasReadAccess(User user, String resourceName) throws Exception {
		return hasAccess(user, resourceName, true);
	}

	public boolean hasWriteAccess(User user, String resourceName) throws Exception {
		return hasAccess(user, resourceName, false);
	}

	/**
	 * One answer for each resource, in the same order; a null resource is not registered.
	 */
	public boolean[] hasReadAccess(User user, Resource[] resources) throws Exception {
		boolean[] result = new boolean[resources.length];
		for (int i = 0; i < result.length; i++)
			result[i] = resources[i] == null || hasAccess(user, resources[i].getResourcename(), true);
		return result;
	}

	public boolean[] hasReadAccess(Group group, Resource[] resources) throws Exception {
		boolean[] result = new boolean[resources.length];
		for (int i = 0; i < result.length; i++)
			result[i] = resources[i] == null || hasReadAccess(group, resources[i]);
		return result;
	}

	public boolean hasReadAccess(Group group, Resource resource) throws Exception {
		boolean[] p = getPermission(resource.getResourcename(), group.getName());
		// No row means nothing was granted; p[0] is read and p[1] write.
		return p != null && p[0];
	}

	public boolean hasWriteAccess(Group group, Resource resource) throws Exception {
		boolean[] p = getPermission(resource.getResourcename(), group.getName());
		return p != null && p[1];
	}

	/**
	 * Grants or withdraws one permission of the group on the resource.
	 *
	 * @param readOrWrite true for the read permission, false for the write permission
	 */
	public synchronized void assignPermission(User caller, Resource resource, Group group, boolean readOrWrite, boolean value) throws Exception {
		// Read first to choose between inserting a row and updating one column; the method lock
		// keeps two grants here from both inserting.
		boolean[] current = getPermission(resource.getResourcename(), group.getName());
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		try {
			if (current == null) {
				ps = pc.prepareStatement(SQL.SQL_ADD_PERMISSION);
				ps.setString(1, resource.getResourcename());
				ps.setString(2, group.getName());
				// A new row gets only the requested flag, set only when value is true. E.g.
				// readOrWrite false, value true stores read 0, write 1.
				ps.setInt(3, readOrWrite && value ? 1 : 0);
				ps.setInt(4, !readOrWrite && value ? 1 : 0);
			} else {
				ps = pc.prepareStatement(readOrWrite ? SQL.SQL_SET_READ : SQL.SQL_SET_WRITE);
				ps.setInt(1, value ? 1 : 0);
				ps.setString(2, resource.getResourcename());
				ps.setString(3, group.getName());
			}
			ps.executeUpdate();
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	private boolean hasAccess(User user, String resourceName, boolean read) throws Exception {
		// Admin membership is checked first and grants everything without reading permissions.
		if (elements.getGroupsForUser(user.getName()).get(elements.getAdminGroupName()) != null)
			return true;
		try {
			// Only the not-found exception means unregistered; other failures propagate.
			elements.getResource(resourceName);
		} catch (ResourceNotFoundException ex) {
			return true;
		}
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_GET_USER_PERMISSIONS);
			ps.setString(1, user.getName());
			ps.setString(2, resourceName);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Column 1 is read, 2 write; one granting row, from any of the user's groups, is
				// enough.
				if (rs.getInt(read ? 1 : 2) != 0)
					return true;
			}
			// A registered resource with no granting row is denied.
			return false;
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}

	/**
	 * {read, write} of the group on the resource, or null when nothing was ever granted.
	 */
	private boolean[] getPermission(String resourceName, String groupName) throws Exception {
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_GET_PERMISSION);
			ps.setString(1, resourceName);
			ps.setString(2, groupName);
			rs = ps.executeQuery();
			if (!rs.next())
				return null;
			return new boolean[] { rs.getInt(1) != 0, rs.getInt(2) != 0 };
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}
}
