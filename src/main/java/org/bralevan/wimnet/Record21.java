/*
 * Builds per-hour speed-bin counts, heavy-vehicle counts by length group, a heavy-vehicle speed
 * sum and short-headway counts from single vehicles, and merges, exports and restores them.
 * add(Vehicle, long) also counts headways and calls add(Vehicle) first, which does the speed and
 * class work. addToTally and fromTally use the same six property keys, so values written by one
 * are read back by the other.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class Record21 extends RecordTraffic {
	int H_SmallestInterval = 60;
	int H_LargestInterval = 60;
	/**
	 * Multiplied by 100 to give the headway threshold, so the default 20 gives 2000, the same
	 * limit as the two-second counter.
	 */
	int H_HeadwayBin = 20;
	public int H_Speed_Bin_Boundaries[] = new int[9];
	public int Number_of_Vehicles_in_Speed_Bin[] = new int[10];
	public int Sum_of_heavy_vehicle_speeds;
	public int Number_of_short_heavy_vehicles;
	public int Number_of_medium_heavy_vehicles;
	public int Number_of_long_heavy_vehicles;
	public int Number_of_Headway_shorter_than_2_seconds;
	public int Number_of_Headway_shorter_the_programmed_headway;
	public static final String TAG_SUM_HEAVY_VEHICLE_SPEEDS = "sumhvs";
	public static final String TAG_NUM_HV_SHORT = "numshv";
	public static final String TAG_NUM_HV_MEDIUM = "nummhv";
	public static final String TAG_NUM_HV_LONG = "numlhv";
	public static final String TAG_NUM_HEADWAY_SHORTER_2_SEC = "numhs2s";
	public static final String TAG_NUM_HEADWAY_SHORTER_PROG = "numhsph";

	/**
	 * sum the in-memory record with the specified value and store the result in the in-memory record
	 */
	public void add(Record21 value) throws Exception {
		for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
			Number_of_Vehicles_in_Speed_Bin[i]+=value.Number_of_Vehicles_in_Speed_Bin[i];
		}
		// As in Record20, the sum is added without unit conversion.
		Sum_of_heavy_vehicle_speeds += value.Sum_of_heavy_vehicle_speeds;
		Number_of_short_heavy_vehicles+=value.Number_of_short_heavy_vehicles;
		Number_of_medium_heavy_vehicles+=value.Number_of_medium_heavy_vehicles;
		Number_of_long_heavy_vehicles+=value.Number_of_long_heavy_vehicles;
		Number_of_Headway_shorter_than_2_seconds+=value.Number_of_Headway_shorter_than_2_seconds;
		Number_of_Headway_shorter_the_programmed_headway+=value.Number_of_Headway_shorter_the_programmed_headway;
	}
	
	/**
	 * Unlike Record20, the bin length and start come from the caller unscaled, and no average
	 * speed is written.
	 */
	public void addToTally(WimnetTally result, int binLength,int binStart) throws Exception
	{
		result.setSpeedProperties(Number_of_Vehicles_in_Speed_Bin.length, binLength, binStart);
		for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
			result.setVehSpeedCount(i, Number_of_Vehicles_in_Speed_Bin[i]);
		}
		result.setProperty(TAG_SUM_HEAVY_VEHICLE_SPEEDS, Sum_of_heavy_vehicle_speeds);
		result.setProperty(TAG_NUM_HV_SHORT, Number_of_short_heavy_vehicles);
		result.setProperty(TAG_NUM_HV_MEDIUM, Number_of_medium_heavy_vehicles);
		result.setProperty(TAG_NUM_HV_LONG, Number_of_long_heavy_vehicles);
		result.setProperty(TAG_NUM_HEADWAY_SHORTER_2_SEC, Number_of_Headway_shorter_than_2_seconds);
		result.setProperty(TAG_NUM_HEADWAY_SHORTER_PROG, Number_of_Headway_shorter_the_programmed_headway);
	}
	
	@Override
	public void fromTally(WimnetTally tally)
	{
		// If reading the speeds throws, the bins already set stay and the remaining fields are
		// still read.
		try {
			HourlyTallyRecord.HourlySpeedTallyRecord speeds = tally.getSpeeds();
			for (int i=0;i<Number_of_Vehicles_in_Speed_Bin.length;i++) {
				Number_of_Vehicles_in_Speed_Bin[i]=speeds.getCount(i);
			}
		}
		catch (Exception e)
		{
		}
		// A missing sum key reads as 999999 rather than 0; the other counters default to 0.
		Sum_of_heavy_vehicle_speeds = tally.getProperty(TAG_SUM_HEAVY_VEHICLE_SPEEDS, 999999);
		Number_of_short_heavy_vehicles = tally.getProperty(TAG_NUM_HV_SHORT, 0);
		Number_of_medium_heavy_vehicles = tally.getProperty(TAG_NUM_HV_MEDIUM, 0);
		Number_of_long_heavy_vehicles = tally.getProperty(TAG_NUM_HV_LONG, 0);
		Number_of_Headway_shorter_than_2_seconds = tally.getProperty(TAG_NUM_HEADWAY_SHORTER_2_SEC, 0);
		Number_of_Headway_shorter_the_programmed_headway = tally.getProperty(TAG_NUM_HEADWAY_SHORTER_PROG, 0);
	}

	/**
	 * With the default H_HeadwayBin both tests compare against 2000, so a headway of 1500 raises
	 * both counters and 2500 neither.
	 */
	public void add(Vehicle veh, long headwayTime) {
		add(veh);
		if (headwayTime<2000)
			Number_of_Headway_shorter_than_2_seconds++;
		if (headwayTime<H_HeadwayBin*100L)
			Number_of_Headway_shorter_the_programmed_headway++;
	}

	@Override
	public void add(Vehicle veh) {
		// Every vehicle is binned, but only those with getVehicleClass2 above 1 add to the heavy
		// sum; classes 2, 3 and 4 also raise a length counter, while higher classes add speed
		// without any counter.
		int speed=roundSpeed(veh.getSpeed());
		if (veh.getVehicleClass2()>1) Sum_of_heavy_vehicle_speeds+=speed;
		switch (veh.getVehicleClass2())
		{
			case 2: Number_of_short_heavy_vehicles++;
					break;
			case 3: Number_of_medium_heavy_vehicles++;
					break;
			case 4: Number_of_long_heavy_vehicles++;
					break;
		}
		// Bin i holds speeds up to and including boundary i: with boundaries 20, 40, 60, ... a
		// speed of 45 lands in bin 2 and 40 in bin 1. The early return keeps a vehicle from being
		// counted in two bins.
		for (int i=0;i<H_Speed_Bin_Boundaries.length;i++) { 
			if (speed<=H_Speed_Bin_Boundaries[i]) {
				Number_of_Vehicles_in_Speed_Bin[i]++;
				return;
			}
		}
		// faster than the top boundary: last bin
		Number_of_Vehicles_in_Speed_Bin[Number_of_Vehicles_in_Speed_Bin.length-1]++;
	}

	
	
	}
