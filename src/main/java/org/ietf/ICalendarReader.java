package org.ietf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads the events of an iCalendar file (RFC 5545, UTF-8): unfolds its lines, and takes UID,
 * DTSTART, DTEND, SUMMARY, DESCRIPTION, LOCATION and CATEGORIES of each VEVENT. Properties of
 * components nested in an event (such as a VALARM) are not the event's, and other properties are
 * passed over. Times: a UTC date-time (ending in Z) is read as such; a date-time with a TZID
 * parameter in that zone when Java knows it; a floating date-time and a date (VALUE=DATE, an
 * all-day event) in the machine's time zone, a date at its midnight.
 */
public class ICalendarReader {

	/**
	 * This pattern reads a local date-time only; a trailing Z is cut off before parsing.
	 */
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	/**
	 * @return the events of every calendar object in the file, in file order
	 * @throws IOException when the file holds no calendar or a malformed line
	 */
	public VCALENDAR readAll(File file) throws IOException {
		VCALENDAR result = new VCALENDAR();
		boolean sawCalendar = false;
		// Holds the open components, innermost on top. event is set only while a VEVENT directly
		// inside a VCALENDAR is open.
		Deque<String> components = new ArrayDeque<>();
		VEVENT event = null;
		for (String line : unfold(file)) {
			if (line.isEmpty()) {
				continue;
			}
			// Throws IOException for a line without an unquoted ':'.
			ContentLine cl = ContentLine.parse(line);
			if (cl.name.equals("BEGIN")) {
				String component = cl.value.trim().toUpperCase();
				if (component.equals("VCALENDAR")) {
					sawCalendar = true;
				} else if (component.equals("VEVENT") && "VCALENDAR".equals(components.peek())) {
					event = result.addEvent();
				}
				components.push(component);
			} else if (cl.name.equals("END")) {
				String component = cl.value.trim().toUpperCase();
				// An END that does not match the innermost open component, or that comes with none
				// open, is an error.
				if (!component.equals(components.peek())) {
					throw new IOException("END:" + component + " does not close " + components.peek() + " in " + file);
				}
				components.pop();
				// After the pop, peek is the parent again, mirroring the BEGIN check.
				if (component.equals("VEVENT") && "VCALENDAR".equals(components.peek())) {
					event = null;
				}
			} else if (event != null && "VEVENT".equals(components.peek())) {
				setProperty(event, cl, file);
			}
		}
		if (!sawCalendar) {
			throw new IOException("No iCalendar object (BEGIN:VCALENDAR) in " + file);
		}
		return result;
	}

	private void setProperty(VEVENT event, ContentLine cl, File file) throws IOException {
		switch (cl.name) {
		// A repeated property keeps its last value, while CATEGORIES lines add up.
		case "UID": event.UID = unescape(cl.value); break;
		case "SUMMARY": event.SUMMARY = unescape(cl.value); break;
		case "DESCRIPTION": event.DESCRIPTION = unescape(cl.value); break;
		case "LOCATION": event.LOCATION = unescape(cl.value); break;
		case "CATEGORIES":
			// Split before unescaping, so an escaped comma stays inside its category.
			for (String c : splitList(cl.value)) {
				event.CATEGORIES.add(unescape(c));
			}
			break;
		case "DTSTART": event.DTSTART = toMillis(cl, file); break;
		case "DTEND": event.DTEND = toMillis(cl, file); break;
		default: break;
		}
	}

	private long toMillis(ContentLine cl, File file) throws IOException {
		String v = cl.value.trim();
		try {
			// Eight characters means a date, e.g. 20240101, taken at local midnight.
			if (v.length() == 8 || "DATE".equalsIgnoreCase(cl.getParameter("VALUE"))) {
				return LocalDate.parse(v, DATE).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			}
			if (v.endsWith("Z") || v.endsWith("z")) {
				return LocalDateTime.parse(v.substring(0, v.length() - 1), DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			ZoneId zone = ZoneId.systemDefault();
			String tzid = cl.getParameter("TZID");
			if (tzid != null) {
				try {
					// A leading "/" marks a global zone name, e.g. "/Europe/Berlin" is read as
					// Europe/Berlin.
					zone = ZoneId.of(tzid.startsWith("/") ? tzid.substring(1) : tzid);
				} catch (DateTimeException unknownZone) {
					// a zone named only by the file's VTIMEZONE: the machine's zone is used
				}
			}
			// java.time moves a time that falls in a daylight-saving gap forward, and takes the
			// earlier offset in an overlap.
			return LocalDateTime.parse(v, DATE_TIME).atZone(zone).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new IOException("Not an iCalendar date or date-time in " + cl.name + ": " + v + " in " + file, e);
		}
	}

	/**
	 * Joins folded lines: a line break followed by a space or a tab continues the line.
	 */
	private static List<String> unfold(File file) throws IOException {
		List<String> result = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			StringBuilder current = null;
			while ((line = in.readLine()) != null) {
				// Exactly one leading space or tab is dropped, and an empty line ends the folding.
				if (current != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
					current.append(line, 1, line.length());
					continue;
				}
				if (current != null) {
					result.add(current.toString());
				}
				current = new StringBuilder(line);
			}
			if (current != null) {
				result.add(current.toString());
			}
		}
		// The reader does not strip a UTF-8 byte order mark; without this step the first BEGIN
		// would not match.
		if (!result.isEmpty() && result.get(0).startsWith("\uFEFF")) {
			result.set(0, result.get(0).substring(1));
		}
		return result;
	}

	/** splits a value list at the commas that are not escaped */
	private static List<String> splitList(String value) {
		List<String> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// An escape pair is copied as it is, for unescape to undo, e.g. "a\,b,c" gives "a\,b"
			// and "c". An empty value gives one empty entry.
			if (c == '\\' && i + 1 < value.length()) {
				sb.append(c).append(value.charAt(++i));
			} else if (c == ',') {
				result.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		result.add(sb.toString());
		return result;
	}

	/** undoes the TEXT escapes \\ \; \, and \n (or \N) */
	static String unescape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Any other escaped character stands for itself, and a trailing lone backslash is
			// kept.
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				sb.append(n == 'n' || n == 'N' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * name *(";" param) ":" value, where a parameter value may be quoted and then hold ':' and ';'.
	 */
	private static final class ContentLine {
		String name;
		String value;
		final List<String[]> parameters = new ArrayList<>();

		static ContentLine parse(String line) throws IOException {
			ContentLine result = new ContentLine();
			boolean quoted = false;
			int start = 0;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				// Separators inside double quotes are not separators, e.g. TZID="a:b" stays one
				// parameter.
				if (c == '"') {
					quoted = !quoted;
				} else if (!quoted && (c == ';' || c == ':')) {
					String part = line.substring(start, i);
					if (result.name == null) {
						// Upper-cased so that lowercase property names match the cases in
						// setProperty.
						result.name = part.trim().toUpperCase();
					} else {
						result.addParameter(part);
					}
					start = i + 1;
					if (c == ':') {
						// The value is everything after the first unquoted ':', untrimmed and free
						// to hold ':' and ';'.
						result.value = line.substring(start);
						return result;
					}
				}
			}
			throw new IOException("Not an iCalendar content line: " + line);
		}

		private void addParameter(String part) {
			int eq = part.indexOf('=');
			// A parameter without a name and '=' is dropped. Names are upper-cased, while values
			// keep their case.
			if (eq > 0) {
				String v = part.substring(eq + 1);
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				parameters.add(new String[] { part.substring(0, eq).trim().toUpperCase(), v });
			}
		}

		/**
		 * Returns the first parameter of that name; the name must be given in upper case.
		 */
		String getParameter(String name) {
			for (String[] p : parameters) {
				if (p[0].equals(name)) {
					return p[1];
				}
			}
			return null;
		}
	}
}
