package solvedex.traffic.formats;

/**
 * The kinds of geographic object that traffic data and network URIs refer to. The constant name
 * is the ID used in files and URIs, e.g. "/station/123".
 */
public enum GeoType implements IdDesc {
	station("Station"),
	segment("Segment"),
	route("Route"),
	group("Group"),
	city("City"),
	region("Region");

	private final String description;

	private GeoType(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the ID in files and URIs, so renaming a constant changes them.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
