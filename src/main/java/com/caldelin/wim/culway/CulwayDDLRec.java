/*
 * Parses one DDL record into public fields: the header line sets the time and the counts S1, S2,
 * DTB and CNT, later lines fill times, quiescent values and strains from fixed-width hex fields,
 * and a message line sets the error state. addHeaderLine must run first because the time arrays
 * are sized from S1 and S2, and addS2Times must precede addStrainLine because it allocates
 * strains.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;

/**
 * Used to store a single ddl Record.
 */

public class CulwayDDLRec
{
	private SimpleDateFormat sdf;

	public long time;
	public int S1;
	public int S2;
	public int DTB;
	public int CNT;
	public int[] S1_times;
	public int[] S2_times;
	public int[] qzeros = new int[5];
	public int[][] strains;
	public int tallyError = 0;
	public boolean noError = true;
	public String message;

	/**
	 * Constructor for CulwayDDLRec.
	 */
	public CulwayDDLRec()
	{
		super();
		sdf = TimeUtils.simpleDateFormat(CulwayConst.DATE_PATTERN);
	}

	/**
	 * Add all data on the header line.
	 * @param value Raw data.
	 * @throws Exception
	 */
	public void addHeaderLine(String value) throws Exception
	{
		// S1 starts two characters after the first '#', and the time text runs from after the flag
		// character up to two characters before that '#'.
		int posA = value.indexOf('#') + 3;
		int posB = value.indexOf(' ', posA);
		String timePortion = value.substring(1, posA - 5);
		// A two-digit year is widened: a leading '9' gets "19" and '0' to '4' get "20", so "98..."
		// becomes "1998...".
		if (timePortion.length() != CulwayConst.DATE_PATTERN.length())
		{
			if (timePortion.charAt(0) == '9')
				timePortion = "19" + timePortion;
			else if (timePortion.charAt(0) == '0')
				timePortion = "20" + timePortion;
			else if (timePortion.charAt(0) == '1')
				timePortion = "20" + timePortion;
			else if (timePortion.charAt(0) == '2')
				timePortion = "20" + timePortion;
			else if (timePortion.charAt(0) == '3')
				timePortion = "20" + timePortion;
			else if (timePortion.charAt(0) == '4')
				timePortion = "20" + timePortion;
		}
		time = sdf.parse(timePortion).getTime();
		S1 = Integer.parseInt(value.substring(posA, posB));
		posA = value.indexOf('#', posB) + 3;
		posB = value.indexOf(' ', posA);
		S2 = Integer.parseInt(value.substring(posA, posB));
		posA = value.indexOf('=', posB) + 1;
		posB = value.indexOf(' ', posA);
		DTB = Integer.parseInt(value.substring(posA, posB));
		posA = value.indexOf('=', posB) + 1;
		posB = value.indexOf(' ', posA);
		// CNT is taken from just after the second '=' to the end of the line.
		CNT = Integer.parseInt(value.substring(posA));
	}

	/**
	 * Reads S1 four-digit hex values at a five-character stride after the flag, so entry 1 is
	 * characters 6 to 9.
	 */
	public void addS1Times(String value)
	{
		S1_times = new int[S1];
		for (int i = 0; i < S1; i++)
			S1_times[i] = hexToInt(value.substring(1 + i * 5, 5 + i * 5));
	}

	public void addS2Times(String value)
	{
		S2_times = new int[S2];
		strains = new int[4][S2];
		for (int i = 0; i < S2; i++)
			S2_times[i] = hexToInt(value.substring(1 + i * 5, 5 + i * 5));
	}

	public void addLine4(String value)
	{
		// data string... As per S2 entries. In reverse order ( ie S2...S1)
		for (int i = 0; i < S2; i++)
		{
		}
	}

	private void throwDDLParseError(String value) throws Exception
	{
		throw new Exception("Error in DDL: " + value);
	}

	/**
	 * Lines longer than 20 characters are rejected, and each of the five values is three hex
	 * digits at a four-character stride, so entry 2 is characters 9 to 11.
	 */
	public void addQuiescent(String value) throws Exception
	{
		if (value.length() > 20)
			throwDDLParseError(value);
		for (int i = 0; i < 5; i++)
			qzeros[i] = hexToInt(value.substring(1 + i * 4, 4 + i * 4));

	}

	/**
	 * Lines longer than 16 characters are rejected, and the four three-digit hex values go into
	 * column index of the strain rows, so index must be below S2.
	 */
	public void addStrainLine(String value, int index) throws Exception
	{
		if (value.length() > 16)
			throwDDLParseError(value);
		for (int i = 0; i < 4; i++)
			strains[i][index] = hexToInt(value.substring(1 + i * 4, 4 + i * 4));

	}

	/**
	 * A '*' line such as "*6 CAR" sets tallyError 6 and message "CAR", while any other line clears
	 * the error flag and keeps the whole text.
	 */
	public void addMessage(String value)
	{
		if (value.charAt(0) == CulwayConst.FLAG_EVENT)
		{
			noError = false;
			int space = value.indexOf(' ', 1);
			tallyError = Integer.parseInt(value.substring(1, space));
			message = value.substring(space + 1);
		}
		else
		{
			noError = true;
			message = value;
		}
	}

	public boolean isCarError()
	{
		if (message != null)
			return !noError && tallyError == 6 && message.equals("CAR"); // This needs to be dehardcoded and configurable.
		else
			return false;
	}

	public boolean weightError()
	{
		return tallyError == 8 || tallyError == 9;
	}

	/**
	 * Any flagged error that is not weight code 8 or 9 counts as a class error.
	 */
	public boolean classError()
	{
		if (noError)
			return false;
		else
			return !weightError();
	}

	/**
	 * Integer.parseInt throws NumberFormatException on text that is not hexadecimal.
	 */
	private static int hexToInt(String v)
	{
		return Integer.parseInt(v, 16);
	}
}
