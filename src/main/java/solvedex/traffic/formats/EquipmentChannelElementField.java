package solvedex.traffic.formats;

/**
 * The fields of the equipment records (SE) that describe the sensors of one channel.
 */
public enum EquipmentChannelElementField implements IdDesc {
	/** distance between the sensors in meters */
	sensorspacing("Sensor spacing");

	private final String description;

	private EquipmentChannelElementField(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the ID and the key in Equipment, so renaming it changes both.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
