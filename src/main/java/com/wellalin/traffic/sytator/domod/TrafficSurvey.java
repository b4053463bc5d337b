/*
 * Models one traffic survey: a count survey tied to a station description, with one placement and
 * one retrieval field operation. Each operation counts as done once its actualTime is positive,
 * and until then it reports its earliestTime. The survey reports the retrieval's time once
 * retrieved, and the placement's time otherwise.
 */
package com.wellalin.traffic.sytator.domod;

import sytator.domod.CountSurvey;
import sytator.domod.SurveyFieldStatus;
import sytator.domod.TimedInterface;

import java.io.Serializable;

/**
 * Traffic survey data
 */
public class TrafficSurvey extends CountSurvey implements Serializable {

	private static final long serialVersionUID = 1L;

	public TrafficSurvey(final long id) {
		super(id);
	}

	/**
	 * Sets the field status and coordinates on the base survey after the ID constructor has run.
	 */
	public TrafficSurvey(final long id, final SurveyFieldStatus sts, final double lat, final double lng) {
		this(id);
		super.setFieldStatus(sts);
		super.setLatLng(lat, lng);
	}

	public final StationInfo stationInfo = new StationInfo();

	public StationInfo getStationInfo() {
		return stationInfo;
	}

	/**
	 * The station ID is read from the embedded station info rather than from the base survey.
	 */
	@Override
	public String getStationID() {
		return stationInfo.getStationID();
			
	}

	public String projectid;
	public String clientSurveyId;
	public int sequenceId;

	public TrafficSurveyStatus officeStatus;

	public String datatype;

	public int hours;
	public String officeNotes;

	/**
	 * Starts as none, so a new survey carries no alarm.
	 */
	public TrafficSurveyFieldAlarm alarmCode = TrafficSurveyFieldAlarm.none;
	public int expectedNumberOfCounters;

	public double pricing_client;
	public String pricing_invoiceid;

	public abstract static class FieldOperation implements TimedInterface, Serializable {

		private static final long serialVersionUID = 1L;

		public long actualTime;	// actual execution time of the operation
		public String notes;
		public String fieldtech;
		public int operationOrder;

		@Override
		public long getTime() {
			return actualTime;
		}
	}

	public class Place extends FieldOperation {

		private static final long serialVersionUID = 1L;

		public long earliestTime;
		public final double[] location = new double[2];
		public int actualCountersUsed;
		public int camerafacing;
		public double speedKph;
		public final String[] counterid = new String[6];
		public int lanes;

		@Override
		public long getTime() {
			// Before placement this yields the planned earliest time, and afterwards the recorded
			// one.
			return isPlaced()? super.getTime(): earliestTime;
		}

		/**
		 * @return Whether the actual time stamp is set
		 */
		public boolean isPlaced() {
			return super.getTime() > 0;
		}

		public String counterconfig;
	}

	public class Retrieve extends FieldOperation {

		private static final long serialVersionUID = 1L;

	    public long earliestTime;
		public final int[] trafficcount = new int[2];

		@Override
		public long getTime() {
			// Same rule as placement: the planned earliest time until retrieval, then the recorded
			// time.
			return isRetrieved()? super.getTime(): earliestTime;
		}

		/**
		 * @return Whether the actual retrieval time stamp is set
		 */
		public boolean isRetrieved() {
			return super.getTime() > 0;
		}
	}

	public final Place place = new Place();
	public final Retrieve retrieve = new Retrieve();

	/**
	 * @param currentTime
	 * @return Time elapsed since placement
	 */
	public long timeInService(final long currentTime) {
		// Plain difference, e.g. actualTime 1000 and currentTime 1600 give 600.
		return currentTime - place.actualTime;
	}

	/**
	 * Counts down to the earliest retrieval time and stops at zero: earliestTime 100 with
	 * currentTime 40 gives 60, and with currentTime 130 gives 0.
	 */
	public long remainingTime(final long currentTime) {
		final long result = retrieve.earliestTime - currentTime;
		return result > 0? result: 0;
	}

	/**
	 * @return Retrieve time once retrieved, otherwise the placement time
	 */
	@Override
	public long getTime() {
		 return retrieve.isRetrieved()? retrieve.getTime(): place.getTime();
	}

}
