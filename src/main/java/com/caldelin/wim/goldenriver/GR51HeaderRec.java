/*
 * Holds the fixed identifiers for a class 51 count header, plus the speed and length bin bounds
 * used to tally vehicles. Each static helper builds a throwaway instance and hands back its
 * freshly built bin array.
 */
package com.caldelin.wim.goldenriver;

public class GR51HeaderRec {
	// Fixed "classification identifier"
	static int SYSTEMID = 51;

	static String INTERNALID_2 = "00";
	static String INTERNALID_3 = "0";

	// 1 = Class 51
	static String INTERNALID_4 = "1";

	static String INTERNALID_5 = "0";

	String siteid;
	int year;
	String make = "99"; 

	double[] speedbins = new double[6];
	double voltage = 6.0;

	int timeinterval = 60;	// Collects 60 minute periods

	double[] lengthbins = new double[] {0.5,6,12.5,17.5,27}; 

	/**
	 * Speed bins are offsets from the limit. For example, a limit of 100 gives 80, 100, 110, 120,
	 * 130, then 170.
	 */
	public GR51HeaderRec(double speedlimit,int year,String siteid) {
		speedbins[0] = speedlimit-20;
		speedbins[1] = speedlimit;
		speedbins[2] = speedlimit+10;
		speedbins[3] = speedlimit+20;
		speedbins[4] = speedlimit+30;
		speedbins[5] = 170;		// yes - this is correct, 170.
		this.year = year;
		this.siteid = siteid;
	}
	
	public static double[] lengthBins() {
		return new GR51HeaderRec(0,0,"").lengthbins;
	}
	
	public static double[] speedBins(double speedLimit) {
		return new GR51HeaderRec(speedLimit,0,"").speedbins;
	}
}
