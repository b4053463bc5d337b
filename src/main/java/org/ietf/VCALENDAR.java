package org.ietf;

import java.util.ArrayList;
import java.util.List;

/**
 * An iCalendar (RFC 5545) calendar object and its events.
 */
public class VCALENDAR {

	/** the product that creates the calendar */
	public final ProductIdentifier PRODID = new ProductIdentifier();

	/**
	 * Events are kept in the order of addEvent, which is the order the writer writes them.
	 */
	public final List<VEVENT> events = new ArrayList<>();

	/**
	 * Appends a new, empty event and returns it to be filled in.
	 */
	public VEVENT addEvent() {
		VEVENT result = new VEVENT();
		events.add(result);
		return result;
	}

	/**
	 * The PRODID property: a formal public identifier (ISO 9070) such as
	 * "-//ABC Corporation//NONSGML My Product//EN".
	 */
	public static class ProductIdentifier {
		public String organization;
		public String product;
		/** the language of the identifier, e.g. "EN" */
		public String language;

		@Override
		public String toString() {
			// E.g. organization "ABC" and product "X" give "-//ABC//NONSGML X//EN". The language
			// defaults to EN.
			return "-//" + organization + "//NONSGML " + product + "//" + (language != null ? language : "EN");
		}
	}
}
