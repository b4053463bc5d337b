/*
 * Counts vehicles per class for one interval, merges such records and copies the counts into or
 * out of a WimnetTally. The class array's length sets how many classes are tallied and must agree
 * with the tally and with any record merged in.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Date;

public class Record30 extends RecordTraffic {
	int H_SmallestInterval = 60;
	int H_LargestInterval = 60;
	int H_Vehicle_Class_Scheme = 8;
	int Number_of_Vehicles_in_Class[] = new int[18];
	
	public int H_Number_Of_Classes() {
		return Number_of_Vehicles_in_Class.length;
	}
	/**
	 * Only a changed size reallocates, which clears all counts.
	 */
	public void setNumberOfClasses(int value) {
		if (H_Number_Of_Classes()==value) return;// same, no need to change
		Number_of_Vehicles_in_Class = new int[value];
	}
	
	public int getVehCount()
	{
		int result = 0;
		for (int i=0;i<Number_of_Vehicles_in_Class.length;i++) {
			result+=Number_of_Vehicles_in_Class[i];
		}
		return result;
	}

	/**
	 * sum the in-memory record with the specified value and store the result in the in-memory record
	 */
	public void add(Record30 value) throws Exception {
		// Merging needs equal class counts; the duration is summed too, so a merged record covers
		// the combined time.
		if (Number_of_Vehicles_in_Class.length!=value.Number_of_Vehicles_in_Class.length) 
			throw new Exception("Wrong number of classes: "+this);
		Duration_of_the_summary+=value.Duration_of_the_summary;
		for (int i=0;i<Number_of_Vehicles_in_Class.length;i++) {
			Number_of_Vehicles_in_Class[i]+=value.Number_of_Vehicles_in_Class[i];
		}
	}

	public void addToTally(WimnetTally result) throws Exception {
		int expectedNumCT = result.getNumberOfClassTallies();
		// The first record written fixes the tally's class count; later ones must match it or the
		// call throws.
		if (expectedNumCT==0) {
			result.setNumberOfClassTallies(Number_of_Vehicles_in_Class.length);
		} else if (expectedNumCT!=Number_of_Vehicles_in_Class.length) {
			throw new Exception("wrong number of classes in Record 30 at "+new Date(this.Date_Time)+" Expecting "+expectedNumCT+" Found "+Number_of_Vehicles_in_Class.length);
		}
		result.setVehCount(this.getVehCount());
		for (int i=0;i<Number_of_Vehicles_in_Class.length;i++) {
			result.setVehClassCount(i,Number_of_Vehicles_in_Class[i]);
		}
	}

	@Override
	public void fromTally(WimnetTally tally) {
		for (int vehclass = 0;vehclass<Number_of_Vehicles_in_Class.length;vehclass++) {
			Number_of_Vehicles_in_Class[vehclass]=tally.getVehClassCount(vehclass);
		}
	}

	@Override
	public void add(Vehicle veh) {
		// A class index outside the array throws inside the try and is dropped, so that vehicle is
		// not counted.
		try{
			Number_of_Vehicles_in_Class[veh.getVehicleClass()]++;
		} catch (Exception e)
		{
		}
	}

}
