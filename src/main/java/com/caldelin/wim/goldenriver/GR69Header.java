package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Date;

/**
 * Holds the decoded information from the header of the GR AutoQuix 69-like file.
 * Can translate the header data into a site.
 * 
 */
public class GR69Header {
	Date fromDate;
	Date toDate;
	String road;
	int period;
	final String[] dir = new String[2];
	int Configuration_Number;
	int File_Number;
	String Site_Number;
	int Record_Interval; // minutes
	int status;
	double Battery_Voltage; // (volts)
	/**
	 * Holds the twenty comment lines that follow the first line of the file; only the first of
	 * them is parsed, for dates, road and directions.
	 */
	String[] Bcomments = new String[20];
	
	
	int[] classes;
	int[] speeds;

	/**
	 * Sets the number of "speed" and "class" columns in the header
	 * 
	 * That number determines the records length.
	 * 
	 * @param NumberOfSpeedBins
	 *            number of speed bin boundaries
	 * @param NumberOfClasses
	 *            number of vehicle classes
	 */
	public void setNumberOfSpeedsClasses(int NumberOfSpeedBins,
			int NumberOfClasses) {
		// The text reader sets 13 speed boundaries for 12 speed bins, so that GR69Record can read
		// boundary i+1 for each bin i.
		this.speeds = new int[NumberOfSpeedBins];
		this.classes = new int[NumberOfClasses];
	}

	
	
	public int getSpeedLimit() {
		// Takes the sixth boundary, index 5, from the speeds line and needs at least six
		// boundaries to be set.
		return this.speeds[5];
	}

	/**
	 * Gets the site information from the header.
	 * @return the site described by the header
	 */
	public TrafficMonitoringStation toSite() {
		TrafficMonitoringStation result = new TrafficMonitoringStation(numberOfLanes());
		result.setClientID(Site_Number);
		result.setRoad(road);
		result.setSpeedLimit(getSpeedLimit());
		result.setVehicleClassifier("ixdalin94");
		// The two lanes get the same pair of directions in opposite order, so position 1 runs
		// against position 0.
		result.getPosition(0).setDirections(dir[0], dir[1]);
		result.getPosition(1).setDirections(dir[1], dir[0]);
		return result;
	}

	/**
	 * This is fixed at 2, and the reader expects one class and speed line pair per lane in each
	 * interval.
	 */
	public final int numberOfLanes() { return 2;}
	
	/**
	 * determines whether the records in this file
	 * have the "class" counts.
	 * @return true if class counts are present
	 */
	public boolean hasClasses() {
		return true;
	}
	
	/**
	 * determines whether the records in this file
	 * have the "speed" counts.
	 * @return true if speed counts are present
	 */
	public boolean hasSpeeds() {
		return true;
	}
}
