/*
 * Bins tandem axle masses into 2-kip increments from 6 kips: masses below 8 kips fall in increment
 * 0, and e.g. 15 kips gives (15-6)/2 = 4.
 */
package org.selvovan.trafload;

public class Tandem_AxleGroupBlockData extends AxleGroupBlockData
{
	@Override
	public int getMassBound(int inc)
	{
		return (inc==0)?6:((inc*2)+6);
	}

	@Override
	public int getIncrement(double groupMassKips)
	{
		return (groupMassKips < 6)?0:(int)((groupMassKips-6)/2);
	}

	@Override
	public int getIncrementsInDarwinME()
	{
		return 39;
	}
}
