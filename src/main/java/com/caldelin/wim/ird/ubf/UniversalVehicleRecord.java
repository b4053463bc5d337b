/*
 * Base for per-vehicle records holding axle count, speed, length, axle spacing and lane as read by
 * subclasses, with helpers for building a Vehicle: a lane offset, joining this record's time of
 * day to a date, a speed conversion, and a check on the creating unit's type and version.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class UniversalVehicleRecord extends UniversalTrafficDataRecord {
	public UniversalVehicleRecord(EnumRecordType recType) {
		super(recType);
	}

	public abstract Vehicle toVehicle(GregorianCalendar cal,
			TCCStationHeader stationHeader);

	protected boolean laneShifter;
	private int laneNumber;

	/**
	 * Adds 8 when laneShifter is set, so lane 3 becomes 11.
	 */
	protected final int getLaneNumber() {
		return laneShifter ? laneNumber + 8 : laneNumber;
	}
	
	public final void setLaneNumber(int lane) {
		laneNumber = lane;
	}

	/**
	 * Keeps the date already in gc and copies hour, minute, second and millisecond from this
	 * record's time; gc itself is changed.
	 */
	protected final long combineTime(GregorianCalendar gc) {
		GregorianCalendar gcT = TimeUtils.newCalendar(time);

		gc.set(Calendar.HOUR_OF_DAY, gcT.get(Calendar.HOUR_OF_DAY));
		gc.set(Calendar.MINUTE, gcT.get(Calendar.MINUTE));
		gc.set(Calendar.SECOND, gcT.get(Calendar.SECOND));
		gc.set(Calendar.MILLISECOND, gcT.get(Calendar.MILLISECOND));
		return gc.getTimeInMillis();
	}

	protected int numAxles;

	protected int speed;

	protected int length;
	protected int[] axleSpace;

	/**
	 * True only for PHOENIX units whose version effectedVersion accepts, that is 244 or 245.
	 */
	public boolean hasUnitBug(TCCBinaryHeader header) {
		return (header.unitType == EnumCreatingUnitIDNumber.PHOENIX)
				&& effectedVersion(header.creatingUnitVersionNumber);
	}

	protected final double feetPerSecondToMPH(double feetPerSecond) {
		// 5280 feet per mile, 3600 seconds per hour; for example, 88 gives 60.
		return feetPerSecond * 3600.0 / 5280.0;
	}

	public boolean effectedVersion(int version) {
		int[] versions = { 244, 245 };
		for (int v : versions) {
			if (version == v)
				return true;
		}
		return false;
	}
}
