/*
 * Describes an x axis of equal numeric intervals, labelled by their lower bounds, and turns it
 * into a row of text fields and back; toFields and fromFields share the order type, label, start,
 * count, width, scale.
 */
package solvedex.formats.reports;

/**
 * An x axis of equal numeric intervals: interval i runs from start + i * width up to
 * start + (i + 1) * width.
 */
public class AxisNumericData extends XAxisData {
	static final String TYPE = "numeric";

	public final double start;
	public final double width;

	public AxisNumericData(String label, double start, int numberOfIntervals, double width, DimensionScale scale) {
		super(label, numberOfIntervals, scale);
		this.start = start;
		this.width = width;
	}

	public double getLowerBound(int i) {
		// E.g. start 10, width 5 and i 2 give 20.
		return start + i * width;
	}

	@Override
	public String getIntervalLabel(int i) {
		return NumericReportDataTXTEncoder.formatNumber(getLowerBound(i));
	}

	@Override
	String[] toFields() {
		return new String[] { TYPE, label, Double.toString(start), Integer.toString(numberOfIntervals),
				Double.toString(width), scale == null ? "" : scale.name() };
	}

	static AxisNumericData fromFields(String[] f) {
		// An empty sixth field gives a null scale.
		return new AxisNumericData(f[1], Double.parseDouble(f[2]), Integer.parseInt(f[3]), Double.parseDouble(f[4]),
				f[5].isEmpty() ? null : DimensionScale.valueOf(f[5]));
	}
}
