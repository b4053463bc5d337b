package solvedex.formats.units;

/**
 * Units of speed. The metric unit is km/h.
 */
public enum EnumSpeedUnit implements UnitConverter {
	kph(1.0),
	/**
	 * The international mile an hour, exactly; e.g. 100 km/h is about 62.14 mph.
	 */
	mph(1.609344);

	/**
	 * km/h in one unit
	 */
	public final double kphPerUnit;

	private EnumSpeedUnit(double kphPerUnit) {
		this.kphPerUnit = kphPerUnit;
	}

	@Override
	public double toMetric(double nativeValue) {
		return nativeValue * kphPerUnit;
	}

	@Override
	public double toNative(double metricValue) {
		return metricValue / kphPerUnit;
	}
}
