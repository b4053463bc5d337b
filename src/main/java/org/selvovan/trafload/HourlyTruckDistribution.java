/*
 * Keeps 24 hourly truck counts or weights. add accumulates counts, getFractions and level rescale
 * the hours to sum to 1 or to a chosen value, and reset sets every hour to 1 for a flat
 * distribution.
 */
package org.selvovan.trafload;

public class HourlyTruckDistribution 
{
	private double[] data = new double[24]; // hour on-traffic-stream count. Sum over hours in 1-day equals total truck count for the enclosing "bin object".

	public void reset()
	{
		for (int hour=0; hour <24; hour++)
		{
			setFactor(hour,1d);
		}
	}

	public double getFactor(int hour)
	{
		return data[hour];
	}

	public void setFactor(int hour,double value)
	{
		data[hour] = value;
	}

	public void add(int hour,int countTrucks)
	{
		data[hour] += countTrucks;
	}

	public double[] getFractions()
	{
		return getFractions(1.0);
	}

	/**
	 * E.g. counts of 1 and 3 in two hours with all others 0 and scale 1 give 0.25 and 0.75; an
	 * all-zero distribution returns all zeros.
	 */
	public double[] getFractions(double scale)
	{
		double[] result = new double[24];
		double total = getTotal();
		if (total>0d)
		{
			for (int hour=0; hour <24; hour++)
			{
				result[hour] = scale * getFactor(hour)/total;
			}
		}
		return result;
	}

	public double getTotal()
	{	
		double total = 0d;
		for (int hour=0; hour <24; hour++)
		{
			total += getFactor(hour);
		}
		return total;
	}

	/**
	 * Rescales in place so the hours sum to value; a zero total leaves the data unchanged.
	 */
	public void level(double value)
	{
		double total = getTotal();
		if (total>0d)
		{
			double scale = value/total;
			for (int hour=0; hour <24; hour++)
			{
				setFactor(hour, getFactor(hour)*scale);
			}
		}
	}

	/**
	 * Averages hour by hour instead of summing, so 10 and 20 give 15; in chained calls the latest
	 * input weighs half of the result.
	 */
	public void doAdd(HourlyTruckDistribution dist)
	{
		for (int h=0; h <data.length; h++)
		{
			data[h] = (data[h] + dist.data[h])/2d;
		}
	}

}
