package solvedex.formats.reports;

/**
 * The level of measurement of a report dimension (an axis or the series of a report).
 */
public enum DimensionScale {
	/** categories without order, e.g. axle group types */
	Nominal,
	/** ordered categories */
	Ordinal,
	/** ordered values with meaningful differences, e.g. time */
	Interval,
	/** values with a true zero, e.g. mass or speed */
	Ratio;
}
