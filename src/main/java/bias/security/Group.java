package bias.security;

import java.io.Serializable;

/**
 * A user group of the realm; permissions on resources are granted to groups.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;

	public Group() {
	}

	public int getId() {
		return id;
	}

	public void setId(int value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	@Override
	public String toString() {
		// Returns the bare name, so a group shows as its name in lists, or null when no name is
		// set.
		return name;
	}
}
