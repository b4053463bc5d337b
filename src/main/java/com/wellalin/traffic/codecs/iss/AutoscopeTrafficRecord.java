/*
 * One Autoscope interval record for one detector. It adds its own columns to Volume, SpeedKph and
 * OccupancyPct from VSOTrafficFlowCount, and getTime exposes Date_Time.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.VSOTrafficFlowCount;

import solvedex.traffic.formats.TimedObject;

public class AutoscopeTrafficRecord extends VSOTrafficFlowCount implements TimedObject {
	public String CPU_Identifier;
	public String Autoscope_Description;
	public int Detector_ID;
	public String Detector_Title;
	public long Date_Time;
	@Override
	public long getTime() {
		return this.Date_Time;
	}
	public String Status;
	public String Data_Interval;
	public int Average_Flow_Rate;

	/**
	 * Returns SpeedKph, filled from the file's speed column.
	 */
	public double Arithmetic_Mean_Speed() {
		return this.SpeedKph;
	}
	public final int[] LengthClass_Count_A_to_E = new int[5];
	public double Average_Time_Headway;
	public char Level_Of_Service;
	public double Space_Mean_Speed; // Harmonic Speed
	public double Space_Occupancy;
	public double Density;

	/**
	 * Sum of the five length bins; the decoder compares it with Volume to find vehicles in no bin.
	 */
	public int getTotalInClassCount() {
		int result = 0;
		for (int c : LengthClass_Count_A_to_E)
			result += c;
		return result;
	}

	/**
	 * Returns OccupancyPct, filled from the file's occupancy column.
	 */
	public double Average_Time_Occupancy() {
		return this.OccupancyPct;
	}

}
