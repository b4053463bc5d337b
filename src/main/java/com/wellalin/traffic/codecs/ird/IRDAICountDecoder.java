/*
 * Reads an AI Count per-vehicle text file into an IRDAICountPVRFile and converts it to
 * RawTrafficData. load first reads "Name: value" header lines until a line of two or fewer
 * characters. It discards one more line and then decodes each remaining line longer than two
 * characters as a comma-separated vehicle record. toGCF copies the header and adds a channel for
 * each new direction/lane pair as vehicles arrive. It then sets the station end time to the hour
 * at or after the last vehicle; toGCFileName names the output from the station number and start
 * day.
 */
package com.wellalin.traffic.codecs.ird;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.VehicleRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IRDAICountDecoder {
	public IRDAICountPVRFile load(File f) throws Exception {
		IRDAICountPVRFile result = new IRDAICountPVRFile();
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String line = br.readLine();
			// The header ends at the first line of two or fewer characters.
			while (line.length() > 2) {
				decodeHeaderLine(line, result.header);
				line = br.readLine();
			}
			// One further line after the separator is discarded before vehicle records begin.
			br.readLine();
			line = br.readLine();
			while (line != null) {
				// Short lines inside the body are skipped instead of parsed.
				if (line.length() > 2) {
					IRDAICountPVRFile.IRDAICountPVR veh = decodeVehicle(line);
					result.vehicles.add(veh);
				}
				line = br.readLine();
			}
		} finally {
			br.close();
		}
		return result;
	}

	private void decodeHeaderLine(String line, IRDAICountPVRFile.IRDAICountPVRFileHeader result)
			throws Exception {
		// Lines without a colon carry no header field and are ignored.
		int pos = line.indexOf(':');
		if (pos == -1)
			return;
		// Keys are lower-cased with spaces turned into underscores, so "Report Start Time" matches
		// report_start_time.
		String name = line.substring(0, pos).toLowerCase()
				.replace(' ', '_');
		// The value starts two characters past the colon, which assumes one space after it. A line
		// ending right at the colon gives an empty value.
		String value = line.substring(Math.min(pos + 2, line.length())).trim();
		if (name.equals("data_file")) {//    Data File:  ,AI Count Version: 4.6, Update Date: 10/15/2012
			//    ,AI Count Version: 4.6, Update Date: 10/15/2012
			
			int posOfExtraName = value.indexOf("AI Count Version");
			// For ",AI Count Version: 4.6, …" the version text starts at index 1, so Data_File
			// becomes "," and then "" once the trailing comma is removed. The rest is parsed again
			// as its own line, setting AI_Count_Version to "4.6" plus everything after it.
			if (posOfExtraName> -1) {
				result.Data_File= value.substring(0, posOfExtraName).trim();
				if (result.Data_File.endsWith(","))
					result.Data_File=result.Data_File.substring(0, result.Data_File.length()-1);
				//Recursive call to parse 
				decodeHeaderLine(value.substring(posOfExtraName),result);
			}else
				result.Data_File= value;

			
		}
		else if (name.equals("ai_count_version"))
			result.AI_Count_Version = value;
		else if (name.equals("station_number"))
			result.Station_Number = value;
		else if (name.equals("site"))
			result.Site = value;
		else if (name.equals("location"))
			result.Location = value;
		else if (name.equals("report_start_time"))
			result.Report_Start_Time = sdfHeaderStartTime.parse(value)
					.getTime();
		else if (name.equals("base_direction"))
			result.Base_Direction = ChannelDirEnum.fromLabel(value);
		else if (name.equals("latitude"))
			result.latitude_longitude[0] = Double.parseDouble(value);
		else if (name.equals("longitude"))
			result.latitude_longitude[1] = Double.parseDouble(value);
		else if (name.equals("lane_number_base_direction"))
			result.Lane_number_Base_direction = Integer.parseInt(value);
		else if (name.equals("lane_number_second_direction"))
			result.Lane_number_second_direction = Integer.parseInt(value);
		else if (name.equals("classification_type"))
			result.Classification_Type = value.trim();
		else if (name.equals("unit_serial_number"))
			result.Unit_Serial_Number= value;

	}

	/**
	 * The header start-time pattern has two spaces between date and time, the vehicle pattern only
	 * one, so they use separate formatters; SimpleDateFormat keeps parse state, so one decoder
	 * should not parse from several threads at once.
	 */
	private SimpleDateFormat sdfHeaderStartTime = RawFmtUtils
			.simpleDateFormat("yyyy/MM/dd  HH:mm:ss");

	private SimpleDateFormat sdfVeh = RawFmtUtils
			.simpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Fields by position: time, direction label, lane, class, speed in mph, video file number,
	 * frame number, image file name; all eight must be present.
	 */
	public IRDAICountPVRFile.IRDAICountPVR decodeVehicle(String line) throws ParseException
	{
		// 2013/04/10 07:23:54, WB, 1, 5, 069, 2, 4478, 30454710.45656.jpg
		String[] fields = RawFmtUtils.split(line, ',');
		IRDAICountPVRFile.IRDAICountPVR result = new IRDAICountPVRFile.IRDAICountPVR();
		result.CollectionTime = sdfVeh.parse(fields[0]).getTime();
		result.Direction = ChannelDirEnum.fromLabel(fields[1]);
		result.Lane = Integer.parseInt(fields[2]);
		result.Class = Integer.parseInt(fields[3]);
		result.SpeedMPH = Integer.parseInt(fields[4]);
		result.videoFileNum = Integer.parseInt(fields[5]);
		result.FrameNum = Integer.parseInt(fields[6]);
		result.ImageFileName = fields[7];
		return result;
	}

	public RawTrafficData toGCF(IRDAICountPVRFile file) {
		RawTrafficData result = new RawTrafficData();
		// The header is copied first so the base-direction channels exist before vehicles look
		// them up.
		file.header.setGCF(result.header);
		for (IRDAICountPVRFile.IRDAICountPVR v : file.vehicles) {
			// A direction/lane pair not yet seen, such as a second-direction lane, gets a new
			// channel numbered one past the current count.
			ChannelData cd = result.header.S.getChannel(
					ChannelDirEnum.undefined, v.Direction,
					ChannelLaneData.fromCode(v.Lane));
			if (cd == null)
				cd = result.header.S.addChannel(
						result.header.getNumberOfChannels() + 1,
						v.Direction.getCode(), v.Lane);
			VehicleRec obs = result.header.VV.create(cd.getChannelID(),
					v.CollectionTime);
			// The file's speed unit was set to US customary by setGCF, so the mph value is
			// converted and stored in km/h.
			obs.speedKph = result.header.F.FU.getSpeed().toMetric(v.SpeedMPH);
			// The vehicle's class goes into the first classification slot.
			obs.otherClassifications.vclassType[0] = v.Class;
			obs.imgfile = v.ImageFileName;

			result.addObservation(obs);
		}
		// With no vehicles the end time is left unset.
		if (file.vehicles.size() > 0) {
			long SR_end = file.vehicles.get(file.vehicles.size() - 1).CollectionTime;
			GregorianCalendar gc = RawFmtUtils.trimHour(SR_end);
			// The last vehicle in file order gives the end: 07:23:54 trims to 07:00:00 and moves
			// to 08:00:00, while a time of exactly 08:00:00 stays as is.
			if (gc.getTimeInMillis() < SR_end)
				gc.add(Calendar.HOUR_OF_DAY, 1);
			result.header.S.SR.setEndTime(gc.getTimeInMillis());
		}
		return result;
	}
	public RawTrafficDataFilename toGCFileName(IRDAICountPVRFile.IRDAICountPVRFileHeader header) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(header.Station_Number);
		// The start date is the report start time trimmed to its day.
		result.setStartDate(RawFmtUtils.trimDay(header.Report_Start_Time));
		return result;
	}
}
