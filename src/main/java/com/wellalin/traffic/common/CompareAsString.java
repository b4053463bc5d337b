package com.wellalin.traffic.common;

import java.util.Comparator;

/**
 * Compares station IDs as text, ignoring case; null sorts first.
 */
class CompareAsString implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		if (o1 == null || o2 == null) {
			// null comes before any text, and two nulls are equal.
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		}
		return o1.compareToIgnoreCase(o2);
	}
}
