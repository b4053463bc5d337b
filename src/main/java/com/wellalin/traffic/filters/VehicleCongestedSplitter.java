/*
 * Splits or shrinks vehicles whose axle layout suggests several vehicles were recorded as one.
 * doFilter first tries shrink, which regroups a clone of a 7 to 9 axle vehicle with 5.0, 3.5 and
 * 3.0 classifiers and, on the first grouping that matches canShrink, rewrites the spacings inside
 * each group. Otherwise, for vehicles chosen by select, it tries three cuts in turn: long spacings
 * (longAxlesSpacings), known group patterns (vehPatterns), then recursive cuts at the widest gaps
 * (makeStream). Pieces go through forward, which runs doFilter on each piece again. splitVehicle
 * turns the input vehicle into the middle piece in place, and reconcatenateIfUnicycle puts
 * single-axle pieces back onto it.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.AxleGroupClassifier.SimpleGroupClassifier;
import com.wellalin.traffic.common.DynamicLengthVehicleGrouper;
import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Inline congestion analyser: splits concatenated vehicles into their parts, or shrinks
 * the axle spacings of vehicles that match a known grouping.
 */
public class VehicleCongestedSplitter extends VehicleSplitter
{
	/**
	 * Its toString text is the group pattern searched for each vehPatterns entry.
	 */
	private DynamicLengthVehicleGrouper vtg = new DynamicLengthVehicleGrouper();

	/**
	 * Raised by one each time shrink(Vehicle, SimpleGroupClassifier) rewrites a vehicle.
	 */
	private int vehicles_shrunk = 0;
	
	public int getVehiclesShrunk( )
	{
		return vehicles_shrunk;
	}

	/**
	 * Each 'o' is one axle, as counted by numAxles. Entries are tried in order and the first hit
	 * wins, so "o-oo-ooo-ooo" must come before "o-oo-ooo", which it contains.
	 */
	private String vehPatterns[] = { 
		"o-o-oo-oo-", // quad-type double
		"o-oo-ooo-ooo",  // quint-quint
		"o-oo-ooo-oo-",  // quint-quad
		"o-oo-ooo",   // quint
		"o-oo-oo",    // quad
		"o-oo-o-oo",  // tri1-quad
		"o-o-oo",  // mono-quad
	};	

	/**
	 * Returns true when the caller should pass veh on itself. It returns false when veh was null,
	 * when veh was already forwarded inside a split array, or when an error was forwarded instead.
	 */
	public boolean doFilter( Vehicle veh ) throws Exception
	{
		if( veh == null ) return false;
		
		// shrink reads getGroup, so groups must exist first.
		if( veh.numberOfGroups() == 0 )
			veh.reclassifyGroups();

		if( shrink( veh ) )
		{
			// this vehicle was shrunk... don't split!
			veh.setConcatenationStatus( 2 );
			return true;
		}
		
		veh.reclassifyGroups(); // since shrink may have altered it...
		
		try
		{ 
			if( select( veh ) )
			{
				// An empty array means no inner spacing is too long; otherwise the array already
				// holds veh at index 0, so it is forwarded there and false is returned.
				Vehicle[] split = longAxlesSpacings( veh );

				if( split.length > 0 )
				{
					forward( split );
					return false;
				}

				// pick out simple vehicle types by their group pattern
				vtg.setVehicle( veh );
				String pattern = vtg.toString();

				for( int i = 0; i < vehPatterns.length; i++ )
				{
					String         knownPattern = vehPatterns[i];
					// The axles before the match give the start and the match itself gives the
					// count, e.g. a prefix "o-" and the match "o-oo-ooo" give splitVehicle(veh, 1,
					// 6).
					int	           index        = pattern.indexOf( knownPattern );

					if( index != -1 )
					{
						// Found a known pattern... but what precedes it?
						split = splitVehicle( veh, numAxles( pattern.substring( 0, index ), "o" ), numAxles( knownPattern, "o" ) );
						
						try { 
							
							// we may have split a prefix unicycle away from the vehicle.
							// detect, correct using exception and try again
							split = reconcatenateIfUnicycle( split, veh );

							forward( split );
							
							// the remaining vehicle may still contain concatenations
							shrink( veh );
							
							return true;
							
						} catch( DoubleUnicycleException e ) {
							// keep going -- try the others...
						}
					}
				}
	
				// Could not find a known pattern...
				
				forward( makeStream( veh ) );
			}
			else
				return true;

		} catch( Throwable e ) {
			// Failures from nested doFilter calls also land here and are forwarded as the
			// throwable.
			forward( e );
		}

		return false;
	}

	/**
	 * Null pieces drop out through doFilter's null check; a piece is passed on only when its own
	 * doFilter returns true.
	 */
	private void forward( Vehicle[] vehs ) 
		throws Exception
	{ 
		for( int i = 0; i < vehs.length; i++ )
		{
			if( doFilter( vehs[i] ) )
				forward( vehs[i] );
		}
	}

	
	/**
	 * Cuts at each inner spacing above MAX_AXLESPACING, working from the rear. Rear pieces fill
	 * result from the last slot down, and the shortened original goes in slot 0. An empty array
	 * means no cut was made.
	 */
	private Vehicle[] longAxlesSpacings( Vehicle original )
	{
		if( original.wheelBase( ) <= MAX_AXLESPACING ) { return new Vehicle[] { }; }

		int spacingsGreaterThanMax = 0;

		// The first axle's and the last axle's spacings are not counted.
		for( int i = 1; i < original.numberOfAxles( ) - 1; i++ )
		{
			if( original.getAxle( i ).getSpacing( ) > MAX_AXLESPACING ) { spacingsGreaterThanMax += 1; }
		}

		if( spacingsGreaterThanMax == 0 ) { return new Vehicle[] { }; }

		Vehicle[] result = new Vehicle[spacingsGreaterThanMax + 1];
		
		int axle = original.numberOfAxles() -2;
		
		for( int i = 0; i < spacingsGreaterThanMax; ++i )
		{
			// Steps back from the rear to the next spacing of at least MAX_AXLESPACING.
			while( original.getAxle( axle ).getSpacing( ) < MAX_AXLESPACING ) { axle -= 1; }

			// in some cases, we might split away a unicycle as a "right" vehicle
			// if after the spliting we have a double-unicycle, give up on splitting
			// otherwise put the unicycle back and forward the rest on
			
			try { 
				// With a null left piece, only a single-axle rear piece can be put back. The call
				// then returns one element and this slot stays null, which later filtering skips.
				Vehicle[] myVehs = reconcatenateIfUnicycle( new Vehicle[] { null, splitVehicle( original, axle ) }, original );
				if( myVehs.length == 2 )
					result[spacingsGreaterThanMax - i] = myVehs[1];
				
			}catch( DoubleUnicycleException ex ) { 
				return new Vehicle[] { }; 
			}
			
			// Moves past the spacing just cut so the next search starts further forward.
			axle-=1;
		}

		result[0] = original;

		return result;
	}

	/**
	 * leftRight holds {front, rear}. Each single-axle piece is re-added to vehicle at the matching
	 * end, and vehicles_split drops by one for each piece re-added.
	 */
	private Vehicle[] reconcatenateIfUnicycle( Vehicle[] leftRight, Vehicle vehicle )
		throws DoubleUnicycleException
	{
		if( leftRight[0] != null && leftRight[0].numberOfAxles() == 1 && leftRight[1] != null && leftRight[1].numberOfAxles() == 1 )
		{ 
			// put them back
			vehicle.addAxleAt( leftRight[0].getAxle( 0 ), 0 );
			vehicle.addAxle( leftRight[1].getAxle( 0 ) );
			
			vehicles_split-=2;
			
			throw new DoubleUnicycleException();
		}

		if( leftRight[0] != null && leftRight[0].numberOfAxles() == 1 )
		{
			vehicle.addAxleAt( leftRight[0].getAxle( 0 ), 0 );
			
			vehicles_split -= 1;
			// The other piece may itself be null.
			return new Vehicle[] { leftRight[1] }; 
		}

		if( leftRight[1] != null && leftRight[1].numberOfAxles() == 1 )
		{
			vehicle.addAxle( leftRight[1].getAxle( 0 ) );
			
			vehicles_split -= 1;
			return new Vehicle[] { leftRight[0] }; 
		}
		
		// otherwise;
		return leftRight;
	}

	/**
	 * True when a classifier was found and veh's spacings were rewritten.
	 */
	private boolean shrink( Vehicle veh ) 
			throws Exception
	{
		SimpleGroupClassifier agc = shrinkLength( veh );

		if( agc != null )
		{
			shrink( veh, agc );
			return true;
		}

		return false;
	}

	/**
	 * axleId is the index of each group's first axle. In 2- and 3-axle groups, the following axles
	 * get spacing agc.getMaxLength(). For groups of 1, 2 and 3 axles, axle 2 is set, then axles 4
	 * and 5. Single-axle groups and groups of four or more are left alone.
	 */
	private void shrink( Vehicle veh, SimpleGroupClassifier agc )
	{
		agc.reGroup( veh );

		int axleId = 0;

		for( int g = 0; g < veh.numberOfGroups(); g++ )
		{
			if( veh.getGroup( g ).numberOfAxles() == 2 )
				veh.getAxle( axleId + 1 ).setSpacing( agc.getMaxLength() );
			else
			if( veh.getGroup( g ).numberOfAxles() == 3 )
			{
				veh.getAxle( axleId + 1 ).setSpacing( agc.getMaxLength() );
				veh.getAxle( axleId + 2 ).setSpacing( agc.getMaxLength() );
			}

			axleId += veh.getGroup( g ).numberOfAxles();
		}
	
		vehicles_shrunk += 1;
		
		veh.declassify();
	}

	/**
	 * Tried from widest to narrowest by shrinkLength.
	 */
	private SimpleGroupClassifier agc_5 = AxleGroupClassifier.newSimpleGroupClassifier( 5.0 );
	private SimpleGroupClassifier agc_3_5 = AxleGroupClassifier.newSimpleGroupClassifier( 3.5 );
	private SimpleGroupClassifier agc_3 = AxleGroupClassifier.newSimpleGroupClassifier( 3.0 );

	/**
	 * Returns null outside 7 to 9 axles, or when the current grouping already matches. Otherwise
	 * one clone is regrouped in turn by each classifier, and the first that yields a matching
	 * grouping is returned; vehicle itself is not changed here.
	 */
	private SimpleGroupClassifier shrinkLength( Vehicle vehicle )
		throws Exception
	{
		if( vehicle.numberOfAxles() < 7 ) { return null; }
		if( vehicle.numberOfAxles() > 9 ) { return null; }

		if( canShrink( vehicle ) )
			return null;

		Vehicle temp = vehicle.getClone( );

		agc_5.reGroup( temp );

		if( canShrink( temp ) ) { return agc_5; }

		agc_3_5.reGroup( temp );

		if( canShrink( temp ) ) { return agc_3_5; }

		agc_3.reGroup( temp );

		if( canShrink( temp ) ) { return agc_3; }

		return null;
	}

	/**
	 * Matches leading group sizes 1,2,1,2,1,1 or 1,2,1,2,2; 1,2,2 then 2, 3 or 1,1; 1,2,3 then 1,
	 * 2 or 3; 2,2,3; and 2,3 then 2 or 3. Groups after these are ignored, and an exception from
	 * reading a group gives false.
	 */
	private boolean canShrink( Vehicle vehicle )
	{
		try
		{
			if( vehicle.getGroup( 0 ).numberOfAxles() == 1 )
			{
				if( vehicle.getGroup( 1 ).numberOfAxles() == 2 )
				{
					if( vehicle.getGroup( 2 ).numberOfAxles() == 1 && vehicle.getGroup( 3 ).numberOfAxles() == 2 )
					{
						if( vehicle.getGroup( 4 ).numberOfAxles() == 1 && vehicle.getGroup( 5 ).numberOfAxles() == 1 )
							return true;

						if( vehicle.getGroup( 4 ).numberOfAxles() == 2 )
							return true;
					}

					if( vehicle.getGroup( 2 ).numberOfAxles() == 2 )
					{
						if( vehicle.getGroup( 3 ).numberOfAxles( ) == 2 || vehicle.getGroup( 3 ).numberOfAxles( ) == 3 )
							return true;

						if( vehicle.getGroup( 3 ).numberOfAxles() == 1 && vehicle.getGroup( 4 ).numberOfAxles() == 1 )
							return true;
						
						return false;
					}

					if( vehicle.getGroup( 2 ).numberOfAxles() == 3 )
					{
						if( vehicle.getGroup( 3 ).numberOfAxles( ) == 3 || vehicle.getGroup( 3 ).numberOfAxles( ) == 2 || vehicle.getGroup( 3 ).numberOfAxles() == 1 )
							return true;
					}
				}

				return false;
			}

			if( vehicle.getGroup( 0 ).numberOfAxles() == 2 )
			{
				if( vehicle.getGroup( 1 ).numberOfAxles( ) == 2 && vehicle.getGroup( 2 ).numberOfAxles( ) == 3 )
					return true;

				if( vehicle.getGroup( 1 ).numberOfAxles( ) == 3 && ( vehicle.getGroup( 2 ).numberOfAxles( ) == 3 || vehicle.getGroup( 2 ).numberOfAxles( ) == 2 ) )
					return true;
			}

			return false;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * Picks vehicles with 10 or more axles; 7 or more axles with at most one axle beyond one per
	 * group (8 axles in 7 groups: 8 - 7 = 1 < 2); or 4 or more axles all in single-axle groups.
	 */
	private boolean select( Vehicle veh )
	{
		if( veh.numberOfAxles( ) >= 10 ) { return true; }

		if( veh.numberOfAxles( ) >= 7 && ( veh.numberOfAxles( ) - veh.numberOfGroups( ) ) < 2 ) { return true; }

		if( veh.numberOfAxles( ) >= 4 && veh.numberOfAxles( ) == veh.numberOfGroups( ) ) { return true; }

		return false;
	}
	
	/**
	 * Pairs an axle with its index so split candidates can be sorted yet still located.
	 */
	class AxleSpace
	{
		int     s = 0;
		Axle       a;

		public AxleSpace( Axle axle, int spot )
		{
			a = axle;
			s = spot;
		}
	}

	private class AxleSpaceComparator implements Comparator<AxleSpace>
    {
		public int compare( AxleSpace o1, AxleSpace o2 )
		{
			// Orders the longest spacing first.
			return o1.a.getSpacing() > o2.a.getSpacing() ? -1 : 1;
		}
	}

	/**
	 * Returns the pieces front to rear, with original as the first element.
	 */
	private Vehicle[] makeStream( Vehicle original )
	{
		// Breaks the vehicle at its longest spacings (above 2.1 m), recursively

		ArrayList<AxleSpace> axleSplitPoints = new ArrayList<AxleSpace>();

		// Axle i is a candidate only when both its spacing and the next axle's spacing exceed 2.1;
		// i starts at 2 and stops before the last axle.
		for( int i = 2; i < original.numberOfAxles() - 1; i++ )
		{
			// not the first unicycle, if there (prev axle)...
			// not the rear, unless ... (next axle)
			if( original.getAxle( i ).getSpacing() > 2.1 && original.getAxle( i + 1 ).getSpacing() > 2.1 )
				axleSplitPoints.add( new AxleSpace( original.getAxle( i ), i ) );
		}

		if( axleSplitPoints.size() == 0 )
		{
			if( select( original ) )
			{
				// Split off the rear two axles at a time into separate vehicles,
				// keeping the original (front) at the start of the result
				Vehicle[] result = new Vehicle[original.numberOfAxles() / 2];

				int i = 2;

				while( original.numberOfAxles() > 3 )
				{
					result[i / 2] = splitVehicle( original, original.numberOfAxles() - 2 );
					i = i + 2;
				}

				result[0] = original;

				return result;
			}
			else
				return new Vehicle[]{ original};
		}

		Collections.sort( axleSplitPoints, new AxleSpaceComparator() );

		int point = axleSplitPoints.get( 0 ).s;

		Vehicle left = original;
		// left is original itself, so it becomes the front piece once the rear is cut away.
		Vehicle right = splitVehicle( left, point );

		Vehicle[] leftStream = makeStream( left );
		Vehicle[] rightStream = makeStream( right );

		// Left results come first, so front-to-rear order survives the recursion.
		Vehicle[] result = new Vehicle[leftStream.length + rightStream.length];

		for( int j = 0; j < leftStream.length; j++ )
			result[j] = leftStream[j];

		for( int j = 0; j < rightStream.length; j++ )
			result[j + leftStream.length] = rightStream[j];

		return result;
	}
	
	/**
	 * Thrown when a split would leave single axles on both sides, so the caller drops that split.
	 */
	public class DoubleUnicycleException extends Exception
	{ 
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Counts the 'o' characters. With delimiters returned, "o-oo-" gives 5 tokens and without them
	 * 2, so 5 - 2 = 3 axles.
	 */
	private int numAxles( String pattern, String AXLE_PATTERN )
	{
		StringTokenizer tok1 = new StringTokenizer( pattern, "o", true );
		StringTokenizer tok2 = new StringTokenizer( pattern, "o" );

		return tok1.countTokens() - tok2.countTokens();
	}

	/**
	 * Axles [0, start) go to a new left vehicle and axles from start+count onward to a new right
	 * vehicle, while concat keeps the count axles between them. A count of zero, or one covering
	 * every axle, returns {null, null} with concat unchanged.
	 */
	private Vehicle[] splitVehicle( Vehicle concat, int start, int count )
	{
		if( count == 0 ) return new Vehicle[]{ null, null };
		if( count >= concat.numberOfAxles() ) return new Vehicle[]{ null, null };

		// Clamps so the middle ends at the last axle: 10 axles, start 7, count 5 gives count 3.
		if( count + start > concat.numberOfAxles() ) count -= count + start - concat.numberOfAxles();

		Vehicle left = new Vehicle( start );

		left.setConcatenationStatus( 1 );
		left.setLocId( concat.getLocId() );
		left.setSpeed( concat.getSpeed() );
		left.setTime( concat.getTime() );

		for( int i = 0; i < start; i++ )
		{
			left.getAxle( i ).setMass( concat.getAxle( i ).getMass() );
			left.getAxle( i ).setSpacing( concat.getAxle( i ).getSpacing() );
		}

		Vehicle right = new Vehicle( concat.numberOfAxles() - count - start );

		right.setConcatenationStatus( 1 );
		right.setLocId( concat.getLocId() );
		right.setSpeed( concat.getSpeed() );
		right.setTime( concat.getTime() );

		// Offset / (km/h / 3600) is milliseconds when the offset is in metres: 18 m at 36 km/h
		// gives 18 / 0.01 = 1800 ms.
		double msecgapRight = concat.getAxleOffset( start + count ) / ( concat.getSpeed( ) / 3600.0 );

		right.setTime( concat.getTime( ) + ( long ) msecgapRight );

		for( int i = start + count; i < concat.numberOfAxles(); i++ )
		{
			right.getAxle( i - ( start + count ) ).setMass( concat.getAxle( i ).getMass() );
			right.getAxle( i - ( start + count ) ).setSpacing( concat.getAxle( i ).getSpacing() );
		}

		double msecgap = concat.getAxleOffset( start ) / ( concat.getSpeed( ) / 3600.0 );

		concat.setTime( concat.getTime() + ( long ) msecgap );
		
		// The middle is trimmed only after left and right are copied, since both copy from
		// concat's original indices.
		for( int i = 0; i < start; i++ )
			concat.deleteAxle( 0 );

		while( count < concat.numberOfAxles() )
			concat.deleteAxle( concat.numberOfAxles() - 1 );

		left.reclassifyGroups();
		concat.reclassifyGroups();
		right.reclassifyGroups();
		concat.declassify();

		vehicles_split += 1;
		
		// An empty piece is returned as null, which forward and reconcatenateIfUnicycle treat as
		// absent.
		if( left.numberOfAxles() == 0 )	return new Vehicle [] { null, right };
		
		if( right.numberOfAxles() == 0 ) return new Vehicle [] { left, null };
		
		return new Vehicle[] { left, right };
	}
	
}
