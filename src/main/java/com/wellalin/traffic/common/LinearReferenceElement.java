package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class LinearReferenceElement implements Comparable<LinearReferenceElement>,Iterable<HomogeneousTrafficSegment>
{
	private final String ID;
	private final List<HomogeneousTrafficSegment> segments = new ArrayList<>();
	
	/**
	 * An empty list counts as sorted; any add clears this flag.
	 */
	private boolean isSorted = true;

	public LinearReferenceElement(String id)
	{
		this.ID = id;
	}
	
	private void sort()
	{
		// Sorting is deferred until iteration so that many adds cost a single sort.
		if (!isSorted){ Collections.sort(this.segments);}
		isSorted = true;
	}

	public String getID()
	{
		return this.ID;
	}
	
	/** adds the specified segment to this link. The segments are sorted again on the next iteration. */
	public boolean add(HomogeneousTrafficSegment s)
	{
		if (s == null)
		{
			return false;
		}
		this.isSorted = false; //implies that the segments will not be sorted.
		return this.segments.add(s);
	}


	
	@Override
	public String toString()
	{
		return getID();
	}

	public HomogeneousTrafficSegment getNearest(final HomogeneousTrafficSegment from, final Predicate<HomogeneousTrafficSegment> matches)
	{
		HomogeneousTrafficSegment result = null;
		double nearestDistance = Double.MAX_VALUE;
		// Iterating here sorts the segments first.
		for (HomogeneousTrafficSegment seg : this)
		{
			if (matches.test(seg))
			{
				double nextDist = getLRSDistance(seg, from);
				// Strict comparison keeps the first of equally near segments; with no match the
				// result is null.
				if (nextDist < nearestDistance)
				{
					nearestDistance = nextDist;
					result = seg;
				}
			}
		}
		return result;
	}
	
	
	public static double getLRSDistance(final HomogeneousTrafficSegment one, final HomogeneousTrafficSegment two)
	{
		// Distance is the gap between segment midpoints in kilometres, whatever the direction.
		return Math.abs(one.getMidPointKm() - two.getMidPointKm());
	}

	public static int compareSegments(HomogeneousTrafficSegment s1, HomogeneousTrafficSegment s2)
	{
		String o1 = s1.getLRSID();
		if (o1 == null)
			o1 = ""; //sort all segments, which do not have a LRS ID together at the start.

		String o2 = s2.getLRSID();
		if (o2 == null)
			o2 = "";//sort all segments, which do not have a LRS ID together at the start.
		
		return o1.compareTo(o2);
	}
	
	@Override
	public int compareTo(LinearReferenceElement o){
		return this.getID().compareTo(o.getID());
	}
	
	@Override
	public Iterator<HomogeneousTrafficSegment> iterator()
	{
		sort();
		return this.segments.iterator();
	}
	
	

}
