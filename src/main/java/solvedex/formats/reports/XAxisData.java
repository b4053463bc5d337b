package solvedex.formats.reports;

/**
 * The x axis of a numeric report: a number of intervals, each with a label.
 */
public abstract class XAxisData {
	public final String label;
	public final int numberOfIntervals;
	public final DimensionScale scale;

	/**
	 * numberOfIntervals fixes the length of every series made on this axis.
	 */
	protected XAxisData(String label, int numberOfIntervals, DimensionScale scale) {
		this.label = label;
		this.numberOfIntervals = numberOfIntervals;
		this.scale = scale;
	}

	/**
	 * @return the label of interval i, for a chart or a table
	 */
	public abstract String getIntervalLabel(int i);

	/**
	 * @return the fields that describe the axis in the text form of a report; the first field
	 * names the type of axis
	 */
	abstract String[] toFields();

	/**
	 * Reads an axis back from the fields written by toFields.
	 */
	static XAxisData fromFields(String[] fields) {
		// fields[0] is the type name, and the axis class reads the rest. An unknown type throws
		// IllegalArgumentException, not IOException.
		if (AxisNumericData.TYPE.equals(fields[0])) {
			return AxisNumericData.fromFields(fields);
		}
		if (AxisTimeData.TYPE.equals(fields[0])) {
			return AxisTimeData.fromFields(fields);
		}
		throw new IllegalArgumentException("unknown axis type " + fields[0]);
	}
}
