/*
 * Orders decoder infos by vendor id, treating a missing vendor as an empty id.
 */
package com.wellalin.traffic.queries;

import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import java.util.Comparator;

class SortByVendor implements Comparator<TrafficFileDecoderInfo>
{
	public int compare(TrafficFileDecoderInfo o1,TrafficFileDecoderInfo o2)
	{
		// A shared vendor reference, including both being null, compares equal.
		if (o1.getVendor() == o2.getVendor()) return 0;
		// A null vendor counts as "", so null vs "abc" gives "".compareTo("abc") = -3 and the
		// null-vendor entry sorts first.
		if (o2.getVendor() == null) return o1.getVendor().getId().compareTo("");
		else if (o1.getVendor() == null) return "".compareTo(o2.getVendor().getId());
		else return o1.getVendor().getId().compareTo(o2.getVendor().getId());
	}
}
