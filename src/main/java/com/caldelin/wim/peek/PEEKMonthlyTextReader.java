/*
 * Decodes a monthly summary text file into hourly tally records. Month, year and file id come from
 * the file name, and the first line is a fixed-width header that sets the channel count and
 * creates the day blocks. Each later group of channel-count lines fills one day's channel lines.
 * The filled PEEKMonthlyFileDataBlock is turned into one HourlyTallyRecord per hour that has any
 * data and forwarded with channel-only location binding. Station ID, station and metadata requests
 * parse only the header line. The configuration stored by configSet controls how stationIDClient
 * is derived.
 */
package com.caldelin.wim.peek;

import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.ChannelInfo;
import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.DailyBlock;
import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.DailyChannelLine;
import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock.MonthlyPRNHeader;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads PEEK monthly summary files.
 *   
 * @see PEEKMonthlyTextEncoder
 *
 */
public class PEEKMonthlyTextReader extends TrafficFileDecoder
{
	private DecoderConfigurationData decoderConfig = null; 


	public PEEKMonthlyTextReader()
	{
		getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "peek_tally_month";
		super.getInfo().description = "Peek ADR Monthly";
		getInfo().setVendor(EquipmentVendor.Peek);
		getInfo().device = "ADR";
		super.getInfo().setFormatAsText(true);
		getInfo().canExtractTabularMetaData = true;
		getInfo().hasCommentCodes = false;
		getInfo().setChannel(1,8);
	}

	@Override
	public void doProduce(String rawFile) throws Exception
	{
		PEEKMonthlyFileDataBlock data = readData(new File(rawFile));
		List<HourlyTallyRecord> list  = toHourlyTallyRecords(data);
		goForward(list, LocationBindingMethod.ChannelOnly);
	}
	
	private PEEKMonthlyFileDataBlock.MonthlyPRNHeader readHeader(File file) throws IOException
	{
		// A full block is built from the file name so that setNumChannels can create the right
		// number of days.
		PEEKMonthlyFileDataBlock data = createBlockFromFilename(file.getName());
		BufferedReader br = new BufferedReader(new FileReader(file));
		try
		{
			setHeader(br.readLine(),decoderConfig,data);
			return data.header;
		}
		finally
		{
			br.close();
		}
	}
	
	@Override public String getStationId(File file) throws Exception
	{
		MonthlyPRNHeader header = readHeader(file);
		return header.stationIDClient;
	}


	@Override public TrafficMonitoringStation createStation(File file) throws Exception
	{
		MonthlyPRNHeader header = readHeader(file);
		TrafficMonitoringStation result = new TrafficMonitoringStation(0);
		result.setDescription(header.description);
		for (int idx=0; idx<header.getNumChannels(); idx++)
		{
			ChannelInfo ci = header.getChannel(idx);
			Compass dir = ci.toCompass();
			// Positions are numbered from 1, and a channel without a usable direction is given
			// direction code 0.
			result.addPosition(idx+1, ci.getChannelID(), ci.getLaneID(), 0, dir!=null?dir.code():0);
		}
		
		return result;
	}
	
	
	@Override
	protected final void configSet(DecoderConfigurationData _config) throws Exception
	{
		this.decoderConfig = _config; 
	}
	
	@Override public String[] getTabularMetaDataHeader(String language)
	{
		String[] result = new String[6];
		result[0] = "Station ID";
		result[1] = "Date";
		result[2] = "Num Channels";
		result[3] = "Description 1";
		result[4] = "Description 2";
		result[5] = "Lines";
		return result;
	}

	@Override public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception
	{
		MonthlyPRNHeader header = readHeader(session.getCurrentFile());
		MetaDataFieldList result = new MetaDataFieldList(header.stationID,1,5);
		// Field numbers match getTabularMetaDataHeader: the date goes first, then channels, parkID
		// as "Description 1", description as "Description 2", and lines.
		result.setDateField(header.getTime());
		result.setField(2, header.getNumChannels());
		result.setField(3, header.parkID);
		result.setField(4, header.description);
		result.setField(5, header.lines);
		return result;
	}


	private PEEKMonthlyFileDataBlock createBlockFromFilename(String fileName)
	{
		// The name is read as a prefix character, month in characters 1–2, two-digit year in 3–4
		// and id in 5–7; for example, "M0321007.PRN" gives month 3, year2Dig 21 and id 7. A
		// non-numeric part throws NumberFormatException.
		int year2Dig = Integer.parseInt(fileName.substring(3, 5));
		int year = TimeUtils.fixY2K(year2Dig);
		int month = Integer.parseInt(fileName.substring(1, 3));
		GregorianCalendar gc = TimeUtils.newCalendar(year, month - 1, 1);
		// The day count is the actual length of that month, so the days array matches the 1-based
		// day lookups.
		PEEKMonthlyFileDataBlock result = new PEEKMonthlyFileDataBlock(gc.getActualMaximum(Calendar.DAY_OF_MONTH), month, year);
		result.header.filename_month = month;
		result.header.filename_year = year;
		result.header.filename_id = Integer.parseInt(fileName.substring(5, 8));
		return result;
	}
	
	public PEEKMonthlyFileDataBlock readData(File f) throws Exception
	{
		PEEKMonthlyFileDataBlock data = createBlockFromFilename(f.getName());
		int lineNumber = 1;
		BufferedReader br = new BufferedReader(new FileReader(f));
		try
		{
			String strLine;
			//Read HEADER INFO
			strLine = br.readLine();
			lineNumber++;
			//Read the header.
			setHeader(strLine,decoderConfig,data);
	
			//Read the traffic data
			//Read File Line By Line
			strLine = br.readLine();
			lineNumber++;
			while (strLine != null)
			{
				// Lines are read in groups of channel-count lines, and each line's position in the
				// group chooses the channel index; the day comes from the line itself. The loop
				// ends when the line after a complete group is null.
				for (int idx =0; idx<data.header.getNumChannels(); idx++)
				{
					readLine(idx, lineNumber,strLine, data, f);
					strLine = br.readLine();
					lineNumber++;
				}
			}
		}
		finally
		{
			//Close the input stream
			br.close();
		}
		return data;
	}
	
	private void readLine(int idx, int lineOrRecordNumber, String line, PEEKMonthlyFileDataBlock data, File f) throws Exception
	{
		// Fields are expected as the encoder writes them, for example "1-1 N 05 3 0042 …":
		// parts[0] is the channel, parts[2] the day, parts[3] the day of week and parts[4] to
		// parts[27] the hours. A line with fewer than three fields, such as a blank one, is
		// skipped.
		String[] parts = StringTool.split(line,' ');
		if (parts.length<3)
			return;
		int dom = Integer.parseInt(parts[2]);
		try
		{
			// A day outside the month throws here and is reported as a fatal error naming that
			// day.
			DailyChannelLine cdl = data.getChannelDataLine(dom, idx);
			// Stores the 1-based channel digit from the file as 0-based, because the encoder adds
			// one when it writes.
			cdl.channelID = Integer.parseInt(parts[0].substring(0, 1)) - 1;
			for (int hour = 0; hour < 24; hour++)
			{
				int value = -1;
				try
				{
				    // A field that is not a number, such as "####", leaves the hour at -1, which
				    // the block treats as no data.
				    value = Integer.parseInt(parts[hour + 4]);
				} catch (NumberFormatException e) 
				{
					//ignore: we've reserved -1 to mean no data
				}
				cdl.hours[hour] = value;
			}
		} catch (ArrayIndexOutOfBoundsException ex)
		{
			throwFatalError(lineOrRecordNumber, f, ex 
							, "Invalid Day of Month " + dom);
		}
	}
	
	private void setHeader(String line, DecoderConfigurationData decoderConfig, PEEKMonthlyFileDataBlock result)
	{
		setHeader(line, result);
		//client header types may override the Station ID read from byte offset 0.
		if (decoderConfig != null)
		{
			// Only the nps convention is handled here; with a configuration whose H switch is
			// anything else, stationIDClient is not set.
			if (decoderConfig.getEnumeratedSwitch('H', "").equals(ClientHeaderType.nps.name()))
			{
				if (decoderConfig.getSimpleBooleanSwitch('I', false))
				{
					// Parsing and reprinting columns 6–11 drops padding and leading zeros, for
					// example "000123" becomes "123"; a non-numeric value throws
					// NumberFormatException.
					result.header.stationIDClient = Integer.toString(Integer.parseInt(line.substring(6,12).trim()));
				}
				else
				{
					result.header.stationIDClient = line.substring(6,12);
				}
			}
		}
		else
		{
			// Without a configuration, the first 12 characters are used untrimmed.
			result.header.stationIDClient = line.substring(0,12);
		}	
	}

	private void setHeader(String line, PEEKMonthlyFileDataBlock result)
	{
		// Columns: 0–11 station, 13–24 site, 26–27 unknown1, 30–49 park, 51–70 unknown2, 72–112
		// description, 113 a one-digit channel count, 114–119 line count, 120 onward one direction
		// character per channel. A shorter line throws StringIndexOutOfBoundsException.
		result.header.stationID = line.substring(0,12).trim();
		result.header.siteId = line.substring(13,25).trim();
		result.header.unknown1 = line.substring(26,28).trim();
		result.header.parkID = line.substring(30,50).trim();
		result.header.unknown2 = line.substring(51,71).trim();
		result.header.description = line.substring(72,113).trim();
		// Because only one character is read, the header can declare at most 9 channels; this call
		// also recreates every day block.
		result.setNumChannels(Integer.parseInt(Character.toString(line.charAt(113))));
		result.header.lines = Integer.parseInt(line.substring(114,120).trim());
		//one direction character per channel
		for (int ch=0; ch<result.header.getNumChannels(); ch++) 
		{
			result.header.setDir(ch, line.charAt((120)+ch));
		}
	}
	
	private List<HourlyTallyRecord> toHourlyTallyRecords(PEEKMonthlyFileDataBlock data)
	{
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		for (PEEKMonthlyFileDataBlock.DailyBlock block : data.blocks())
		{
			result.addAll(toHourlyTallyRecords(data.header, block));
		}
		return result;
	}
	
	private ArrayList<HourlyTallyRecord> toHourlyTallyRecords(MonthlyPRNHeader header, DailyBlock block)
	{
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		for (int hour = 0; hour < 24; hour++)
		{
			boolean hasData = false;
			// One record per hour, stamped at midnight plus that hour, with a slot for every
			// channel.
			HourlyTallyRecord tally = new HourlyTallyRecord(block.getTime(hour), 1, header.getNumChannels());
			for (int channelID = 0; channelID < tally.numberOfChannels(); channelID++)
			{
				int count = block.getCount(channelID, hour);
				// A channel without data is tagged with 9 instead of a count, and an hour where
				// every channel is -1 is not added.
				if (count != -1)
				{
					//tally channel numbers start at 1
					tally.getHourlyChannelTally(channelID + 1).getHourlySummary().setVehCount(count);
					hasData = true;
				}
				else
				{
					tally.setTransmetrictag(channelID + 1, 9);
				}
			}
			if (hasData)
			{
				result.add(tally);
			}
		}
		return result;
	}

}
