/*
 * Holds the readings of every intersection for one time slot, keyed by intersection id, and can
 * merge another slot's readings into itself intersection by intersection.
 */
package com.caldelin.wim.scats;

import java.util.HashMap;
import java.util.Iterator;

public class QuarterHourRec
{
	public HashMap<Integer,QuarterHourIntersectionRec> intersections = new HashMap<>();
	private int quarterHourIndex;




	public QuarterHourRec(int hour,int minute,int minutesPerInterval)
	{
		// Integer division truncates, so 10:37 with 15-minute intervals gives 10*4 + 37/15 = 40 +
		// 2 = 42; the hour term assumes four intervals per hour.
		this.quarterHourIndex= hour*4+(int)Math.floor(minute/minutesPerInterval);
	}
	public QuarterHourRec(int quarterHourIndex)
	{
		this.quarterHourIndex=quarterHourIndex;
	}

	public int getQuarterHourIndex()
	{
		return quarterHourIndex;
	}


	public QuarterHourIntersectionRec addIntersection(int intersectionid)
	{
		QuarterHourIntersectionRec rec=new QuarterHourIntersectionRec(intersectionid);
		addIntersection(rec);
		return rec;
	}
	public void addIntersection(QuarterHourIntersectionRec qir)
	{
		// A record whose id is already present replaces the earlier one.
		intersections.put(qir.intersectionid, qir);
	}


	public Iterator<Integer> getIds()
	{
		return intersections.keySet().iterator();
	}

	public QuarterHourIntersectionRec getIntersection(int intersectionid)
	{
		Integer i= Integer.valueOf(intersectionid);
		return intersections.get(i);
	}

	/**
	 * Sums each intersection's total; a slot with no intersections gives 0.
	 */
	public int getTotalVehicles()
	{
		int result=0;
		for (Iterator<QuarterHourIntersectionRec> it=intersections.values().iterator();it.hasNext();)
		{
			QuarterHourIntersectionRec rec=it.next();
			result+=rec.getTotal();
		}
		return result;
	}






	// adds the readings from another instance to this.
	public void addPeriod(QuarterHourRec rec)
	{
		for (Iterator<Integer> iter=rec.getIds();iter.hasNext();)
		{
			Integer interId=iter.next();
			QuarterHourIntersectionRec qir=rec.getIntersection(interId);
			// Readings from the other slot are added onto this slot's record for the same id, or
			// onto a fresh record when this slot has none yet.
			QuarterHourIntersectionRec current=getIntersection(interId);
			if (current==null)
				current=new QuarterHourIntersectionRec(interId.intValue());
			current.add(qir);
			// Re-putting an existing record only replaces it with itself, so calling this on both
			// paths is harmless.
			addIntersection(current);
		}
	}

	@Override
	public String toString()
	{
		return intersections.keySet().toString();
	}
}
