/*
 * Splits an Autoscope export into one Wellalin PRN dataset per detector. load finds the header
 * row, picks the delimiter and turns each body line into an AutoscopeTrafficRecord held in an
 * AutoscopeFile. toGC then builds 15-minute or hourly tallies, one channel per detector, with
 * length-bin counts, volume, mean speed and occupancy. split runs load, then toGC for each
 * detector alone, and writes each result.
 */
package com.wellalin.traffic.codecs.iss;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class AutoscopeFileDecoder extends MultiStationTrafficFileDecoder {

	@Override
	public TrafficFileDecoderInfo getInfo() {
		TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
		result.setVendor(EquipmentVendor.ISS);
		result.description = "Autoscope Splitter";
		result.key = "iss_auto_split";
		return result;
	}
	@Override
	public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
		boolean load_metricOrUS = false;
		// True selects km/h as the output speed unit.
		boolean store_metricOrUS = true;
		AutoscopeFile file;
		file = this.load(rawTrafficDataFile, load_metricOrUS, true);
		for (Integer detectorID : file.getDetectorIDs()) {
			RawTrafficData gcFileData = toGC(file, store_metricOrUS, detectorID);
			// toGC gives null when the period is not 15 or 60 minutes, so nothing is written for
			// such a detector.
			if (gcFileData != null) {
				super.writeWellalinPRNData(detectorID, gcFileData,
						destinationFolder);
			}
		}
		return 0;
	}

	public RawTrafficData toGC(AutoscopeFile data, boolean metricOrUSCustomary, int detectorID) throws Exception {
		ArrayList<Integer> detectorIDs = new ArrayList<Integer>();
		detectorIDs.add(detectorID);
		return toGC(data, metricOrUSCustomary, detectorIDs);
	}

	public RawTrafficData toGC(AutoscopeFile data, boolean metricOrUSCustomary) throws Exception {
		return toGC(data, metricOrUSCustomary, data.getDetectorIDs());
	}

	private RawTrafficData toGC(AutoscopeFile data, boolean metricOrUSCustomary, Collection<Integer> detectorIDs) throws Exception {
		// Only 15- or 60-minute periods produce data; e.g. a 5-minute file returns null.
		int minutes = data.getPeriodMins();
		if (minutes > 60)
			return null;
		if (!(minutes == 60 || minutes == 15))
			return null;
		WellalinPRNData result = super.createWellalinPRNData("iss", minutes, data.originalFile.getName());
		result.header.F.FU.setSpeed(metricOrUSCustomary?EnumSpeedUnit.kph:EnumSpeedUnit.mph);
		// A length-class table is declared only when some bin was nonzero, sized to the bins used.
		if (data.numberOfLengthBinsUsed()>0)
			result.header.T.TL.setFrom("Autoscope Length Classes", new double[data.numberOfLengthBinsUsed()]);

		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
		// Channels are numbered from 1 in the iteration order of detectorIDs.
		int channelID = 1;
		for (Integer detectorID : detectorIDs) {
			result.header.S.addChannel(channelID);
			// Values are set with default metric units, while the header's speed unit follows
			// metricOrUSCustomary.
			this.toGC(data, UnitsUsed.SystemOfUnits.metric.createDefault(), detectorID, channelID, result);
			channelID++;
		}

		// Tallies are sorted before the station start and stop are taken from them.
		result.sortTallies();
		result.setStationStartStopFromTallies(true);
		return result;
	}

	public void toGC(AutoscopeFile data, UnitsUsed units, int detectorID, int channelID, WellalinPRNData result) throws Exception {
		List<AutoscopeTrafficRecord> events = data.getEvents(detectorID);
		// With fewer than two records the channel stays declared but gets no tallies.
		if (events.size() < 2)
			return; // can't get period
		for (AutoscopeTrafficRecord atr : events) {
			GregorianCalendar gc = TimeUtils.newCalendar(atr.getTime());
			// Each time is moved back one tally duration before binning: a 15-minute record at
			// 10:15 becomes 10:00, minute 0, and lands in the 10:00 hour.
			gc.add(Calendar.MINUTE, -result.header.T.TD.minutes);
			int mins = gc.get(Calendar.MINUTE);
			TimeUtils.resetHour(gc);
			VehicleTallyRec subrec = null;
			// For 15-minute tallies the interval is minute/15+1, e.g. minute 44 gives interval 3;
			// hourly tallies use 0.
			if (result.header.T.TD == TallyDurationEnum.m15) {
				subrec = result.header.T.create(channelID, mins / 15 + 1,
						gc.getTimeInMillis());
			} else if (result.header.T.TD == TallyDurationEnum.hr) {
				subrec = result.header.T.create(channelID, 0,
						gc.getTimeInMillis());

			}
			// Length bin c is added to countsLength[c+1].
			for (int vclass = 0; vclass < data.numberOfLengthBinsUsed(); vclass++) {
				subrec.countsLength[vclass + 1] += atr.LengthClass_Count_A_to_E[vclass];
			}
			int totalInClassCount = atr.getTotalInClassCount();
			// Vehicles counted in Volume but in no length bin go to vehicle type 0, e.g. volume
			// 260 with bins summing to 249 adds 11.
			if (totalInClassCount < atr.Volume) {
				subrec.addVehType(0, atr.Volume - totalInClassCount);
			}
			TrafficMonitoringTallyFieldNamespace.motorized.set(atr.Volume, units, subrec);
			TrafficMonitoringTallyFieldNamespace.speeda.set(atr.Arithmetic_Mean_Speed(), units, subrec);
			TrafficMonitoringTallyFieldNamespace.occupancy.set(atr.Average_Time_Occupancy(), units, subrec);
			result.addTally(subrec);
		}

	}

	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		// Reads only up to the header row and returns an empty station list.
		this.load(rawTrafficDataFile, true, false);
		StationList result = new StationList();
		return result;
	}

	/**
	 * Tab wins if one appears after position 2, then semicolon likewise, otherwise comma.
	 */
	char getDelim(String hline) {
		if (hline.indexOf('\t') > 2)
			return '\t';
		if (hline.indexOf(';') > 2)
			return ';';
		return ',';
	}

	public AutoscopeFile load(File input, boolean metricOrUSCustomary, boolean readBody) throws Exception {
		AutoscopeFile result = new AutoscopeFile(input);
		// N/A,831, 2, Eastbound,1,10/26/2014,
		// 2:46:45 PM, Normal, 60, 260,249.50,44,0, 0, 203, 79,19.56, ,D,206.55,
		// 0.36,35.83,142.53
		// "CPU_Identifier","Autoscope_Description","Detector_ID","Detector_Title","A","B","Avg_Speed","Avg_Occupancy"
		BufferedReader reader = new BufferedReader(new FileReader(input));
		char delim = ',';
		try {
			String hline = reader.readLine();
			// Lines before the row starting "CPU" are skipped. The delimiter is taken from the
			// header row. With no header row, an empty result is returned.
			while (true) { // look for header row
				if (hline.startsWith("CPU")) {
					delim = getDelim(hline);
					// With readBody false, loading stops at the header row.
					if (!readBody)
						return result;
					hline = reader.readLine();// first body line
					while (hline != null) {
						AutoscopeTrafficRecord rec = convert(hline, delim);
						if (rec!=null) //may be null if not enough fields
							result.add(rec);
						hline = reader.readLine();
					}
					return result;
				}
				hline = reader.readLine();
				if (hline == null) {
					return result;
				}
				// Each pre-header line re-detects the delimiter, but the header row's own
				// detection replaces it.
				delim = getDelim(hline);
			}

		} finally {
			reader.close();
		}
	}

	/**
	 * Fields are read in fixed positions. The order is CPU, description, detector ID, title, date,
	 * time, status and interval, then flow rate, volume and speed. These are followed by five
	 * length counts, headway, occupancy, level of service, space mean speed, space occupancy and
	 * density. The method returns null when the field after the interval is null.
	 */
	private AutoscopeTrafficRecord convert(String line, char delim) {
		AutoscopeTrafficRecord result = new AutoscopeTrafficRecord();

		String[] fields = StringTool.split(line, delim);
		int i = 0;
		result.CPU_Identifier = fields[i++];
		result.Autoscope_Description = fields[i++];
		result.Detector_ID = Integer.parseInt(fields[i++]);
		result.Detector_Title = fields[i++];
		// Java evaluates arguments left to right, so the first i++ reads the date and the second
		// the time.
		result.Date_Time = this.parseDateTime(fields[i++], fields[i++]);
		result.Status = fields[i++];
		result.Data_Interval = fields[i++];
		if (fields[i]==null)
			return null;
		result.Average_Flow_Rate = Integer.parseInt(fields[i++]);
		result.Volume = Integer.parseInt(fields[i++]);
		result.SpeedKph = Double.parseDouble(fields[i++]);

		for (int c = 0; c < result.LengthClass_Count_A_to_E.length; c++) {
			result.LengthClass_Count_A_to_E[c] = Integer.parseInt(fields[i++]);
		}
		result.Average_Time_Headway = Double.parseDouble(fields[i++]);
		result.OccupancyPct = Double.parseDouble(fields[i++]);
		// Only the first character of the level-of-service field is kept.
		result.Level_Of_Service = fields[i++].charAt(0);
		result.Space_Mean_Speed = Double.parseDouble(fields[i++]);
		result.Space_Occupancy = Double.parseDouble(fields[i++]);
		result.Density = Double.parseDouble(fields[i++]);
		return result;
	}

	private long parseDateTime(String date, String time) {
		int[] m_d_y = StringTool.splitInt(date, "/");
		int pos = time.indexOf(' ');
		int addHours = 0;
		if (pos > -1) {
			String AM_PM = time.substring(pos + 1);
			time = time.substring(0, pos);
			if (AM_PM.equalsIgnoreCase("PM"))
				addHours = 12;
		}
		int[] hms = StringTool.splitInt(time, ":");
		// Hour 12 becomes 0 before any PM offset: 12:05 AM gives 0:05, 12:05 PM gives 12:05 and
		// 2:46 PM gives 14:46.
		if (hms[0] == 12)
			hms[0] -= 12;
		GregorianCalendar gc = TimeUtils.newCalendar(m_d_y[2], m_d_y[0] - 1,
				m_d_y[1], hms[0] + addHours, hms[1], hms[2], 0);
		return gc.getTimeInMillis();
	}

}
