package bias.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of users.
 */
public class UserList implements Iterable<User>, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<User> list = new ArrayList<User>();

	public UserList() {
	}

	public int size() {
		return list.size();
	}

	public User get(int index) {
		return list.get(index);
	}

	public void add(User value) {
		// Unlike GroupList, add does not skip duplicates.
		list.add(value);
	}

	/**
	 * Users are the same when their names are (see User.equals).
	 */
	public boolean contains(User value) {
		// A linear search, matching by name through User.equals.
		return list.contains(value);
	}

	@Override
	public Iterator<User> iterator() {
		return list.iterator();
	}
}
