package bias.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of resources. It does not implement Iterable itself so that subclasses can be
 * Iterable over their own resource type; resourceIterable() iterates the plain resources.
 */
public class ResourceList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Resource> list = new ArrayList<Resource>();

	public ResourceList() {
	}

	public int size() {
		return list.size();
	}

	public Resource get(int index) {
		return list.get(index);
	}

	/**
	 * The first resource whose name equals the given one, or null.
	 */
	public Resource get(String name) {
		for (Resource r : list) {
			// Matches the plain name, not getResourcename, so a prefixed subclass entry is found
			// by its unprefixed name.
			if (r.getName() != null && r.getName().equals(name))
				return r;
		}
		return null;
	}

	public void add(Resource value) {
		list.add(value);
	}

	/**
	 * Removes the resource from the list; a null or absent resource leaves it as it is.
	 */
	public void remove(Resource value) {
		// Removes by equals, which Resource does not override, so it removes only that object
		// unless a subclass overrides equals.
		list.remove(value);
	}

	/**
	 * Sorts the list in the resources' own order (see Resource.compareTo).
	 */
	public void sort() {
		// A null comparator means natural order, so every element must support Resource.compareTo.
		list.sort(null);
	}

	public Iterable<Resource> resourceIterable() {
		return list;
	}
}
