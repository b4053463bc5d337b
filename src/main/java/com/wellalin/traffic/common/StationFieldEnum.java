package com.wellalin.traffic.common;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard fields of a station: how each is read from and written to a
 * {@link TrafficMonitoringStation}, its language label, its property code in the administration
 * scripts (e.g. "ref_road"), and where it is stored: a column of the SITES table
 * ({@link #dbFieldName}) or a row of the SITEPROPS table ({@link #dbOtherPropFieldName}).
 * <p>
 * Values are returned as String, Integer, Long (dates in milliseconds) or Double (kilometres),
 * and {@link #setValue(TrafficMonitoringStation, String)} reads back the text of the same
 * value. Fields that are computed from other data are read only, and setting them throws
 * UnsupportedOperationException.
 */
public enum StationFieldEnum implements MessageLabel {

	/** The station ID as the client knows it. */
	stationId(293, "", "ownersiteid", "site_ownerid", null, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getClientID(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setClientID(v); }
	},
	/** The database key of the station. */
	wellalinId(261, null, null, "site_id", null, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return s.getId(); }
		// Empty or null text sets 0.
		public void setValue(TrafficMonitoringStation s, String v) { s.setId(toInt(v)); }
	},
	loggerId(1386, "proc_", "loggersiteid", "site_loggerid", null, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLoggerSiteId(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setLoggerSiteId(v); }
	},
	parentId(1153, "proc_", "parent", "site_parentid", null, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getParentStationId(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setParentStationId(v); }
	},
	cameraId(1319, "ref_", "cameraid", "site_cameraid", null, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getCameraId(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setCameraId(v); }
	},
	/** Method of traffic volume counting (TMG). */
	monitype(427, "", TrafficMonitoringStation.TAG_MONITYPE, "devtype", null, true, 2) {
		public Object getValue(TrafficMonitoringStation s) { return s.getMethodOfTrafficVolumeCounting(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setMethodOfTrafficVolumeCounting(toInt(v)); }
	},
	/** Method of vehicle classification (TMG). */
	monitypec(2159, "", TrafficMonitoringStation.TAG_MONITYPE_CLASS, null, TrafficMonitoringStation.TAG_MONITYPE_CLASS, true, 2) {
		// Has no SITES column and is kept only as a SITEPROPS row. The value is the 2001 TMG
		// property.
		public Object getValue(TrafficMonitoringStation s) { return s.get2001TMGProperty(StationRecordFieldEnum.Method_of_Vehicle_Classification); }
		public void setValue(TrafficMonitoringStation s, String v) { s.set2001TMGProperty(StationRecordFieldEnum.Method_of_Vehicle_Classification, v); }
	},
	road(238, "ref_", "road", "road", null, false, 40) {
		public Object getValue(TrafficMonitoringStation s) { return s.getRoad(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setRoad(v); }
	},
	/** The posted route number. */
	route(1205, "ref_", "roadno", "route", null, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getPostedRouteNumber(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setPostedRouteNumber(v); }
	},
	/**
	 * Alternate route numbers 1 to 3 are kept in the station's routes by index.
	 */
	routealt1(2128, "", TrafficMonitoringStation.TAG_ROUTEALT1, null, TrafficMonitoringStation.TAG_ROUTEALT1, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getRoutes().getRouteNumber(1); }
		public void setValue(TrafficMonitoringStation s, String v) { s.getRoutes().setRouteNumber(1, v); }
	},
	routealt2(2176, "", TrafficMonitoringStation.TAG_ROUTEALT2, null, TrafficMonitoringStation.TAG_ROUTEALT2, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getRoutes().getRouteNumber(2); }
		public void setValue(TrafficMonitoringStation s, String v) { s.getRoutes().setRouteNumber(2, v); }
	},
	routealt3(2177, "", TrafficMonitoringStation.TAG_ROUTEALT3, null, TrafficMonitoringStation.TAG_ROUTEALT3, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getRoutes().getRouteNumber(3); }
		public void setValue(TrafficMonitoringStation s, String v) { s.getRoutes().setRouteNumber(3, v); }
	},
	exitNum(1797, "ref_", TrafficMonitoringStation.TAG_EXITNO, null, "ref_" + TrafficMonitoringStation.TAG_EXITNO, false, 8) {
		public Object getValue(TrafficMonitoringStation s) { return s.getExitNumber(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setExitNumber(v); }
	},
	/** Road functional class id. */
	RFC(388, "ref_", "roadclass", "roadclass", null, true, 2) {
		public Object getValue(TrafficMonitoringStation s) { return s.getRoadClassAsInt(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setRoadClass(toInt(v)); }
	},
	/** The city, kept in the primary region column of the SITES table. */
	city(1314, "ref_", "city", "primaryregion", null, false, 30) {
		public Object getValue(TrafficMonitoringStation s) { return s.getCity(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setCity(v); }
	},
	/** The name of the primary region, taken from the station's regional group. */
	region(2163, null, null, null, null, false, 30) {
		public Object getValue(TrafficMonitoringStation s) { return s.getPrimaryRegionName(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setDefaultPrimaryRegion(v); }
	},
	description(217, "ref_", "description", "description", null, false, 60) {
		public Object getValue(TrafficMonitoringStation s) { return s.getDescription(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setDescription(v); }
	},
	/** The compass name of the direction of the first logging position. */
	directionality(1766, null, null, null, null, false, 2) {
		// Read only. Gives null when the station has no logging positions, and also when the
		// direction cannot be converted, rather than failing.
		public Object getValue(TrafficMonitoringStation s) {
			if (s.size() == 0) {
				return null;
			}
			try {
				return s.getPosition(0).getDirection().toString();
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
	},
	dateCreated(1324, "ref_", TrafficMonitoringStation.TAG_DATECREATED, "createdate", null, true, 10) {
		// toDate turns 0 or negative into null, so unset dates show as empty and sort first.
		public Object getValue(TrafficMonitoringStation s) { return toDate(s.getCreatedDate()); }
		// Empty text stores 0, which reads back as unset.
		public void setValue(TrafficMonitoringStation s, String v) { s.setCreatedDate(toLong(v)); }
	},
	dateArchived(301, "proc_", TrafficMonitoringStation.TAG_DATEARCHIVED, "archivedate", null, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return toDate(s.getArchiveDate()); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setArchiveDate(toLong(v)); }
	},
	dateUpdated(2240, "proc_", TrafficMonitoringStation.TAG_DATEUPDATED, null, "proc_" + TrafficMonitoringStation.TAG_DATEUPDATED, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return toDate(s.getUpdatedDate()); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setUpdatedDate(toLong(v)); }
	},
	dateValid(300, "proc_", TrafficMonitoringStation.TAG_DATEVALIDATED, null, "proc_" + TrafficMonitoringStation.TAG_DATEVALIDATED, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return toDate(s.getValidDate()); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setValidDate(toLong(v)); }
	},
	/** The file format reader (decoder) of the station's data. */
	decoderid(454, "proc_", TrafficMonitoringStation.TAG_FILEFORMAT, null, "proc_" + TrafficMonitoringStation.TAG_FILEFORMAT, false, 30) {
		public Object getValue(TrafficMonitoringStation s) { return s.getFileFormatReader(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setFileFormatReader(v); }
	},
	/** The vehicle classifier of the station. */
	classification(163, "proc_", TrafficMonitoringStation.TAG_VEHICLECLASSIFIER, null, "proc_" + TrafficMonitoringStation.TAG_VEHICLECLASSIFIER, false, 30) {
		// An empty classifier is reported as null, so it sorts with unset values.
		public Object getValue(TrafficMonitoringStation s) { return toNull(s.getVehicleClassifier()); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setVehicleClassifier(v); }
	},
	/** The data storage code, e.g. which data types the station holds. */
	dsc(2031, null, null, null, null, false, 8) {
		// Read only.
		public Object getValue(TrafficMonitoringStation s) { return s.toDatatypeString(); }
	},
	/** Number of logging positions (lanes) of the station. */
	numLanes(438, 200, "", "numlocations", null, null, true, 3) {
		// Read only. It uses the two-label constructor: short label 438, long label 200. The value
		// is an Integer, so no date formatting applies.
		public Object getValue(TrafficMonitoringStation s) { return s.size(); }
	},
	TMGID(2169, "", TrafficMonitoringStation.TAG_TMGID, null, TrafficMonitoringStation.TAG_TMGID, false, 8) {
		public Object getValue(TrafficMonitoringStation s) { return s.getTMGID(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setTMGID(v); }
	},
	LTPP(1692, "", TrafficMonitoringStation.TAG_LTPPID, null, TrafficMonitoringStation.TAG_LTPPID, false, 8) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLTPPId(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setLTPPId(v); }
	},
	/** The LRS section ID of the station. */
	LRSId(314, "", TrafficMonitoringStation.TAG_LRSID, "lrs_id", null, false, 20) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLRSId(); }
		// The id and measure are set together, so the current measure is passed through unchanged.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLRS_Station(v, s.getLRSDFO()); }
	},
	/** The LRS measure of the station in km. */
	LRSDFO(1273, "", TrafficMonitoringStation.TAG_LRSDFO, "lrs_dfo", null, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLRSDFO(); }
		// Keeps the current LRS id.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLRS_Station(s.getLRSId(), toDouble(v)); }
	},
	/**
	 * Has a property code but neither a SITES column nor a SITEPROPS row, so both inSITESTable and
	 * inSITEPROPSTable are false.
	 */
	LRS_SegmentID(2217, "ref_", TrafficMonitoringStation.TAG_SEGMENTID, null, null, false, 20) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLRS_ClientSegmentID(); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setLRS_ClientSegmentID(v); }
	},
	/** Start of the station's traffic segment in km. */
	LRS_SegmentDFOStart(1334, "ref_", TrafficMonitoringStation.TAG_SEGMENTDFO_START, "lrs_dfo_start", null, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLRS_SegmentDFOStart(); }
		// Keeps the current segment end.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLRS_TrafficSegment(toDouble(v), s.getLRS_SegmentDFOEnd()); }
	},
	/** End of the station's traffic segment in km. */
	LRS_SegmentDFOEnd(1335, "ref_", TrafficMonitoringStation.TAG_SEGMENTDFO_END, "lrs_dfo_end", null, true, 10) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLRS_SegmentDFOEnd(); }
		// Keeps the current segment start.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLRS_TrafficSegment(s.getLRS_SegmentDFOStart(), toDouble(v)); }
	},
	/** Length of the station's traffic segment in km. */
	LRS_SegmentLength(309, null, null, null, null, true, 10) {
		// Read only. It is derived from the segment's start and end.
		public Object getValue(TrafficMonitoringStation s) { return s.getLRS_SegmentLengthKm(); }
	},
	/** Latitude and longitude, written "lat,lng". */
	coordinate(1671, "", "coordinate", null, null, false, 24) {
		public Object getValue(TrafficMonitoringStation s) {
			double[] latlng = s.getLatLng();
			// Double concatenation, e.g. 51.5 and -0.12 give "51.5,-0.12".
			return latlng[0] + "," + latlng[1];
		}
		public void setValue(TrafficMonitoringStation s, String v) {
			// Null or empty text sets 0,0.
			if (toNull(v) == null) {
				s.setLatLng(0, 0);
				return;
			}
			// The separator is a comma, semicolon or whitespace, with optional spaces around it.
			// "51.5; -0.12" and "51.5 -0.12" both give two parts, but "51.5,,-0.12" gives three
			// and is rejected.
			String[] latlng = v.trim().split("\\s*[,;\\s]\\s*");
			if (latlng.length != 2) {
				throw new IllegalArgumentException("Coordinate is not \"lat,lng\": " + v);
			}
			// Non-numeric parts throw NumberFormatException.
			s.setLatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
		}
	},
	latitude(950, "ref_", TrafficMonitoringStation.TAG_LATITUDE, null, null, true, 12) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLatLng()[0]; }
		// Keeps the current longitude.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLatLng(toDouble(v), s.getLatLng()[1]); }
	},
	longitude(951, "ref_", TrafficMonitoringStation.TAG_LONGITUDE, null, null, true, 12) {
		public Object getValue(TrafficMonitoringStation s) { return s.getLatLng()[1]; }
		// Keeps the current latitude.
		public void setValue(TrafficMonitoringStation s, String v) { s.setLatLng(s.getLatLng()[0], toDouble(v)); }
	},
	/** The street directory (map book) reference. */
	mapBookRef(2135, "ref_", TrafficMonitoringStation.TAG_MAPREF, null, "ref_" + TrafficMonitoringStation.TAG_MAPREF, false, 16) {
		public Object getValue(TrafficMonitoringStation s) { return s.getMapRef(); }
		// Keeps the current map book and changes only the reference.
		public void setValue(TrafficMonitoringStation s, String v) { s.setMapRef(s.getMapBook(), v); }
	},
	/*
	 * Fields 1 to 5 of the station identification system: their values are decoded from the
	 * station ID by the system the application is configured with, and the label id is the
	 * index of the field in that system.
	 */
	sis_1(0),
	sis_2(1),
	sis_3(2),
	sis_4(3),
	sis_5(4),
	/** The value of the first station finder search feature, held as a reference property. */
	sfs_1(1967, "ref_", "sfs_1", null, "ref_sfs_1", false, 20) {
		public Object getValue(TrafficMonitoringStation s) { return s.getReferenceProperty("sfs_1"); }
		public void setValue(TrafficMonitoringStation s, String v) { s.setReferenceProperty("sfs_1", v); }
	};

	/** Name of the column in the SITES table, or null if the field is not a column. */
	public final String dbFieldName;

	/** Name of the property in the SITEPROPS table, or null if the field is not kept there. */
	public final String dbOtherPropFieldName;

	private final int labelId;
	private final int longLabelId;
	private final String pauPrefix;
	private final String pauCode;
	/**
	 * True means numeric (numbers and dates), false means text.
	 */
	private final boolean numberOrText;
	private final int fieldLength;
	private final boolean stationIdSystem;

	private StationFieldEnum(int labelId, String pauPrefix, String pauCode, String dbFieldName,
			String dbOtherPropFieldName, boolean numberOrText, int fieldLength) {
		// A single label id serves as both the short and the long label.
		this(labelId, labelId, pauPrefix, pauCode, dbFieldName, dbOtherPropFieldName, numberOrText, fieldLength);
	}

	private StationFieldEnum(int labelId, int longLabelId, String pauPrefix, String pauCode,
			String dbFieldName, String dbOtherPropFieldName, boolean numberOrText, int fieldLength) {
		this.labelId = labelId;
		this.longLabelId = longLabelId;
		this.pauPrefix = pauPrefix;
		this.pauCode = pauCode;
		this.dbFieldName = dbFieldName;
		this.dbOtherPropFieldName = dbOtherPropFieldName;
		this.numberOrText = numberOrText;
		this.fieldLength = fieldLength;
		this.stationIdSystem = false;
	}

	/** A field of the station identification system, by its index in that system. */
	private StationFieldEnum(int sisFieldIndex) {
		// Here labelId holds the field's index in the station identification system, not a message
		// id.
		this.labelId = sisFieldIndex;
		this.longLabelId = sisFieldIndex;
		this.pauPrefix = null;
		this.pauCode = null;
		this.dbFieldName = null;
		this.dbOtherPropFieldName = null;
		this.numberOrText = false;
		// These fields are text, 16 characters wide, and have no property code or storage.
		this.fieldLength = 16;
		this.stationIdSystem = true;
	}

	/**
	 * @return the value of this field of the station, or null if it is not set (or, for fields
	 * of the station identification system, must be decoded by that system)
	 */
	public Object getValue(TrafficMonitoringStation station) {
		// Fields that do not override this, which is the sis fields, always give null.
		return null;
	}

	/**
	 * Sets this field of the station from text; null or "" clears it.
	 *
	 * @throws UnsupportedOperationException if the field is computed and cannot be set
	 * @throws NumberFormatException if a numeric field is given text that is not a number
	 */
	public void setValue(TrafficMonitoringStation station, String value) {
		// Every field that does not override this is read only.
		throw new UnsupportedOperationException("Station field " + name() + " cannot be set");
	}

	/**
	 * @return the value as text for display: dates in the user's date format and distances in the
	 * user's major distance units (when a formatter is given), null if not set
	 */
	public String getFormattedValue(TrafficMonitoringStation station, UnitFormatter uf) {
		Object value = getValue(station);
		if (value == null) {
			return null;
		}
		if (uf != null) {
			// Only the date fields return Long values (through toDate), so any Long is formatted
			// as a date.
			if (value instanceof Long) {
				return uf.formatDate(((Long) value).longValue());
			}
			if (value instanceof Double && isDistance()) {
				// Kilometres are multiplied by 1000 before formatting, e.g. 1.25 km is passed as
				// 1250.0.
				return uf.formatMajorDistance(((Double) value).doubleValue() * 1000.0, 3);
			}
		}
		return value.toString();
	}

	/**
	 * Orders two stations by this field: unset values first, numbers by value and text ignoring
	 * case.
	 */
	public int compare(TrafficMonitoringStation s1, TrafficMonitoringStation s2) {
		return compareValues(getValue(s1), getValue(s2));
	}

	/**
	 * Orders two field values: unset (null) first, numbers by value and text ignoring case.
	 */
	static int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			// Null sorts before any value, and two nulls are equal.
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			// Integer and Double values compare by value. Date milliseconds fit exactly in a
			// double.
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		}
		// Text, or a number compared with text, is ordered as text, so "10" comes before "9".
		return v1.toString().compareToIgnoreCase(v2.toString());
	}

	public int getLabelId() {
		return labelId;
	}

	@Override
	public int getMessageID() {
		return labelId;
	}

	public int getLongLabelID() {
		return longLabelId;
	}

	/**
	 * @return true for numeric fields (numbers, dates), false for text
	 */
	public boolean numberOrText() {
		return numberOrText;
	}

	/**
	 * @return the largest number of characters a value of this field usually takes
	 */
	public int getFieldLength() {
		return fieldLength;
	}

	/**
	 * @return true for the fields of the station identification system ({@link #sis_1} to
	 * {@link #sis_5}), whose label id is the index of the field in that system
	 */
	public boolean isStationIdSystem() {
		return stationIdSystem;
	}

	/**
	 * @return the property code of the field without its prefix, e.g. "road", or null if the
	 * field has no property code
	 */
	public String getPAUStationCodeNoPrefix() {
		return pauCode;
	}

	/**
	 * @return the property code of the field with its prefix, e.g. "ref_road", or null if the
	 * field has no property code
	 */
	public String getPAUStationCodeFull() {
		// Every field with a property code has a non-null prefix ("" at least), so no "null" text
		// appears in the result.
		return pauCode == null ? null : pauPrefix + pauCode;
	}

	public boolean inSITESTable() {
		return dbFieldName != null;
	}

	public boolean inSITEPROPSTable() {
		return dbOtherPropFieldName != null;
	}

	/**
	 * @return true for text columns of the SITES table, which may be stored as unicode (NCHAR)
	 */
	public boolean potentialSITESNChar() {
		// numberOrText false means text, so this covers the text columns of SITES.
		return dbFieldName != null && !numberOrText;
	}

	/**
	 * @return the field whose property code without prefix is the given code, or null
	 */
	public static StationFieldEnum getFromPAUStationCodeNoPrefix(String code) {
		if (code == null) {
			return null;
		}
		for (StationFieldEnum f : values()) {
			// The first match in declaration order wins.
			if (code.equals(f.pauCode)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return the fields by which stations can be grouped in lists and reports
	 */
	public static List<StationFieldEnum> getCanBeGrouped() {
		// A new list is built on each call, so callers may change it.
		List<StationFieldEnum> result = new ArrayList<StationFieldEnum>();
		result.add(route);
		result.add(road);
		result.add(city);
		result.add(region);
		result.add(RFC);
		result.add(monitype);
		result.add(LRSId);
		result.add(dsc);
		return result;
	}

	private boolean isDistance() {
		return this == LRSDFO || this == LRS_SegmentDFOStart || this == LRS_SegmentDFOEnd || this == LRS_SegmentLength;
	}

	private static String toNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}

	private static int toInt(String value) {
		return toNull(value) == null ? 0 : Integer.parseInt(value.trim());
	}

	private static long toLong(String value) {
		return toNull(value) == null ? 0 : Long.parseLong(value.trim());
	}

	private static double toDouble(String value) {
		return toNull(value) == null ? 0 : Double.parseDouble(value.trim());
	}

	private static Long toDate(long value) {
		// 0 or negative means unset and gives null.
		return value > 0 ? Long.valueOf(value) : null;
	}
}
