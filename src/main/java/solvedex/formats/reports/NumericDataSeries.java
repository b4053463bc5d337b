package solvedex.formats.reports;

/**
 * One series of a numeric report: a value, or none, for each interval of the x axis.
 */
public class NumericDataSeries {
	public final String key;
	public final String description;
	/**
	 * Double rather than double, so that null marks an interval with no value.
	 */
	private final Double[] values;

	public NumericDataSeries(String key, String description, int numberOfIntervals) {
		this.key = key;
		this.description = description;
		this.values = new Double[numberOfIntervals];
	}

	public int size() {
		return values.length;
	}

	/**
	 * @return the value of interval i, null when it has none
	 */
	public Number getValue(int i) {
		return values[i];
	}

	public void setValue(int i, Double value) {
		values[i] = value;
	}

	/**
	 * @return the sum of the values set, null when none is set
	 */
	public Double sum() {
		// Starts as null, so a series with no values sums to null rather than 0.
		Double result = null;
		for (Double v : values) {
			if (v != null) {
				result = result == null ? v : result + v;
			}
		}
		return result;
	}
}
