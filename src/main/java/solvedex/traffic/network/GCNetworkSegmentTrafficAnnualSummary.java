package solvedex.traffic.network;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The annual traffic of a segment or station in a year: the average daily traffic, the percentage
 * of commercial vehicles and the 85th percentile speed, dated by the count they come from.
 */
public class GCNetworkSegmentTrafficAnnualSummary {

	/** average daily traffic, vehicles per day */
	public int value;
	/** percentage of commercial vehicles */
	public double pctcv;
	/** 85th percentile speed */
	public double speed85pct;
	/** ratio of this traffic to another's, set by estimating code */
	public double adtChange;
	/** difference of this percentage of commercial vehicles to another's */
	public double pctcvChange;

	/**
	 * 0 means no date is set.
	 */
	private long time;

	public int adt() {
		return value;
	}

	/**
	 * @return the date of the count, in milliseconds; 0 when unset
	 */
	public long getTime() {
		return time;
	}

	public void setDate(long value) {
		time = value;
	}

	/**
	 * Dates the count to 1 January of the year, local time; a year of 0 or less unsets the date.
	 */
	public void setDateFromYear(int year) {
		// Uses the default time zone, so the stored milliseconds depend on it.
		time = year > 0 ? new GregorianCalendar(year, Calendar.JANUARY, 1).getTimeInMillis() : 0;
	}

	/**
	 * @return the year of the count date, local time; 0 when no date is set
	 */
	public int getYear() {
		// A date exactly at the epoch also reads as unset.
		if (time == 0) {
			return 0;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);
		// Read in the default time zone, matching setDateFromYear.
		return gc.get(Calendar.YEAR);
	}

	/**
	 * The count date is copied along with the values.
	 */
	public void setFrom(GCNetworkSegmentTrafficAnnualSummary other) {
		value = other.value;
		pctcv = other.pctcv;
		speed85pct = other.speed85pct;
		adtChange = other.adtChange;
		pctcvChange = other.pctcvChange;
		time = other.time;
	}
}
