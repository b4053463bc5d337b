package com.ixnovia.apputils;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Checks passwords against stored BCrypt hashes (the hash text holds its own salt and cost).
 */
public class PasswordBCryptAuthentication {

	/**
	 * @param rawPassword the password as typed
	 * @param storedHash the BCrypt hash kept for the user, such as "$2a$10$..."
	 * @return true when the password matches the hash; false when it does not, or when either is
	 * missing or the hash is not a BCrypt hash
	 */
	public boolean authenticate(String rawPassword, String storedHash) {
		// A missing password or hash is a failed match, not an error.
		if (rawPassword == null || storedHash == null) {
			return false;
		}
		try {
			// A malformed hash makes checkpw throw one of the exceptions caught below, which
			// counts as no match.
			return BCrypt.checkpw(rawPassword, storedHash);
		}
		catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
			// not a BCrypt hash
			return false;
		}
	}
}
