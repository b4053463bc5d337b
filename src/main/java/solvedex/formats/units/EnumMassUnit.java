package solvedex.formats.units;

/**
 * Units of mass. The metric unit is the kilogram.
 */
public enum EnumMassUnit implements UnitConverter {
	kg(1.0),
	/**
	 * The international pound, exactly; e.g. 1000 kg is about 2204.6 lb.
	 */
	lb(0.45359237);

	/**
	 * kilograms in one unit
	 */
	public final double kgPerUnit;

	private EnumMassUnit(double kgPerUnit) {
		this.kgPerUnit = kgPerUnit;
	}

	@Override
	public double toMetric(double nativeValue) {
		return nativeValue * kgPerUnit;
	}

	@Override
	public double toNative(double metricValue) {
		return metricValue / kgPerUnit;
	}
}
