package solvedex.gcfuri.protocol;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * counts/geotype/id[/year[/month[/day]]]?duration=days&td=interval: the counts of an object over
 * all its data, a year, a month, or a run of days from a day. Months are 1 for January.
 */
public class GCFCountsSelectedPeriodUri extends GCFUri {

	public static final String PATH = "counts";
	static final String PARAM_DURATION = "duration";
	static final String PARAM_TALLYDURATION = "td";

	private int year;
	private int monthJanEq1;
	private int day;

	/**
	 * The interval of the counts in the response, null for the supplier's default.
	 */
	public TallyDurationEnum responseTD;

	public GCFCountsSelectedPeriodUri(GeoType objectType, String objectID) {
		super(objectType, objectID);
	}

	public void setYear(int year) {
		// Zero month and day end the path at the year; a later setYear also drops a month or day
		// set before.
		setPeriod(year, 0, 0);
	}

	public void setMonth(int year, int monthJanEq1) {
		checkRange(monthJanEq1, 12, "month");
		setPeriod(year, monthJanEq1, 0);
	}

	public void setDay(int year, int monthJanEq1, int day) {
		checkRange(monthJanEq1, 12, "month");
		checkRange(day, 31, "day");
		setPeriod(year, monthJanEq1, day);
	}

	/**
	 * @param numberOfDays the days covered from the selected day
	 */
	public void setDuration(int numberOfDays) {
		if (numberOfDays < 1) {
			throw new IllegalArgumentException("Duration must be at least one day: " + numberOfDays);
		}
		setParam(PARAM_DURATION, Integer.toString(numberOfDays));
	}

	@Override
	public String getParams() {
		// Written on each call so the query follows the current responseTD; null removes td.
		setParam(PARAM_TALLYDURATION, responseTD != null ? responseTD.name() : null);
		return super.getParams();
	}

	@Override
	public String toURIPathString() {
		// toPath stops at the first null, so a 0 leaves out that part and all after it, e.g.
		// "counts/station/ABC/2020".
		return toPath(PATH, object_type, object_id,
				year > 0 ? Integer.valueOf(year) : null,
				monthJanEq1 > 0 ? Integer.valueOf(monthJanEq1) : null,
				day > 0 ? Integer.valueOf(day) : null);
	}

	/**
	 * All three are set together, which keeps a day only with a month, and a month only with a
	 * year.
	 */
	private void setPeriod(int y, int m, int d) {
		if (y <= 0) {
			throw new IllegalArgumentException("Year must be positive: " + y);
		}
		year = y;
		monthJanEq1 = m;
		day = d;
	}

	private static void checkRange(int value, int max, String name) {
		if (value < 1 || value > max) {
			throw new IllegalArgumentException(name + " out of range: " + value);
		}
	}
}
