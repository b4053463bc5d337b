package com.wellalin.traffic.common;

import com.wellalin.traffic.UnitFormatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fields of a traffic survey that can be read, set, shown and sorted by name: each field
 * reads its value from a {@link TrafficSurvey} and sets it from text. Values are String,
 * Integer, Long (times in milliseconds) or Double; the text setValue takes is the text of the
 * same value. As a comparator, a field orders surveys by its value, unset values first.
 */
public enum TrafficSurveyFieldEnum implements MessageLabel, Comparator<TrafficSurvey> {

	id(1120) {
		public Object getValue(TrafficSurvey s) { return s.getSurveyId(); }
		// Blank text sets 0; text that is not a number throws.
		public void setValue(TrafficSurvey s, String v) { s.setSurveyId(toInt(v)); }
	},
	stationid(293) {
		public Object getValue(TrafficSurvey s) { return s.getStationId(); }
		// Stored as given, so blank text stays blank and is not cleared to null. invoiceid,
		// datatype and notes are the same.
		public void setValue(TrafficSurvey s, String v) { s.setStationId(v); }
	},
	/** The type of survey, e.g. "volume". */
	datatype(1116) {
		public Object getValue(TrafficSurvey s) { return s.getTypeOfSurvey(); }
		public void setValue(TrafficSurvey s, String v) { s.setTypeOfSurvey(v); }
	},
	projectid(1017) {
		public Object getValue(TrafficSurvey s) { return s.getProjectId(); }
		public void setValue(TrafficSurvey s, String v) { s.setProjectId(TrafficSurvey.nullify(v)); }
	},
	/** The scheduled start, in milliseconds. */
	starttime(776) {
		// A start of 0 or less is reported as null, so it sorts first and formats as nothing.
		public Object getValue(TrafficSurvey s) { return s.getScheduledStartTime() > 0 ? Long.valueOf(s.getScheduledStartTime()) : null; }
		// Blank text sets 0, which then reads back as null.
		public void setValue(TrafficSurvey s, String v) { s.setScheduledStartTime(toLong(v)); }
	},
	/** The scheduled duration in hours. */
	hours(1123) {
		public Object getValue(TrafficSurvey s) { return s.getDurationHours(); }
		public void setValue(TrafficSurvey s, String v) { s.setDurationHours(toInt(v)); }
	},
	/** The office status id, see {@link TrafficSurveyStatus#getStatusId()}. */
	status(1136) {
		public Object getValue(TrafficSurvey s) { return s.getOfficeStatus().getStatusId(); }
		// Blank text sets status -1.
		public void setValue(TrafficSurvey s, String v) { s.setOfficeStatus(TrafficSurvey.nullify(v) == null ? -1 : toInt(v)); }
	},
	notes(1166) {
		public Object getValue(TrafficSurvey s) { return s.getOfficeNotes(); }
		public void setValue(TrafficSurvey s, String v) { s.setOfficeNotes(v); }
	},
	/** The technician who places the counters. */
	fieldtech(1930) {
		public Object getValue(TrafficSurvey s) { return s.field.tech_install; }
		public void setValue(TrafficSurvey s, String v) { s.field.tech_install = TrafficSurvey.nullify(v); }
	},
	/** The technician who retrieves the counters. */
	fieldtechb(1930) {
		public Object getValue(TrafficSurvey s) { return s.field.tech_retrieve; }
		public void setValue(TrafficSurvey s, String v) { s.field.tech_retrieve = TrafficSurvey.nullify(v); }
	},
	/** Order of the survey in the technician's run. */
	sequenceid(1253) {
		public Object getValue(TrafficSurvey s) { return s.getSequenceId(); }
		public void setValue(TrafficSurvey s, String v) { s.setSequenceId(toInt(v)); }
	},
	area(2207) {
		public Object getValue(TrafficSurvey s) { return s.stationInfo.area; }
		public void setValue(TrafficSurvey s, String v) { s.stationInfo.area = TrafficSurvey.nullify(v); }
	},
	/** The price charged to the client. */
	price(2261) {
		public Object getValue(TrafficSurvey s) { return s.pricing.client; }
		public void setValue(TrafficSurvey s, String v) { s.pricing.client = toInt(v); }
	},
	/** The alarm raised in the field, by its name. */
	alarm(2216) {
		// An unset alarm reads as "none", not null, and "none" sets it back.
		public Object getValue(TrafficSurvey s) { return s.field.alarmCode.name(); }
		public void setValue(TrafficSurvey s, String v) {
			// Blank resets the alarm to none; an unknown name throws IllegalArgumentException.
			s.field.alarmCode = TrafficSurvey.nullify(v) == null ? TrafficSurveyFieldAlarm.none : TrafficSurveyFieldAlarm.valueOf(v.trim());
		}
	},
	/** Where the counter was placed, written "lat;lng". */
	coordinatef(1669) {
		public Object getValue(TrafficSurvey s) {
			// The height is not part of the text, e.g. "51.5;-0.12".
			return s.field.latLongHeight.isSet() ? s.field.latLongHeight.latitude + ";" + s.field.latLongHeight.longitude : null;
		}
		public void setValue(TrafficSurvey s, String v) {
			if (TrafficSurvey.nullify(v) == null) {
				s.field.setLocation(0, 0, 0);
				return;
			}
			// Either ';' or ',' separates the two numbers, with spaces allowed around it: "51.5 ,
			// -0.12" gives "51.5" and "-0.12". The height is set to 0.
			String[] latlng = v.trim().split("\\s*[;,]\\s*");
			if (latlng.length != 2) {
				throw new IllegalArgumentException("Coordinate is not \"lat;lng\": " + v);
			}
			s.field.setLocation(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), 0);
		}
	},
	clientsurveyid(2182) {
		public Object getValue(TrafficSurvey s) { return s.getClientSurveyId(); }
		public void setValue(TrafficSurvey s, String v) { s.setClientSurveyId(TrafficSurvey.nullify(v)); }
	},
	invoiceid(2269) {
		public Object getValue(TrafficSurvey s) { return s.getInvoiceID(); }
		public void setValue(TrafficSurvey s, String v) { s.setInvoiceID(v); }
	},
	/** Identifier of the survey in the traffic monitoring program. */
	tmpid(261) {
		public Object getValue(TrafficSurvey s) { return s.field.tmpID; }
		public void setValue(TrafficSurvey s, String v) { s.field.tmpID = toInt(v); }
	},
	/** The first counting device. */
	deviceid(1715) {
		public Object getValue(TrafficSurvey s) { return s.field.getDeviceId(0); }
		// Only the first of the six device slots is read and set here.
		public void setValue(TrafficSurvey s, String v) { s.field.setDeviceId(0, v); }
	},
	/** The number of counters used in the field. */
	counters(2137) {
		public Object getValue(TrafficSurvey s) { return s.field.actualCountersUsed; }
		public void setValue(TrafficSurvey s, String v) { s.field.actualCountersUsed = toInt(v); }
	};

	private final int messageId;

	private TrafficSurveyFieldEnum(int messageId) {
		this.messageId = messageId;
	}

	@Override
	public int getMessageID() {
		return messageId;
	}

	/**
	 * @return the value of this field of the survey, or null if it is not set
	 */
	public abstract Object getValue(TrafficSurvey survey);

	/**
	 * Sets this field of the survey from text; null or blank clears it.
	 *
	 * @throws NumberFormatException if a numeric field is given text that is not a number
	 */
	public abstract void setValue(TrafficSurvey survey, String value);

	/**
	 * @return the value as text for display, times in the user's date and time format (when a
	 * formatter is given), null if not set
	 */
	public String getFormattedValue(TrafficSurvey survey, UnitFormatter uf) {
		Object value = getValue(survey);
		if (value == null) {
			return null;
		}
		// Any Long value is taken as a time; other numbers are shown as they are.
		if (uf != null && value instanceof Long) {
			return uf.formatDateTime(new java.util.Date(((Long) value).longValue()));
		}
		return value.toString();
	}

	/**
	 * @return the value as a number
	 * @throws NumberFormatException if the value is not set or not a number
	 */
	public double getValueAsDouble(TrafficSurvey survey) {
		Object value = getValue(survey);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Other values are parsed as text. An unset value becomes "null", which throws
		// NumberFormatException.
		return Double.parseDouble(String.valueOf(value));
	}

	@Override
	public int compare(TrafficSurvey s1, TrafficSurvey s2) {
		return StationFieldEnum.compareValues(getValue(s1), getValue(s2));
	}

	/**
	 * Sorts the surveys in place by this field; the sort is stable.
	 */
	public void sort(List<TrafficSurvey> surveys) {
		Collections.sort(surveys, this);
	}

	private static int toInt(String value) {
		// Spaces are trimmed, so " 12 " gives 12. Blank or null gives 0.
		return TrafficSurvey.nullify(value) == null ? 0 : Integer.parseInt(value.trim());
	}

	private static long toLong(String value) {
		return TrafficSurvey.nullify(value) == null ? 0 : Long.parseLong(value.trim());
	}
}
