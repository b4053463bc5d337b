package solvedex.formats.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of a report: one or more series of values over the intervals of an x axis.
 */
public class NumericReportData {
	public final String reportID;
	public final String stationID;
	public final XAxisData x;
	public final DimensionScale seriesScale;
	/**
	 * Every series holds exactly x.numberOfIntervals values, fixed when the report is made.
	 */
	private final List<NumericDataSeries> series = new ArrayList<NumericDataSeries>();

	/**
	 * A report with one series per key; keys and descriptions have the same length.
	 */
	public NumericReportData(String reportID, String stationID, XAxisData x, DimensionScale seriesScale, String[] seriesKeys, String[] seriesDescriptions) {
		this.reportID = reportID;
		this.stationID = stationID;
		this.x = x;
		this.seriesScale = seriesScale;
		// seriesDescriptions must be at least as long as seriesKeys; any extra description is
		// ignored.
		for (int i = 0; i < seriesKeys.length; i++) {
			series.add(new NumericDataSeries(seriesKeys[i], seriesDescriptions[i], x.numberOfIntervals));
		}
	}

	/**
	 * A report with a single series.
	 */
	public NumericReportData(String reportID, String stationID, XAxisData x, String seriesKey, String seriesDescription) {
		// A report with a single series always uses the Nominal scale.
		this(reportID, stationID, x, DimensionScale.Nominal, new String[] { seriesKey }, new String[] { seriesDescription });
	}

	public int numberOfSeries() {
		return series.size();
	}

	public NumericDataSeries getSeries(int seriesID) {
		return series.get(seriesID);
	}

	/**
	 * @return the series with that key, or null
	 */
	public NumericDataSeries getSeriesByKey(String key) {
		// With duplicate keys, the first series in order is returned.
		for (NumericDataSeries s : series) {
			if (s.key.equals(key)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * xIntervalID must be below x.numberOfIntervals; this overload cannot set a value back to
	 * null.
	 */
	public void setValue(int seriesID, int xIntervalID, double value) {
		series.get(seriesID).setValue(xIntervalID, value);
	}
}
