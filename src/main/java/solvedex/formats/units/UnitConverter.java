package solvedex.formats.units;

/**
 * Converts a value between a native unit and its metric counterpart.
 */
public interface UnitConverter {

	/**
	 * @param nativeValue a value in this unit
	 * @return the value in the metric unit
	 */
	public double toMetric(double nativeValue);

	/**
	 * @param metricValue a value in the metric unit
	 * @return the value in this unit
	 */
	public double toNative(double metricValue);
}
