package bias.app;

import bias.security.User;

/**
 * How a user is presented to others.
 */
public class UserProfile {
	private final User user;

	public UserProfile(User user) {
		this.user = user;
	}

	/**
	 * First and last name, whichever are set, else the user name.
	 */
	public String getFullName() {
		StringBuilder result = new StringBuilder();
		// Null names are skipped and the space goes only between two. Empty names add nothing, so
		// two empty names still give the user name.
		if (user.getFirstname() != null)
			result.append(user.getFirstname());
		if (user.getLastname() != null) {
			if (result.length() > 0)
				result.append(' ');
			result.append(user.getLastname());
		}
		return result.length() > 0 ? result.toString() : user.getName();
	}
}
