package solvedex.traffic.formats;

/**
 * The fields of the equipment records (SE) that describe the counter of a station.
 */
public enum EquipmentStationElementField implements IdDesc {
	/** serial number or logger ID of the counter */
	counterid("Counter ID"),
	/** make or model of the counter */
	countertype("Counter type"),
	/** firmware or file version of the counter */
	counterversion("Counter version");

	private final String description;

	private EquipmentStationElementField(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the ID and the key in Equipment, so after a rename, values stored
		// under the old name are no longer found.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
