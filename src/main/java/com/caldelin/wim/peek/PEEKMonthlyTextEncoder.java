/*
 * Writes a month of counts as fixed-width, 130-column text lines ending in CRLF. The first line is
 * a header, followed by one line per channel for each day in day order, using the same columns the
 * monthly reader parses. Fields are placed into a space-filled char array, either left-aligned
 * from a start column or right-aligned to end before a column.
 */
package com.caldelin.wim.peek;

import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.DailyBlock;
import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.DailyChannelLine;
import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.MonthlyPRNHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * PEEKEncoder for the monthly summary file
 *
 */

public class PEEKMonthlyTextEncoder
{
	public void write(PEEKMonthlyFileDataBlock data, File fileOut) throws Exception
	{
		PrintStream ps = new PrintStream(new FileOutputStream(fileOut));
		try
		{
			write(data,ps);
		}
		finally
		{
			// Closing in finally releases the file even if formatting fails.
			ps.close();
		}
	}

	public void write(PEEKMonthlyFileDataBlock data, PrintStream ps)
	{
		ps.print(toHeader(data.header,data.getNumberOfLines()));
		ps.print("\r\n");
		for (DailyBlock block : data.blocks())
		{
			for (int ch = 0; ch < data.header.getNumChannels(); ch++)
			{
				ps.print(toTrafficLine(ch, block));
				ps.print("\r\n");
				// Each line is flushed as soon as it is printed.
				ps.flush();
			}
		}
	}


	private String toHeader(MonthlyPRNHeader header, int numberOfLines)
	{
		char[] line = newLine();
		// setTo right-aligns, so the upper-cased station ID ends at column 11, matching the
		// reader's substring(0,12).
		setTo(line, 12, header.stationID.toUpperCase());
		setTo(line, 25, header.siteId);
		line[29] = '\'';
		setFrom(line, 30, header.parkID);
		line[50] = '\'';
		setFrom(line, 51, header.unknown2);
		line[71] = '\'';
		setFrom(line, 72, header.description);
		setFrom(line,113, Integer.toString(header.getNumChannels()));
		
		// Right-aligned so the line count ends at column 119, inside the reader's
		// substring(114,120).
		setTo(line,120, Integer.toString(numberOfLines));
		
		//one direction character per channel
		for (int ch=0; ch<header.getNumChannels(); ch++) 
		{
			// Direction characters start at column 120, one per channel, in channel order.
			setFrom(line,(120)+ch, Character.toString(header.getChannel(ch).getLaneDirChar()));
		}
		return new String(line);
	}

	private String toTrafficLine(int ch, DailyBlock data)
	{
		char[] line = newLine();
		DailyChannelLine cdl = data.getChannelData(ch);
		// The 1-based channel number is written twice as a single character, for example channel 0
		// becomes "1-1 ".
		line[0] = Integer.toString(cdl.channelID+1).charAt(0);
		line[1] = '-';
		line[2] = line[0];
		line[3] = ' ';
		line[4] = cdl.peekDir;
		line[5] = ' ';
		StringBuilder date = new StringBuilder();
		// The day is zero-padded into columns 6–7, for example day 5 becomes "05".
		if (data.getDate()<10) date.append('0');
		date.append(data.getDate());
		setFrom(line,6,date.toString());
		line[8] = ' ';
		// getDOW is 1 for Sunday to 7 for Saturday, so 0 to 6 is written.
		setFrom(line,9,Integer.toString(data.getDOW()-1));

		for (int h = 0; h < 24; h++)
		{
			// Each hour takes five columns, a space then a four-digit count; hour 23 starts at
			// 11+23*5 = 126 and ends at column 129.
			line[10 + (h * 5)] = ' ';
			setFrom(line,11 + (h * 5), toCount(data.getCount(ch, h)));
		}
		return new String(line);
	}

	private String toCount(int count)
	{
		if (count < 0)
		{
			// NULL hours are written as "####", which the reader fails to parse and keeps as -1.
			return "####";
		}
		StringBuilder c = new StringBuilder(4);
		// Zero-pads to four digits, for example 42 becomes "0042".
		if (count < 1000)
			c.append('0');
		if (count < 100)
			c.append('0');
		if (count < 10)
			c.append('0');
		c.append(count);
		return c.toString();
	}

	private void setFrom(char[] line, int startingAt, String value)
	{
		// A null field leaves its columns as spaces.
		if (value == null)
			return;
		for (int i = 0; i < value.length(); i++)
		{
			line[startingAt + i] = value.charAt(i);
		}
	}

	private void setTo(char[] line, int endingAt, String value)
	{
		if (value == null)
			return;
		for (int i = 0; i < value.length(); i++)
		{
			// The last character lands just before endingAt; for example, "AB" with endingAt 12
			// fills columns 10 and 11.
			line[(endingAt - value.length()) + i] = value.charAt(i);
		}
	}

	private char[] newLine()
	{
		char[] result = new char[130];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ' ';
		}
		return result;
	}
	
	
}
