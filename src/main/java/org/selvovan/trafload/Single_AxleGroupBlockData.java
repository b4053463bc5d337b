/*
 * Bins single axle masses into 1-kip increments from 3 kips: masses below 4 kips fall in increment
 * 0, and e.g. 10.6 kips gives 10-3 = 7.
 */
package org.selvovan.trafload;

public class Single_AxleGroupBlockData extends AxleGroupBlockData
{
	@Override
	public int getMassBound(int inc)
	{
		return (inc==0)?3:(inc+3);
	}

	@Override
	public int getIncrement(double groupMassKips)
	{
		return (groupMassKips < 3)?0:(int)groupMassKips-3;
	}

	@Override
	public int getIncrementsInDarwinME()
	{
		return 39;
	}
}
