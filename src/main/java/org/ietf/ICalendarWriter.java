package org.ietf;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Writes a calendar as iCalendar text (RFC 5545): lines end in CRLF, lines longer than 75 octets
 * are folded, and text values are escaped. Times are written as UTC date-times, e.g.
 * 20240101T000000Z.
 */
public class ICalendarWriter {

	/**
	 * The zone lets the pattern format an Instant, and the Z is literal.
	 */
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

	/** the longest line, in octets, without its CRLF */
	private static final int MAX_OCTETS = 75;

	private final PrintWriter out;

	public ICalendarWriter(PrintWriter out) {
		this.out = out;
	}

	/**
	 * Writes the calendar and its events. Each event gets a DTSTAMP of the time of writing, and an
	 * event without a UID gets a random one, as both are required.
	 */
	public void print(VCALENDAR calendar) {
		// One DTSTAMP serves every event of this writing.
		String now = UTC.format(Instant.now());
		line("BEGIN:VCALENDAR");
		line("VERSION:2.0");
		line("PRODID:" + calendar.PRODID);
		line("CALSCALE:GREGORIAN");
		for (VEVENT e : calendar.events) {
			line("BEGIN:VEVENT");
			// A missing UID gets a new random value on every print.
			line("UID:" + text(e.UID != null ? e.UID : UUID.randomUUID().toString()));
			line("DTSTAMP:" + now);
			// DTSTART is always written, so an unset start appears as 19700101T000000Z.
			line("DTSTART:" + UTC.format(Instant.ofEpochMilli(e.DTSTART)));
			if (e.DTEND != 0) {
				line("DTEND:" + UTC.format(Instant.ofEpochMilli(e.DTEND)));
			}
			if (e.SUMMARY != null) {
				line("SUMMARY:" + text(e.SUMMARY));
			}
			if (e.DESCRIPTION != null) {
				line("DESCRIPTION:" + text(e.DESCRIPTION));
			}
			if (e.LOCATION != null) {
				line("LOCATION:" + text(e.LOCATION));
			}
			if (!e.CATEGORIES.isEmpty()) {
				// Each category is escaped on its own, so a comma inside one is not read as a
				// separator.
				StringBuilder sb = new StringBuilder("CATEGORIES:");
				for (int i = 0; i < e.CATEGORIES.size(); i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(text(e.CATEGORIES.get(i)));
				}
				line(sb.toString());
			}
			line("END:VEVENT");
		}
		line("END:VCALENDAR");
		out.flush();
	}

	/**
	 * TEXT escaping: backslash, semicolon and comma are escaped, a line break becomes \n.
	 */
	static String text(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case ';': sb.append("\\;"); break;
			case ',': sb.append("\\,"); break;
			case '\n': sb.append("\\n"); break;
			case '\r':
				// CRLF and a lone CR each become a single \n.
				if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
					i++;
				}
				sb.append("\\n");
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a content line, folded so that no line exceeds 75 octets of UTF-8: a continuation line
	 * starts with one space. A character is never split.
	 */
	private void line(String content) {
		int octets = 0;
		int limit = MAX_OCTETS;
		for (int i = 0; i < content.length(); ) {
			int cp = content.codePointAt(i);
			// Octets are counted per code point, so a character outside the BMP is never split
			// between lines.
			int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
			if (octets + n > limit) {
				out.print("\r\n ");
				octets = 0;
				// Continuation lines start with a space, which leaves 74 octets for content; e.g.
				// 80 ASCII characters are written as 75, then a space and 5.
				limit = MAX_OCTETS - 1;
			}
			out.print(Character.toChars(cp));
			octets += n;
			i += Character.charCount(cp);
		}
		out.print("\r\n");
	}
}
