package com.wellalin.traffic.common;

import java.util.Comparator;

/**
 * Compares station IDs by the number they hold, so "9" sorts before "10". IDs that are not
 * numbers sort after the numeric ones, as text; null sorts first.
 */
class CompareAsInt implements Comparator<String> {

	private final CompareAsString asText = new CompareAsString();

	@Override
	public int compare(String o1, String o2) {
		if (o1 == null || o2 == null) {
			return asText.compare(o1, o2);
		}
		Long n1 = toNumber(o1);
		Long n2 = toNumber(o2);
		if (n1 != null && n2 != null) {
			int result = n1.compareTo(n2);
			// Equal numbers with unequal text, such as "7" and "07", fall back to text, so only
			// equal text compares as 0.
			return result != 0 ? result : asText.compare(o1, o2);
		}
		if (n1 != null) {
			return -1;
		}
		if (n2 != null) {
			return 1;
		}
		return asText.compare(o1, o2);
	}

	private static Long toNumber(String value) {
		try {
			// Spaces around the number are ignored. A value beyond the long range throws
			// NumberFormatException and so counts as text.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
