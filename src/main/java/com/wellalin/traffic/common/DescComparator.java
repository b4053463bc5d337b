package com.wellalin.traffic.common;

import java.util.Comparator;

/**
 * Orders station groups by description, ignoring case; groups without a description come first
 * in ascending order.
 */
class DescComparator implements Comparator<SiteGroup> {

	private final boolean asc;

	/**
	 * @param asc true for ascending order, false for descending
	 */
	public DescComparator(boolean asc) {
		this.asc = asc;
	}

	@Override
	public int compare(SiteGroup o1, SiteGroup o2) {
		String d1 = o1.getDescription();
		String d2 = o2.getDescription();
		int result;
		if (d1 == null || d2 == null) {
			// The null order is set before the reversal, so in descending order groups without a
			// description come last.
			result = d1 == null ? (d2 == null ? 0 : -1) : 1;
		} else {
			result = d1.compareToIgnoreCase(d2);
		}
		return asc ? result : -result;
	}
}
