package bias.app.contman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of content items.
 */
public class WebContentList implements Iterable<WebContent> {
	private final List<WebContent> list = new ArrayList<WebContent>();

	public WebContentList() {
	}

	public int size() {
		return list.size();
	}

	public WebContent getContent(int index) {
		return list.get(index);
	}

	public void add(WebContent value) {
		list.add(value);
	}

	public void add(WebContentList values) {
		list.addAll(values.list);
	}

	/**
	 * Sorts the list by heading, ignoring case, with items without a heading first; returns this
	 * list.
	 */
	public WebContentList sortByHeading(boolean ascending) {
		return sort(ascending, new Comparator<WebContent>() {
			public int compare(WebContent a, WebContent b) {
				return compareText(a.getHeading(), b.getHeading());
			}
		});
	}

	/**
	 * Sorts the list by description, ignoring case, with items without a description first;
	 * returns this list.
	 */
	public WebContentList sortByDescription(boolean ascending) {
		return sort(ascending, new Comparator<WebContent>() {
			public int compare(WebContent a, WebContent b) {
				return compareText(a.getDescription(), b.getDescription());
			}
		});
	}

	private WebContentList sort(boolean ascending, Comparator<WebContent> comparator) {
		// Collections.sort is stable, so items that compare equal keep their order in either
		// direction; reversed, items without text come last instead of first.
		Collections.sort(list, ascending ? comparator : Collections.reverseOrder(comparator));
		return this;
	}

	/**
	 * Null sorts before any text and two nulls are equal; "apple" and "Apple" tie and keep their
	 * order.
	 */
	private static int compareText(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareToIgnoreCase(b);
	}

	@Override
	public Iterator<WebContent> iterator() {
		return list.iterator();
	}
}
