/*
 * Reads a Timemark Gamma NT axle count file: the shared header loader runs first, then each body
 * line becomes a 15 minute axle tally on channel 1 through TimeMarkFile.addAxleTally. doProduce
 * converts those tallies into hourly tally records and passes them on bound by channel only.
 */
package com.wellalin.traffic.codecs.timemark;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
Decodes Timemark Gamma NT axle count files (layout 11) into 15 minute axle tallies.
*/
public class TimeMarkVolDecoder extends TrafficFileDecoder 
{
	
	public TimeMarkVolDecoder () {
		super.getInfo().dataTypes.setAxleCountStandardProperties();
		
		super.getInfo().key = "tm_gammantvol";
		super.getInfo().description = "Timemark Layout 11";
		super.getInfo().setVendor(EquipmentVendor.TimeMark);
		super.getInfo().device = "Gamma NT";
		super.getInfo().setFormatAsText(true);
		// Channel range 1 to 1 matches addAxleTally, which places every tally on channel 1.
		super.getInfo().setChannel(1, 1);
		
		// date format
		final DecoderConfigurationSwitch dcs = DecoderConfigurationSwitch
			.createAsEnumerated('F', new String[] {"DDMM", "MMDD"}, "DDMM");
		dcs.heading = "Date format";
		super.getInfo().addDecoderSwitch(dcs);
	}
	
	@Override
	public void doProduce(String rawFile) throws Exception {
		// The 15 minute axle tallies go on in their hours, on channel 1.
		final TimeMarkFile file = load(new File(rawFile));
		final List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
		new WellalinPRNData(file.header.rtdheader, file.tallies).convert(tallies);
		goForward(tallies, LocationBindingMethod.ChannelOnly);
	}
	
	public TimeMarkFile load(File file) throws Exception { 
		final TimeMarkFile result = new TimeMarkFile();
		final LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try {
			TimeMarkDecoder.loadHeader(reader, result.header);
			// this type of file is tallied in 15 minute periods
			result.header.rtdheader.T.TD = TallyDurationEnum.m15;
			loadBody(reader, result);
		}
		finally {
			reader.close();
		}
		return result;
	}
	
	private TMRecordFormatting fmt  = new TMRecordFormatting();
	private void loadBody(final LineNumberReader reader, final TimeMarkFile result) throws Exception
	{
		String line = reader.readLine();
		while (line != null) {
			// A blank line ends the body and any lines after it are not read.
			if (line.length() == 0) return; 
			// EG 06/05/07, 18:00,686, 54
			final String[] fields = RawFmtUtils.split(line, ',');
			// In the example line, fields 0 and 1 give date and time, field 2 gives 686 axles, and
			// field 3 is not read.
			final TimeUtils.DateTimeElements time = fmt.getDateTimeFromHeader(fields[0], fields[1]);
			result.addAxleTally(time, Integer.parseInt(fields[2]));
			line = reader.readLine();
		}
	}
	
}
