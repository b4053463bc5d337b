package com.wellalin.traffic.common;

/**
 * A table of traffic factors of one {@link FactorType} (e.g. seasonal and daily factors) for a
 * year, usually bound to a station group. The values are kept in the order the factor type
 * defines; a profile may also be placed as a cell (row, column) of a named table.
 */
public class EstimationProfile implements Comparable<EstimationProfile> {

	/**
	 * The kinds of factor table and the layout of their values.
	 */
	public enum FactorType {
		/**
		 * For each of 20 road classes, five values: axle correction factor, fraction of trucks,
		 * fraction of motorcycles, fraction of short trucks and one spare.
		 */
		ACF_And_Truck(1380, 100),
		/** 12 monthly factors, January first, then 7 day of week factors, Sunday first. */
		SeasonalAndDaily(1379, 19),
		/** Annual growth rate of each of 20 road classes, by class code. */
		Annual(1154, 20),
		/** Peak hour to design hour factors: for each month, one per day of the week (month*7 + day). */
		Phvdhv(1181, 84),
		/** Six vehicle class groups for each of 12 months then 7 days of the week (period*6 + class). */
		ClassFactors(1054, 114),
		/** Percent of the daily volume in each hour, for each day of the week (hour*7 + day). */
		HourByDow(218, 168),
		/** Axle correction factor of each of 20 road classes. */
		ACF(1094, 20),
		/** 24 hour of day factors. */
		Hourly(218, 24),
		/** 7 day of week factors, Sunday first. */
		Daily(219, 7),
		/** 12 monthly factors, January first. */
		Seasonal(220, 12);

		private final int titleId;
		/**
		 * E.g. ClassFactors holds 6 × (12 + 7) = 114 values, HourByDow 24 × 7 = 168 and
		 * ACF_And_Truck 20 × 5 = 100.
		 */
		private final int numberOfPeriods;

		private FactorType(int titleId, int numberOfPeriods) {
			this.titleId = titleId;
			this.numberOfPeriods = numberOfPeriods;
		}

		/**
		 * @return the id stored with profiles of this type: its name
		 */
		public String getId() {
			return name();
		}

		/**
		 * @return the message id of the title of tables of this type
		 */
		public int getTitleId() {
			return titleId;
		}

		/**
		 * @return the number of values of a profile of this type
		 */
		public int getNumberOfPeriods() {
			return numberOfPeriods;
		}

		/**
		 * @return a short heading for the value of the given index, e.g. "RFC 3" for annual growth
		 */
		public String getItemDescription(int index) {
			switch (this) {
			case Annual:
			case ACF:
				return "RFC " + index;
			default:
				return Integer.toString(index);
			}
		}

		/**
		 * @param id the id of a factor type, ignoring case
		 * @throws IllegalArgumentException if no factor type has the id
		 */
		public static FactorType fromId(String id) throws IllegalArgumentException {
			// A null id falls through to the exception. The id is trimmed, so " daily " matches
			// Daily.
			if (id != null) {
				for (FactorType ft : values()) {
					if (ft.name().equalsIgnoreCase(id.trim())) {
						return ft;
					}
				}
			}
			throw new IllegalArgumentException("Unknown factor type: " + id);
		}

		/**
		 * @return the value of a factor that makes no adjustment, or the usual value of a fraction
		 */
		private double defaultValue(int index) {
			switch (this) {
			case ACF_And_Truck:
				// The five defaults repeat for each road class. Index 7 is the third value of the
				// second class, 0.02.
				return ACF_TRUCK_DEFAULTS[index % ACF_TRUCK_DEFAULTS.length];
			case ACF:
				// The axle correction default of a road class, 0.5.
				return ACF_TRUCK_DEFAULTS[0];
			case Annual:
				// No growth.
				return 0.0;
			case HourByDow:
				// An even spread over 24 hours, about 4.1667 percent in each hour.
				return 100.0 / 24.0;
			default:
				// A factor of 1.0 changes nothing.
				return 1.0;
			}
		}
	}

	/** Axle correction factor, trucks, motorcycles, short trucks and spare, for one road class. */
	private static final double[] ACF_TRUCK_DEFAULTS = { 0.5, 0.3, 0.02, 0.1, 0.0 };

	private static final char TABLE_INFO_SEPARATOR = '|';

	private final FactorType period;
	private final double[] values;
	private String name;
	private String stationGroupName;
	private String description;
	private String datatype = "volume";
	private int year;
	private int group;
	private String table;
	private int row;
	private int col;

	public EstimationProfile(FactorType period) {
		this.period = period;
		// The size is fixed by the factor type, and setValues keeps it by refusing profiles of
		// another size.
		this.values = new double[period.getNumberOfPeriods()];
		for (int i = 0; i < values.length; i++) {
			values[i] = period.defaultValue(i);
		}
	}

	public FactorType getPeriod() {
		return period;
	}

	public int size() {
		return values.length;
	}

	public double getValue(int index) {
		// The index must be 0 to size() - 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return values[index];
	}

	public void setValue(int index, double value) {
		values[index] = value;
	}

	/**
	 * @return the values themselves, in the order of the factor type
	 */
	public double[] getProfile() {
		// The array itself is returned, so writes to it change this profile.
		return values;
	}

	/**
	 * Copies the values of another profile of the same size, keeping the name, year and group
	 * of this one.
	 *
	 * @throws IllegalArgumentException if the other profile has another number of values
	 */
	public void setValues(EstimationProfile other) {
		if (other.values.length != values.length) {
			throw new IllegalArgumentException("Profile " + other.getName() + " has " + other.values.length + " values, not " + values.length);
		}
		System.arraycopy(other.values, 0, values, 0, values.length);
	}

	/**
	 * @param name unique name of the profile
	 * @param stationGroupName the station group the profile applies to, or null
	 */
	public void setNames(String name, String stationGroupName) {
		this.name = name;
		this.stationGroupName = stationGroupName;
	}

	public String getName() {
		return name;
	}

	public String getStationGroupName() {
		return stationGroupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	/**
	 * @return the kind of data the factors apply to, "volume" unless set
	 */
	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String value) {
		datatype = value;
	}

	public void setYearAndGroup(int year, int group) {
		this.year = year;
		this.group = group;
	}

	public int getYear() {
		return year;
	}

	public int getGroup() {
		return group;
	}

	/**
	 * Places this profile as a cell of a table.
	 *
	 * @param table the name of the table, or null for none
	 */
	public void setTableInfo(String table, int row, int col) {
		this.table = table;
		this.row = row;
		this.col = col;
	}

	public boolean hasTableInfo() {
		return table != null;
	}

	public String getTable() {
		return table;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	/**
	 * @return the table, row and column as "table|row|col", or "" if the profile is in no table
	 */
	public String getTableInfoAsString() {
		if (!hasTableInfo()) {
			return "";
		}
		// The expression starts with the String table, so the char separators are appended as text
		// rather than added as numbers, e.g. "T1|2|5".
		return table + TABLE_INFO_SEPARATOR + row + TABLE_INFO_SEPARATOR + col;
	}

	/**
	 * Reads the text of {@link #getTableInfoAsString()}; null or "" removes the table info.
	 *
	 * @throws NumberFormatException if the row or column is not a number
	 * @throws IllegalArgumentException if the text has no row and column
	 */
	public void setTableInfoAsString(String value) {
		if (value == null || value.length() == 0) {
			// Clears the table and also resets the row and column to 0.
			setTableInfo(null, 0, 0);
			return;
		}
		// Splits from the right, so the table name may itself contain '|': "a|b|2|5" is table
		// "a|b", row 2 and column 5. "|2|5" gives an empty table name, which still counts as table
		// info.
		int colSep = value.lastIndexOf(TABLE_INFO_SEPARATOR);
		int rowSep = colSep > 0 ? value.lastIndexOf(TABLE_INFO_SEPARATOR, colSep - 1) : -1;
		if (rowSep < 0) {
			throw new IllegalArgumentException("Table info is not \"table|row|col\": " + value);
		}
		// Row and column are trimmed before parsing, and an empty one, as in "t||5", throws
		// NumberFormatException.
		setTableInfo(value.substring(0, rowSep),
				Integer.parseInt(value.substring(rowSep + 1, colSep).trim()),
				Integer.parseInt(value.substring(colSep + 1).trim()));
	}

	/**
	 * Orders by factor type, then year, then description (profiles without one first).
	 */
	@Override
	public int compareTo(EstimationProfile o) {
		// Factor types compare in declaration order, so reordering the constants changes the sort
		// order.
		int result = period.compareTo(o.period);
		if (result == 0) {
			result = Integer.compare(year, o.year);
		}
		// != compares references, so the text is compared only when the two descriptions are
		// different objects. Equal text held in different objects still comes out as 0 below.
		if (result == 0 && description != o.description) {
			if (description == null || o.description == null) {
				return description == null ? -1 : 1;
			}
			// Case counts, so "a" sorts after "B".
			result = description.compareTo(o.description);
		}
		return result;
	}
}
