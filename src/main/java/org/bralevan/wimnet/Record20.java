/*
 * Keeps hourly speed-bin counts plus a heavy-vehicle speed sum and count, and turns them into
 * averages and tally entries. Boundary values always come from the header's Record20 rather than
 * this record, and every speed it reports is scaled by SpeedFactor for the header's units. add
 * merges another record field by field, addToTally writes bins, sums and the average into a
 * WimnetTally, and fromTally reads the same keys back.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class Record20 extends RecordTraffic {
	public int H_SmallestInterval = 60;
	public int H_LargestInterval = 60;
	public int H_Speed_Bin_Boundaries[] = new int[9];
	public int Number_of_Vehicles_in_Speed_Bin[] = new int[10];
	public int Sum_of_heavy_vehicle_speeds;
	public int Total_heavy_vehicles;
	public static final String TAG_SUM_HEAVY_VEHICLE_SPEEDS = "sumhvs";
	public static final String TAG_NUM_HV = "numhv";

	/**
	 * A record with value bins has value-1 boundaries, as in the defaults of 10 and 9; both arrays
	 * are replaced, so existing counts are lost.
	 */
	public void setNumberOfBins(int value) {
		Number_of_Vehicles_in_Speed_Bin=new int[value];
		H_Speed_Bin_Boundaries=new int[value-1];
	}
	
	/**
	 * Bin 0 is centred on half the first boundary, a bin past the last boundary on one width above
	 * the top boundary, and any other bin on a half-width below its upper boundary; with
	 * boundaries 20, 40, ... and width 20, bin 0 gives 10 and bin 3 gives 80-10=70.
	 */
	private double getMidpointSpeedForBin(HeaderBlock header,int bin)
	{
		double midPoint;
		if (bin<=0)
			midPoint=(double)header.getRecord20().H_Speed_Bin_Boundaries[0]/2;
		else if (bin>=H_Speed_Bin_Boundaries.length)
			midPoint=header.getRecord20().H_Speed_Bin_Boundaries[H_Speed_Bin_Boundaries.length-1]+
					getSpeedBinWidth(header)/2;
		else
			midPoint=header.getRecord20().H_Speed_Bin_Boundaries[bin]-
					getSpeedBinWidth(header)/2;
		return SpeedFactor(header.isMetric)*midPoint;
	}
	
	/**
	 * The first bin's width stands for every bin, so at least two boundaries must be set.
	 */
	private double getSpeedBinWidth(HeaderBlock header)
	{
		return header.getRecord20().H_Speed_Bin_Boundaries[1]-header.getRecord20().H_Speed_Bin_Boundaries[0];
	}

	/**
	 * sum the in-memory record with the specified value and store the result in the in-memory record
	 */
	public void add(Record20 value,HeaderBlock header) throws Exception {
		for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
			Number_of_Vehicles_in_Speed_Bin[i]+=value.Number_of_Vehicles_in_Speed_Bin[i];
		}
		// The sum is kept in the header's units; getAvgHVSpeed applies the unit factor.
		Sum_of_heavy_vehicle_speeds += value.Sum_of_heavy_vehicle_speeds;
		Total_heavy_vehicles+=value.Total_heavy_vehicles;
	}

	public void addToTally(WimnetTally result,HeaderBlock header) throws Exception
	{
		result.setSpeedProperties(Number_of_Vehicles_in_Speed_Bin.length, getSpeedBinWidth(header)*SpeedFactor(header.isMetric), header.getRecord20().H_Speed_Bin_Boundaries[0]*SpeedFactor(header.isMetric));
		for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
			result.setVehSpeedCount(i, Number_of_Vehicles_in_Speed_Bin[i]);
		}
		result.setProperty(TAG_SUM_HEAVY_VEHICLE_SPEEDS, Sum_of_heavy_vehicle_speeds);
		result.setProperty(TAG_NUM_HV, Total_heavy_vehicles);
		result.setAvgSpeed(getAvgSpeed(header));
	}
	
	/**
	 * A sum of 240 over 3 heavy vehicles in metric units returns 80; with no heavy vehicles the
	 * result is 0.
	 */
	public double getAvgHVSpeed(boolean isMetric)
	{
		if (Total_heavy_vehicles>0)
		{
			return (SpeedFactor(isMetric)*Sum_of_heavy_vehicle_speeds)/Total_heavy_vehicles;
		}
		return 0;
	}
	
	/**
	 * Weights each bin's midpoint by its count: 2 vehicles at 70 and 1 at 10 give 150/3=50, and an
	 * empty record gives 0.
	 */
	public double getAvgSpeed(HeaderBlock header)
	{
		double currentBinSpeed = 0;
		double sumOfSpeeds = 0;
		int numberOfVehicles = 0;
		for (int bin=0;bin<Number_of_Vehicles_in_Speed_Bin.length;bin++)
		{
			currentBinSpeed = getMidpointSpeedForBin(header, bin);
			sumOfSpeeds += ((double)Number_of_Vehicles_in_Speed_Bin[bin])*currentBinSpeed;
			numberOfVehicles += Number_of_Vehicles_in_Speed_Bin[bin];
		}
		if (numberOfVehicles>0)
			return sumOfSpeeds/numberOfVehicles;
		return 0;
	}

	private double SpeedFactor(boolean isMetric)
	{
		return isMetric?1:1.609344;
	}
	
	@Override
	public void fromTally(WimnetTally tally)
	{

		// If reading the speeds throws, the bins set so far stay and the heavy-vehicle fields are
		// still read; a missing sum key reads as 999999.
		try {
			HourlyTallyRecord.HourlySpeedTallyRecord speeds = tally.getSpeeds();
			for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
				Number_of_Vehicles_in_Speed_Bin[i]=speeds.getCount(i);
			}
		}
		catch (Exception e)
		{
		}
		Sum_of_heavy_vehicle_speeds = tally.getProperty(TAG_SUM_HEAVY_VEHICLE_SPEEDS, 999999);
		Total_heavy_vehicles=tally.getProperty(TAG_NUM_HV, 0);
	}

	@Override
	public void add(Vehicle veh) {
	}

}
