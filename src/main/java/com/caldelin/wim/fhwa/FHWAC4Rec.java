/*
 * Holds one FHWA class (C) card: per-class vehicle counts for classes 1 to 17, plus the location,
 * lane and time kept by FHWACardRecord. Counts arrive one vehicle at a time through add, or all at
 * once from a WimnetTally through fromTally, and leave as a WimnetTally through toTally, while
 * furcate splits the counts across several records.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class FHWAC4Rec extends FHWACardRecord
{

	private int START_OF_TRUCK_CLASS = 4;

	/**
	 * Slot i holds the count for class i+1, so class ids run from 1 to 17.
	 */
	private int[] classCount = new int[17];

	/**
	 * Highest class id passed to setClassCount; add does not raise it.
	 */
	private int maxClassSet = 0;
	
	public FHWAC4Rec() {;}


	public FHWAC4Rec(int locid)
	{
		super(locid);
	}

	
	public char getCard() { return 'C'; }
	
	
	/**
	 * Example: after setClassCount(9, n) this returns 9; if no class was ever set, it returns 17.
	 */
	public int numberOfClasses()
	{
		if (maxClassSet > 0) return maxClassSet;
		return classCount.length;
	}
	
	
	/**
	 * An id below 1 or above 17 throws on the assignment before maxClassSet is touched, so the
	 * record is left unchanged.
	 */
	public void setClassCount(int classId, int value)
	{
		try
		{
			classCount[classId-1] = value;
			if (classId > maxClassSet) maxClassSet = classId;
		}
		catch (Exception ex)
		{
			// class out of range
		}
	}
	
	
	
	public int getClassCount(int classId)
	{
		return classCount[classId-1];
	}
	
	
	
	/**
	 * Example: a class 2 count of 7 over 3 records gives 2 each, and the extra 1 goes to record 0.
	 * The remainder pointer is not reset between classes, so a class 3 count of 4 then gives its
	 * extra 1 to record 1. Sub-records receive only class counts.
	 */
	public FHWAC4Rec[] furcate(int numberOfSubRecords)
	{
		if (numberOfSubRecords == 1) return new FHWAC4Rec[] {this};
		FHWAC4Rec[] result = new FHWAC4Rec[numberOfSubRecords];
		for (int i=0; i < result.length; i++)
			result[i] = new FHWAC4Rec();
		int currentRemainderGoesIntoLane = 0;
		for (int c=1; c < maxClassSet+1; c++)
		{
			int numberPerLane = classCount[c-1] / result.length;
			for (int i=0; i < result.length; i++)
				result[i].setClassCount(c, numberPerLane);
			int remainder = classCount[c-1] - (numberPerLane * result.length);
			while (remainder > 0)
			{
				result[currentRemainderGoesIntoLane].setClassCount(c, result[currentRemainderGoesIntoLane].classCount[c-1] + 1);
				remainder--;
				currentRemainderGoesIntoLane++;
				if (currentRemainderGoesIntoLane == result.length) currentRemainderGoesIntoLane = 0;
			}
		}
		return result;
	}


	
	public void add(Vehicle veh)
	{
		try
		{
			classCount[veh.getVehicleClass()-1] = classCount[veh.getVehicleClass()-1] + 1;
		}
		catch (Exception ex)
		{
			// class out of range
		}
	}


	public int getVehCount()
	{
		int result = 0;
		for (int i=0; i < classCount.length; i++)
		{
			result += classCount[i];
		}
		return result;
	}


	/**
	 * Sums slots 4 to 13, which hold classes 5 through 14.
	 */
	public int getTruckCount()
	{
		int result = 0;
		for (int i=START_OF_TRUCK_CLASS; i < 14; i++)
			result += classCount[i];
		return result;
	}


	public WimnetTally toTally()
	{
		WimnetTally result = new WimnetTally();
		result.setLocId(super.getLocId());
		result.setLane(super.getLane());
		result.setTime(this.getTime());
		result.setVehClassCounts(classCount, 1);
		result.setNumberOfClassTallies(numberOfClasses());
		result.setVehCount(getVehCount());
		return result;
	}

	public void fromTally(WimnetTally tally)
	{
		setLocId(tally.getLocId());
		setLane(tally.getLane());
		setTime(tally.getTime());
		for (int vehclass=1; vehclass < tally.getNumberOfClassTallies()+1; vehclass++)
			setClassCount(vehclass, tally.getVehClassCount(vehclass));
	}

}
