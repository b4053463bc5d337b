/*
 * Holds a month of hourly counts in memory, shared by the monthly text reader and encoder. The
 * header carries the file-name fields, text fields and per-channel direction info; days holds one
 * DailyBlock per day, and each block holds one DailyChannelLine of 24 hourly counts per channel.
 * setNumChannels must be called after construction and before setDir, addCount, getChannelDataLine
 * or blocks(), because it is what creates the day blocks. An hour holding NULL (-1) has no data.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Content of a PEEK monthly summary text file:
 * a header and, for each day of the month,
 * one line of hourly counts per channel.
 */
public class PEEKMonthlyFileDataBlock
{
	/**
	 * Marks an hour with no data; the encoder writes it as "####" and the reader's tally
	 * conversion skips it.
	 */
	protected final static int NULL = -1;
	
	public static class ChannelInfo
	{
		private int tmgDir;
		private char laneDirChar;
		private int ID;
		private int laneID;
		private ChannelInfo(int id) 
		{
			this.ID = id;
		}
		public char getLaneDirChar()
		{
			return laneDirChar;
		}
		public int getChannelID()
		{
			return ID;
		}
		public int getLaneID()
		{
			return laneID;
		}
		public Compass toCompass()
		{
			// tmgDir stays 0 when no direction was set or conversion failed, so no compass is
			// returned.
			if (tmgDir != 0)
			{
				return Compass.fromCode(tmgDir);
			}
			return null;
		}
	}

	public static class MonthlyPRNHeader implements TimedObject
	{
		public int filename_year;
		public int filename_month;
		public int filename_id;
		public String stationID;
		public String stationIDClient;
		public String siteId;
		public String unknown1;
		public String parkID;
		public String unknown2;
		public String description;
		private ChannelInfo[] channels;

		public int lines;

		/**
		 * Builds "M", a two-digit month, TimeUtils.thunkY2K of the year, a three-digit zero-padded
		 * id and ".PRN"; for example, month 3 and id 7 give "M03", the year part, then "007.PRN".
		 */
		public String toFilename()
		{
			StringBuilder result = new StringBuilder();
			result.append('M');
			if (filename_month < 10)
				result.append('0');
			result.append(filename_month);
			result.append(TimeUtils.thunkY2K(filename_year));
			if (filename_id < 100)
				result.append('0');
			if (filename_id < 10)
				result.append('0');
			result.append(filename_id);
			result.append(".PRN");
			return result.toString();
		}

		public GregorianCalendar toFilenameGC()
		{
			// Calendar months are 0-based, so 1 is subtracted; the result is midnight on the first
			// day of the month.
			return TimeUtils.newCalendar(filename_year,filename_month-1,1);
		}

		public long getTime()
		{
			return toFilenameGC().getTimeInMillis();
		}

		public MonthlyPRNHeader(int startMonth, int startYear)
		{
			filename_month = startMonth;
			filename_year = startYear;
		}

		public int getNumChannels()
		{
			return channels.length;
		}

		public int getNumberOfDays()
		{
			// Uses the real length of the month, for example 29 for February 2024.
			return toFilenameGC().getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		public void setNumChannels(int value)
		{
			// Replaces every channel, so directions set earlier are lost.
			channels = new ChannelInfo[value];
			for (int ch = 0; ch < channels.length; ch++)
			{
				channels[ch] = new ChannelInfo(ch);
			}
		}

		public void setDir(int channelID, char peekDir)
		{
			channels[channelID].laneDirChar = peekDir;
			// If the character cannot be converted, laneDirChar is still stored but tmgDir keeps
			// its old value (0 on a new channel), so toCompass returns null.
			try
			{
				channels[channelID].tmgDir = TDPDailyDataFileHeader.convertTMGDirection(peekDir);
			} catch (NumberFormatException e)
			{
				//ignore
			}
		}

		public ChannelInfo getChannel(int channelID)
		{
			return channels[channelID];
		}
	}

	public static class DailyBlock implements TimedObject
	{
		private final GregorianCalendar time;
		private final DailyChannelLine[] channels;
		private MonthlyPRNHeader header;

		private DailyBlock(int dayOfMonth, MonthlyPRNHeader header)
		{
			this.header = header;
			this.time = header.toFilenameGC();
			// Moves the first-of-month calendar to this day; the day of week read just below is
			// derived from it.
			time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			this.channels = new DailyChannelLine[header.getNumChannels()];
			for (int ch = 0; ch < channels.length; ch++)
			{
				channels[ch] = new DailyChannelLine(time.get(Calendar.DAY_OF_WEEK));
				// Every hour starts as no data, so hours never filled stay NULL.
				channels[ch].resetToNull();
				channels[ch].channelID = ch;
			}
		}


		/** 
		 * 1 to 31 
		 */
		public int getDate()
		{
			return time.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * 1-Sunday to 7=Saturday
		 */
		public int getDOW()
		{
			// All channel lines share the day's DOW, so channel 0 is read; this needs at least one
			// channel.
			return channels[0].DOW;
		}

		public long getTime(int hour)
		{
			// Adds whole hours in milliseconds to midnight, so it does not follow the calendar
			// across a daylight-saving change.
			return getTime() + (hour * TimeUtils.MSEC_IN_HOUR);
		}

		public DailyChannelLine getChannelData(int channelID)
		{
			return channels[channelID];
		}

		public int getCount(int channelID, int hour)
		{
			return getChannelData(channelID).hours[hour];
		}

		@Override
		public long getTime()
		{
			return time.getTimeInMillis();
		}

	}

	public static class DailyChannelLine
	{
		public int channelID;
		public final int[] hours = new int[24];
		public char peekDir;
		public final int DOW;

		private DailyChannelLine(int dow)
		{
			this.DOW = dow;
		}


		public void resetToNull()
		{
			for (int h = 0; h < hours.length; h++)
			{
				hours[h] = NULL;
			}
		}
	}

	private final DailyBlock[] days ;
	
	public final MonthlyPRNHeader header;

	public PEEKMonthlyFileDataBlock(int daysInMonth, int startMonth, int startYear)
	{
		this.header = new MonthlyPRNHeader(startMonth, startYear);
		// Elements stay null until setNumChannels creates the blocks.
		this.days = new DailyBlock[daysInMonth];
	}

	/**
	 * Expected number of lines in the file:
	 * the header line plus one line per channel for each day.
	 */
	public int getNumberOfLines()
	{
		// For example, 31 days and 4 channels give 31*4+1 = 125 lines.
		return (days.length * header.getNumChannels()) + 1;
	}

	/**
	 * Set the number of channels and create an empty block for each day of the month.
	 * 
	 * <p>The channel ID ranges from 0 to the number of channels minus one.
	 */
	public void setNumChannels(int number)
	{
		header.setNumChannels(number);
		for (int d = 0; d < days.length; d++)
		{
			// Blocks are created with day numbers 1 through the month length, matching the 1-based
			// lookups below.
			days[d] = new DailyBlock(d + 1,this.header);
		}
	}

	
	public void setDir(int channelID,Compass dir) 
	{
		// dir must not be null; the same character goes into the header and into every day's line
		// for the channel.
		char peekDir = TDPDailyDataFileHeader.convertFromTMGDirection(dir.code());
		header.setDir(channelID,peekDir);
		for (int d = 0; d < days.length; d++)
		{
			days[d].getChannelData(channelID).peekDir = peekDir;
		}
	}

	public Iterable<DailyBlock> blocks()
	{
		ArrayList<DailyBlock> result = new ArrayList<DailyBlock>();
		for (DailyBlock block : days)
		{
			result.add(block);
		}
		return result;
	}
	
	public DailyChannelLine getChannelDataLine(int dayOfMonth, int channelID)
	{
		// dayOfMonth is 1-based; a day outside the month throws ArrayIndexOutOfBoundsException,
		// which the reader catches.
		return days[dayOfMonth-1].getChannelData(channelID);
	}
	
	public void addCount(long time, int channelID, int count)
	{
		GregorianCalendar gc = TimeUtils.newCalendar(time);
		int dayOfMonth = gc.get(Calendar.DAY_OF_MONTH);
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		// Only the day and hour of time are used, so time must fall in this block's month. A NULL
		// hour is first raised to 0, so NULL plus a count of 5 gives -1 → 0 → 5, while an existing
		// 5 plus 3 gives 8.
		if (days[dayOfMonth-1].getChannelData(channelID).hours[hour] == PEEKMonthlyFileDataBlock.NULL)
		{
			days[dayOfMonth-1].getChannelData(channelID).hours[hour]++;
		}
		days[dayOfMonth-1].getChannelData(channelID).hours[hour]+=count;
	}
}
