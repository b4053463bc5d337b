/*
 * Bins quad axle group masses into 3-kip increments from 12 kips: masses below 15 kips fall in
 * increment 0, and e.g. 20 kips gives (20-12)/3 = 2.
 */
package org.selvovan.trafload;

public class Quad_AxleGroupBlockData extends AxleGroupBlockData
{
	@Override
	public int getMassBound(int inc)
	{
		return (inc==0)?12:((inc*3)+12);
	}

	@Override
	public int getIncrement(double groupMassKips)
	{
		return (groupMassKips < 12)?0:(int)((groupMassKips-12)/3);
	}

	@Override
	public int getIncrementsInDarwinME()
	{
		return 31;
	}

}
