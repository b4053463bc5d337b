/*
 * A vehicle record whose timestamp is built from parts. The year, month, day and hour are fixed at
 * construction, and minute, second and tenths are set afterwards. toVehicle converts kg to tonnes
 * and cm to metres, and lane to a 1-based channel. isValid rejects negative values and lanes
 * beyond a given count.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HiTracVehicleRecord extends HiTracVehicleRecordBase implements TrafficFileDecoder.VehicleRecordBuilder{
	
	private boolean straddle;
	/**
	 * Slots in order: year, Calendar month (zero-based), day of month, hour, minute, second,
	 * tenths of a second.
	 */
	private int infDate_ymd_hms_tenth [] = new int[7];
	
	private final int DEFAULT_UC_VALUE = 0;
	
	public int loopTimer;
	
	/**
	 * Only the calendar day is taken from date; its time of day is replaced by the hour argument.
	 * Minute, second and tenths start at 0.
	 */
	public HiTracVehicleRecord(long date, int hour){
		GregorianCalendar infDate = TimeUtils.newCalendar(date);
		infDate_ymd_hms_tenth[0] = infDate.get(Calendar.YEAR);
		infDate_ymd_hms_tenth[1] = infDate.get(Calendar.MONTH);
		infDate_ymd_hms_tenth[2] = infDate.get(Calendar.DAY_OF_MONTH);
		infDate_ymd_hms_tenth[3] = hour;
	}
	
	@Override
	public Vehicle toVehicle(){
		Vehicle result = new Vehicle();
		result.setTemperatureSurface(temperatureSurface);
		result.setId(serialNumber);
		try{
			// className must parse as an int. Null or non-numeric text falls back to
			// DEFAULT_UC_VALUE (0), and classIndex is not used here.
			result.setVehicleClass(Integer.parseInt(className));
		}catch(Exception e){
			result.setVehicleClass(DEFAULT_UC_VALUE);		
		}
		for (int idx = 0; idx < axles; idx++) {
			// The first axle gets spacing 0. This relies on setAxles having sized axleSpacingCm to
			// axles-1.
			result.addAxle(axleWeightKg[idx]/1000.0, idx == 0 ? 0 : axleSpacingCm[idx-1]/100.0);
		}
		result.setVendorstatus(validity);
		if (axles > 0) result.getAxle(0).setMass(axleWeightKg[0]/1000.0);
		result.setGrossMass(grossWeightKg/1000.0);
		result.setLength(lengthCm/100.0);
		result.setChannel(lane+1);
		result.setSpeed(speedKph);
		// Tenths are scaled to milliseconds by getTime, so 7 tenths becomes 700 ms.
		result.setTime(getTime().getTimeInMillis());
		return result;
	}
	
	public GregorianCalendar getTime() {
		return TimeUtils.newCalendar(
			infDate_ymd_hms_tenth[0], 										// year
			infDate_ymd_hms_tenth[1],
			infDate_ymd_hms_tenth[2],
			infDate_ymd_hms_tenth[3],
			infDate_ymd_hms_tenth[4],
			infDate_ymd_hms_tenth[5],
			infDate_ymd_hms_tenth[6] * 100);
	}
	
	/**
	 * setAxles must have run first, because a for-each over a null array throws
	 * NullPointerException. For example, with maxLanes 4, lane 3 (channel 4) passes and lane 4
	 * fails.
	 */
	public boolean isValid(int maxLanes){
		if(axles < 0) return false;
		if(lane  < 0) return false;
		if((lane + 1)>maxLanes) return false;
		if(speedKph < 0) return false;
		if(lengthCm < 0) return false;
		if(grossWeightKg< 0) return false;
		for (int weight : axleWeightKg) {
			if(weight< 0) return false;
		}
		for (int space : axleSpacingCm) {
			if(space< 0) return false;
		}
		return true;
	}
	
	/**
	 * Zero axles gives two empty arrays. A negative count makes new int[axles-1] throw
	 * NegativeArraySizeException.
	 */
	public void setAxles(int axles){
		axleSpacingCm	= new int[axles==0 ? 0 : axles-1];
		axleWeightKg  	= new int[axles];
		this.axles		= axles;
	}

	public boolean isStraddle() {
		return straddle;
	}

	public void setStraddle(boolean straddle) {
		this.straddle = straddle;
	}

	public int getMinute() {
		return infDate_ymd_hms_tenth[4];
	}
    		
	
	public void setMinute(int minute) {
		this.infDate_ymd_hms_tenth[4] = minute;
	}

	public int getSecond() {
		return infDate_ymd_hms_tenth[5];
	}

	public void setSecond(int second) {
		this.infDate_ymd_hms_tenth[5] = second;
	}

	public int getTenthsSeconds() {
		return infDate_ymd_hms_tenth[6];
	}

	public void setTenthsSeconds(int tenthsSeconds) {
		this.infDate_ymd_hms_tenth[6] = tenthsSeconds;
	}
	
	public boolean isOverloaded() {
		return isOverloaded;
	}

	public void setOverloaded(boolean value) {
		this.isOverloaded = value;
	}

	public static class Weather{	
		protected int airTemperature;
		protected boolean wetDry;
		protected String windDirection;
		protected int windSpeed;
	}
	public final Weather weather = new Weather();
	
	public static class Noise{
		   protected int noiseLevel;
		    protected int vibration;
	}
	
	public final Noise noise = new Noise();
}
