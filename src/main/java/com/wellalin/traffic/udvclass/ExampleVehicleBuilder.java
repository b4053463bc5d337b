/*
 * Builds sample Vehicle objects that fit a UDV class rule. create(rule, max) picks axle and group
 * counts from the rule type, create(axles, groups) maps those counts to a per-group axle count
 * array through fixed tables, and create(int[]) turns that array into a Vehicle by setting axle
 * spacings. Shapes the tables or the group-size limit cannot represent come back as Vehicle(0).
 */
package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

public class ExampleVehicleBuilder 
{
	private static double LONG = 5.0d;  //  5 metres long axles
	private static double SHORT = 1.6d;  //  1.6 metres short axles

	public ExampleVehicleBuilder()
	{
	}
	
	/**
	 * Only the by-axle and by-group branches honour max; the other rule types add one vehicle, and
	 * a rule type not listed here (such as a script rule) yields an empty list.
	 */
	public VehicleList create( UDVClassRule rule, int max )
	{
		int count = 0;
		VehicleList result = new VehicleList();
		if ( rule instanceof UDVClassRule_ByAxle )
		{
			UDVClassRule_ByAxle r = (UDVClassRule_ByAxle)rule;
			// Tries every group count from the minimum up to one group per axle. Example: 4 axles,
			// minGroups 2, max 10 gives groups 2, 3 and 4, so three vehicles; a max of 0 or less
			// never stops early, because count is at least 1 when tested.
			for ( int i = r.getMinGroups(); i < r.getNumAxles()+1; i++ )
			{
				result.add( create( r.getNumAxles(), i ) );
				count++;
				if ( count==max )
				{
					return result;
				}
			}
			return result;
		}
		if ( rule instanceof UDVClassRule_ByAxleAndGroup )
		{
			UDVClassRule_ByAxleAndGroup r = (UDVClassRule_ByAxleAndGroup)rule;
			result.add( create( r.getNumAxles(), r.getNumGroups() ) );
		}
		else if ( rule instanceof UDVClassRule_ByAxleAndGroupMin )
		{
			UDVClassRule_ByAxleAndGroupMin r = (UDVClassRule_ByAxleAndGroupMin)rule;
			result.add( create( r.getMinAxles(), r.getMinGroups() ) );
		}
		else if ( rule instanceof UDVClassRule_ByGroup )
		{
			UDVClassRule_ByGroup r = (UDVClassRule_ByGroup)rule;
			// Produces exactly max vehicles with axle counts minAxles through minAxles+max-1; a
			// max of 0 or less leaves the list empty.
			for ( int i = r.getMinAxles(); i < r.getMinAxles() + max; i++ )
			{
				result.add( create( i, r.getNumGroups() ) );
			}
		}
		else if ( rule instanceof UDVClassRule_ByGroupPattern )
		{
			UDVClassRule_ByGroupPattern r = (UDVClassRule_ByGroupPattern)rule;
			result.add( create( r.getPattern() ) );
		}
		return result;
	}
	
	/**
	 * Zero groups is treated as one group. More groups than axles returns Vehicle(numAxles) with
	 * no spacings set here, and more than five groups returns Vehicle(0). Example: 6 axles in 3
	 * groups takes the under-8 branch and gives {1, 2, 3}.
	 */
	public Vehicle create( int numAxles, int numGroups )
	{
		if ( numGroups == 0 )
		{
			numGroups = 1;
		}
		if ( numGroups > numAxles )
		{
			return new Vehicle( numAxles );
		}
		int [] axlegroups = new int[ numGroups ];
		switch ( numGroups )
		{
			case 1:
				axlegroups[0] = numAxles; break;
			case 2:
				if ( numAxles > 3 )
				{
					axlegroups[0] = 2;
					axlegroups[1] = numAxles-2;
				}
				else
				{
					axlegroups[0] = 1;
					axlegroups[1] = numAxles-1;
				}
				break;
			case 3:
				// Reaching here means numAxles is at least 3, because the earlier check rejects
				// more groups than axles; so numAxles-2 is at least 1.
				if ( numAxles < 5 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 1;
					axlegroups[2] = numAxles-2;
				}
				else
				{
					if ( numAxles < 8 )
					{
						axlegroups[0] = 1;
						axlegroups[1] = 2;
						axlegroups[2] = numAxles-3;
					}
					else
					{
						axlegroups[0] = 2;
						axlegroups[1] = 2;
						axlegroups[2] = numAxles-4;
					}
				}
				break;
			// The earlier groups-versus-axles check guarantees numAxles is at least 4, so one of
			// the four ifs always fills the array.
			case 4:
				if ( numAxles == 4 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 1;
					axlegroups[2] = 1;
					axlegroups[3] = 1;
				}
				if ( numAxles == 5 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 1;
					axlegroups[3] = 1;
				}
				if ( numAxles == 6 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 1;
					axlegroups[3] = 2;
				}
				if ( numAxles > 6 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 2;
					axlegroups[3] = numAxles-5;
				}
				break;
			case 5:
				if ( numAxles == 5 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 1;
					axlegroups[2] = 1;
					axlegroups[3] = 1;
					axlegroups[4] = 1;
				}
				if ( numAxles == 6 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 1;
					axlegroups[3] = 1;
					axlegroups[4] = 1;
				}
				if ( numAxles == 7 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 1;
					axlegroups[3] = 2;
					axlegroups[4] = 1;
				}
				if ( numAxles == 8 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 1;
					axlegroups[3] = 2;
					axlegroups[4] = 2;
				}
				if ( numAxles == 9 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 2;
					axlegroups[3] = 2;
					axlegroups[4] = 2;
				}
				if ( numAxles == 10 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 3;
					axlegroups[3] = 2;
					axlegroups[4] = 2;
				}
				if ( numAxles == 11 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 3;
					axlegroups[3] = 2;
					axlegroups[4] = 3;
				}
				if ( numAxles == 12 )
				{
					axlegroups[0] = 1;
					axlegroups[1] = 2;
					axlegroups[2] = 3;
					axlegroups[3] = 3;
					axlegroups[4] = 3;
				}
				// Example: 13 axles gives {2, 2, 3, 3, 3}, while 15 gives a last group of 5, which
				// create(int[]) then rejects.
				if ( numAxles > 12 )
				{
					axlegroups[0] = 2;
					axlegroups[1] = 2;
					axlegroups[2] = 3;
					axlegroups[3] = 3;
					axlegroups[4] = numAxles-10;
				}
				break;
			default:
				return new Vehicle( 0 );
		}
		return create( axlegroups );
	}
	
	/**
	 * The array is summed to size the Vehicle. The first axle of each group gets LONG spacing and
	 * the other axles get SHORT. Any group above 4 axles then discards the result, e.g. 9 axles in
	 * 3 groups, {2, 2, 5}, returns Vehicle(0).
	 */
	public Vehicle create( int [] axlegroups )
	{
		int numaxles = 0;
		int i;
		for ( i = 0; i < axlegroups.length; i++ )
		{
			numaxles += axlegroups[i];
		}
		Vehicle result = new Vehicle( numaxles );
		numaxles = 0;
		for ( int group = 0; group < axlegroups.length; group++ )
		{
			for ( int axle = 0; axle < axlegroups[group]; axle++ )
			{
				if ( axle == 0 )
				{
					result.getAxle( numaxles ).setSpacing( LONG );
				}
				else
				{
					result.getAxle( numaxles ).setSpacing( SHORT );
				}
				numaxles++;
			}
		}
		for ( i = 0; i < axlegroups.length; i++ )
		{
			if ( axlegroups[i] > 4 )
			{
				// a group of more than 4 axles is not treated as a sensible vehicle
				return new Vehicle( 0 );
			}
		}
		// Set after the loop so that the first axle, which has nothing ahead of it, ends with zero
		// spacing.
		result.getAxle( 0 ).setSpacing( 0.0d );
		if ( axlegroups.length > 2 )
		{
			// Example with {1, 2, 3}: the third group starts at axle index 3, so its spacing
			// becomes 5.0 + 3.2 = 8.2 metres.
			extendGroup( result, axlegroups, 3, 2 * SHORT );
		}
		if ( axlegroups.length > 4 )
		{
			extendGroup( result, axlegroups, 5, 2 * SHORT );
		}
		return result;
	}
	
	/**
	 * group is 1-based: the counts of the first group-1 entries are summed to find that group's
	 * first axle, and amount is added to that axle's spacing. Callers check the array length
	 * before calling, so the index stays in range.
	 */
	private void extendGroup( Vehicle veh, int [] axlegroups, int group, double amount )
	{
		int numaxles = 0;
		for ( int g = 0; g < group-1; g++ )
		{
			numaxles = numaxles + axlegroups[g]; 
		}
		veh.getAxle( numaxles ).setSpacing( veh.getAxle( numaxles ).getSpacing() + amount );
	}
}
