/*
 * Per-month vehicle class fractions kept in a month-of-year class mix result object. add feeds raw
 * counts by month, day, hour and class, and getFactor and getFractions read fractions back.
 * monthlyTotals sums classes 4 to 13 per month, which Annualizer uses to find empty months.
 */
package org.selvovan.trafload;

import com.wellalin.traffic.report.util.ClassMixMonthResult;

/**
 * Monthly vehicle class fractions, backed by a ClassMixMonthOfYearResult.
 */
public class MonthlyAdjustmentFactors
{
	private final ClassMixMonthResult.ClassMixMonthOfYearResult data = new ClassMixMonthResult.ClassMixMonthOfYearResult();

	public MonthlyAdjustmentFactors()
	{
		super();
	}

	public void reset()
	{
		data.clear();
	}

	public double getFactor(int month, int vehClass)
	{
		return data.monthlyClass[month].getMonthFraction(vehClass);
	}

	public void setFactor(int month, int vehClass, double value)
	{
		data.setMonthFromFraction(month,vehClass,value); // The API insists on vehClass.
	}

	public void add(int month,int dayOfMonth, int hour, int vehClass, int value)
	{
		data.addCount(month,dayOfMonth,0,hour,vehClass,value);
	}

	/**
	 * A month with no fraction for any truck class totals exactly 0, the value Annualizer tests
	 * for.
	 */
	public double[] monthlyTotals()
	{
		double[] result = new double[12];
		for (int month = 0; month < 12; month++)
		{
			for (int vehclass =4; vehclass<14; vehclass++)
			{
				result[month] += getFactor(month,vehclass);
			}
		}
		return result;
	}

	public void level()
	{
		// TODO
	}

	/**
	 * @return [month][vehicleClassNumberMinus4].
	 */
	public double[][] getFractions()
	{
		double[][] result = new double[12][10];
		for (int month=0; month <12; month++)
		{
			for (int vehClass = 4; vehClass <14; vehClass++)
			{
				result[month][vehClass-4] = data.monthlyClass[month].getMonthFraction(vehClass);
			}
		}
		return result;	
	}

	public void doAdd(MonthlyAdjustmentFactors dist)
	{
		data.add(dist.data);
	}

	/**
	 * Returns the backing object itself, so changes made through it change these factors.
	 */
	public ClassMixMonthResult.ClassMixMonthOfYearResult _getData()
	{
		return data;
	}

}
