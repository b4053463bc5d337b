/*
 * Unpacks a 3-byte sensor activation into a polarity bit, a 2-bit indicator, 6-bit seconds and a
 * 15-bit count of 32768 Hz ticks, and adds these to timeAtMinute to give an absolute time.
 */
package com.caldelin.wim.ird.ubf;

public class TimestampSensorActivation
{
	public boolean SensorPolarity;			//byte 1
	public int SensorIndicator;				//byte 1
	public long Seconds;					//byte 1,2
	public long Time_32768Hz;				//byte 2,3

	public long timeAtMinute;
	
	public double getSeconds()
	{
		// For example, 16384 ticks add 0.5 s.
		return Seconds+((double)Time_32768Hz/0x8000); //32,768
	}

	public long getTime()
	{
		return timeAtMinute + (long)(getSeconds()*1000.0);
	}

	public void from3Bytes(byte[] bytes)
	{
		// byte 1
		SensorPolarity = (bytes[0] & 0x80) != 0;
		SensorIndicator = (bytes[0] & 0x60) >> 5;
		// byte 1-2
		Seconds = ((bytes[0] & 0x1F) << 1) + ((bytes[1] & 0x80) >> 7);
		// byte 2-3
		Time_32768Hz = ((bytes[1] & 0x7F) << 8) + (bytes[2] & 0xFF);
 		
	}

	@Override
	public String toString()
	{
		return 	this.SensorPolarity+" "+this.SensorIndicator+" "+this.Seconds+" "+this.getSeconds();
	}
	
}
