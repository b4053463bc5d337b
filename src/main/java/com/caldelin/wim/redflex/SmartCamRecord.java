package com.caldelin.wim.redflex;

/**
 * Holds the fields of one parsed log line; an axle reading is two values whose truncated mean is
 * used as the spacing for that axle.
 */
public class SmartCamRecord {

	public String rawString;
	public long timeStamp;
	public String date;
	public String time;
	public int sequence_number;
	public int lane;
	public int count;
	/**
	 * -1 marks a record with no axle number.
	 */
	public int axle = -1;
	public int wheelbase;
	public int length;
	public String device;
	public double speed = 0d;
	public int[] axleReading;
	
	public boolean hasDevice() {
		return device != null;
	}
	
    public boolean hasAxleReading() {
    	return axleReading != null;
    }
    
    public void setAxleReading(int axleId, int A, int B) {
    	axleReading =  new int[2];
    	axleReading[0] = A;
    	axleReading[1] = B;
    	axle = axleId+1;
    }
    
    public int getAxleReading() {
    	// Integer division truncates: 120 and 131 give 125.
    	return (axleReading[0] + axleReading[1])/2;
    }
	
}
