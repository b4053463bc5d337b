/*
 * Holds a lane's physical number, direction code and its position, vehicle, time, length, speed,
 * axle and mass codes as public fields.
 */
package org.bralevan.wimnet;

public class RecordL1 extends RecordTraffic{
	public int Physical_Lane_Number;
	public char Direction_Code;
	public int Lane_Position_Code;
	public int Reverse_log_Logical_Lane_Number_Code;
	public int Vehicle_Code;
	public int Time_Code;
	public int Length_Code;
	public int Speed_Code;
	public int Axle_Code;
	public int Mass_Code;
}
