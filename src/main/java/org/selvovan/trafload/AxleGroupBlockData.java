/*
 * Abstract counter of axle-group observations binned by month, vehicle class and mass increment;
 * each subclass supplies the mapping from mass to increment. Truck classes 4 to 13 go into a
 * [12][10][39] array indexed by class minus 4, and all other classes go into one non-truck row per
 * month. The summary methods read only the truck array, while monthcount counts every add call.
 * getCumulativeData builds a new instance of the same subclass that holds running totals.
 */
package org.selvovan.trafload;

public abstract class AxleGroupBlockData 
{
	public static final int INCREMENTS = 39;

	/**
	 * One axle gives 0 (single), 3 axles give 2, and 4 or more axles all give 3 (quad); 0 axles
	 * gives -1.
	 */
	public static int convertGroupClass(int naxles)
	{
		if (naxles == 0) return -1;
		else if (naxles <= 4) return naxles-1; // 0-3 for Single to Quad
		else return 3;
	}

	abstract public int getMassBound(int inc);
	abstract public int getIncrement(double groupMassKips);
	abstract public int getIncrementsInDarwinME();

	private double[][][] monthlyTruckObservations = new double[12][10][INCREMENTS]; // [month][class][bin]
	private double[][] monthlyother = new double[12][INCREMENTS]; // for non-truck vehicles
	private int[] monthcount = new int[12];

	/**
	 * Converts tonnes to kips, bins the mass with the subclass's getIncrement, clamps any overflow
	 * into the last increment, and returns the bin's new count; e.g. a 10 t single axle is 22.05
	 * kips, which is increment 19.
	 */
	public final double add(double groupMassTonnes, int month, int vehclass)
	{
		// The month count is raised before the class check, so non-truck observations are included
		// in it.
		monthcount[month]++;
		int inc = getIncrement(convert2Kips(groupMassTonnes));
		if (inc > INCREMENTS -1)
		{
			inc = INCREMENTS -1;
		}
		

		if ((vehclass >= 4) && (vehclass <= 13))
		{
			monthlyTruckObservations[month][vehclass-4][inc] += 1d;
			return monthlyTruckObservations[month][vehclass-4][inc];
		}
		else
		{
			monthlyother[month][inc] += 1d;
			return monthlyother[month][inc];
		}
	}

	private double convert2Kips(double tonnes)
	{
			return tonnes * 2.205;
	}


	/**
	 * Writes only the truck array, so vehicleClass must be 4 to 13 or the index throws.
	 */
	public final void set(int month, int vehicleClass, int massIncrement, double numberOfObservations)
	{
		monthlyTruckObservations[month][vehicleClass-4][massIncrement]=numberOfObservations;
	}

	public void add(AxleGroupBlockData data)
	{
		for (int m=0; m<12; m++)
		{
			// The incoming month count already covers trucks and non-trucks alike.
			monthcount[m] += data.monthcount[m];
			for (int i=0; i<INCREMENTS; i++)
			{
				monthlyother[m][i]+= data.monthlyother[m][i];
				for (int c=0; c<10; c++)
				{
					monthlyTruckObservations[m][c][i] += data.monthlyTruckObservations[m][c][i];
				}
			}
		}
	}

	/**
	 * A class outside 4 to 13 puts the index out of range, and the month's non-truck row is
	 * returned instead; the stored row itself is returned, not a copy.
	 */
	public double[] get(int month, int vehicleClass)
	{
		try
		{
			return monthlyTruckObservations[month][vehicleClass-4];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return monthlyother[month];
		}
	}

	/**
	 * Any out-of-range month, class or increment yields 0 instead of an exception; non-truck
	 * counts are never returned here.
	 */
	public double get(int month, int vehicleClass, int massIncrement)
	{
		try
		{
			return monthlyTruckObservations[month][vehicleClass-4][massIncrement];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return 0d;
		}
	}

	/**
	 * Used by AxleLoadDistributionFactors.level to normalise one month and class spectrum.
	 */
	public double sumMonthClass(int month, int vehicleClass)
	{
		double result = 0d;
		for (int bin = 0; bin < INCREMENTS; bin++)
		{
			result += monthlyTruckObservations[month][vehicleClass-4][bin];
		}
		return result;
	}

	public final double[] sumClassForYear(int vehicleClass)
	{
		double[] result = new double[INCREMENTS];
		for (int bin = 0; bin < INCREMENTS; bin++)
		{
			for (int month = 0; month < 12; month++)
			{
				result[bin] += monthlyTruckObservations[month][vehicleClass-4][bin];
			}
		}
		return result;
	}

	/**
	 * Includes non-truck observations, unlike sum and the other truck-only totals.
	 */
	public int countInMonth(int month)
	{
		return monthcount[month];
	}


	public double sum()
	{
		double result = 0d;
		for (int m=0; m<12; m++)
		{
			for (int c=0; c<10; c++)
			{
				for (int increment = 0; increment < INCREMENTS; increment++)
				{
					result += monthlyTruckObservations[m][c][increment];
				}
			}
		}
		return result;
	}

	/**
	 * Yearly total for one increment over all months and truck classes; Annualizer uses it as its
	 * fill value.
	 */
	public double get(int increment)
	{
		double result = 0d;
		for (int m=0; m<12; m++)
		{
			for (int c=0; c<10; c++)
			{
				result += monthlyTruckObservations[m][c][increment];
			}
		}
		return result;
	}

	/**
	 * @return An AxleGroupBlockData object in which the count in the ith element equals the sum of the 0..i elements in the incoming object.
	 */
	public final AxleGroupBlockData getCumulativeData() throws Exception
	{
		// The copy is created by reflection, which needs a public no-argument constructor; only
		// truck classes are accumulated, e.g. bins 2, 0, 5 become 2, 2, 7.
		String myname = getClass().getName();
        AxleGroupBlockData result = (AxleGroupBlockData) Class.forName(myname).newInstance();
		for (int month=0; month<12; month++)
		{
			for (int vehclass = 4; vehclass<14; vehclass++)
			{
				double total = 0d;
				double d[] = get(month,vehclass);
				for (int bin =0; bin <INCREMENTS; bin++)
				{
					total += d[bin];
					result.set(month,vehclass,bin,total);
				}
			}
		}

		return result;
	}

}
