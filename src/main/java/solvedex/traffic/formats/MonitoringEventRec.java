package solvedex.traffic.formats;

/**
 * Something that happened to a station or one of its channels, such as a fault, a restart or a
 * remark, with a text.
 */
public class MonitoringEventRec extends RawTrafficDataTrafficElement {

	/** the channel ID of an event of the whole station */
	public static final int STATION = -1;

	private MonitoringEventType eventType = MonitoringEventType.comment;
	private String userDefinedType;
	public String text;

	/**
	 * @param time the local time held as UTC, used as it is with no time zone applied
	 * @return an event of the station at the time, a comment until its type is set
	 */
	public static MonitoringEventRec createNoTZ(long time) {
		MonitoringEventRec result = new MonitoringEventRec();
		result.time = time;
		// A new event belongs to the station until its channelID is set.
		result.channelID = STATION;
		return result;
	}

	/** Makes this an event of the whole station rather than of one channel. */
	public void setAsStation() {
		channelID = STATION;
	}

	public boolean isStation() {
		return channelID == STATION;
	}

	/** @return the well-known type; null for a type of the device's own */
	public MonitoringEventType getEventType() {
		return eventType;
	}

	public void setEventType(MonitoringEventType value) {
		eventType = value;
		// Clearing the own type keeps exactly one of the two types set, which getEventTypeID
		// relies on.
		userDefinedType = null;
	}

	/** Sets a type of the device's own, such as an alarm code. */
	public void setEventTypeUserDefined(String name) {
		// eventType becomes null, so getEventType returns null for a type of the device's own.
		eventType = null;
		userDefinedType = name;
	}

	/** @return the type's ID: a well-known type's or the device's own */
	public String getEventTypeID() {
		return (eventType != null) ? eventType.getId() : userDefinedType;
	}

	@Override
	public String toString() {
		// A null text or type ID prints as "null".
		return RawFmtUtils.ISO8601_format(time) + " " + getEventTypeID() + " " + text;
	}
}
