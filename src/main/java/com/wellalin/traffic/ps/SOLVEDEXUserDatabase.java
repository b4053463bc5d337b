package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.jsp.BiasSession;
import bias.jsp.UserManager;
import bias.security.User;

import com.ixnovia.apputils.PasswordBCryptAuthentication;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import jakarta.servlet.http.HttpSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Signs users in by checking the gcusers table directly, not through the authentication service.
 */
public class SOLVEDEXUserDatabase implements SOLVEDEXUserSignin
{
	private final PasswordBCryptAuthentication auth = new PasswordBCryptAuthentication();
	
	/**
	 * This may only be performed after WimnetServiceImpl has started up, because
	 * it needs to use the Wellalin system databases.
	 */
	@Override public BiasSession doLogonNormal(String emailAnyCase, String rawPassword, String userIPAddress, String userAgent, Application app, HttpSession s) throws Exception
	{
		User usr = getGCUserByEmail(emailAnyCase, rawPassword);
		if (usr == null)
			throw new Exception("User not found");
		if (usr.getName() == null)
			throw new Exception("User is not a Traffic Server user");

		//  Get the User from the Wellalin DB by its TrafficServer ID
		User userInWellalinDB = app.getRealm().getElementManager().getUser(usr.getName());

		//  Get the user preference attributes from the Wellalin DB/Registry
		app.getRealm().getElementManager().getUserAttributes(userInWellalinDB);

		//  Add the user's group memberships before creating the session
		userInWellalinDB.getGroups().add(app.getRealm().getElementManager().getGroupsForUser(userInWellalinDB.getName()));

		//Defer to the UserManager to create a session
		return UserManager.createSession(userInWellalinDB, app, s, true);
	}
	
	private User getGCUserByEmail(String emailAnyCase, String rawPassword) throws Exception
	{
		// Emails are matched in lowercase, as in the two update methods, so stored emails must be
		// lowercase to be found.
		String emailLowerCase = emailAnyCase.toLowerCase();
		
		PooledConnection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "SELECT userid, email, pwhash, firstname, lastname, phone1, regstatus, regtime, lastlogintime, taid, orgid, salt, hometownid, language FROM users WHERE email = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, emailLowerCase);
			rs = stmt.executeQuery();

			// An unknown email and a wrong password both return null, so the caller reports both
			// as "User not found". Column 3 is pwhash, checked by BCrypt.
			if (!rs.next() || !auth.authenticate(rawPassword, rs.getString(3)))
				return null;
			return _convertUserRec(rs);
		}
		finally
		{
			DataSourceManager.release(conn, stmt, rs);
		}
	}
	
	private User _convertUserRec(ResultSet rs) throws Exception
	{
		// Indices follow the SELECT list: 10 taid becomes the user name, 1 userid, 11 orgid, 4 and
		// 5 names, 6 phone. A null taid gives a null name, which doLogonNormal rejects.
		User result = new User(rs.getString(10));
		result.setGCID(rs.getLong(1));
		result.setGCOrgID(rs.getLong(11));
		result.setFirstLastName(rs.getString(4), rs.getString(5));
		result.setPhone(rs.getString(6));
		return result;
	}

	public int assignGCUserAsTrafficServer(String email, String taid) throws Exception
	{
		PooledConnection conn = getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("UPDATE users SET taid = ? WHERE email = ?");
			stmt.setString(1, taid);
			stmt.setString(2, email.toLowerCase());
			// Returns the number of rows changed, 0 when the email is absent.
			return stmt.executeUpdate();
		}
		finally
		{
			DataSourceManager.release(conn, stmt, null);
		}
	}
	
	public int removeWellalinUserFromGCUser(String email, String taid) throws Exception
	{
		PooledConnection conn = getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("UPDATE users SET taid = NULL WHERE email = ?");
			stmt.setString(1, email.toLowerCase());
			return stmt.executeUpdate();
		}
		finally
		{
			DataSourceManager.release(conn, stmt, null);
		}
	}
	
	private PooledConnection getConnection() throws Exception
	{
		// Each caller releases this connection in a finally block.
		return DataSourceManager.getJdbc("gcusers").get(this);
	}
}
