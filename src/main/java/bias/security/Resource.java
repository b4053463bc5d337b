package bias.security;

import java.io.Serializable;

/**
 * A named object of the realm that permissions are granted on. Subclasses may store themselves
 * under a resource name other than their plain name.
 */
public class Resource implements Serializable, Comparable<Object> {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;

	public Resource() {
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

	/**
	 * The name this resource is registered under in the realm; the plain name unless a subclass
	 * adds a prefix.
	 */
	public String getResourcename() {
		return getName();
	}

	/**
	 * Orders by description, ignoring case; a resource without a description comes first.
	 */
	public int compareDesc(Resource other) {
		if (description == null || other.description == null)
			return description == null ? (other.description == null ? 0 : -1) : 1;
		return description.compareToIgnoreCase(other.description);
	}

	/**
	 * Resources sort by description (see compareDesc).
	 */
	@Override
	public int compareTo(Object other) {
		// Comparing with anything but a Resource throws ClassCastException. Since equals is not
		// overridden, two resources can compare as 0 without being equal.
		return compareDesc((Resource) other);
	}

	@Override
	public String toString() {
		return getResourcename();
	}
}
