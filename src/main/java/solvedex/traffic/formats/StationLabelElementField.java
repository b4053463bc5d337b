package solvedex.traffic.formats;

import solvedex.formats.units.UnitConverter;

/**
 * The fields of the station labels (the SL header records). A label is attached to the station,
 * to one channel or to one direction. Distances are in the file's long-length unit and speeds in
 * its speed unit.
 */
public enum StationLabelElementField implements IdDesc {
	description("Description"),
	/** road name */
	pathname("Road name"),
	/** route number */
	pathid("Route ID"),
	/** road class */
	pathclass("Road class"),
	/** linear referencing system ID */
	pathlrs("LRS ID"),
	/** distance along the LRS */
	pathdist("LRS distance"),
	pathlrsstart("LRS segment start"),
	pathlrsend("LRS segment end"),
	pathlength("Segment length"),
	exitnum("Exit number"),
	speedlimit("Speed limit"),
	regionname("Region"),
	urbanareaname("Urban area"),
	groupname("Group"),
	mapref("Map reference"),
	/** direction label as the device gives it */
	to("Direction"),
	/** the names of the vehicle classes, comma separated, first class first */
	TC("Vehicle class names"),
	/** an ID given by another system */
	othersystemid("Other system ID");

	private final String caption;

	private StationLabelElementField(String caption) {
		this.caption = caption;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return caption;
	}

	/**
	 * @return the converter between the file's unit for this field and the metric unit; null for
	 *         a field that has no unit
	 */
	public UnitConverter getUnitConverter(UnitsUsed units) {
		// Only the four distance fields and the speed limit have a unit. units must not be null,
		// since it is dereferenced for those fields.
		switch (this) {
		case pathdist:
		case pathlrsstart:
		case pathlrsend:
		case pathlength:
			return units.getLengthLong();
		case speedlimit:
			return units.getSpeed();
		default:
			return null;
		}
	}

	/**
	 * Stores the values as one station label, joined by commas; a null value is written as an
	 * empty field.
	 */
	public void setLabels(StationLabels target, String[] values) {
		// {"a", null, "c"} gives "a,,c". An empty array stores "", which is not null, so it still
		// replaces an existing label.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			if (values[i] != null) {
				result.append(values[i]);
			}
		}
		// This replaces any station label already held under this field.
		target.addStationLabel(this, result.toString());
	}

	/**
	 * @return the station label split at the commas; an empty array when the label is missing
	 */
	public String[] getLabels(StationLabels source) {
		String value = source.getStationLabel(this);
		// A missing label gives an empty array, never null.
		if (value == null) {
			return new String[0];
		}
		return RawFmtUtils.split(value, ',');
	}
}
