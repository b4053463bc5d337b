/*
 * Lists each short-term QC benchmark parameter in the same order in which
 * ShortTermQCBenchmarks.toString writes its comma-separated fields and setFromCSV reads them back,
 * so adding, removing or reordering a constant shifts every field after it. The enum's length also
 * sets the minimum field count setFromCSV accepts, and getCSVDocs joins the constant names as the
 * header. Each constant overrides get to read its own field or array slot from a benchmarks
 * object. The description, units, error level and allowed range are fixed in the constructors.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * Parameters such as maximum/minimum values, naming, and units
 * 
 *
 */
public enum ShortTermQCParamData implements NameDescriptionInterface
{
	/**
	 * Integer and enum parameters use the three-argument constructor, so their min_max stays {0,
	 * 0}.
	 */
	minhours( "Minimum number of survey hours", EnumQCErrorLevel.error, "hours" ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MIN_SURVEY_HOURS;
		}
	},
	maxhourstol( "Number of survey hours tolerance", EnumQCErrorLevel.unknown, "hours" ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_SURVEY_HOURS_TOLERANCE;
		}
	},
	/**
	 * Each getOptions key is spelled exactly like a FixedValuesOrBandsOptions constant, because
	 * fromKey falls through to the case-sensitive valueOf.
	 */
	usefixedvals( "Use fixed values or banding method", EnumQCErrorLevel.unknown, "fixed = Fixed values, ixnoro = IxnoRo, garrotix = GARROTIX" ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.growthCheckUsesOption;
		}
		
		@Override
		public String[][] getOptions()
		{
			String[][] result = new String[2][];
			result[0] = new String[] { "fixed", "ixnoro", "garrotix" };
			result[1] = new String[] { "Fixed values", "IxnoRo rules", "GARROTIX rules" };
			return result;
		}
	},
	min_aadt( "Minimum AADT", EnumQCErrorLevel.unknown, "vehs/day" ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MIN_AADT;
		}
	},
	/**
	 * Warning and error entries share a display name; the constructor adds the suffix that tells
	 * them apart, and index 0 or 1 picks the matching slot of the paired array.
	 */
	max_chg_warn( "Maximum growth", EnumQCErrorLevel.warning, "fraction", -1.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_GROWTH[ 0 ];
		}
	},
	max_chg_err( "Maximum growth", EnumQCErrorLevel.error, "fraction", -1.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_GROWTH[ 1 ];
		}
	},
	max_chg_trk_warn( "Maximum growth of trucks", EnumQCErrorLevel.warning, "fraction", -1.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_GROWTH_TRUCKS[ 0 ];
		}
	},
	max_chg_trk_err( "Maximum growth of trucks", EnumQCErrorLevel.error, "fraction", -1.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_GROWTH_TRUCKS[ 1 ];
		}
	},
	max_frac_trk_warn( "Maximum fraction of trucks", EnumQCErrorLevel.warning, "fraction", 0.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_TRUCK_FRACTION;
		}
	},
	/**
	 * A split is bounded from 0.5 upward, so validateRange rejects 0.4 but accepts 0.6.
	 */
	max_spl_warn( "Maximum directional split", EnumQCErrorLevel.warning, "fraction", 0.5, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_LANE_SPLIT_ALL[ 0 ];
		}
	},
	max_spl_err( "Maximum directional split", EnumQCErrorLevel.error, "fraction", 0.5, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_LANE_SPLIT_ALL[ 1 ];
		}
	},
	max_spl_trk_warn( "Maximum truck directional split", EnumQCErrorLevel.warning, "fraction", 0.5, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_LANE_SPLIT_TRUCKS[ 0 ];
		}
	},
	max_spl_trk_err( "Maximum truck directional split", EnumQCErrorLevel.error, "fraction", 0.5, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_LANE_SPLIT_TRUCKS[ 1 ];
		}
	},
	max_err_frac_warn( "Fraction of error classes", EnumQCErrorLevel.warning, "fraction", 0.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_ERROR_FRACTION[ 0 ];
		}
	},
	max_err_frac_err( "Fraction of error classes", EnumQCErrorLevel.error, "fraction", 0.0, 1.0 ) {
		@Override
		public Object get( ShortTermQCBenchmarks bm )
		{
			return bm.MAX_ERROR_FRACTION[ 1 ];
		}
	};

	/** Allowed minimum and maximum of the value. */
	public final double min_max[] = new double[ 2 ];
	/** Unit string. */
	public final String units;
	/** Description name. */
	private final StringBuilder description;
	/** Error type. */
	public final EnumQCErrorLevel errorType;
	/** The method required to get this value. */
	public abstract Object get( ShortTermQCBenchmarks bm );

	/** Constructor for an int or enum, which do not have max or min values. */
	ShortTermQCParamData( final String nice_name, EnumQCErrorLevel errorLevel, String units )
	{
		description = new StringBuilder( nice_name );
		
		// Only warning and error add a suffix, giving for example "Maximum growth causing a
		// warning"; unknown leaves the plain name.
		switch ( errorLevel )
		{
			case warning:
				description.append( " causing a warning" );
				break;
				
			case error:
				description.append( " causing an error" );
				break;

			default:
				break;
		}

		this.errorType = errorLevel;
		this.units = units;
	}

	/** Constructor for a fractional value. */
	ShortTermQCParamData( final String nice_name, EnumQCErrorLevel errorLevel, String units, final double min, final double max )
	{
		// min_max is already allocated by its field initializer when this body runs, so only the
		// two slots are filled here.
		this( nice_name, errorLevel, units );
		min_max[ 0 ] = min;
		min_max[ 1 ] = max;
	}

	/** Returns a short description of the units. */
	public String getUnits()
	{
		if ( units != null )
			return units;

		return min_max[ 0 ] + " to " + min_max[ 1 ];
	}

	@Override
	public String getId()
	{
		return this.name();
	}

	@Override
	public String getDescription()
	{
		return description.toString();
	}

	/** Get the maximum or minimum ints. */
	public final int asInt( ShortTermQCBenchmarks bm )
	{
		// get boxes an int field as an Integer, so this cast only works for minhours, maxhourstol
		// and min_aadt; any other constant throws ClassCastException.
		return (Integer) get( bm );
	}

	/** Get the maximum or minimum fraction. */
	public final double asDouble( ShortTermQCBenchmarks bm )
	{
		// Only the fraction constants return a boxed Double; the int and enum constants throw
		// ClassCastException here.
		return (Double) get( bm );
	}

	/** Returns true if the value is within the allowed range. */
	public boolean validateRange( double d )
	{
		// Both bounds are inclusive, so max_chg_warn accepts anything from -1.0 to 1.0, including
		// both ends.
		return d >= min_max[ 0 ] && d <= min_max[ 1 ];
	}

	public String[][] getOptions()
	{
		// Only usefixedvals overrides this; null means the value is typed freely rather than
		// chosen from a list.
		return null;
	}
}
