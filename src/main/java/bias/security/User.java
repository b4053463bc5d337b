package bias.security;

import java.io.Serializable;
import java.util.Properties;

/**
 * A user of the realm: the account details kept by the element manager, the groups attached to it
 * and its profile, the free attributes stored with the user (see
 * ElementManager.getUserAttributes / updateUserAttributes).
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String firstname;
	private String lastname;
	private String email;
	private String phone;
	private String role;
	private long created;
	/**
	 * Starts at -1, not 0, so a new user counts as not ended.
	 */
	private long ended = -1;
	private boolean active;
	private long gcid;
	private long gcOrgID;
	/**
	 * These are final. Callers fill and read this same GroupList and Properties, which cannot be
	 * replaced.
	 */
	private final GroupList groups = new GroupList();
	private final Properties profile = new Properties();

	public User() {
	}

	public User(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/**
	 * Package-private, like setActive: only code in bias.security sets the id.
	 */
	void setId(int value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setFirstLastName(String first, String last) {
		firstname = first;
		lastname = last;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		email = value;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String value) {
		phone = value;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		role = value;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long value) {
		created = value;
	}

	/**
	 * The time the account ended, or -1 for an account that has not.
	 */
	public long getEnded() {
		return ended;
	}

	public void setEnded(long value) {
		ended = value;
	}

	/**
	 * Whether the account is registered as active (RegistrationService.activate).
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Package-private: only code in bias.security can change the active flag.
	 */
	void setActive(boolean value) {
		active = value;
	}

	public long getGCID() {
		return gcid;
	}

	public void setGCID(long value) {
		gcid = value;
	}

	public void setGCOrgID(long value) {
		gcOrgID = value;
	}

	/**
	 * The groups attached to this user object; filled by the callers from the element manager.
	 */
	public GroupList getGroups() {
		return groups;
	}

	public Properties getProfile() {
		return profile;
	}

	/**
	 * Users are the same account when their names are.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use only the name. Users with different ids or details but the
		// same name are equal, and renaming a user held in a hash set loses it there.
		if (!(o instanceof User))
			return false;
		String other = ((User) o).name;
		// Two users without a name are equal.
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		// This is null for a user made without a name.
		return name;
	}
}
