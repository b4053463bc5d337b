/*
 * Holds the start date and time read from a video file name, plus device serial, sequence ID and
 * extension. Subclasses fill ymd and hms through fromString, and getStartTime turns those fields
 * into epoch milliseconds.
 */
package solvedex.othersysteminterfaces;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class VideoFilename
{

	protected String ext = "MP4";
	public String serial;
	public String sequenceID;
	
	public abstract void fromString(String fileName) throws Exception;
	/**
	 * Year, month (1-based, since getStartTime subtracts one) and day.
	 */
	public final int ymd[] = new int[3];
	public final int hms[] = new int[3];

	/**
	 * @return Milliseconds since January 1, 1970, UTC.
	 */
	public long getStartTime()
	{
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(ymd[0], ymd[1] - 1, ymd[2], hms[0]);
		gc.set(Calendar.MINUTE, hms[1]);
		gc.set(Calendar.SECOND, hms[2]);
		return gc.getTimeInMillis();
	}

	public String getExt()
	{
		return ext;
	}
	
	protected final void append2Digit(StringBuilder result, int value)
	{
		if (value < 10)
		{
			result.append('0');
		}
		result.append(value);
	}

	
}
