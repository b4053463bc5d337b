/*
 * Fields shared by both vehicle record types. Units are carried in the names (kg, cm, km/h, ms),
 * and lane is 0-based.
 */
package com.caldelin.wim.hitrac;

public class  HiTracVehicleRecordBase{
	
	public int temperatureSurface;
	public long serialNumber;		
	public int validity;    
	public int classIndex;
	public String className;
	
	protected int axles;
	public double speedKph;
	public int lengthCm;
	protected int gapLengthCm;
	protected int headwayMSec;
    protected int grossWeightKg;
    protected int directionId;
    protected int legalStatus; 
    protected int[] axleWeightKg;
	protected int[] axleSpacingCm;

	protected boolean isOverloaded;
	protected int lane;

	public int getAxles(){
		return axles;		
	}
	
	/**
	 * Divides by 1.609344 km per mile, so 100 km/h gives about 62.14 mph.
	 */
	public double speedMPH() {
		return speedKph / 1.609344;
	}
	
	public int getLane() {
		return lane;
	}
	
	public final HiTracVehicleChassisData chassis = new HiTracVehicleChassisData();

}
