package org.ietf;

import java.util.ArrayList;
import java.util.List;

/**
 * An iCalendar (RFC 5545) event component. Times are in milliseconds since 1970 UTC; 0 means not
 * set.
 */
public class VEVENT {

	/** the event's globally unique identifier */
	public String UID;
	/**
	 * The start, in milliseconds UTC; the writer writes it even when it is 0.
	 */
	public long DTSTART;
	/** the end, exclusive; 0 when the event gives none */
	public long DTEND;
	public String SUMMARY;
	public String DESCRIPTION;
	public String LOCATION;
	public final List<String> CATEGORIES = new ArrayList<>();
}
