/*
 * Maps the column headings and one-character format codes of TIRTL-style text records onto field
 * constants, and converts values in both directions for each one. Reading first picks a constant
 * with match(String) or match(char), then update or updateAxle parses the text into a TirtlRecord.
 * Writing calls getValue to turn a VehicleRec, its file name and its header into text. Heading
 * lookup is an uppercase prefix test run in declaration order, so the first constant whose name
 * prefixes the heading wins and the order of the constants matters. Several time columns add into
 * the same rec.Time, so date, time-of-day and microsecond parts combine in any column order.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.NameDescriptionInterface;

import solvedex.traffic.formats.EnumHeaderRecords;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleRec;

import java.text.DecimalFormat;

public enum TirtlFileField implements NameDescriptionInterface {
	/**
	 * Declared first, so it is what match(char) returns for '?', the code that every constant
	 * built without a format character carries. It is also the fallback of both match methods when
	 * nothing else fits.
	 */
	FIELD_UNKNOWN_VEH(TirtlFileFieldType.vehicle, "?"),

	FIELD_CAMERA_PLATE(TirtlFileFieldType.vehicle, "camera_plate") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.numberPlate1 = fieldValue;
			return true;
		}

		@Override
		public String getValue(RawTrafficDataFilename file,
				RawTrafficDataHeader header, VehicleRec obs) {
			// FIELD_CEOS_PLATE writes this same licence plate value.
			return obs.getLicensePlateValue();
		}
	},
	FIELD_CEOS_PLATE(TirtlFileFieldType.vehicle, "ceos_plate") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.numberPlate2 = fieldValue;
			return true;
		}

		@Override
		public String getValue(RawTrafficDataFilename file,
				RawTrafficDataHeader header, VehicleRec obs) {
			return obs.getLicensePlateValue();
		}
	},
	FIELD_ID(TirtlFileFieldType.vehicle, new String[] { "database_id", "tirtl_database_id" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// A non-numeric value throws NumberFormatException out of update.
			rec.databaseID = Long.parseLong(fieldValue);
			return true;
		}

		@Override
		public String getValue(RawTrafficDataFilename file,
				RawTrafficDataHeader header, VehicleRec obs) {
			return Long.toString(obs.id);
		}
	},
	/**
	 * Declared before FIELD_DATE so that a heading such as "DATE(DMY)" is not taken by the shorter
	 * "DATE" prefix.
	 */
	FIELD_DATE_DMY(TirtlFileFieldType.vehicle, "DATE(dmy)") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			// A value without a slash is turned down with false rather than parsed, which lets
			// FIELD_DATE move on to the next format. A failed parse throws and leaves rec.Time
			// unchanged.
			if (fieldValue.indexOf('/') == -1) return false;
			// Adds rather than assigns, so the date's milliseconds sum with the time of day from
			// FIELD_TIME and any sub-second column.
			rec.Time += TirtlReader2.dateFormat_DMY.parse(fieldValue).getTime();
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return TirtlReader2.dateFormat_DMY.format(obs.getTime());
		}
	},
	FIELD_DATE_MDY(TirtlFileFieldType.vehicle, "DATE(mdy)") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			if (fieldValue.indexOf('/') == -1) return false;
			rec.Time += TirtlReader2.dateFormat_MDY.parse(fieldValue).getTime();
			return true;
		}

		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return TirtlReader2.dateFormat_MDY.format(obs.getTime());
		}
	},
	FIELD_DATE_YMD(TirtlFileFieldType.vehicle, "DATE(ymd)") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// There is no slash check here, so FIELD_DATE reaches this format with values that
			// both earlier formats turn down, such as dash-separated dates.
			rec.Time += TirtlReader2.dateFormat_YMD.parse(fieldValue).getTime();
			return true;
		}

		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return TirtlReader2.dateFormat_YMD.format(obs.getTime());
		}
	},
	FIELD_DATE(TirtlFileFieldType.vehicle, "DATE") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// Tries each date format in turn and uses whichever succeeds first
			try {
				// Order decides ambiguous values: a value that day-month-year accepts is never
				// tried as month-day-year.
				if (FIELD_DATE_DMY.update(rec, fieldValue)) return true;
			} catch (Exception ex) {}
			try { 
				if (FIELD_DATE_MDY.update(rec, fieldValue)) return true; 
			} catch (Exception ex) {}
			try {
				if (FIELD_DATE_YMD.update(rec, fieldValue)) return true;
			} catch (Exception ex) {}
			// Exceptions from each attempt are swallowed, so an unparseable date yields false
			// instead of an exception.
			return false;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// Writing always uses year-month-day, whichever format was read.
			return FIELD_DATE_YMD.getValue(file, header, obs);
		}
	},

	/**
	 * Declared ahead of FIELD_TIME because "TIMESTAMP" also starts with "TIME".
	 */
	FIELD_TIMESTAMP(TirtlFileFieldType.vehicle, new String[] { "TIMESTAMP", "TIRTL_TIMESTAMP" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// Only used when no time has been set yet
			if (rec.Time != 0) return false;
			// Seconds with a fraction become milliseconds, e.g. "1600000000.25" gives
			// 1600000000250. An empty value parses as 0.
			long t = Math.round(parseDouble(fieldValue) * 1000);
			rec.Time = t;
			return true;
		}
	},
	FIELD_TIME(TirtlFileFieldType.vehicle, "TIME") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			// Only the first eight characters go through timeFormat. The character at index 8 is
			// skipped as a separator, and digits from index 9 give milliseconds. A value shorter
			// than eight characters throws from substring.
			long time = TirtlReader2.timeFormat.parse(fieldValue.substring(0,8)).getTime();
			rec.Time += time;
			
			int msecs=0;
			// Append milliseconds
			if(fieldValue.length() > 9)	{
				msecs+=Integer.parseInt(fieldValue.substring(9,10))*100; // 100 msecs
				if(fieldValue.length() > 10) {
					msecs+=Integer.parseInt(fieldValue.substring(10,11))*10; // tens of milliseconds
					if(fieldValue.length() > 11) {
						msecs+=Integer.parseInt(fieldValue.substring(11,12)); // one millisec
					}
				}
			}
			rec.Time+=msecs;
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return TirtlReader2.timeFormat.format(obs.getTime());
		}
	},
	FIELD_ZONE(TirtlFileFieldType.vehicle, "ZONE") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			
			// The first character is the sign and is applied after parsing. "+10:00" and "+1000"
			// both give 600, "-10:00" gives -600. The colon test needs pos > 0 so a leading ':'
			// is not taken as the separator.
			int pos = fieldValue.indexOf(':');
			// For "+9:30" the colon branch gives 9*60+30 = 570. Without a colon the code needs
			// exactly two hour digits at positions 1 and 2.
			if (pos > 0) {
				rec.TimeZone_AddMinutes = 
						Integer.parseInt(fieldValue.substring(1, pos)) * 60 + 
						Integer.parseInt(fieldValue.substring(pos + 1));
			} else {
				rec.TimeZone_AddMinutes = 
						Integer.parseInt(fieldValue.substring(1, 3)) * 60 +
						Integer.parseInt(fieldValue.substring(3));
			}
			if (fieldValue.charAt(0) == '-') rec.TimeZone_AddMinutes = -rec.TimeZone_AddMinutes;
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			try {
				// Takes the first value of the SZ header record. Any exception while reading it
				// gives "+00:00" instead.
				String[] values = EnumHeaderRecords.SZ.getValues(header);
				return values[0];
			} catch (Exception ex) {
				return "+00:00";
			}
		}
	},
	/**
	 * Both "TV_SEC" and "SUBSECOND" headings land here.
	 */
	FIELD_TV_SEC(TirtlFileFieldType.vehicle, 'T', Double.class, "Time in seconds since 1/1/1970 (%T)*", new String[] { "TV_SEC",
			"SUBSECOND" }) {
		// Only sets the time when no time has been set yet
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// The value is parsed even when a time already exists, so bad text still throws. Good
			// text is then ignored while the method still returns true.
			long newTime = Math.round(parseDouble(fieldValue) * 1000);
			if (rec.Time == 0) rec.Time += newTime;
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// Integer division drops the milliseconds, e.g. 1600000000250 gives "1600000000".
			return Long.toString(obs.getTime() / 1000);
		}
	},
	/**
	 * Carries only a format code and a heading, so every conversion method is a default.
	 */
	FIELD_TV_SUBSEC(TirtlFileFieldType.vehicle, 'Z', Integer.class, 
			"Subsecond microseconds since 1/1/1970 as a zero-padded 6-digit string", 
			"UNKNOWN_TIME_SUBSECS"),
	FIELD_TV_USEC(TirtlFileFieldType.vehicle, "TV_USEC") {
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// Uses the last three digits of the millisecond time padded with "000" as
			// microseconds, e.g. 1600000000250 gives "250000".
			String msec = Long.toString(obs.getTime());
			String usec = msec.substring(msec.length() - 3) + "000";
			return usec;
		}
		
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// Microseconds are rounded to milliseconds and added, e.g. "250400" adds 250. "999600"
			// rounds to 1000, a whole second.
			long newMSecs = Math.round(parseDouble(fieldValue) / 1000);
			rec.Time += newMSecs;
			return true;
		}
	},

	FIELD_TIMENANO(TirtlFileFieldType.vehicle, "NANO"),
	FIELD_TAG(TirtlFileFieldType.vehicle, "TAG") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			// NumberFormatException on a non-integer value propagates to the caller.
			rec.Tag = Integer.parseInt(fieldValue);
			return true;
		}
	},
	FIELD_SEQUENCE(TirtlFileFieldType.vehicle, "sequence") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.Sequence = Integer.parseInt(fieldValue);
			return true;
		}
	},
	FIELD_DIST(TirtlFileFieldType.vehicle, 'd', Float.class, "Distance from receiver in percent", "DIST") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// The percentage is kept as given. An empty value becomes 0.
			rec.DistPct = parseDouble(fieldValue);
			return true;
		}
	},
	/**
	 * These headings are recognised only: reading returns false and writing gives null through the
	 * defaults.
	 */
	FIELD_MINDIST(TirtlFileFieldType.vehicle, new String[] { "MINDIST", "MinDist_pct" }),
	FIELD_MAXDIST(TirtlFileFieldType.vehicle, new String[] { "MAXDIST", "MaxDist_pct" }),

	FIELD_SITE(TirtlFileFieldType.station, new String[] { "SITE", "TIRTL_SITE" }) {
		@Override
		public boolean matchesUpper(String upperCase) {
			// "SITE_NAME" also starts with "SITE", and this constant is declared first. Without
			// this check it would claim such headings, so the override passes them on to
			// FIELD_SITE_NAME.
			return !FIELD_SITE_NAME.matchesUpper(upperCase) && super.matchesUpper(upperCase);
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// The station ID is written inside double quotes.
			return "\"" + file.getStationID() + "\"";
		}
	},
	FIELD_SITE_NAME(TirtlFileFieldType.station, new String[] { "SITE_NAME", "CAMERA_SITE_NAME" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			rec.stationDescription = fieldValue;
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// A missing description label gives null rather than an empty quoted string.
			String value = header.S.SL.getStationLabel(StationLabelElementField.description);
			if (value == null) return null;
			return "\"" + value + "\"";
		}
	},
	FIELD_LANE(TirtlFileFieldType.vehicle, 'l', Integer.class, "Lane number. 0 = unknown. Lane 1 is closest to receiver.",
			new String[] { "LANE", "TIRTL_LANE" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// For example "3" gives 3, "L3" gives 3 and "12" gives 12, while an empty value throws
			// from charAt. A three- or four-character value makes substring(5) throw inside the
			// try, so it ends up stored as text.
			if (fieldValue.length() <= 2) {
				if(! Character.isDigit(fieldValue.charAt(0))) {
				    // Single-letter prefix followed by the lane digit
					rec.Lane_ShouldBeChannel = Integer.parseInt(fieldValue.substring(1));
				} else {
					rec.Lane_ShouldBeChannel = Integer.parseInt(fieldValue);
				}
			} else {
				try { // When format is e.g. "Lane 3"
					rec.Lane_ShouldBeChannel = Integer.parseInt(fieldValue.substring(5));
				} catch (Exception ex) {
					// When format is some other text
					rec.Lane_ShouldBeChannelErr = fieldValue; // Record this in case needed
				}
			}
			
			// Returns true even when only the raw text was kept.
			return true;
		}
		
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			StringBuilder result = new StringBuilder();
			result.append('"');
			// Writes the VehicleRec's channelID, not a lane number, inside double quotes.
			result.append(obs.channelID);
			result.append('"');
			return result.toString();
		}
	},
	/**
	 * The headings are prefixes with the closing bracket left off, so any unit suffix after
	 * "VEL(kph" still matches. Any heading beginning with "SPEED" also lands here.
	 */
	FIELD_VEL_KPH(TirtlFileFieldType.vehicle, 'v', Float.class, "Velocity km/h",
			new String[] { "VEL(kph", 
			"SPEED", "average_speed(kph", "tirtl_speed(kph" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.SpeedKph = parseDouble(fieldValue);
			return true;
		}
	},
	FIELD_VEL_MPH(TirtlFileFieldType.vehicle, 'k', Float.class, "Velocity mph", "VEL(mph") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// Converted at 1.609344 km per mile into the same kph field, e.g. 50 mph gives
			// 80.4672.
			rec.SpeedKph = parseDouble(fieldValue) * 1.609344;
			return true;
		}
	},
	// Value is in m/s
	FIELD_VELOCITY(TirtlFileFieldType.vehicle, "VELOCITY") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// m/s times 3.6, e.g. 10 gives 36 km/h.
			rec.SpeedKph = parseDouble(fieldValue) * (3600d / 1000d);
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			// The inverse on writing, e.g. 36 km/h gives "10.00".
			return df2.format(obs.getSpeedKph() / 3.6);
		}
	},

	FIELD_DIRANGLE(TirtlFileFieldType.vehicle, new String[] { "Dir_angle", "DIRECTION", "TIRTL_DIRECTION" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			// A leading '<' marks the negative direction
			if (fieldValue.charAt(0) == '<') rec.directionPositive = false;
			// Any other first character leaves directionPositive untouched, so this never sets it
			// to true. An empty value throws from charAt.
			return true;
		}
		
	},
	FIELD_AXLES(TirtlFileFieldType.vehicle, 'a', Integer.class, "Number of axles", new String[] { "AXLES", "AXLE_COUNT",
			"tirtl_axle_count" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.NumberOfAxles = Integer.parseInt(fieldValue);
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return Integer.toString(obs.naxles);
		}
	},
	/**
	 * Declared before FIELD_WB_M because "WB(MM" also starts with "WB(M".
	 */
	FIELD_WB_MM(TirtlFileFieldType.vehicle, 'w', Integer.class, "Wheel base millimeters", "WB(mm") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// e.g. 3200 mm gives 3.2 m.
			rec.WheelBaseM = parseDouble(fieldValue) / 1000;
			return true;
		}
	},
	FIELD_WB_M(TirtlFileFieldType.vehicle, 'W', Float.class, "Wheel base metres", new String[] { "WB(m", "WHEELBASE",
			"tirtl_wheelbase(m" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.WheelBaseM = parseDouble(fieldValue);
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return df2.format(obs.wheelbaseMeters);
		}
	},
	FIELD_WB_FT(TirtlFileFieldType.vehicle, 'f', Float.class, "Wheel base feet", "WB(ft") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// One foot is 12 * 0.0254 = 0.3048 m, so 10 ft gives 3.048 m.
			rec.WheelBaseM = parseDouble(fieldValue) * 12 * 0.0254;
			return true;
		}
	},
	FIELD_LENGTH(TirtlFileFieldType.vehicle, "LENGTH(M)") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			rec.LengthM = parseDouble(fieldValue);
			return true;
		}
	},
	FIELD_PRESENCE(TirtlFileFieldType.vehicle, "PRESENCE") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			rec.Presence = parseDouble(fieldValue);
			return true;
		}
	},
	FIELD_WIDTH(TirtlFileFieldType.vehicle, 'J', Float.class, "Width of vehicle across road in percent",
			"WIDTH") {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue)
				throws Exception {
			rec.WidthPct = parseDouble(fieldValue);
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return df2.format(obs.widthMeters);
		}
	},

	/**
	 * Must stay ahead of FIELD_CLASS, since "CLASS_NAME" also begins with "CLASS".
	 */
	FIELD_NAME(TirtlFileFieldType.vehicle, 'C', String.class, "Class name. E.g. Short Vehicle", 
			new String[] { "NAME", "CLASS_NAME",
			"VEHICLE_CLASS_NAME" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			rec.VehicleClassName = fieldValue;
			return true;
		}
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			StringBuilder result = new StringBuilder();
			
			// Only the first classification type is looked up, and only the first of that class's
			// names is written.
			TirtlIxdalinClasses c = 
					TirtlIxdalinClasses.getVehClassFromClassID(obs.otherClassifications.vclassType[0]);
			// written in quotes
			result.append('"');
			result.append(c.names[0]);
			result.append('"');
			return result.toString();
		}
	},
	FIELD_CLASS(TirtlFileFieldType.vehicle, 'c', Integer.class, "Class ID for vehicle", new String[] { "CLASS",
			"CLASS_NUMBER", "VEHICLE_CLASS_NUMBER" }) {
		@Override
		public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
			// Values longer than three characters are taken as class names
			if (fieldValue.length() > 3) {
				rec.VehicleClassName = fieldValue;
			} else {
				// e.g. "12" sets VehicleClass to 12 and "Truck" sets the name. A three-letter name
				// such as "Bus" reaches parseInt and throws.
				rec.VehicleClass = Integer.parseInt(fieldValue);
			}
			return true;
		}
	},
	/**
	 * These headings are recognised but keep the default methods, so reading returns false and
	 * writing gives null.
	 */
	FIELD_CLASS_HV(TirtlFileFieldType.vehicle, "hv_class_number"),
	FIELD_CLASSNAME_HV(TirtlFileFieldType.vehicle, "hv_class_name"),
	FIELD_CLASS_TOLL(TirtlFileFieldType.vehicle, "toll_class_number"),
	FIELD_CLASSNAME_TOLL(TirtlFileFieldType.vehicle, "toll_class_name"),
	FIELD_TRIGGERLIST(TirtlFileFieldType.vehicle, new String[] { "TriggerList", "trigger_list" }),
	FIELD_TRIGGER_CLASSNAME(TirtlFileFieldType.vehicle, "trigger_class_name"),
	FIELD_HEADWAY(TirtlFileFieldType.vehicle, "headway"),
	FIELD_GAP(TirtlFileFieldType.vehicle, "gap"),
	FIELD_CLEARANCE(TirtlFileFieldType.vehicle, "clearance(m"),
	FIELD_ACCELERATION(TirtlFileFieldType.vehicle, "ACCELERATION"),
	FIELD_CENTER(TirtlFileFieldType.vehicle, "CENTRE") {
		@Override
		public String getValue(RawTrafficDataFilename file, 
				RawTrafficDataHeader header, VehicleRec obs) {
			return df2.format(obs.centerMeters);
		}
	},

	/**
	 * Of the axle columns, only the size and spacing constants below override updateAxle. The
	 * others return false.
	 */
	FIELD_ADIST(TirtlFileFieldType.axle, 'L', Float.class, "Axle distance in percent", "ADIST"),
	FIELD_AVEL_KPH(TirtlFileFieldType.axle, 'V', Float.class, "Axle velocity kph", new String[] { "AVEL(kph",
			"axle_speed" }),
	FIELD_AVEL_MPH(TirtlFileFieldType.axle, 'K', Float.class, "Axle velocity mph", "AVEL(mph"),
	FIELD_AEDGES(TirtlFileFieldType.axle, 'I', Integer.class, "Axle edge count", new String[] { "AEDGES", "axle_edge_count" }),
	FIELD_ASIZE_MM(TirtlFileFieldType.axle, 'b', Integer.class, "Axle size millimeters", "ASIZE(mm") {
		@Override
		public boolean updateAxle(TirtlRecord rec, int axleid, String fieldValue) throws Exception {
			// Millimetres to metres, e.g. 700 gives 0.7. This uses Double.parseDouble, not
			// parseDouble, so an empty value throws instead of giving 0.
			rec.getAxles().getAxle(axleid).setWheelDiameter(Double.parseDouble(fieldValue) / 1000d);
			return true;
		}
		
	},
	FIELD_ASIZE_IN(TirtlFileFieldType.axle, 'B', Float.class, "Axle size inches", "ASIZE(in") {
		@Override
		public boolean updateAxle(TirtlRecord rec, int axleid, String fieldValue) {
			// 0.0254 m per inch, e.g. 28 gives 0.7112 m. NumberFormatException can still escape,
			// being unchecked, even though no throws clause is declared.
			rec.getAxles().getAxle(axleid).setWheelDiameter(Double.parseDouble(fieldValue) * 0.0254d);
			return true;
		}
	},
	FIELD_AWIDTH(TirtlFileFieldType.axle, 'A', Float.class, "Axle width in percent", "AWIDTH"),
	FIELD_ABDIST(TirtlFileFieldType.axle, 'r', Float.class, "Axle break distance in percent", "ABDIST"),
	FIELD_ABVEL_KPH(TirtlFileFieldType.axle, 'n', Float.class, "Axle break velocity kph", "ABVEL(kph"),
	FIELD_ABVEL_MPH(TirtlFileFieldType.axle, 'e', Float.class, "Axle break velocity mph", "ABVEL(mph"),
	FIELD_AMDIST(TirtlFileFieldType.axle, 'R', Float.class, "Axle make distance in percent", "AMDIST"),
	FIELD_AMVEL_KPH(TirtlFileFieldType.axle, 'N', Float.class, "Axle make velocity kph", "AMVEL(kph"),
	FIELD_AMVEL_MPH(TirtlFileFieldType.axle, 'E', Float.class, "Axle make velocity mph", "AMVEL(mph"),
	FIELD_AMINDIST(TirtlFileFieldType.axle, "AMINDIST"),
	FIELD_AMAXDIST(TirtlFileFieldType.axle, "AMAXDIST"),
	/**
	 * Declared before FIELD_ASPACE_M because "ASPACE(MM" starts with "ASPACE(M". For example, 2500
	 * read for axle 0 sets a spacing of 2.5 m on axle 1.
	 */
	FIELD_ASPACE_MM(TirtlFileFieldType.axle, 'x', Integer.class, "Axle spacing millimeters", "ASPACE(mm") {
		@Override
		public boolean updateAxle(TirtlRecord rec, int axleid, String fieldValue) {
			// Convert mm to m; spacing is stored on the following axle
			rec.getAxles().getAxle(axleid + 1).setSpacing(Double.parseDouble(fieldValue) / 1000);
			return true;
		}
	},
	FIELD_ASPACE_M(TirtlFileFieldType.axle, 'X', Float.class, "Axle spacing metres", new String[] { "ASPACE(m", "AXLE_SPACING" }) {
		@Override
		public boolean updateAxle(TirtlRecord rec, int axleid, String fieldValue) {
			// Also stored on axleid + 1, so the spacing read with axle 0 lands on axle 1.
			rec.getAxles().getAxle(axleid + 1).setSpacing(Double.parseDouble(fieldValue));
			return true;
		}
	}, 
	FIELD_ASPACE_FT(TirtlFileFieldType.axle, 'u', Float.class, "Axles spacing feet", "ASPACE(ft") {
		@Override
		public boolean updateAxle(TirtlRecord rec, int axleid, String fieldValue) {
			// e.g. 4 ft gives 4 * 0.3048 = 1.2192 m.
			rec.getAxles().getAxle(axleid + 1).setSpacing(Double.parseDouble(fieldValue) * 12 * 0.0254);
			return true;
		}
	},
	/**
	 * Inch spacing is recognised but has no conversion, so updateAxle returns false.
	 */
	FIELD_ASPACE_IN(TirtlFileFieldType.axle, 'U', Float.class, "Axle spacing inches", "ASPACE(i"),
	/**
	 * Declared last, so "AXLE_COUNT", "axle_speed", "axle_edge_count" and "AXLE_SPACING" are
	 * claimed by earlier constants. Any other heading starting with "AXLE_" ends here.
	 */
	FIELD_UNKNOWN_AXLE(TirtlFileFieldType.axle, "axle_");
	
	/**
	 * Whether the column belongs to the vehicle, the station or an axle. getDescription shows it.
	 */
	public final TirtlFileFieldType fieldType;
	/**
	 * Heading prefixes, uppercased once at construction so they can be compared with uppercased
	 * input.
	 */
	private String[] matchedNames;
	/**
	 * The code match(char) compares against. It is '?' when none is given.
	 */
	private final char fmtField; 
	
	private TirtlFileField(TirtlFileFieldType ft, String matchedValue) {
		this(ft, new String[] { matchedValue });
	}
	
	private TirtlFileField(TirtlFileFieldType ft, String[] matchedValues) {
		// Fills in '?' as the format code and "?" as the description.
		this(ft, '?', Double.class, "?", matchedValues);
	}
	
	private TirtlFileField(TirtlFileFieldType ft, char fmtChar, Class valueClass, String desc, String[] matchedValues) {
		fieldType = ft;
		fmtField = fmtChar;
		matchedNames = new String[matchedValues.length];
		// Uppercasing here lets matchesUpper use plain startsWith on headings that match(String)
		// has already uppercased.
		for (int i = 0; i < matchedValues.length; i++) matchedNames[i] = matchedValues[i].toUpperCase();
	}
	
	private TirtlFileField(TirtlFileFieldType ft, char fmtChar, Class valueClass, String desc, 
			String matchedValue) {
		this(ft, fmtChar, valueClass, desc, new String[] { matchedValue });
	}
	
	/**
	 * Expects an uppercased argument. A heading matches when it begins with any stored name, so
	 * trailing text such as units or brackets is allowed.
	 */
	public boolean matchesUpper(String upperCase) {
		for(String s:matchedNames) {
			if(upperCase.startsWith(s)) return true;
		}
		
		return false;
	}
	
	/**
	 * A two-decimal pattern shared by all constants, e.g. 3.456 gives "3.46". The decimal
	 * separator follows the default locale.
	 */
	protected final static DecimalFormat df2 = new DecimalFormat("0.00");
	
	public String getValue(RawTrafficDataFilename file, 
			RawTrafficDataHeader header, VehicleRec obs) {
		// Default for columns that are never written: null.
		return null;
	}
	
	public boolean update(TirtlRecord rec, String fieldValue) throws Exception {
		// Default: false means the value was not applied to the record.
		return false;
	}
	
	public boolean updateAxle(TirtlRecord rec, int axleid, String value) throws Exception {
		return false;
	}
	
	protected double parseDouble(String value)
	{
	   // An empty string gives 0 instead of a NumberFormatException. Other bad text still throws.
	   if(value.length()==0) return 0;
	   return Double.parseDouble(value);
	}
	
	public static TirtlFileField match(char fieldName) {
		// Separators and digits are not field codes, so these give null rather than the unknown
		// field.
		if ((fieldName == '.') || (fieldName == ',')) return null;
		if (Character.isDigit(fieldName)) return null;
		// Returns the first match
		for (TirtlFileField f : TirtlFileField.values()) {
			if (f.fmtField == fieldName) return f;
		}
		return FIELD_UNKNOWN_VEH;
	}
	
	public static TirtlFileField match(String fieldName) {
		// Uppercased once here, which makes the lookup case-insensitive. A null name throws.
		fieldName = fieldName.toUpperCase();
		for (TirtlFileField f : TirtlFileField.values()) {
			if (f.matchesUpper(fieldName)) return f;
		}
		return FIELD_UNKNOWN_VEH;
	}
	
	@Override
	public String getId() {
		return name();
	}
	
	@Override
	public String getDescription() {
		// e.g. "TV_SEC [vehicle]" for FIELD_TV_SEC.
		return matchedNames[0] + " [" + fieldType.name() + "]";
	}
	
}
