package solvedex.traffic.formats;

/**
 * The well-known kinds of monitoring event. A device may also report events of kinds of its own
 * (see {@link MonitoringEventRec#setEventTypeUserDefined(String)}).
 */
public enum MonitoringEventType implements IdDesc {
	/** a remark by a person or a program */
	comment("Comment"),
	/** a quality check flagged the data */
	qcflag("Quality flag"),
	/** the counter resumed counting */
	resume("Resume");

	private final String description;

	private MonitoringEventType(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The constant name is the type ID, so renaming a constant changes the type IDs of events.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
