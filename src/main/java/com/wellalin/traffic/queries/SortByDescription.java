/*
 * Orders decoder infos by description in case-sensitive String order.
 */
package com.wellalin.traffic.queries;

import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import java.util.Comparator;

class SortByDescription implements Comparator<TrafficFileDecoderInfo>
{
	public int compare(TrafficFileDecoderInfo o1,TrafficFileDecoderInfo o2)
	{
		return o1.description.compareTo(o2.description);
	}
}
