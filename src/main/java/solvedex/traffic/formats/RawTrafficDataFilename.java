package solvedex.traffic.formats;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The name of a traffic data file: the station ID, the start date and time of the data and a file
 * ID that tells apart files of one station starting at the same time, e.g.
 * {@code 1234_20120301-0000_5.gcf}. A file that covers no particular period (see
 * {@link WKTimelessFileID}) has no date and is named by its kind, e.g.
 * {@code 1234_annualhistory.gcf}. The station ID may hold any character but a path separator; the
 * name is read from its end.
 */
public class RawTrafficDataFilename implements TimedFilename {

	/** the extension of traffic data files, with its dot */
	public static final String EXTENSION = ".gcf";

	private String stationID;
	/** year, month (January is 1), day, hour, minute; all 0 when the name carries no date */
	public final int[] startDateTime = new int[5];
	public long fileID;

	public RawTrafficDataFilename() {
	}

	/**
	 * Reads a file name, see {@link #fromString(String)}.
	 */
	public RawTrafficDataFilename(String filename) {
		fromString(filename);
	}

	/**
	 * @throws IllegalArgumentException when the name is not laid out as a traffic data file name
	 */
	public void fromString(String filename) {
		// The extension is stripped only when present, so a name without ".gcf" reads the same.
		String v = filename.endsWith(EXTENSION) ? filename.substring(0, filename.length() - EXTENSION.length()) : filename;
		// The name is read from its last underscore backwards, so the station ID may itself
		// contain underscores.
		int last = v.lastIndexOf('_');
		// 0 or less means there is no underscore or the station ID is empty.
		if (last <= 0) {
			throw new IllegalArgumentException("Not a traffic data file name: " + filename);
		}
		String tail = v.substring(last + 1);
		// A last field naming a timeless kind is taken as that kind, not parsed as a numeric file
		// ID.
		WKTimelessFileID timeless = timelessFromName(tail);
		try {
			if (timeless != null) {
				// Clears a date left from an earlier read, so hasDate() turns false.
				java.util.Arrays.fill(startDateTime, 0);
				fileID = timeless.ID;
				stationID = v.substring(0, last);
				return;
			}
			// Searching back from just before the last underscore finds the one before the date.
			int dateSep = v.lastIndexOf('_', last - 1);
			if (dateSep <= 0) {
				throw new IllegalArgumentException("Not a traffic data file name: " + filename);
			}
			String date = v.substring(dateSep + 1, last);
			// "yyyyMMdd-HHmm" is 13 characters with '-' at index 8. The values themselves are not
			// range-checked here.
			if (date.length() != 13 || date.charAt(8) != '-') {
				throw new IllegalArgumentException("Not a traffic data file name: " + filename);
			}
			startDateTime[0] = Integer.parseInt(date.substring(0, 4));
			startDateTime[1] = Integer.parseInt(date.substring(4, 6));
			startDateTime[2] = Integer.parseInt(date.substring(6, 8));
			startDateTime[3] = Integer.parseInt(date.substring(9, 11));
			startDateTime[4] = Integer.parseInt(date.substring(11, 13));
			fileID = Long.parseLong(tail);
			stationID = v.substring(0, dateSep);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Not a traffic data file name: " + filename, ex);
		}
	}

	private static WKTimelessFileID timelessFromName(String name) {
		for (WKTimelessFileID t : WKTimelessFileID.values()) {
			if (t.name().equals(name)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @param stationID the station's ID, as text or a number
	 * @return the name of the file of the station that starts at the time
	 */
	public static RawTrafficDataFilename create(Object stationID, GregorianCalendar start, long fileID) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(String.valueOf(stationID));
		result.setStartDate(start);
		result.fileID = fileID;
		return result;
	}

	/**
	 * @return the name of the station's file of a kind that covers no particular period
	 */
	public static RawTrafficDataFilename createTimeless(String stationID, WKTimelessFileID kind) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(stationID);
		// startDateTime of a new object is all 0, so the name has no date and toStringNoExt writes
		// the kind's name.
		result.fileID = kind.ID;
		return result;
	}

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String value) {
		stationID = value;
	}

	public void setStationID(long value) {
		stationID = Long.toString(value);
	}

	/** Sets the start date and time to the minute. */
	public void setStartDate(GregorianCalendar value) {
		startDateTime[0] = value.get(Calendar.YEAR);
		// Calendar months start at 0, but the name stores January as 1.
		startDateTime[1] = value.get(Calendar.MONTH) + 1;
		startDateTime[2] = value.get(Calendar.DAY_OF_MONTH);
		startDateTime[3] = value.get(Calendar.HOUR_OF_DAY);
		startDateTime[4] = value.get(Calendar.MINUTE);
	}

	/** @return the start; the epoch when the name carries no date */
	public GregorianCalendar getStartDate() {
		if (!hasDate()) {
			return RawFmtUtils.newGregorianCalendar(0L);
		}
		// Back to Calendar's month, where January is 0.
		GregorianCalendar result = RawFmtUtils.newGregorianCalendar(startDateTime[0], startDateTime[1] - 1,
				startDateTime[2], startDateTime[3]);
		result.set(Calendar.MINUTE, startDateTime[4]);
		result.getTimeInMillis();
		return result;
	}

	/** @return the start time; 0 when the name carries no date */
	@Override
	public long getTime() {
		return hasDate() ? getStartDate().getTimeInMillis() : 0L;
	}

	/** @return the year of the start, 0 when the name carries no date */
	public int getYear() {
		return startDateTime[0];
	}

	private boolean hasDate() {
		// Year 0 is the only marker of no date, so a name read with year "0000" also counts as
		// dateless.
		return startDateTime[0] != 0;
	}

	@Override
	public String toISODate() {
		return hasDate() ? RawFmtUtils.ISO8601_DATEONLY_format(getTime()) : null;
	}

	/** @return the name without the extension */
	public String toStringNoExt() {
		StringBuilder result = new StringBuilder();
		result.append(stationID);
		result.append('_');
		// A dateless name whose file ID fromID yields no kind for is written with a zero date,
		// e.g. "1234_00000000-0000_7".
		WKTimelessFileID timeless = hasDate() ? null : WKTimelessFileID.fromID(fileID);
		if (timeless != null) {
			result.append(timeless.name());
			return result.toString();
		}
		result.append(pad(startDateTime[0], 4));
		result.append(pad(startDateTime[1], 2));
		result.append(pad(startDateTime[2], 2));
		result.append('-');
		result.append(pad(startDateTime[3], 2));
		result.append(pad(startDateTime[4], 2));
		result.append('_');
		result.append(fileID);
		return result.toString();
	}

	private static String pad(int value, int digits) {
		// Only leading zeros are added; a value longer than the width is kept whole.
		StringBuilder result = new StringBuilder(Integer.toString(value));
		while (result.length() < digits) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/** @return the file name, e.g. "1234_20120301-0000_5.gcf" */
	@Override
	public String toString() {
		return toStringNoExt() + EXTENSION;
	}
}
