/*
 * Decodes ETG server card text files, which are divided into bracketed sections where header
 * sections hold name=value pairs and the DATA section holds one comma-separated vehicle record per
 * line. readFile walks the lines, reports each section change and each pair or record to a
 * handler, and stops when the handler returns false. ETGServerCardDataLineHandlerImpl fills the
 * installation and status objects and the vehicles list, and its readVehs setting decides how much
 * of the file is read. doProduce decodes one hourly file or a set of hour files and forwards the
 * vehicles, while the metadata, station and file-name methods read headers or names only. The
 * weight factor from switch 'J' is stored by configSet and scales weights as records are parsed.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.FileNamingConvention;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.LatLongCoordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class ETGServerCardFormat extends TrafficFileDecoder {
	/**
	 * Declares the decoder's capabilities to the framework: a text format with GPS, no weight in
	 * the standard WIM properties, and vendor status codes taken from the vehicle class's enum.
	 */
	public ETGServerCardFormat() {
		getInfo().dataTypes.setWIMStandardProperties(false);
		getInfo().dataTypes.hasWeight = false;
		getInfo().key = "etg_scf";
		getInfo().device = "XL 1000";
		getInfo().description = "ETG Server Card Data File Format";
		getInfo().hasGPS = true;
		getInfo().setFormatAsText(true);
		getInfo().setVendor(EquipmentVendor.ETG);
		getInfo().version = "1.0.1";
		getInfo().setChannel(1, 16);
		getInfo().vendorCodeClassname = ETCServerCard_VEHICLE.ETG_StatusRecordEnum.class.getName();
		getInfo().canExtractTabularMetaData = true;

		// The 'J' switch offers seven scaling factors and defaults to "1", which leaves weights
		// untouched because setSection_DATA only calls correctWeights when the factor differs from
		// 1.
		DecoderConfigurationSwitch massAdjust = DecoderConfigurationSwitch
				.createAsEnumerated('J', new String[] { "0.001", "0.01", "0.1", "1", "10", "100", "1000" }, "1");
		massAdjust.heading = "Weight adjustment factor";
		massAdjust.description = "Adjust data for incorrect calibration or storage units using a scaling factor";
		getInfo().addDecoderSwitch(massAdjust);
	}

	/**
	 * Scaling factor shared by every read this instance makes; configSet replaces it from switch
	 * 'J'.
	 */
	private double weightAdjustment = 1;

	@Override
	public void doProduce(String rawFile) throws Exception {
		// The file goes through checkDecompress with bz2 as the accepted compressed extension, and
		// the file it returns is the one decoded.
		File f = checkDecompress(new File(rawFile), new String[] { "bz2" }, "bz2");
		// The file name decides the mode: an hourly data file is decoded alone, and any other kind
		// is expanded into an HourlyFileNameSet whose hour files are read from the same directory.
		HourlyFileNameSet.HourlyFileNameItem item = HourlyFileNameSet.determineFileType(f.getName());
		if (item == HourlyFileNameSet.HourlyFileNameItem.hourlydata) {
			// A readVehs of -1 is neither positive nor zero, so neither handler callback ever asks
			// readFile to stop and every data line is read.
			final ETGServerCardDataLineHandlerImpl result = read(f, -1, weightAdjustment);
			super.goForwardVehicleRecordBuilder(result.vehicles, LocationBindingMethod.ChannelOnly);
		} else
			read24Hours(f.getParentFile(), HourlyFileNameSet.fromFile(f, true));
	}

	/**
	 * Null entries in hourFiles are skipped, so missing hours leave gaps instead of failing; each
	 * present file is decoded and forwarded on its own, in hourFiles order.
	 */
	private void read24Hours(File dir, HourlyFileNameSet set) throws Exception {
		for (String fileName : set.hourFiles) {
			if (fileName != null) {
				File f = new File(dir, fileName);
				final ETGServerCardDataLineHandlerImpl result = read(f, -1, weightAdjustment);
				super.goForwardVehicleRecordBuilder(result.vehicles, LocationBindingMethod.ChannelOnly);
			}
		}
	}

	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		{
			// The enumerated switch yields text such as "0.01" or "100", which is parsed into the
			// factor, with "1" when the switch is unset.
			weightAdjustment = Double.parseDouble(data.getEnumeratedSwitch('J', "1"));
		}
	}

	/**
	 * Section names in the file must match these constant names exactly, because readFile passes
	 * the bracketed text to valueOf; isHeader selects name=value parsing rather than whole-line
	 * records.
	 */
	public static enum FileSection {
		INSTALLATION(true), STATUS(true), DATA(false), END(false);

		public final boolean isHeader;

		FileSection(boolean isHeader) {
			this.isHeader = isHeader;
		}
	}

	/**
	 * Returning false from either callback ends readFile's loop; for header sections readFile
	 * ignores the result of receive.
	 */
	protected interface ETGServerCardDataLineHandler {
		public boolean receive(FileSection section, String name, String value);

		public boolean changeSection(FileSection section);
	}

	/**
	 * The reader is closed in the finally block, even when parsing throws. A readVehs of 0 makes
	 * changeSection refuse the DATA section, so only the header sections are filled.
	 */
	public static ETGServerCardDataLineHandlerImpl read(File f, int readVehs, double weightAdjustment) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			ETGServerCardDataLineHandlerImpl result = new ETGServerCardDataLineHandlerImpl(readVehs, weightAdjustment);
			readFile(br, result);
			return result;
		} finally {
			br.close();
		}
	}

	/**
	 * Lines before the first bracketed header would find currentSection null, so files are
	 * expected to open with a section line.
	 */
	private static void readFile(BufferedReader br, ETGServerCardDataLineHandler handler) throws Exception {
		FileSection currentSection = null;
		String line;
		boolean shouldContinue = true;
		// Reading continues while the reader reports ready, or until a handler callback returns
		// false.
		while (br.ready()) {
			line = br.readLine();
			// A line such as "[STATUS]" yields the text between '[' and the first ']'; an unknown
			// name makes valueOf throw and aborts the read.
			if (line.startsWith("[")) {
				int pos = line.indexOf(']');
				String sectionName = line.substring(1, pos);
				currentSection = FileSection.valueOf(sectionName);
				shouldContinue = handler.changeSection(currentSection);
				// The line after the DATA header is the column-name row, so it is consumed here
				// and never reaches the vehicle parser.
				if (currentSection == FileSection.DATA)
					line = br.readLine(); // Skip RecordID header row in DATA Section
			} else if (currentSection.isHeader) {
				// Header lines without '=' are ignored. The value keeps everything after the first
				// '=', so "DESC=a=b" gives the name DESC and the value "a=b".
				int pos = line.indexOf('=');
				if (pos > -1) {
					String name = line.substring(0, pos);
					String value = line.substring(pos + 1);
					handler.receive(currentSection, name, value);
				}
			} else
				shouldContinue = handler.receive(currentSection, null, line);
			// Checked after section changes too, so a false from changeSection stops the read
			// before the next section's first line.
			if (!shouldContinue) break;
		}
	}

	/**
	 * Collects everything read from one file. Callers read the public installation, status and
	 * vehicles fields once read returns.
	 */
	public static class ETGServerCardDataLineHandlerImpl implements ETGServerCardDataLineHandler {
		public final ETGServerCard_INSTALLATION installation = new ETGServerCard_INSTALLATION();
		public final ETGServerCard_STATUS status = new ETGServerCard_STATUS();
		public final ArrayList<ETCServerCard_VEHICLE> vehicles = new ArrayList<ETCServerCard_VEHICLE>();
		private int readVehs;
		private double _weightAdjustment;

		public ETGServerCardDataLineHandlerImpl(int readVehs, double weightAdjustment) {
			this.readVehs = readVehs;
			_weightAdjustment = weightAdjustment;
		}

		/**
		 * False for an empty vehicle list; otherwise true as soon as any vehicle reports weight.
		 */
		public boolean hasWeight() {
			for (ETCServerCard_VEHICLE v : vehicles)
				if (v.hasWeight())
					return true;
			return false;
		}

		/**
		 * Length is only parsed for records that are not single-loop, so this reports whether any
		 * parsed length is non-zero.
		 */
		public boolean hasLength() {
			for (ETCServerCard_VEHICLE v : vehicles)
				if (v.Length != 0)
					return true;
			return false;
		}

		/**
		 * Names are matched without regard to case and unknown names are ignored. Unparseable LAT
		 * or LONG values are swallowed, leaving the coordinate unchanged. SUP and COM versions are
		 * stored whole in slot 0, while DET and AUX keep only the first ';'-separated part.
		 */
		private void setSection_INSTALLATION(String name, String value) {
			if (name.equalsIgnoreCase("SITE"))
				installation.SITE = value;
			else if (name.equalsIgnoreCase("DESC"))
				installation.DESC = value;
			else if (name.equalsIgnoreCase("FILE_VER"))
				installation.FILE_VER = value;
			else if (name.equalsIgnoreCase("LONG"))
				try { installation.LAT_LONG.setLongitude(Double.parseDouble(value)); } catch (Exception ex) {}
			else if (name.equalsIgnoreCase("LAT"))
				try { installation.LAT_LONG.setLatitude(Double.parseDouble(value)); } catch (Exception ex) {}
			else if (name.equalsIgnoreCase("LOOP_CLASS"))
				installation.LOOP_CLASS = VehicleLoopClassifier.fromString(value);
			else if (name.equalsIgnoreCase("AXLE_CLASS"))
				installation.AXLE_CLASS = VehicleAxleClassifier.fromString(value);
			else if (name.equalsIgnoreCase("SUP_PCB_VER"))
				installation.SUP.PCB_VER[0] = value;
			else if (name.equalsIgnoreCase("SUP_FIRMWARE_VER"))
				installation.SUP.FIRMWARE_VER[0] = value;
			else if (name.equalsIgnoreCase("COM_PCB_VER"))
				installation.COM.PCB_VER[0] = value;
			else if (name.equalsIgnoreCase("COM_FIRMWARE_VER"))
				installation.COM.FIRMWARE_VER[0] = value;
			else if (name.equalsIgnoreCase("DET_PCB_VER")) {
				// If splitting fails, split returns three nulls, so slot 0 becomes null rather
				// than the read failing.
				String[] values = split(value);
				installation.DET.PCB_VER[0] = values[0];
			} else if (name.equalsIgnoreCase("DET_FIRMWARE_VER")) {
				String[] values = split(value);
				installation.DET.FIRMWARE_VER[0] = values[0];
			} else if (name.equalsIgnoreCase("AUX_PCB_VER")) {
				String[] values = split(value);
				installation.AUX.PCB_VER[0] = values[0];
			} else if (name.equalsIgnoreCase("AUX_FIRMWARE_VER")) {
				String[] values = split(value);
				installation.AUX.FIRMWARE_VER[0] = values[0];
			} else if (name.equalsIgnoreCase("LOG_START_TIME"))
				installation.LOG_START_TIME = value;
			else if (name.equalsIgnoreCase("LOG_END_TIME"))
				installation.LOG_END_TIME = value;
		}

		/**
		 * LOOP and PIEZO strings go to the status arrays; numeric values that fail to parse leave
		 * their fields null.
		 */
		private void setSection_STATUS(String name, String value) {
			if (name.equalsIgnoreCase("LOOP"))
				status.setLoops(value);
			else if (name.equalsIgnoreCase("PIEZO"))
				status.setPiezos(value);
			else if (name.equalsIgnoreCase("BATTERY"))
				try { status.BATTERY = Double.parseDouble(value); } catch (Exception ex) {}
			else if (name.equalsIgnoreCase("CABINET_TEMP"))
				try { status.CABINET_TEMP = Double.parseDouble(value); } catch (Exception ex) {}
			else if (name.equalsIgnoreCase("ROAD_TEMP"))
				try { status.ROAD_TEMP = Double.parseDouble(value); } catch (Exception ex) {}
		}

		/**
		 * The field count picks the layout: 6 fields is a single-loop record, 8 is LVD, fewer than
		 * 6 is dropped silently, and any other count starts as LPVD and is refined by computeType
		 * once axles and groups are known. A 6-field line reads only the record ID, time and lane.
		 * An 8-field line reads those three plus speed, length, headway, speed error and loop
		 * class, which is 3 + 5 = 8.
		 */
		private void setSection_DATA(String name, String value) {
			// RECORD_ID,Y2K TIME STAMP,LANE,SPEED,LENGTH,HEADWAY,SPEED_ERROR,LOOP_CLASS,AXLE_CLASS,AXLES,GROUPS,GROUP_CONFIG,FRONT_AXLE_SP,AXLE_SP_x24,SENSOR_CLIP,LANE_POS,TRACK_WIDTH,TYRE_CONFIG,WEIGHT CLASS,GROSS_WEIGHT,GROUP_WEIGHT_x9,AXLE_WEIGHT_x25,SENSORS,STATIC_FACTORS(),DYNAMIC_FACTORS(),RAW_READINGS_LEADING(),RAW_READINGS_LAGGING(),CABINET_TEMP,ROAD_TEMP
			int i = 0;
			String[] fields = StringTool.split(value, ',');
			ETCServerCard_VEHICLE vehicle = new ETCServerCard_VEHICLE();
			switch (fields.length) {
				case 6:
					vehicle.dataType = VEHICLE_DATA_TYPE.SINGLE_LOOP;
					break;
				case 8:
					vehicle.dataType = VEHICLE_DATA_TYPE.LVD;
					break;
				default:
					if (fields.length < 6) return;
					vehicle.dataType = VEHICLE_DATA_TYPE.LPVD;
					break;
			}
			vehicle.RecordID = Integer.parseInt(fields[i++]);
			// Timestamps use the header layout: year, month, day, hour, minute and second at fixed
			// positions with single separator characters between them, then a six-character
			// offset. The offset is stored but not used when computing the time.
			TimeFormat fromDate = new TimeFormat(fields[i++], false);
			vehicle.Time = fromDate.getTimeInMillis();
			vehicle.Lane = Integer.parseInt(fields[i++]);
			if (vehicle.dataType != VEHICLE_DATA_TYPE.SINGLE_LOOP) {
				vehicle.setSpeed(Integer.parseInt(fields[i++]));
				vehicle.Length = Integer.parseInt(fields[i++]);
				vehicle.Headway = Integer.parseInt(fields[i++]);
				vehicle.setSpeed_Error(Integer.parseInt(fields[i++]));
				vehicle.Loop_Class = Integer.parseInt(fields[i++]);
				if (vehicle.dataType != VEHICLE_DATA_TYPE.LVD) {
					vehicle.Axle_Class = Integer.parseInt(fields[i++]);
					vehicle.setAxlesAndGroups(Integer.parseInt(fields[i++]), Integer.parseInt(fields[i++]));
					// The type is recomputed from the field count, axles and groups, and it
					// decides which of the later blocks are read; a null result skips them.
					vehicle.dataType = VEHICLE_DATA_TYPE.computeType(fields.length, vehicle.Axles, vehicle.Groups);
					vehicle.Group_Config = fields[i++];
					vehicle.Front_Axle_Sp = Integer.parseInt(fields[i++]);
					// After the front-axle spacing come Axles - 1 further spacings, so a 3-axle
					// vehicle reads 2 more.
					for (int axle = 0; axle < vehicle.Axles - 1; axle++) {
						vehicle.Axle_Sp_x24[axle] = Integer.parseInt(fields[i++]);
					}
					// Only types ordered after PVD in VEHICLE_DATA_TYPE carry the sensor position,
					// weight and temperature blocks.
					if (vehicle.dataType != null && vehicle.dataType.ordinal() > VEHICLE_DATA_TYPE.PVD.ordinal()) {
						vehicle.Sensor_Clip = Integer.parseInt(fields[i++]);
						vehicle.Lane_Pos = Integer.parseInt(fields[i++]);
						vehicle.Track_Width = Integer.parseInt(fields[i++]);
						vehicle.Tyre_Config = Integer.parseInt(fields[i++]);
						vehicle.Weight_Class = Integer.parseInt(fields[i++]);
						vehicle.Gross_Weight = Long.parseLong(fields[i++]);
						for (int group = 0; group < vehicle.Groups; group++)
							vehicle.Group_Weight_x9[group] = Long.parseLong(fields[i++]);
						for (int axle = 0; axle < vehicle.Axles; axle++)
							vehicle.Axle_Weight_x25[axle] = Long.parseLong(fields[i++]);
						// BIN_WIM records carry no sensor count, factors or raw readings, so
						// parsing goes straight to the two temperatures.
						if (vehicle.dataType != VEHICLE_DATA_TYPE.BIN_WIM) {
							vehicle.setSensors(Integer.parseInt(fields[i++]));
							for (int sensor = 0; sensor < vehicle.Sensors(); sensor++)
								vehicle.Static_Factors[sensor] = Integer.parseInt(fields[i++]);
							for (int sensor = 0; sensor < vehicle.Sensors(); sensor++)
								vehicle.Dynamic_Factors[sensor] = Integer.parseInt(fields[i++]);
							for (int axle = 0; axle < vehicle.Axles; axle++)
								vehicle.Raw_readings_leading[axle] = Long.parseLong(fields[i++]);
							for (int axle = 0; axle < vehicle.Axles; axle++)
								vehicle.Raw_readings_lagging[axle] = Long.parseLong(fields[i++]);
						}
						// Missing or non-numeric temperature values are swallowed, so the vehicle
						// is still kept without them.
						for (int temp = 0; temp < 2; temp++)
							try {
								vehicle.Temperature[temp] = Integer.parseInt(fields[i++]);
							} catch (Exception ex) {
							}
					}
				}
			}
			// A factor of exactly 1 skips correctWeights, leaving parsed weights as stored in the
			// file.
			if (_weightAdjustment != 1)
				vehicle.correctWeights(_weightAdjustment);
			vehicles.add(vehicle);
		}

		/**
		 * Each section is routed to its own parser. Header sections always report true, while a
		 * DATA line's answer depends on readVehs and the number of vehicles collected.
		 */
		public boolean receive(FileSection section, String name, String value) {
			switch (section) {
				case INSTALLATION:
					setSection_INSTALLATION(name, value);
					break;
				case STATUS:
					setSection_STATUS(name, value);
					break;
				case DATA:
					setSection_DATA(name, value);
					if(readVehs > 0)  return vehicles.size() == readVehs;
					break;
			}
			return true;
		}

		/**
		 * Split an <b>XL1000</b> formatted semi-colon delimited parameter (versions, seuquencing programs, etc.) into
		 * constituent parts with error checking.
		 * @param data The semi-colon delimited value.
		 * @return The constituent parts, or an array of three nulls if the value could not be split.
		 */
		private String[] split(String data) {
			try {
				return StringTool.split(data, ';');
			} catch (Exception ex) {
				return new String[3]; // Return 3 nulls
			}
		}

		/**
		 * With readVehs 0, entering DATA or END returns false, which ends the read after the
		 * INSTALLATION and STATUS sections.
		 */
		public boolean changeSection(FileSection section) {
			if(readVehs == 0) {
				if(! section.isHeader) return false;
			}
			return true;
		}
	}

	/**
	 * Parses a fixed-position timestamp into six integers and converts it to milliseconds through
	 * TimeUtils.newCalendar, passing the month as month - 1 and milliseconds as 0.
	 */
	public static class TimeFormat {
		private final int[] yyyy_mm_dd_hh_mm_ss = new int[6];
		private long time;
		public String offset;

		public TimeFormat(String value, boolean useFileOrHeaderFormat) {
			if (useFileOrHeaderFormat)
				setFileStyle(value);
			else
				setHeaderStyle(value);
			time = TimeUtils.newCalendar(yyyy_mm_dd_hh_mm_ss[0], yyyy_mm_dd_hh_mm_ss[1] - 1,
					yyyy_mm_dd_hh_mm_ss[2], yyyy_mm_dd_hh_mm_ss[3], yyyy_mm_dd_hh_mm_ss[4], yyyy_mm_dd_hh_mm_ss[5], 0).getTimeInMillis();
		}

		/**
		 * File-name layout: year at 0-3, month at 4-5, day at 6-7, one skipped character at 8,
		 * hour at 9-10, minute at 11-12, second at 13-14, then a five-character offset from 15.
		 * This matches the SITE_YYYYMMDD_HHMMSS+HHMM shape once the site prefix is removed.
		 */
		private void setFileStyle(String value) {
			int endPos = 0;

			yyyy_mm_dd_hh_mm_ss[0] = Integer.parseInt(value.substring(endPos, endPos + 4));

			endPos += 4;
			yyyy_mm_dd_hh_mm_ss[1] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 2;
			yyyy_mm_dd_hh_mm_ss[2] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 3;
			yyyy_mm_dd_hh_mm_ss[3] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 2;
			yyyy_mm_dd_hh_mm_ss[4] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 2;
			yyyy_mm_dd_hh_mm_ss[5] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 2;
			offset = value.substring(endPos, endPos + 5);
		}

		/**
		 * Header layout: each field after the year is preceded by one separator character, so the
		 * fields start at positions 5, 8, 11, 14 and 17, and the six-character offset starts at 19
		 * with no separator before it.
		 */
		private void setHeaderStyle(String value) {
			int endPos = 0;

			yyyy_mm_dd_hh_mm_ss[0] = Integer.parseInt(value.substring(endPos, endPos + 4));

			endPos += 5;
			yyyy_mm_dd_hh_mm_ss[1] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 3;
			yyyy_mm_dd_hh_mm_ss[2] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 3;
			yyyy_mm_dd_hh_mm_ss[3] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 3;
			yyyy_mm_dd_hh_mm_ss[4] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 3;
			yyyy_mm_dd_hh_mm_ss[5] = Integer.parseInt(value.substring(endPos, endPos + 2));

			endPos += 2;
			offset = value.substring(endPos, endPos + 6);
		}

		public long getTimeInMillis() {
			return time;
		}
	}

	/**
	 * G, S and O mark loops that exist, and C and N mark loops that do not. countErrors expects an
	 * array indexed by ordinal, which loopStatusCount provides because its slots run G, S, O, C,
	 * N.
	 */
	public static enum LOOP_STATUS {
		G(true), S(true), O(true), C(false), N(false);

		public final boolean exists;

		private LOOP_STATUS(boolean e) {
			exists = e;
		}

		public static int countErrors(int[] countsByStatus) {
			return countsByStatus[O.ordinal()] + countsByStatus[S.ordinal()];
		}
	}

	/**
	 * Same scheme as LOOP_STATUS, with W and F counted as errors; piezoStatusCount's slots follow
	 * this ordinal order.
	 */
	public static enum PIEZO_STATUS {
		G(true), W(true), F(true), C(false), N(false);

		public final boolean exists;

		private PIEZO_STATUS(boolean e) {
			exists = e;
		}

		public static int countErrors(int[] countsByStatus) {
			return countsByStatus[W.ordinal()] + countsByStatus[F.ordinal()];
		}
	}

	public static enum VehicleLoopClassifier {
		unknown, custom, ixdalin, profiling;

		/**
		 * Spaces become underscores before an exact, case-sensitive lookup. Null or unmatched text
		 * gives unknown rather than an exception.
		 */
		public static VehicleLoopClassifier fromString(String value) {
			if (value == null) return unknown;
			try {
				return VehicleLoopClassifier.valueOf(value.replace(' ', '_'));
			} catch (Exception ex) {
				return unknown;
			}
		}
	}

	public static enum VehicleAxleClassifier {
		unknown, ixdalin, port_of_brisbane, custom;

		/**
		 * "port of brisbane" maps to port_of_brisbane; null or unmatched text gives unknown.
		 */
		public static VehicleAxleClassifier fromString(String value) {
			if (value == null) return unknown;
			try {
				return VehicleAxleClassifier.valueOf(value.replace(' ', '_'));
			} catch (Exception ex) {
				return unknown;
			}
		}
	}

	/**
	 * Each component has four version slots, and this parser only ever fills slot 0.
	 */
	public static class ComponentVersion {
		public final String[] PCB_VER;
		public final String[] FIRMWARE_VER;

		public ComponentVersion() {
			PCB_VER = new String[4];
			FIRMWARE_VER = new String[4];
		}
	}

	public static class ETGServerCard_INSTALLATION {
		public String SITE;
		public String DESC;
		public String FILE_VER;
		public LatLongCoordinate LAT_LONG = new LatLongCoordinate();
		public VehicleLoopClassifier LOOP_CLASS;
		public VehicleAxleClassifier AXLE_CLASS;
		public final ComponentVersion SUP = new ComponentVersion();
		public final ComponentVersion COM = new ComponentVersion();
		public final ComponentVersion DET = new ComponentVersion();
		public final ComponentVersion AUX = new ComponentVersion();
		public String LOG_START_TIME;
		public String LOG_END_TIME;

		/**
		 * Parses LOG_START_TIME in the header layout, so it throws if the INSTALLATION section
		 * lacked that entry.
		 */
		public long getStartTime() {
			TimeFormat fromDate = new TimeFormat(LOG_START_TIME, false);
			return fromDate.getTimeInMillis();
		}

		public long getEndTime() {
			// A missing end time yields 0 instead of a parse failure.
			if (LOG_END_TIME == null) return 0;
			TimeFormat endDate = new TimeFormat(LOG_END_TIME, false);
			return endDate.getTimeInMillis();
		}

		public long getDuration() {
			return getEndTime() - getStartTime();
		}
	}

	/**
	 * Each array has 32 position slots, which all start as N so positions never mentioned in the
	 * file read as absent.
	 */
	public static class ETGServerCard_STATUS {
		public ETGServerCard_STATUS() {
			LOOP = new LOOP_STATUS[32];
			for (int i = 0; i < LOOP.length; i++) LOOP[i] = LOOP_STATUS.N; // Don't exist

			PIEZO = new PIEZO_STATUS[32];
			for (int i = 0; i < PIEZO.length; i++) PIEZO[i] = PIEZO_STATUS.N; // Don't exist
		}

		public final LOOP_STATUS[] LOOP;
		public int numberOfLoops = 0;
		public final PIEZO_STATUS[] PIEZO;
		public int numberOfPiezos = 0;

		/**
		 * Each character position is a slot: '-' leaves the slot as it was and uncounted, and any
		 * other character must be an exact constant name. For example, "GG-O" sets slots 0, 1 and
		 * 3 and gives a count of 3.
		 */
		public void setLoops(String value) {
			numberOfLoops = 0;
			for (int i = 0; i < value.length(); i++)
				if (value.charAt(i) != '-') {
					++numberOfLoops;
					LOOP[i] = LOOP_STATUS.valueOf(value.substring(i, i + 1));
				}
		}

		/**
		 * Tallies the first numberOfLoops slots into counts ordered G, S, O, C, N.
		 */
		public int[] loopStatusCount() {
			int[] result = new int[5];
			for (int i = 0; i < numberOfLoops; i++)
				switch (this.LOOP[i]) {
					case G:
						++result[0];
						break;
					case S:
						++result[1];
						break;
					case O:
						++result[2];
						break;
					case C:
						++result[3];
						break;
					case N:
						++result[4];
						break;
				}
			return result;
		}

		/**
		 * Always covers all 32 slots, so unset positions appear as N.
		 */
		public String getLOOPStatus() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < LOOP.length; i++)
				if (LOOP[i] != null)
					result.append(LOOP[i].name());
				else
					result.append('-');
			return result.toString();
		}

		public void setPiezos(String value) {
			numberOfPiezos = 0;
			for (int i = 0; i < value.length(); i++)
				if (value.charAt(i) != '-') {
					++numberOfPiezos;
					PIEZO[i] = PIEZO_STATUS.valueOf(value.substring(i, i + 1));
				}
		}

		/**
		 * Scans all 32 slots, counting the W, F and G statuses.
		 */
		public int numberOfActivePiezos() {
			int result = 0;
			for (int i = 0; i < PIEZO.length; i++)
				if (PIEZO[i].exists)
					result++;
			return result;
		}

		/**
		 * Tallies the first numberOfPiezos slots into counts ordered G, W, F, C, N.
		 */
		public int[] piezoStatusCount() {
			int[] result = new int[5];
			for (int i = 0; i < numberOfPiezos; i++)
				switch (this.PIEZO[i]) {
					case G:
						++result[0];
						break;
					case W:
						++result[1];
						break;
					case F:
						++result[2];
						break;
					case C:
						++result[3];
						break;
					case N:
						++result[4];
						break;
				}
			return result;
		}

		public String getPIEZOStatus() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < PIEZO.length; i++)
				if (PIEZO[i] != null)
					result.append(PIEZO[i].name());
				else
					result.append('-');
			return result.toString();
		}

		public Double BATTERY;
		public Double CABINET_TEMP;
		public Double ROAD_TEMP;
	}

	public static class ETGServerCard_FileName extends FileNamingConvention {

		@Override
		public String getFilename() throws Exception {
			return null;
		}

		private String siteName; // SITE_YYYYMMDD_HHMMSS+HHMM

		public String getStationId() {
			return siteName;
		}

		@Override
		public void fromString(String value) throws Exception {
			int endPos = value.indexOf('_');
			siteName = value.substring(0, endPos);

			endPos++;
			TimeFormat fromDate = new TimeFormat(value.substring(endPos), true);
			super.set(null, null, fromDate.getTimeInMillis(), 0, 0, null);
		}
	}

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		// Thirteen columns; getTabularMetaData fills them by index, with SITE at 0.
		final String[] result = new String[]{"SITE", "Start Time", "Duration", "Desc", "Loop Class", "Axle Class", "Loop", "Piezo", "Battery", "SUP", "COM", "DET", "AUX"};
		return result;
	}
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		final ETGServerCardDataLineHandlerImpl handler = ETGServerCardFormat.read(session.getCurrentFile(), 10, weightAdjustment);
		final MetaDataFieldList result = new MetaDataFieldList(handler.installation.SITE, 1, 12);
		result.getKeyFields().set(MetaDataKeyFieldEnum.description, 3);
		result.getKeyFields().set(MetaDataKeyFieldEnum.firmwareVn, 9);
		result.set(MetaDataKeyFieldEnum.description, handler.installation.DESC);
		result.set(MetaDataKeyFieldEnum.firmwareVn, handler.installation.SUP.FIRMWARE_VER[0]);
		// Fields are numbered from 1 because SITE is supplied to the constructor; Desc at index 3
		// is skipped since it is set through its key field.
		int field = 1;
		result.setField(field++, new Date(handler.installation.getStartTime()));
		// Duration in milliseconds is divided by MSEC_IN_HOUR to report hours.
		result.setField(field++, handler.installation.getDuration() / TimeUtils.MSEC_IN_HOUR);
		field++;
		result.setField(field++, handler.installation.LOOP_CLASS);
		result.setField(field++, handler.installation.AXLE_CLASS);
		result.setField(field++, handler.status.getLOOPStatus());
		final int[] loopStatusCount = handler.status.loopStatusCount();
		// An issue is raised when any counted loop is S or O, which are slots 1 and 2 of the
		// count.
		if((loopStatusCount[1] + loopStatusCount[2]) > 0)
			result.addFieldIssue(field - 1, 1, false);
		result.setField(field++, handler.status.getPIEZOStatus());
		final int[] piezoStatusCount = handler.status.piezoStatusCount();
		final int pFails = PIEZO_STATUS.countErrors(piezoStatusCount);
		if(pFails > 0)
			result.addFieldIssue(field - 1, 2, piezoStatusCount[PIEZO_STATUS.F.ordinal()] == 0);
		result.setField(field++, handler.status.BATTERY);
		field++; // SUP firmware is set through its key field
		result.setField(field++, handler.installation.COM.FIRMWARE_VER[0]);
		result.setField(field++, handler.installation.DET.FIRMWARE_VER[0]);
		result.setField(field++, handler.installation.AUX.FIRMWARE_VER[0]);
		return result;
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		final ETGServerCardDataLineHandlerImpl handler = read(file, 1, weightAdjustment);
		// The station is sized from half the loop count, rounded down, so 7 loops give 3.
		TrafficMonitoringStation result = new TrafficMonitoringStation(handler.status.numberOfLoops / 2);

		result.setClientID(handler.installation.SITE);
		result.setDescription(handler.installation.DESC);
		result.setLatLng(handler.installation.LAT_LONG.getLatitude(), handler.installation.LAT_LONG.getLongitude());
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		// A null axle classifier leaves the station's classifier unset; the other values map to
		// two fixed classifier names.
		if(handler.installation.AXLE_CLASS != null)
			switch (handler.installation.AXLE_CLASS) {
				case unknown:
					result.setVehicleClassifier("noclassifier");
					break;
				case ixdalin:
					result.setVehicleClassifier("ixdalin94");
					break;
				case port_of_brisbane:
					result.setVehicleClassifier("ixdalin94");
					break;
				case custom:
					result.setVehicleClassifier("noclassifier");
					break;
			}
		boolean hasClass = false, hasWIM = false;
		// The first vehicle decides whether class and WIM checks apply; a file without vehicles
		// leaves both false.
		if(handler.vehicles.size() > 0) {
			final ETCServerCard_VEHICLE veh = handler.vehicles.get(0);
			hasClass = veh.dataType != VEHICLE_DATA_TYPE.SINGLE_LOOP;
			hasWIM = veh.dataType == VEHICLE_DATA_TYPE.BIN_WIM;
		}
		result.setVolClassWIM(true, true, hasClass, hasWIM);
		result.setCheckSpeed(hasClass);
		result.setCheckMass(hasWIM);
		return result;
	}

	@Override
	public String getStationId(File file) throws Exception {
		final ETGServerCard_FileName fn = new ETGServerCard_FileName();
		fn.fromString(file.getName());
		return fn.getStationId();
	}
	@Override
	public long getDate(File file) throws Exception {
		final ETGServerCard_FileName fn = new ETGServerCard_FileName();
		fn.fromString(file.getName());
		return fn.getFromDate();
	}
}
