/*
 * Plain data holder for one strategic approach record, with its four-slot saturation and volume
 * arrays allocated up front.
 */
package com.caldelin.wim.scats;

public class StrategicApproachRecord {
	public int    intersectionNumber;
	public char   SA_LK; 
	public int    phaseNumber;
	public int    phaseTime;
	public int[]  DegreeOfSaturation  = new int[4];
	public int[]  OriginalVolume      = new int[4];
	public int[]  ReconstitutedVolume = new int[4];
	public int    ADS;
}
