package solvedex.formats.reports.numeric;

import solvedex.formats.reports.DimensionScale;

/**
 * Well known fields that a report axis shows, with the scale of their values.
 */
public enum WKAxisFieldEnum {
	hour(DimensionScale.Interval),
	month(DimensionScale.Interval),
	/**
	 * Mass has a true zero, so ratios of masses mean something; hours do not.
	 */
	mass(DimensionScale.Ratio);

	public final DimensionScale scale;

	private WKAxisFieldEnum(DimensionScale scale) {
		this.scale = scale;
	}
}
