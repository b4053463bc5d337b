/*
 * Accumulates, per interval, four groups of vehicles, split by a caller-given free-flowing flag
 * and by getVehicleClass2, with 1 or below light and above 1 heavy. Each group keeps a count and
 * sums of travel time, speed and squared speed, enough to derive a mean and variance per group.
 * add(Record70) merges two records field by field, addToTally writes all sixteen values under
 * short property keys and fromTally reads them back under the same keys, defaulting to 0.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class Record70 extends RecordTraffic {
	int H_SmallestInterval = 60;
	int H_LargestInterval = 60;
	int H_Vehicle_Class_Scheme = 8;
	int H_Max_Gap_Follow_Vehicle = 30;
	int H_Max_Differential_Speed = 20;
	public int Total_Free_Flowing_Lights;
	public int Total_Following_Lights;
	public int Total_Free_Flowing_Heavies;
	public int Total_Following_Heavies;
	/**
	 * Sums of 3600 divided by speed per vehicle, stored as whole numbers.
	 */
	public int Sum_Travel_Times_Free_Flowing_Lights;
	public int Sum_Travel_Times_Following_Lights;
	public int Sum_Travel_Times_Free_Flowing_Heavies;
	public int Sum_Travel_Times_Following_Heavies;
	public int Sum_Speeds_Free_Flowing_Lights;
	public int Sum_Speeds_Following_Lights;
	public int Sum_Speeds_Free_Flowing_Heavies;
	public int Sum_Speeds_Following_Heavies;
	/**
	 * Squared speeds let a variance be derived as the sum of squares over the count minus the
	 * squared mean.
	 */
	public int Sum_Squared_Speeds_Free_Flowing_Lights;
	public int Sum_Squared_Speeds_Following_Lights;
	public int Sum_Squared_Speeds_Free_Flowing_Heavies;
	public int Sum_Squared_Speeds_Following_Heavies;

	/**
	 * sum the in-memory record with the specified value and store the result in the in-memory record
	 */
	public void add(Record70 value) throws Exception {
		// Only the sixteen accumulated values are summed; the header settings above keep this
		// record's own values.
		Total_Free_Flowing_Lights+=value.Total_Free_Flowing_Lights;
		Total_Following_Lights+=value.Total_Following_Lights;
		Total_Free_Flowing_Heavies+=value.Total_Free_Flowing_Heavies;
		Total_Following_Heavies+=value.Total_Following_Heavies;
		Sum_Travel_Times_Free_Flowing_Lights+=value.Sum_Travel_Times_Free_Flowing_Lights;
		Sum_Travel_Times_Following_Lights+=value.Sum_Travel_Times_Following_Lights;
		Sum_Travel_Times_Free_Flowing_Heavies+=value.Sum_Travel_Times_Free_Flowing_Heavies;
		Sum_Travel_Times_Following_Heavies+=value.Sum_Travel_Times_Following_Heavies;
		Sum_Speeds_Free_Flowing_Lights+=value.Sum_Speeds_Free_Flowing_Lights;
		Sum_Speeds_Following_Lights+=value.Sum_Speeds_Following_Lights;
		Sum_Speeds_Free_Flowing_Heavies+=value.Sum_Speeds_Free_Flowing_Heavies;
		Sum_Speeds_Following_Heavies+=value.Sum_Speeds_Following_Heavies;
		Sum_Squared_Speeds_Free_Flowing_Lights+=value.Sum_Squared_Speeds_Free_Flowing_Lights;
		Sum_Squared_Speeds_Following_Lights+=value.Sum_Squared_Speeds_Following_Lights;
		Sum_Squared_Speeds_Free_Flowing_Heavies+=value.Sum_Squared_Speeds_Free_Flowing_Heavies;
		Sum_Squared_Speeds_Following_Heavies+=value.Sum_Squared_Speeds_Following_Heavies;
	}

	public void addToTally(WimnetTally result) throws Exception {
		// Each key must match the one fromTally reads; changing one without the other loses that
		// value on the round trip.
		result.setProperty("rsatffl",this.Total_Free_Flowing_Lights);
		result.setProperty("rsatfl",this.Total_Following_Lights);
		result.setProperty("rsatffh",this.Total_Free_Flowing_Heavies);
		result.setProperty("rsatfh",this.Total_Following_Heavies);
		result.setProperty("rsasttffl",this.Sum_Travel_Times_Free_Flowing_Lights);
		result.setProperty("rsasttfl",this.Sum_Travel_Times_Following_Lights);
		result.setProperty("rsasttffh",this.Sum_Travel_Times_Free_Flowing_Heavies);
		result.setProperty("rsasttfh",this.Sum_Travel_Times_Following_Heavies);
		result.setProperty("rsassffl",this.Sum_Speeds_Free_Flowing_Lights);
		result.setProperty("rsassfl",this.Sum_Speeds_Following_Lights);
		result.setProperty("rsassffh",this.Sum_Speeds_Free_Flowing_Heavies);
		result.setProperty("rsassfh",this.Sum_Speeds_Following_Heavies);
		result.setProperty("rsasssffl",this.Sum_Squared_Speeds_Free_Flowing_Lights);
		result.setProperty("rsasssfl",this.Sum_Squared_Speeds_Following_Lights);
		result.setProperty("rsasssffh",this.Sum_Squared_Speeds_Free_Flowing_Heavies);
		result.setProperty("rsasssfh",this.Sum_Squared_Speeds_Following_Heavies);
	}

	@Override
	public void fromTally(WimnetTally tally) {
		// A key absent from the tally leaves its field at 0, so a tally never written by
		// addToTally yields an empty record.
		Total_Free_Flowing_Lights=tally.getProperty("rsatffl",0);
		Total_Following_Lights=tally.getProperty("rsatfl",0);
		Total_Free_Flowing_Heavies=tally.getProperty("rsatffh",0);
		Total_Following_Heavies=tally.getProperty("rsatfh",0);
		Sum_Travel_Times_Free_Flowing_Lights=tally.getProperty("rsasttffl",0);
		Sum_Travel_Times_Following_Lights=tally.getProperty("rsasttfl",0);
		Sum_Travel_Times_Free_Flowing_Heavies=tally.getProperty("rsasttffh",0);
		Sum_Travel_Times_Following_Heavies=tally.getProperty("rsasttfh",0);
		Sum_Speeds_Free_Flowing_Lights=tally.getProperty("rsassffl",0);
		Sum_Speeds_Following_Lights=tally.getProperty("rsassfl",0);
		Sum_Speeds_Free_Flowing_Heavies=tally.getProperty("rsassffh",0);
		Sum_Speeds_Following_Heavies=tally.getProperty("rsassfh",0);
		Sum_Squared_Speeds_Free_Flowing_Lights=tally.getProperty("rsasssffl",0);
		Sum_Squared_Speeds_Following_Lights=tally.getProperty("rsasssfl",0);
		Sum_Squared_Speeds_Free_Flowing_Heavies=tally.getProperty("rsasssffh",0);
		Sum_Squared_Speeds_Following_Heavies=tally.getProperty("rsasssfh",0);
	}

	public void add(Vehicle veh, boolean freeFlowing) {
		// Travel time is 3600 divided by speed, so a speed of 80 gives 45.0 and 70 gives about
		// 51.43; the compound += onto an int field truncates the latter to 51.
		double travelTime=3600.0/veh.getSpeed();
		// The flag picks the free-flowing or following pair of groups and getVehicleClass2 the
		// light or heavy one; each branch updates the same four kinds of total.
		if (freeFlowing) {
			if (veh.getVehicleClass2()<=1) {
				Total_Free_Flowing_Lights++;
				// Light and heavy are exclusive, so each vehicle changes exactly one count.
				Sum_Travel_Times_Free_Flowing_Lights+= travelTime;
				Sum_Speeds_Free_Flowing_Lights+= veh.getSpeed();
				// For a speed of 80 the squared sum grows by 6400.
				Sum_Squared_Speeds_Free_Flowing_Lights+= veh.getSpeed() * veh.getSpeed();
			} else {
				Total_Free_Flowing_Heavies++;
				Sum_Travel_Times_Free_Flowing_Heavies+= travelTime;
				Sum_Speeds_Free_Flowing_Heavies+= veh.getSpeed();
				Sum_Squared_Speeds_Free_Flowing_Heavies+= veh.getSpeed() * veh.getSpeed();
			}
		} else {
			if (veh.getVehicleClass2()<=1) {
				Total_Following_Lights++;
				Sum_Travel_Times_Following_Lights+= travelTime;
				Sum_Speeds_Following_Lights+= veh.getSpeed();
				Sum_Squared_Speeds_Following_Lights+= veh.getSpeed() * veh.getSpeed();
			} else {
				Total_Following_Heavies++;
				Sum_Travel_Times_Following_Heavies+= travelTime;
				Sum_Speeds_Following_Heavies+= veh.getSpeed();
				Sum_Squared_Speeds_Following_Heavies+= veh.getSpeed() * veh.getSpeed();
			}
		}
	}

	@Override
	public String toString()
	{
		// Prints the four counts with the free-flowing pair first, an order different from the
		// field declarations.
		return "70 "+this.Total_Free_Flowing_Lights+" "+this.Total_Free_Flowing_Heavies+" "+this.Total_Following_Lights+" "+this.Total_Following_Heavies;
	}
}
