package bias.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Identifies the users of a realm, by name and password or by an attribute of the account.
 */
public class Authentication {
	private final ElementManager elements;

	Authentication(ElementManager elements) {
		this.elements = elements;
	}

	/**
	 * The user whose stored password matches; fails for an unknown user or a wrong password.
	 */
	public User authenticate(String userName, String password) throws Exception {
		User user = elements.findUser(userName);
		String hash = elements.getPassword(userName);
		// An unknown user, a missing hash, a null password and a mismatch all give one message,
		// which does not say which check failed.
		if (user == null || hash == null || password == null || !BCrypt.checkpw(password, hash))
			throw new SecurityException("Invalid user name or password");
		return user;
	}

	/**
	 * The user identified by an account field; "email" (any case) is the field known.
	 *
	 * @throws SecurityException when no user has that value
	 */
	public User authenticateBy(String field, String value) throws Exception {
		// Only the exact name "email" is accepted; any other field is an illegal argument, not a
		// failed login.
		if (!"email".equals(field))
			throw new IllegalArgumentException("Unknown field: " + field);
		// getUserByEmail lowercases the address before the lookup.
		User result = elements.getUserByEmail(value);
		if (result == null)
			throw new SecurityException("No user with " + field + " " + value);
		return result;
	}
}
