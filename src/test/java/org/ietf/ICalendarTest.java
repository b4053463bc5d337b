/*
 * Round-trips an iCalendar event through the writer and the reader, checking escaping, CRLF line
 * ends, 75-octet folding and UTC times, then reads a hand-written file with a date-only start, a
 * named time zone, a folded line and a nested alarm.
 */
package org.ietf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ICalendarTest {

	/**
	 * 1704110400000 ms is 2024-01-01T12:00:00Z, so DTSTART prints as 20240101T120000Z and DTEND
	 * one hour later.
	 */
	private static final long NOON_2024_01_01_UTC = 1704110400000L;

	@Test
	void writesRfc5545LinesAndReadsThemBack(@TempDir File dir) throws Exception {
		VCALENDAR vc = new VCALENDAR();
		vc.PRODID.product = "Traffic Server";
		vc.PRODID.organization = "Example Org";
		vc.PRODID.language = "EN";
		VEVENT e = vc.addEvent();
		e.UID = "42";
		// Holds each character that iCalendar text escapes: semicolon, comma, backslash and
		// newline.
		e.SUMMARY = "A;B,C\\D\nE";
		// Twenty repeats give a line far over 75 octets, and é takes two UTF-8 octets, so folding
		// must count bytes, not characters.
		e.DESCRIPTION = "Jour férié ".repeat(20);
		e.CATEGORIES.add("STATION");
		// A comma inside one category must be escaped, or it would read back as two categories.
		e.CATEGORIES.add("x,y");
		e.DTSTART = NOON_2024_01_01_UTC;
		e.DTEND = NOON_2024_01_01_UTC + 3600000L;

		StringWriter sw = new StringWriter();
		new ICalendarWriter(new PrintWriter(sw)).print(vc);
		String ics = sw.toString();

		// PRODID is built as -//organization//NONSGML product//language.
		assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Example Org//NONSGML Traffic Server//EN\r\n"));
		assertTrue(ics.endsWith("END:VCALENDAR\r\n"));
		assertTrue(ics.contains("\r\nSUMMARY:A\\;B\\,C\\\\D\\nE\r\n"));
		assertTrue(ics.contains("\r\nDTSTART:20240101T120000Z\r\nDTEND:20240101T130000Z\r\n"));
		assertTrue(ics.contains("\r\nCATEGORIES:STATION,x\\,y\r\n"));
		assertFalse(ics.replace("\r\n", "").contains("\n"), "only CRLF line ends");
		for (String line : ics.split("\r\n")) {
			// Splitting on CRLF measures every physical line, so each folded continuation line is
			// checked too.
			assertTrue(line.getBytes(StandardCharsets.UTF_8).length <= 75, "folded at 75 octets: " + line);
		}

		File f = new File(dir, "cal.ics");
		Files.writeString(f.toPath(), ics);
		VEVENT back = new ICalendarReader().readAll(f).events.get(0);
		assertEquals(e.SUMMARY, back.SUMMARY);
		assertEquals(e.DESCRIPTION, back.DESCRIPTION);
		assertEquals(e.CATEGORIES, back.CATEGORIES);
		assertEquals(e.DTSTART, back.DTSTART);
		assertEquals(e.DTEND, back.DTEND);
	}

	@Test
	void readsAllDayEventsAndSkipsNestedComponents(@TempDir File dir) throws Exception {
		File f = new File(dir, "holidays.ics");
		Files.writeString(f.toPath(), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//x//y//EN\r\n"
				+ "BEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20241225\r\nSUMMARY:Christmas\r\n  Day\r\n"
				+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:Reminder\r\nEND:VALARM\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nDTSTART;TZID=\"America/New_York\":20240704T090000\r\nSUMMARY:Parade\r\nEND:VEVENT\r\n"
				+ "END:VCALENDAR\r\n");
		VCALENDAR vc = new ICalendarReader().readAll(f);
		assertEquals(2, vc.events.size());
		VEVENT christmas = vc.events.get(0);
		// The continuation line starts with two spaces; unfolding drops only the first, keeping
		// the space between the words.
		assertEquals("Christmas Day", christmas.SUMMARY);
		assertNull(christmas.DESCRIPTION, "the alarm's description is not the event's");
		// A date-only DTSTART is read as midnight in the JVM's default zone, so the expected value
		// uses systemDefault as well.
		assertEquals(LocalDate.of(2024, 12, 25).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), christmas.DTSTART);
		// 09:00 EDT is 13:00 UTC
		assertEquals(1720098000000L, vc.events.get(1).DTSTART);

		Files.writeString(f.toPath(), "not a calendar\r\n");
		// Text that is not a calendar must make readAll throw rather than return a calendar.
		assertThrows(Exception.class, () -> new ICalendarReader().readAll(f));
	}
}
