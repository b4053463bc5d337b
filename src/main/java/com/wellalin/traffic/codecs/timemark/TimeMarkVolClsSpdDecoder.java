package com.wellalin.traffic.codecs.timemark;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
Decodes Timemark Gamma NT class tally files.
The file holds blocks of hourly class tallies, one block per channel, separated by empty lines.
A switch selects whether dates are read as DDMM or MMDD.
*/
public class TimeMarkVolClsSpdDecoder extends TrafficFileDecoder 
{
	
	public TimeMarkVolClsSpdDecoder()
	{
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().dataTypes.hasWeight = false;
		
		super.getInfo().key = "tm_gammantvcs";
		super.getInfo().description = "Timemark Gamma Vol Class Speed";
		super.getInfo().setVendor(EquipmentVendor.TimeMark);
		super.getInfo().device = "Gamma NT";
		super.getInfo().setFormatAsText(true);
		// This decoder allows from 1 to 4 channels.
		super.getInfo().setChannel(1, 4);
		
		// date format
		final DecoderConfigurationSwitch dcs = DecoderConfigurationSwitch
			.createAsEnumerated('F', new String[] {"DDMM", "MMDD"}, "DDMM");
		dcs.heading = "Date format";
		super.getInfo().addDecoderSwitch(dcs);
	}
	
	@Override
	public void doProduce(String rawFile) throws Exception
	{
		// The hourly class tallies go on to the position facing each block's direction.
		final TimeMarkFile file = load(new File(rawFile));
		final List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
		new WellalinPRNData(file.header.rtdheader, file.tallies).convert(tallies);
		goForward(tallies, LocationBindingMethod.DirLooseAndLane);
	}
	
	public TimeMarkFile load(File file) throws Exception
	{ 
		final TimeMarkFile result = new TimeMarkFile();
		final LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try {
			TimeMarkDecoder.loadHeader(reader, result.header);
			// The first block uses the channel named in the header; later blocks name their own
			// channel.
			loadBody(reader, result.header.firstChannelInCSFile, result);
		}
		finally {
			reader.close();
		}
		return result;
	}
	
	
	private TMRecordFormatting fmt  = new TMRecordFormatting();
	
	private void loadBody(final LineNumberReader reader, String currentChannel, final TimeMarkFile result) throws Exception
	{
		// Description of the class tally...
		boolean stillMore_or_EOF = loadChannelBlockClassData(reader, currentChannel, result);
		// Each pass starts after the empty line that ended the previous block.
		while (stillMore_or_EOF)
		{
			String line = reader.readLine();
			if (line == null) break;
			// The line after the empty line names the next channel as a name and value pair.
			currentChannel = fmt.toNameValuePair(line).value;
			// *****************************************************
			// Each list of class tallies is begun via a header line
			// which itself is as follows: DATE, TIME, NAME 
			// *****************************************************
			line = reader.readLine();
			// return true or EOF
			stillMore_or_EOF = loadChannelBlockClassData(reader, currentChannel, result);
		}
	}
	
	
	
	private boolean loadChannelBlockClassData(final LineNumberReader reader, String currentChannel, final TimeMarkFile result) throws Exception
	{
		// *******************************************************
		// a call to this function will load in a list of records
		// determines when the file should stop loading
		String line = reader.readLine();
		while(line != null)
		{
			// if there is an empty line then there is another channel to be loaded
			if (line.length() == 0) return true; 
			
			final String[] fields = RawFmtUtils.split(line, ',');
			
			// *********************************
			// .. load data for the current class
			// *********************************
			final TimeUtils.DateTimeElements time = fmt.getDateTimeFromHeader(fields[0], fields[1]);
			
			// note: the header row also indicates that the results start in column 3 (3rd column)
			final int[] countsVehType = new int[result.header.getCols().length - 2];
			for (int i = 3; i < fields.length; i++)   
				countsVehType[i-2] =  Integer.parseInt(fields[i]);
			// add it to our coolections
			result.addClassTally(currentChannel, time, countsVehType);
			// go to next loop to load more class tallies
			line = reader.readLine();
		}
		// end of file
		return false;
	}
}
