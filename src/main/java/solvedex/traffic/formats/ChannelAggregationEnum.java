package solvedex.traffic.formats;

/**
 * Whether traffic data is kept by channel or summed over the channels of a station.
 */
public enum ChannelAggregationEnum implements IdDesc {
	/** one set of records for each channel */
	channel("By channel"),
	/** one set of records for the whole station */
	station("Station total");

	private final String description;

	private ChannelAggregationEnum(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The id is the constant name, so renaming a constant changes the id.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
