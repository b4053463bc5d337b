package bias.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of groups without duplicate names.
 */
public class GroupList implements Iterable<Group>, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Group> list = new ArrayList<Group>();

	public GroupList() {
	}

	public int size() {
		return list.size();
	}

	public Group get(int index) {
		return list.get(index);
	}

	/**
	 * The group with this name, or null when the list has none.
	 */
	public Group get(String name) {
		for (Group g : list) {
			// A group with a null name never matches. So get(null) returns null, and add lets in
			// any number of unnamed groups.
			if (g.getName() != null && g.getName().equals(name))
				return g;
		}
		return null;
	}

	/**
	 * Whether the list has a group of that name.
	 */
	public boolean contains(String name) {
		return get(name) != null;
	}

	/**
	 * Adds the group unless one of the same name is already in the list.
	 */
	public void add(Group value) {
		// The first group of a name is kept, and a later group with that name is dropped rather
		// than swapped in.
		if (get(value.getName()) == null)
			list.add(value);
	}

	public void add(GroupList values) {
		for (Group g : values)
			add(g);
	}

	@Override
	public Iterator<Group> iterator() {
		return list.iterator();
	}
}
