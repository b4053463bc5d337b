package com.wellalin.traffic.common;

import solvedex.traffic.formats.LatLongCoordinate;

/**
 * What the field technicians recorded for a traffic survey: who placed and retrieved the
 * counters, where and when, which devices were used, and their notes.
 * <p>
 * The actual start and end are kept as a day (midnight, in milliseconds) and an hour of that
 * day; 0 means the event has not been recorded.
 */
public class TrafficSurveyFieldInfo {

	/** Number of counting devices a survey can record. */
	private static final int NUMBER_OF_DEVICES = 6;

	/** User name of the technician who placed the counters. */
	public String tech_install;

	/** User name of the technician who retrieved the counters. */
	public String tech_retrieve;

	/** Where the counters were placed. */
	public final LatLongCoordinate latLongHeight = new LatLongCoordinate();

	public int actualCountersUsed;

	/** Hours of the day of the actual start and end. */
	public int actualStartHour, actualEndHour;

	/** Vehicles counted by the technician in the positive and negative directions. */
	public int countPos, countNeg;

	/** Compass direction code a camera faces, 0 if none. */
	public int cameraFacing;

	public TrafficSurveyFieldAlarm alarmCode = TrafficSurveyFieldAlarm.none;

	/** Notes written when placing and when retrieving the counters. */
	public String surveyStartComment, surveyEndComment;

	/** Identifier of the survey in the traffic monitoring program, 0 if none. */
	public int tmpID;

	/** Approval of the survey in the traffic monitoring program, null if none. */
	public String tmpApprovalID;

	/** Road surface at the count site, null if not recorded. */
	public String surfaceType;

	/** Road width at the count site in metres, 0 if not recorded. */
	public double roadWidthM;

	/**
	 * Fixed at six slots; an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] deviceIds = new String[NUMBER_OF_DEVICES];

	private long actualStartDay;
	private long actualEndDay;

	/**
	 * @param index 0 to 5
	 * @return the id of the device, or null if none
	 */
	public String getDeviceId(int index) {
		return deviceIds[index];
	}

	/**
	 * @param index 0 to 5
	 * @param value the device id; null or blank clears it
	 */
	public void setDeviceId(int index, String value) {
		deviceIds[index] = TrafficSurvey.nullify(value);
	}

	/**
	 * @return a copy of the six device ids, null where none is set
	 */
	public String[] get6DeviceIds() {
		// A copy, so callers cannot change the slots through it.
		return deviceIds.clone();
	}

	/**
	 * @return true if one of the devices has the id, ignoring case
	 */
	public boolean hasDevice(String deviceId) {
		if (deviceId == null) {
			return false;
		}
		for (String id : deviceIds) {
			// equalsIgnoreCase is false for null, so empty slots never match.
			if (deviceId.equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param day midnight of the day the counters were placed, 0 if not placed
	 * @param hour hour of that day
	 */
	public void setActualStart(long day, int hour) {
		actualStartDay = day;
		actualStartHour = hour;
	}

	/**
	 * @param day midnight of the day the counters were retrieved, 0 if not retrieved
	 * @param hour hour of that day
	 */
	public void setActualEnd(long day, int hour) {
		actualEndDay = day;
		actualEndHour = hour;
	}

	public boolean hasSurveyStart() {
		// Only a day above 0 counts as recorded, so 0 means the counters have not been placed.
		return actualStartDay > 0;
	}

	public boolean hasSurveyEnd() {
		return actualEndDay > 0;
	}

	public long getActualStartDay() {
		return actualStartDay;
	}

	public long getActualEndDay() {
		return actualEndDay;
	}

	/**
	 * @return the time the counters were placed, 0 if not recorded
	 */
	public long getActualStart() {
		// The hour is added as hour × MSEC_IN_HOUR with no limit, so an hour of 24 or more lands
		// on a later day.
		return hasSurveyStart() ? actualStartDay + actualStartHour * TimeUtils.MSEC_IN_HOUR : 0;
	}

	/**
	 * @return the time the counters were retrieved, 0 if not recorded
	 */
	public long getActualEnd() {
		return hasSurveyEnd() ? actualEndDay + actualEndHour * TimeUtils.MSEC_IN_HOUR : 0;
	}

	/**
	 * @return the later of the actual start and end, 0 if neither is recorded
	 */
	public long getActualLatestStartEndEvent() {
		// An unrecorded event gives 0, so this returns whichever one is recorded.
		return Math.max(getActualStart(), getActualEnd());
	}

	public void setLocation(double lat, double lng, double height) {
		// The altitude is set apart from the latitude and longitude.
		latLongHeight.setLatLng(lat, lng);
		latLongHeight.altitude = height;
	}

	/**
	 * Clears what the technicians recorded in the field (times, place, counts, devices in use
	 * and notes), which makes the survey a scheduled one again. The technician assigned to place
	 * the counters and the device ids are kept.
	 */
	public void wipeInputData() {
		// Clearing both days makes hasSurveyStart and hasSurveyEnd false. tmpID, tmpApprovalID,
		// surfaceType and roadWidthM are kept as well.
		setActualStart(0, 0);
		setActualEnd(0, 0);
		setLocation(0, 0, 0);
		actualCountersUsed = 0;
		countPos = 0;
		countNeg = 0;
		cameraFacing = 0;
		alarmCode = TrafficSurveyFieldAlarm.none;
		tech_retrieve = null;
		surveyStartComment = null;
		surveyEndComment = null;
	}
}
