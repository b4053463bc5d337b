package solvedex.traffic.formats;

import solvedex.formats.units.UnitConverter;

/**
 * The values an axle record may hold (the fields of the VA header record). Numbers are read and
 * written in the file's units and held in metric units.
 */
public enum AxleFieldsEnum implements IdDesc {
	/** distance from the axle in front */
	aspace(2, "Axle spacing"),
	/** load on the axle */
	amass(0, "Axle mass"),
	/** number of wheels */
	wheels(0, "Wheels");

	/**
	 * Decimals used when writing, e.g. 2 for the spacing.
	 */
	private final int decimals;
	private final String description;

	private AxleFieldsEnum(int decimals, String description) {
		this.decimals = decimals;
		this.description = description;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** @return the converter between the file's unit and the metric unit; null for no unit */
	public UnitConverter getUnitConverter(UnitsUsed units) {
		switch (this) {
		case aspace:
			return units.getLengthShort();
		case amass:
			return units.getMass();
		// The wheel count has no unit.
		default:
			return null;
		}
	}

	/** @return the metric value of the axle */
	public double getNumber(AxleRec axle) {
		switch (this) {
		case aspace:
			return axle.aspaceMeters;
		case amass:
			return axle.amassKg;
		default:
			// Only wheels reach here.
			return axle.wheels;
		}
	}

	/**
	 * @param units the units to write the value in; null for metric
	 * @return the value as written in a file, with this field's decimals
	 */
	public String getText(AxleRec axle, UnitsUsed units) {
		double value = getNumber(axle);
		UnitConverter uc = (units != null) ? getUnitConverter(units) : null;
		if (uc != null) {
			// Values are held metric, so they are converted to the file's unit before formatting.
			value = uc.toNative(value);
		}
		return RawFmtUtils.formatDecimals(value, decimals);
	}

	/**
	 * Sets the axle's value from text as written in a file; blank text sets nothing.
	 *
	 * @param units the units the text gives the value in; null for metric
	 * @throws NumberFormatException when the text is not a number
	 */
	public void set(String text, UnitsUsed units, AxleRec target) {
		// Blank text leaves the current value unchanged.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		// Surrounding spaces are allowed.
		double value = Double.parseDouble(text.trim());
		UnitConverter uc = (units != null) ? getUnitConverter(units) : null;
		if (uc != null) {
			value = uc.toMetric(value);
		}
		switch (this) {
		case aspace:
			target.aspaceMeters = value;
			break;
		case amass:
			target.amassKg = value;
			break;
		default:
			// Rounded to whole wheels, e.g. "4.6" sets 5.
			target.wheels = (int) Math.round(value);
		}
	}
}
