/*
 * Collects one location's traffic counts for a single day, bucketed by hour, and then copies them
 * into FHWA record objects. Callers first feed counts through the add methods, which also raise
 * the matching has-data flags. The set methods then read the hourly arrays back out into class
 * (C4), speed (CD) and volume (C3) records. All three pass flags start true. Only setVolumeCounts
 * reads one of them, passVolume, to choose the record's restriction code.
 */
package com.wellalin.traffic.actions;

import com.caldelin.wim.fhwa.FHWAC3Rec;
import com.caldelin.wim.fhwa.FHWAC4Rec;
import com.caldelin.wim.fhwa.FHWACDRec;

import solvedex.traffic.formats.operators.usa.TMG2016CountRestrictionCodes;

class ClassVolumeSpeedLocationDataOneDay
{
	/**
	 * Indexed as [hour 0-23][vehicle class]; the class number is used as the column directly, so
	 * classes 0 to 16 fit and column 0 is only ever filled by a caller passing class 0.
	 */
	private int [][] classCounts = new int[24][17];
	/**
	 * Speed bins are 1-based for callers and stored 0-based here, so bins 1 to 15 fit.
	 */
	private int [][] speedCounts = new int[24][15];
	private int [] volumeCount = new int[24];
	private int [][] WIMCounts = new int[24][17];
	
	public boolean passVolume = true;
	public boolean passClass = true;
	public boolean passSpeed = true;
	public int locId;
	public boolean hasVolumeData;
	public boolean hasClassData;
	public boolean hasSpeedData;
	


	public void addVolumeCount(int hourOfDay, int value)
	{		
		volumeCount[hourOfDay] += value;
		hasVolumeData = true;
	}
	public int getVolumeCount()
	{
		int result = 0;
		for(int h = 0;h<volumeCount.length;h++) result += volumeCount[h];
		return result;
	}  
	public void addClassCount(int hourOfDay, int vehClass, int value)
	{
		classCounts[hourOfDay][vehClass] += value;
		hasClassData = true;
	}
	public void addWIMCount(int hourOfDay, int vehClass, int value)
	{
		WIMCounts[hourOfDay][vehClass] += value;
		// Unlike the boolean flags, WIM presence is tracked through StationHadDataEnum and starts
		// as noData.
		hasWIMData = StationHadDataEnum.hasData;
	}
	public void addSpeedCount(int hourOfDay, int speedBin, int count)
	{
		// Shifts the bin down by one: bin 1 lands in column 0 and bin 15 in column 14; bin 0 or 16
		// throws ArrayIndexOutOfBoundsException.
		speedCounts[hourOfDay][speedBin-1] += count;
		hasSpeedData = true;
	}
	public int getNumberOfTrucksInHour(int hourOfDay)
	{
		int result = 0;
		// Truck classes are 4 through 13 inclusive; for example, a count in class 3 or class 14 is
		// not added.
		for(int vehclass=4;vehclass<14;vehclass++) result += classCounts[hourOfDay][vehclass];
		return result;
	}
	public int getNumberOfTrucksInDay()
	{		
		int result = 0;
		for(int hour=0;hour<24;hour++) result += getNumberOfTrucksInHour(hour);
		return result;
	}   
	public boolean getHasTruckData()
	{		
		// Derived only from class counts, so a day with volume or WIM counts but no class 4-13
		// counts reports false.
		return getNumberOfTrucksInDay() > 0;
	}  
	public int getVolumeCount(int hourOfDay)
	{
		return volumeCount[hourOfDay];
	}
	public int getClassCount(int hourOfDay,int vehclass)
	{
		return classCounts[hourOfDay][vehclass];
	}   
	public int getSpeedCount(int hourOfDay,int speedBin)
	{
		return speedCounts[hourOfDay][speedBin-1];
	}
	public void setClassCounts(int hourOfDay,int numberOfClassCounts,FHWAC4Rec result)
	{
		// Copies classes 1 through numberOfClassCounts inclusive, so that argument must be at most
		// 16; with 13, classes 1-13 are set and column 0 is never copied.
		for(int vehclass=1;vehclass<numberOfClassCounts+1;vehclass++)
		{
			int vehicles = getClassCount(hourOfDay,vehclass);
			result.setClassCount(vehclass,vehicles);
		}   
	}
	public void setSpeedCounts(int hourOfDay,FHWACDRec result)
	{
		// This sets the hour's volume as the record's vehicle count.
		result.setVehCount(getVolumeCount(hourOfDay));
		// Bins run 1 through numberOfBins() inclusive, so the record must have at most 15 bins or
		// getSpeedCount goes past the array.
		for(int speedBin=1;speedBin<result.numberOfBins()+1;speedBin++)
		{
			int vehicles = getSpeedCount(hourOfDay,speedBin);
			result.setSpeedCount(speedBin,vehicles);
		}                   
	}
	public void setVolumeCounts(FHWAC3Rec result)
	{
		// Pushes all 24 hourly totals; passVolume then selects ok or counting_problem for the
		// whole day.
		for(int hourOfDay=0;hourOfDay<24;hourOfDay++) result.addVolumeCount(hourOfDay,getVolumeCount(hourOfDay));
		result.setRestrictions(passVolume ? TMG2016CountRestrictionCodes.ok : TMG2016CountRestrictionCodes.counting_problem);
	}
	// whether WIM had data
	public StationHadDataEnum hasWIMData=StationHadDataEnum.noData;
}
