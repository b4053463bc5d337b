package solvedex.traffic.network;

import solvedex.traffic.formats.LatLongCoordinate;

/**
 * The fields of a stored segment that can be changed one at a time, with their table columns and
 * value types. Text fields are stored upper-cased.
 */
public enum GCNetworkSegmentField {
	regionname("regionname", FieldType.String) {
		@Override
		public String get(GCNetworkSegment s) {
			return s.attributes.regionname;
		}
	},
	pathname("pathname", FieldType.String) {
		@Override
		public String get(GCNetworkSegment s) {
			return s.attributes.pathname;
		}
	},
	description("description", FieldType.String) {
		@Override
		public String get(GCNetworkSegment s) {
			return s.attributes.description;
		}
	},
	sourceid("sourceid", FieldType.String) {
		@Override
		public String get(GCNetworkSegment s) {
			return s.sourceID;
		}
	},
	/**
	 * The constant name differs from its column, "originintid". Use getDBFieldName for the column.
	 */
	originid("originintid", FieldType.Integer) {
		@Override
		public String get(GCNetworkSegment s) {
			return Long.toString(s.getOriginPointID());
		}
	},
	originleg("originintleg", FieldType.Integer) {
		@Override
		public String get(GCNetworkSegment s) {
			return Integer.toString(s.getOriginLeg());
		}
	},
	destinationid("destinationintid", FieldType.Integer) {
		@Override
		public String get(GCNetworkSegment s) {
			return Long.toString(s.getDestinationPointID());
		}
	},
	destinationleg("destinationintleg", FieldType.Integer) {
		@Override
		public String get(GCNetworkSegment s) {
			return Integer.toString(s.getDestinationLeg());
		}
	},
	speedlimit_kph("speedlimit_kph", FieldType.Float) {
		@Override
		public String get(GCNetworkSegment s) {
			return Double.toString(s.attributes.speedlimit_kph);
		}
	},
	/**
	 * The line; it is changed through the segment's points, never as a single value.
	 */
	geometry("lrs_geom", FieldType.Geometry) {
		@Override
		public String get(GCNetworkSegment s) {
			// Well-known text lists longitude before latitude, e.g. "LINESTRING(144.9 -37.8,145.0
			// -37.7)". A segment without vertices gives "LINESTRING()".
			StringBuilder result = new StringBuilder("LINESTRING(");
			int i = 0;
			for (LatLongCoordinate c : s) {
				// A comma goes between vertices only, not before the first.
				if (i++ > 0) {
					result.append(',');
				}
				result.append(c.longitude).append(' ').append(c.latitude);
			}
			return result.append(')').toString();
		}
	};

	public enum FieldType {
		Integer,
		Float,
		String,
		Geometry
	}

	private final String dbFieldName;
	public final FieldType fType;

	private GCNetworkSegmentField(String dbFieldName, FieldType type) {
		this.dbFieldName = dbFieldName;
		this.fType = type;
	}

	/**
	 * @return the value of this field of the segment, as text
	 */
	public abstract String get(GCNetworkSegment segment);

	public String getDBFieldName() {
		return dbFieldName;
	}

	/**
	 * @return the value as it is stored: text fields trimmed and upper-cased, blank text as null;
	 *         other fields trimmed
	 */
	public String getCorrectedValue(String value) {
		// For example, " main st " becomes "MAIN ST", and text of only spaces becomes null.
		if (value == null) {
			return null;
		}
		String v = value.trim();
		// Number and geometry fields keep blank text as "" rather than null.
		if (fType != FieldType.String) {
			return v;
		}
		return v.length() > 0 ? v.toUpperCase() : null;
	}
}
