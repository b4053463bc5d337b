/*
 * Orders rules by ascending classification, returning the difference of the two classification
 * numbers.
 */
package com.wellalin.traffic.udvclass;

import java.util.Comparator;

class _SortByVehClass implements Comparator<UDVClassRule> {
	@Override
	public int compare(UDVClassRule o1, UDVClassRule o2) {
		return o1.getClassification()-o2.getClassification();
	}
}
