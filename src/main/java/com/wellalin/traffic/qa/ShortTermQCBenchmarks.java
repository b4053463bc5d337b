package com.wellalin.traffic.qa;

import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.ixnovia.io.StringTool;

/**
 * The data used to control the QA checks.
 * <p>
 * Paired values hold the warning level first and the error level second.
 * 
 *
 */
public class ShortTermQCBenchmarks
{
	/** The minimum hours for a survey to complete */
	public int MIN_SURVEY_HOURS = 1; // 1 hour
	/** The minimum AADT */
	public int MIN_AADT = 5;

	// /////////////////////////////////////////////////////////////////////
	// DEFAULT WARNING AND ERROR LEVELS

	public final double[] MAX_LANE_SPLIT_ALL = new double[] { 0.1, 0.25 };
	public final double[] MAX_LANE_SPLIT_TRUCKS = new double[] { 0.1, 0.15 };
	public final double[] MAX_GROWTH_TRUCKS = new double[] { 0.1, 0.4 };
	public double MAX_TRUCK_FRACTION = 0.4; // max truck fraction
	public double[] MAX_ERROR_FRACTION = { 0.05, 0.1 };

	// /////////////////////////////////////////////////////////////////////
	// DEFAULT VALUES

	/**
	 * The maximum difference in months between samples (warning, error).
	 */
	public final int[] MAX_MONTH_DIFF = new int[] { 1, 3 };
	/**
	 * The number of hours that the sample period of the current and historic sample can differ by (i.e. tolerance).
	 */
	public int MAX_SURVEY_HOURS_TOLERANCE = 24;
	public final double MAX_GROWTH[] = new double[] { 0.1, 0.2 };

	public FixedValuesOrBandsOptions growthCheckUsesOption = FixedValuesOrBandsOptions.fixed;

	/**
	 * If the user has specified to use the distributed bands as a benchmark, this is where they are stored.
	 */
	public ShortTermGrowthWarningBandSet growthBands = null;

	/**
	 * The year that is expected for the short-term sample.
	 */
	public int expectedYear;

	/**
	 * The annual process rules, if any.
	 */
	public AnnualStationStatisticsYearHistory.AnnualProcessRules rules = null;

	/** The type of benchmark to use. */
	public enum FixedValuesOrBandsOptions
	{
		/** Check against the fixed values. */
		fixed,
		/** Check with the use of the IXNORO triage */
		ixnoro,
		/** Check with the use of the GARROTIX triage */
		garrotix;

		/** Safe name comparison, with more lenient tests */
		public static FixedValuesOrBandsOptions fromKey( final String spec )
		{
			if ( spec == null )
				return fixed;

			// Empty and single-character keys count as the default rather than reaching valueOf.
			if ( spec.length() <= 1 )
				return fixed;

			if ( spec.equalsIgnoreCase( "true" ) )
				return fixed;

			// "false" maps to garrotix, not to the opposite of "true"; keep this mapping in step with
			// any older saved settings.
			if ( spec.equalsIgnoreCase( "false" ) )
				return garrotix;

			// valueOf is case-sensitive, so "Ixnoro" throws, although "TRUE" and "FALSE" are
			// matched case-insensitively.
			return FixedValuesOrBandsOptions.valueOf( spec );
		}
	}

	/**
	 * Parses the field order written by toString and listed by ShortTermQCParamData; any string
	 * with fewer fields than that enum has values is ignored and no field changes. A malformed
	 * number throws part way, leaving the fields before it already updated.
	 */
	public void setFromCSV( String spec )
	{
		if ( spec == null )
			return;

		String[] data = StringTool.split( spec, ',' );

		if ( data.length < ShortTermQCParamData.values().length )
			return;

		int i = 0;

		// Whole-number fields go through parseDouble and a cast so "24.0" is accepted as 24; the
		// fraction is truncated, so "1.9" gives 1.
		MIN_SURVEY_HOURS = (int) Double.parseDouble( data[ i++ ] );
		MAX_SURVEY_HOURS_TOLERANCE = (int) Double.parseDouble( data[ i++ ] );
		// An unknown option name throws IllegalArgumentException from valueOf, after the two hour
		// fields have already been set.
		growthCheckUsesOption = FixedValuesOrBandsOptions.fromKey( data[ i++ ] );
		MIN_AADT = (int) Double.parseDouble( data[ i++ ] );

		// The arrays are final but their contents are not, so the parsed values are written into
		// the existing arrays.
		MAX_GROWTH[ 0 ] = Double.parseDouble( data[ i++ ] );
		MAX_GROWTH[ 1 ] = Double.parseDouble( data[ i++ ] );
		MAX_GROWTH_TRUCKS[ 0 ] = Double.parseDouble( data[ i++ ] );
		MAX_GROWTH_TRUCKS[ 1 ] = Double.parseDouble( data[ i++ ] );

		MAX_TRUCK_FRACTION = Double.parseDouble( data[ i++ ] );

		MAX_LANE_SPLIT_ALL[ 0 ] = Double.parseDouble( data[ i++ ] );
		MAX_LANE_SPLIT_ALL[ 1 ] = Double.parseDouble( data[ i++ ] );
		MAX_LANE_SPLIT_TRUCKS[ 0 ] = Double.parseDouble( data[ i++ ] );
		MAX_LANE_SPLIT_TRUCKS[ 1 ] = Double.parseDouble( data[ i++ ] );

		MAX_ERROR_FRACTION[ 0 ] = Double.parseDouble( data[ i++ ] );
		MAX_ERROR_FRACTION[ 1 ] = Double.parseDouble( data[ i++ ] );
	}

	/**
	 * Copies through the CSV round trip, so the copy gets only the fields written by toString;
	 * growthBands, expectedYear and rules are not copied.
	 */
	public void copyFrom( ShortTermQCBenchmarks qcData )
	{
		if ( qcData == null )
			return;

		this.setFromCSV( qcData.toString() );
	}

	/**
	 * The field order here must match setFromCSV and the ShortTermQCParamData declaration order,
	 * since all three are read by position.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		result.append( MIN_SURVEY_HOURS );
		result.append( ',' );
		result.append( MAX_SURVEY_HOURS_TOLERANCE );
		result.append( ',' );

		result.append( growthCheckUsesOption.name() );
		result.append( ',' );
		result.append( MIN_AADT );
		result.append( ',' );

		result.append( MAX_GROWTH[ 0 ] );
		result.append( ',' );
		// The last element is written as the error level; setFromCSV reads it back into index 1,
		// so both agree only while each array has two elements.
		result.append( MAX_GROWTH[ MAX_GROWTH.length - 1 ] );
		result.append( ',' );
		result.append( MAX_GROWTH_TRUCKS[ 0 ] );
		result.append( ',' );
		result.append( MAX_GROWTH_TRUCKS[ MAX_GROWTH_TRUCKS.length - 1 ] );
		result.append( ',' );

		result.append( MAX_TRUCK_FRACTION );
		result.append( ',' );

		result.append( MAX_LANE_SPLIT_ALL[ 0 ] );
		result.append( ',' );
		result.append( MAX_LANE_SPLIT_ALL[ MAX_LANE_SPLIT_ALL.length - 1 ] );
		result.append( ',' );
		result.append( MAX_LANE_SPLIT_TRUCKS[ 0 ] );
		result.append( ',' );
		result.append( MAX_LANE_SPLIT_TRUCKS[ MAX_LANE_SPLIT_TRUCKS.length - 1 ] );
		result.append( ',' );

		result.append( MAX_ERROR_FRACTION[ 0 ] );
		result.append( ',' );
		result.append( MAX_ERROR_FRACTION[ 1 ] );

		return result.toString();
	}

	/** Get a csv list representing the description names for each of the values */
	static public String getCSVDocs()
	{
		// Assumes the enum has at least one constant; an empty enum would make all[0] throw.
		final ShortTermQCParamData[] all = ShortTermQCParamData.values();

		StringBuilder result = new StringBuilder( all[ 0 ].name() );

		for ( int i = 1; i < all.length; i++ )
		{
			result.append( ',' );
			result.append( all[ i ].name() );
		}

		return result.toString();
	}
}
