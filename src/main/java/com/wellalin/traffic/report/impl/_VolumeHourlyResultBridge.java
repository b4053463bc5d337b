package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.ixnovia.math.Histogram;

/**
 * a result bridge which collects up data that will be used for a calculation 
 * of daily volume
 */
class _VolumeHourlyResultBridge extends VehicleFilter
{
	/**
	 * One histogram per location, in the same order as the locIds given to the constructor.
	 */
	private HistogramReportResult[] 	resultByLocId;
	private int 						timeinc, vehClass=-1;
	private int[][] 					numberOfHoursByLane;
	/**
	 * Holds the last locId looked up and its index, so runs of tallies from one location skip the
	 * linear search.
	 */
	private int[] 						lastLocIdIndexLookup= new int[2];
	private int[] 						LocIdIndexLookup;

	public _VolumeHourlyResultBridge(int timeinc, int vehClass, int[] locIds)
	{
		LocIdIndexLookup	= new int[locIds.length];
		resultByLocId		= new HistogramReportResult[locIds.length];
		
		for (int i=0 ; i < locIds.length; i++)
		{
			// timeinc bins of 24/timeinc hours starting at hour 0, e.g. timeinc 24 gives 24
			// one-hour bins and timeinc 5 gives bins of 4.8 hours.
			resultByLocId[i]	= new HistogramReportResult(new Histogram(0.0, timeinc, 24.0 / timeinc));
			LocIdIndexLookup[i]	= locIds[i];
		}

		this.vehClass 	= vehClass;
		this.timeinc 	= timeinc;

		// Counts how many tallies fell in each hour of the day per location, used as the divisor
		// when averaging.
		numberOfHoursByLane = new int[locIds.length][24];
	}

	@Override
	protected boolean doFilter (WimnetTally tally) throws Exception 
	{
		// An unknown locId maps to index 0, so its tally is counted against the first location.
		int index 	= getIndex(tally.getLocId());
		int inc		= 0;

		/**
		 * increase total by specified vehicle class otherwise
		 * use the vehicle total over the vehicle classes
		 */
		if (vehClass > -1) inc = tally.getVehClassCount(vehClass+1);
		else inc = tally.getVehCount();

		/**
		 * increase the total... in associated variables
		 */
		numberOfHoursByLane[index][tally.getHour()]++;
		resultByLocId[index].getHistogram().add(tally.getHour(), inc);

		// Returning false means the tally is only collected here.
		return false;
	}

	private int getIndex(int locId)
	{
		// The cache starts as locId 0 at index 0, so a locId of 0 returns index 0 without
		// searching.
		if (lastLocIdIndexLookup[0] == locId)			return lastLocIdIndexLookup[1];
		for (int i=0; i<LocIdIndexLookup.length; i++)
		{
			if (LocIdIndexLookup[i] == locId)
			{
				lastLocIdIndexLookup[0] = locId;
				lastLocIdIndexLookup[1] = i;
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * method for getting the total number of hours represented in any total
	 * hour calculation.... in other word if there was 2 lanes, the total
	 * volume numbers will include data from both lanes 
	 */
	private int getMaxHours(int hour)
	{
		int result = 0;
		
		for (int i=0; i < resultByLocId.length;i++)
		{
			// Takes the largest count over locations, not the sum, so two lanes with 10 hours each
			// give 10.
			if (numberOfHoursByLane[i][hour] > result) result = numberOfHoursByLane[i][hour];
		}
		
		return result;
	}
	
	/**
	 * gets the total volume for each hour over all lanes
	 */
	private int getTotalVolume(int hour)
	{
		int result = 0;
		
		for (int i=0; i < resultByLocId.length;i++)
		{
			result += resultByLocId[i].getHistogram().getCategoryAt(hour).getNumber();
		}
		
		return result;
	}

	public HistogramListReportResult toByLaneResult()
	{
		HistogramListReportResult result = new HistogramListReportResult();
		
		return result;
	}
	
	public HistogramReportResult toTotalResult(long from, long to)
	{
		// Floating-point division: timeinc 5 gives 4.8.
		double hoursPerReportBin 	= 24.0  / timeinc;
		// Arrays are sized by timeinc, so reportBin must stay below timeinc for every hour.
		double[] volumes 			= new double[timeinc];
		double[] hours 				= new double[timeinc];
		
		/**
		 * calculate hour totals by report bin 
		 */
		for (int hour=0; hour < 24; hour++)
		{
			int reportBin 	= (int) Math.floor((double) hour / hoursPerReportBin);
			
			hours[reportBin]	+= getMaxHours(hour);
			volumes[reportBin]	+= getTotalVolume(hour);
		}
		
		/**
		 * put these into the result after performing appropriate calculations
		 */
		Histogram hist = new Histogram(0.0, timeinc, hoursPerReportBin);
		hist.setPeriodReferredTo(from, to);
		
		HistogramReportResult result = new HistogramReportResult(hist);
		
		for (int reportBin=0; reportBin < timeinc; reportBin++)
		{
			// A bin with no hours divides by zero and yields NaN or infinity.
			double newValue = volumes[reportBin] / hours[reportBin];

			// Each bin is keyed by its starting hour, e.g. bin 2 with 3 hours per bin starts at
			// hour 6.
			result.getHistogram().add((double) reportBin * hoursPerReportBin, (int) Math.rint(newValue));
		}

		return result;
	}

}
