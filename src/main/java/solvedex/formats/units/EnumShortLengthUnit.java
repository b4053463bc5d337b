package solvedex.formats.units;

/**
 * Units of short lengths (vehicle lengths, axle spacings). The metric unit is the meter.
 */
public enum EnumShortLengthUnit implements UnitConverter {
	meter(1.0),
	/**
	 * The international foot, exactly; e.g. 2.5 m is about 8.2 ft.
	 */
	foot(0.3048);

	/**
	 * meters in one unit
	 */
	public final double metersPerUnit;

	private EnumShortLengthUnit(double metersPerUnit) {
		this.metersPerUnit = metersPerUnit;
	}

	@Override
	public double toMetric(double nativeValue) {
		return nativeValue * metersPerUnit;
	}

	@Override
	public double toNative(double metricValue) {
		return metricValue / metersPerUnit;
	}
}
