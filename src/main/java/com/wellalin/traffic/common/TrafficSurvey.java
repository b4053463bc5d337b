/*
 * Holds one traffic survey's scheduling, status, billing, counter setup and location data as a
 * mutable, cloneable record. The setters normalise input: station ids are trimmed and lowercased,
 * blank notes and invoice ids become null, and a null status becomes STATUS_UNKNOWN. _setAll goes
 * through those setters, so it follows the same rules. Station details sit in the nested station
 * info, and getLatLongHeight prefers the field coordinate over the station one.
 */
package com.wellalin.traffic.common;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrafficSurvey implements Cloneable {

	public void _setAll(int _surveyId, String _stationId, String _typeOfSurvey, String _projectId, long _scheduledStartTime, double _scheduledCountDays, int _officestatus, int _previousSurveyId) {
		setSurveyId(_surveyId);
		setStationId(_stationId);
		setTypeOfSurvey(_typeOfSurvey);
		setProjectId(_projectId);
		setScheduledStartTime(_scheduledStartTime);
		// Days become whole hours by rounding to the nearest integer, e.g. 1.5 days gives 36 hours
		// and 1.01 days (24.24) gives 24.
		setDurationHours((int) Math.rint(_scheduledCountDays * 24));
		setOfficeStatus(_officestatus);
		setPreviousSurveyId(_previousSurveyId);
	}

	public static class Pricing {
		public int client;
	}

	public static class TrafficSurveyStationInfo implements CoordinateObject {
		private String stationId;

		public void setStationId(String value) {
			// Trimming and lowercasing make " AB12 " and "ab12" the same id; null is kept as null.
			stationId = value != null ? value.trim().toLowerCase() : value;
		}

		/**
		 * Final, so setLocation changes this object in place rather than replacing it.
		 */
		public final LatLongCoordinate latLongHeight = new LatLongCoordinate();

		public int direction, lanes;
		public double speedKph;

		public String primaryRegion;
		public String road, route, exitno, city, lrsid;

		public double lrsdfokm;
		public String description, area;

		@Override
		public LatLongCoordinate getCoordinate() {
			return latLongHeight;

		}
	};

	private int surveyId;
	private String typeOfSurvey;
	private String projectId;
	public final Pricing pricing = new Pricing();
	private int minDurationHours;

	/**
	 * The setters turn a null status into STATUS_UNKNOWN, so a status set through them is never
	 * null.
	 */
	private TrafficSurveyStatus officeStatus = TrafficSurveyStatus.STATUS_UNKNOWN;
	public final TrafficSurveyStationInfo stationInfo = new TrafficSurveyStationInfo();

	/**
	 * -1 means there is no earlier survey; wasRecounted is true for any value above -1.
	 */
	private int previousSurveyId = -1;
	private String notes;

	public String countingDeviceName;
	public int expectedNumberOfCounters;
	/**
	 * Null until a start time is set; getScheduledStartTime then returns 0.
	 */
	private GregorianCalendar scheduledStartTime;

	private long scheduledRetrieveTime;
	public String counterConfig;
	public int screenLineID;

	private String clientSurveyId;

	public int getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(int value) {
		surveyId = value;
	}

	public String getClientSurveyId() {
		return clientSurveyId;
	}

	public void setClientSurveyId(String value) {
		clientSurveyId = value;
	}

	public String getStationId() {
		return stationInfo.stationId;
	}

	public void setStationId(String value) {
		stationInfo.setStationId(value);
	}

	public String getTypeOfSurvey() {
		return typeOfSurvey;
	}

	public void setTypeOfSurvey(TrafficSurveyType type) {
		// Only the type's id string is stored.
		setTypeOfSurvey(type.getId());
	}

	public void setTypeOfSurvey(String value) {
		typeOfSurvey = value;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String value) {
		projectId = value;
	}

	public boolean hasProject() {
		return projectId != null;
	}

	public int sequenceId;

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int value) {
		sequenceId = value;
	}

	public double getDurationDays() {
		// Derived from whole hours, e.g. 36 hours gives 1.5 days.
		return minDurationHours / 24.0;
	}

	public int getDurationHours() {
		return minDurationHours;
	}

	public void setDurationHours(int value) {
		minDurationHours = value;
	}

	public TrafficSurveyStatus getOfficeStatus() {
		return officeStatus;
	}

	public void setOfficeStatus(int id) {
		// The id goes through fromId, and a null result becomes STATUS_UNKNOWN in the other
		// overload.
		setOfficeStatus(TrafficSurveyStatus.fromId(id));
	}

	public void setOfficeStatus(TrafficSurveyStatus value) {
		officeStatus = value != null ? value : TrafficSurveyStatus.STATUS_UNKNOWN;
	}

	/**
	 * Starts empty, and the setter ignores null, so it does not become null through the setter;
	 * the array passed in is stored by reference.
	 */
	public long[] loadedFileIDs = new long[0];
	private String invoiceID;

	/**
	 * @see #loadedFileIDs
	 */
	public void setLoadedFileIDs(long[] IDs) {
		if (IDs != null) {
			loadedFileIDs = IDs;
		}
	}

	/**
	 * Sets the survey invoice id. Null or blank clears it.
	 */
	public void setInvoiceID(String value) {
		invoiceID = nullify(value);
	}

	/**
	 * Returns the trimmed text, or null when nothing is left, e.g. "  " gives null and " x " gives
	 * "x".
	 */
	public static String nullify(String value) {
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * @return The ID of the invoice for this survey, if one has been billed,
	 *         null if this has not been billed yet.
	 */
	public String getInvoiceID() {
		return invoiceID;
	}

	public boolean hasInvoiceID() {
		return invoiceID != null;
	}

	public boolean wasCounted() {
		// Every status except STATUS_WAITING counts as counted, including the default
		// STATUS_UNKNOWN.
		return (officeStatus != TrafficSurveyStatus.STATUS_WAITING);
	}

	public final TrafficSurveyFieldInfo field = new TrafficSurveyFieldInfo();

	public long getScheduledStartTime() {
		return scheduledStartTime != null ? scheduledStartTime.getTimeInMillis() : 0;
	}

	public int[] getScheduledStartTime_YMDH() {
		// Reads the calendar directly, so call it only after a start time has been set.
		int[] result = new int[4];
		result[0] = scheduledStartTime.get(Calendar.YEAR);
		// Calendar months are zero-based, so January gives 0.
		result[1] = scheduledStartTime.get(Calendar.MONTH);
		result[2] = scheduledStartTime.get(Calendar.DAY_OF_MONTH);
		result[3] = scheduledStartTime.get(Calendar.HOUR_OF_DAY);
		return result;
	}

	public void setScheduledStartTime(long value) {
		scheduledStartTime = TimeUtils.newCalendar(value);
	}

	public void setScheduledStartTime(int year, int month, int date, int hourOfDay) {
		// Minutes, seconds and milliseconds are zeroed, so the start falls on the hour.
		scheduledStartTime = TimeUtils.newCalendar(year, month, date, hourOfDay, 0, 0, 0);
	}

	public int getPreviousSurveyId() {
		return previousSurveyId;
	}

	public void setPreviousSurveyId(int value) {
		previousSurveyId = value;
	}

	public boolean wasRecounted() {
		return previousSurveyId > -1;
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares pricing, stationInfo, field
		// and the loadedFileIDs array with the original.
		return super.clone();
	}

	public String getOfficeNotes() {
		return notes;
	}

	public void setOfficeNotes(String value) {
		notes = nullify(value);
	}

	public void setLocation(double lat, double lng, double height) {
		stationInfo.latLongHeight.setLatLng(lat, lng);
		stationInfo.latLongHeight.altitude = height;
	}

	public double[] getLatLongHeight() {
		// Uses the field coordinate when it is set, otherwise the station coordinate.
		return TrafficSurveyCoordinateSourceEnum.fieldthenstation.getCoordinate(this).toLatLngHeight();
	}

	/**
	 * @return The earliest time after which this survey should be retrieved,
	 *         0 if no such time is known.
	 */
	public long getScheduledRetrieveTime() {
		return scheduledRetrieveTime;
	}

	public void setScheduledRetrieveTime(long value) {
		// Values at or below 30 times MSEC_IN_DAY are ignored and the old value stays, so passing
		// 0 does not clear it; resetScheduledRetrieveTime does that.
		if (value > TimeUtils.MSEC_IN_DAY * 30)
			scheduledRetrieveTime = value;
	}

	public void resetScheduledRetrieveTime() {
		scheduledRetrieveTime = 0;
	}

	/**
	 * 
	 * @param countingDeviceName
	 * @param expectedCounters
	 * @param counterConfig
	 *            May be null or the empty string
	 */
	public void setCounterSetup(String countingDeviceName, int expectedCounters, String counterConfig) {
		// All three values are stored as given, with no trimming or null handling.
		this.countingDeviceName = countingDeviceName;
		expectedNumberOfCounters = expectedCounters;
		this.counterConfig = counterConfig;
	}

	public void setScreenlineID(int value) {
		screenLineID = value;
	}

}
