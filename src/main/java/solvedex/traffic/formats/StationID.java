package solvedex.traffic.formats;

/**
 * The ID of the object that traffic data belongs to (the SI header record): by default the ID of
 * a station, otherwise of the kind of object that {@link #geoType} names.
 */
public class StationID {

	public GeoType geoType = GeoType.station;
	private String value;

	/** A null or blank ID is taken as none. */
	public void set(String id) {
		// A blank ID such as "  " is stored as null, so isSet() is false. A non-blank ID is kept
		// untrimmed, so " 12 " stays " 12 ".
		value = (id != null && id.trim().length() > 0) ? id : null;
	}

	/** @return the ID, or null when none is set */
	public String getValue() {
		return value;
	}

	public boolean isSet() {
		return value != null;
	}

	public void setFrom(StationID other) {
		geoType = other.geoType;
		value = other.value;
	}

	@Override
	public String toString() {
		// Prints "station/null" when no ID is set.
		return geoType.name() + "/" + value;
	}
}
