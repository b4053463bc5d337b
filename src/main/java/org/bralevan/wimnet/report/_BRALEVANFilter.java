package org.bralevan.wimnet.report;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

/**
 * Accumulates tallies into one result, adding to the NE or SW index chosen by the last setIsNE or
 * setIsSW call.
 */
class _BRALEVANFilter extends VehicleFilter
{
	private BRALEVANStandardReportResult result = new BRALEVANStandardReportResult();
	/**
	 * Selects the direction index, 0 for NE and 1 for SW. It must be set before the tallies for
	 * that direction are passed in.
	 */
	private int NE_SW = 0;
	/**
	 * Count-weighted speed sums and vehicle counts per direction, from which getResult sets the
	 * average speeds.
	 */
	private double[] speedSum = new double[2];
	private double[] vehCount = new double[2];

	//select the direction the counters are added to
	public void setIsNE() { NE_SW = 0; }
	public void setIsSW() { NE_SW = 1; }

	public BRALEVANStandardReportResult getResult() throws Exception
	{
		for (int i = 0; i < 2; i++)
			result.avgSpeed[i] = (vehCount[i] > 0) ? speedSum[i] / vehCount[i] : 0;
		return result;
	}

	public _BRALEVANFilter()
	{
	}

	public boolean doFilter(WimnetTally tally) throws Exception
	{
		//the average speed needs to be a weighted average, hence
		//the speed weighted by the vehicle count is accumulated
		speedSum[NE_SW] += tally.getAvgSpeed() * tally.getVehCount();
		vehCount[NE_SW] += tally.getVehCount();
		// month and dow are used as array indices within 0..11 and 0..6; the day of week runs
		// from 1 for Sunday to 7 for Saturday, so it is shifted down by one.
		int month = tally.getMonth();
		int dow = tally.getDayOfWeek() - 1;
		//increment the total number of hours with flow data for given month
		result.monthlyHoursRecording[month][NE_SW] += 1;
		for (int vehclass = 0; vehclass < tally.getNumberOfClassTallies(); vehclass++)
		{
			//add vehicle type in given hour to total for given month
			result.monthlyVolumes[month][vehclass][NE_SW] += tally.getVehClassCount(vehclass + 1);
		}
		result.flowsPerHour[dow][tally.getHour()][NE_SW] += tally.getVehCount();
		result.hoursRecorded[dow][tally.getHour()][NE_SW] += 1;
		return true;
	}
}
