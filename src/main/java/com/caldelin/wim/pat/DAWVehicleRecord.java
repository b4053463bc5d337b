/*
 * Holds the fields of one decoded vehicle record, with speed, axle masses, spacings and length as
 * integers in hundredths, and toVehicle turns them into a Vehicle. In metric mode these are only
 * divided by 100. Otherwise speed, masses and lengths are also converted from mph, pounds and feet
 * into kph, kilograms and meters. Times are kept as separate calendar fields with a 1-based month,
 * set by either setTime method.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DAWVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder {
	private boolean metricOrUSC;

	public DAWVehicleRecord(boolean metricOrUSC) {
		this.metricOrUSC = metricOrUSC;
	}

	private int msecs = 0;
	public int lane;
	public int speed;
	public int vehclass;
	public int vehclass2;
	public int measurementNumber;
	public int violation;
	private int status;
	public int GVM;
	public int LENGTH;
	public int height;
	public int temperature;
	public int gap;
	public int MinDetuning;

	public void setStatus(int value) {
		status = value;
	}

	public int getStatus() {
		return status;
	}

	public int MaxDetuning() {
		return height;
	}

	private int numaxles;
	private int[] leftmass, rightmass, spacing;

	public int getNumaxles() {
		return numaxles;
	}

	/**
	 * Allocates the per-axle arrays, so it must come before any axle setter or getter; calling it
	 * again discards earlier values.
	 */
	public void setNumaxles(int value) {
		numaxles = value;
		leftmass = new int[numaxles];
		rightmass = new int[numaxles];
		spacing = new int[numaxles];
	}

	public int getMass(int axle) {
		return leftmass[axle] + rightmass[axle];
	}

	/**
	 * Arguments come right mass first, then left.
	 */
	public void setMass(int axle, int rightmass, int leftmass) {
		this.leftmass[axle] = leftmass;
		this.rightmass[axle] = rightmass;
	}

	public int getSpacing(int axle) {
		return spacing[axle];
	}

	public void setSpacing(int axle, int value) {
		spacing[axle] = value;
	}

	public double getMass() {
		double result = 0d;
		for (int i = 0; i < this.numaxles; i++) {
			result += getMass(i);
		}
		return result;
	}

	/**
	 * Returns 0 for an index out of range or before setNumaxles has run.
	 */
	public double getLeftMass(int index) {
		try {
			return leftmass[index];
		} catch (Exception ex) {
			return 0d;
		}
	}

	public double getRightMass(int index) {
		try {
			return rightmass[index];
		} catch (Exception ex) {
			return 0d;
		}
	}

	/**
	 * Sums spacings from index 1 on and leaves out index 0: spacings 0, 350, 120 give 470.
	 */
	public int getWheelBase() {
		int result = 0;
		for (int i = 1; i < numaxles; i++) {
			result += getSpacing(i);
		}
		return result;
	}

	private int year, month, day, hour, minute, second;

	/**
	 * Adds vehmsecs to midnight of the given day, with month as the calendar's 0-based value, then
	 * splits the instant back into fields, so an offset past one day carries into the next date.
	 */
	public void setTime(int year, int month, int day, long vehmsecs) {
		long time = TimeUtils.newCalendar(year, month, day, 0, 0, 0, 0).getTimeInMillis() + vehmsecs;
		GregorianCalendar gc = TimeUtils.newCalendar(time);
		this.year = gc.get(Calendar.YEAR);
		// stored 1-based, as getTime() expects
		this.month = gc.get(Calendar.MONTH) + 1;
		this.day = gc.get(Calendar.DAY_OF_MONTH);
		this.hour = gc.get(Calendar.HOUR_OF_DAY);
		this.minute = gc.get(Calendar.MINUTE);
		this.second = gc.get(Calendar.SECOND);
		this.msecs = gc.get(Calendar.MILLISECOND);
	}

	/**
	 * The record gives only a day of month, and a day later than the header's day means the
	 * previous month: day 31 under a header of 2 January becomes 31 December of the year before.
	 */
	public void setTime(DAWBinaryBlock header, int vehday, int hour, int min, int sec, int msec) {
		year = header.getYear();
		month = header.getMonth();
		if (vehday > header.getDay()) {
			month = header.getMonth() - 1;
			if (month == 0) {
				month = 12;
				year--;
			}
		}
		day = vehday;

		this.hour = hour;
		this.minute = min;
		this.second = sec;
		this.msecs = msec;
	}

	public long getTime() {
		return TimeUtils.newCalendar(year, month - 1, day, hour, minute, second, msecs).getTimeInMillis();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	@Override
	public final Vehicle toVehicle() throws Exception {
		Vehicle result = new Vehicle(this.getNumaxles());
		result.setSrcRec(this);
		result.setChannel(lane);
		result.setSpeed(speed / 100d);
		result.setTime(getTime());
		for (int i = 0; i < this.getNumaxles(); i++) {
			result.getAxle(i).setMass(getLeftMass(i) / 100d, getRightMass(i) / 100d);
			result.getAxle(i).setSpacing(getSpacing(i) / 100d);
		}
		result.setVehicleClass(vehclass);
		result.setVehicleClass2(vehclass2);
		// In US mode the length is in hundredths of feet: 1500 gives 15 × 0.3048 = 4.572 m.
		double length = metricOrUSC ? LENGTH / 100d : LENGTH / 100d * 0.0254d * 12d;
		result.setLength(length);
		result.setChassis(this.height);
		result.setVendorstatus(getStatus());
		// This conversion runs after the Vehicle is filled, so it rescales values already divided
		// by 100.
		if (!metricOrUSC) {
			result.setSpeed(USCustomaryUnitFormatter.convertMPHToKPH(result.getSpeed())); // kph
			for (int i = 0; i < result.numberOfAxles(); i++) {
				Axle axle = result.getAxle(i);
				axle.setMass(axle.getLeftWheelMass() / 2.205d, axle.getRightWheelMass() / 2.205d); // kg
				axle.setSpacing(axle.getSpacing() * 0.0254d * 12d); // meters
			}
		}
		return result;
	}
}
