/*
 * Fills months that have no traffic with yearly axle load data. impute first takes, per axle
 * group, each increment's total over all months and truck classes. imputeMonth then copies those
 * totals into every truck class of each month whose monthly adjustment factors sum to zero.
 */
package org.selvovan.trafload;

public class Annualizer {

	public void impute(TrafficFactorsFile file) throws Exception
	{
		// Per group, the yearly total of each increment.
		double[][] imputeddata = new double[4][AxleGroupBlockData.INCREMENTS];
		for (int groupid = 0; groupid <4; groupid++)
		{
			AxleGroupBlockData groupData = file.getAxleLoadDistributionFactors().getGroup(groupid);
			for (int i=0; i < AxleGroupBlockData.INCREMENTS; i++)
			{
				imputeddata[groupid][i] = groupData.get(i);
			}
		}

		double[] totals = file.getMonthlyAdjustmentFactors().monthlyTotals();
		for (int month=0; month <12; month++)
		{
			// Only an exact zero total triggers imputation; a month with any nonzero class
			// fraction keeps its observed counts.
			if (totals[month] != 0d) continue;
			imputeMonth(month,file,imputeddata);
		}
	}

	private void imputeMonth(int month, TrafficFactorsFile file, double[][] imputeddata) throws Exception
	{
		for (int groupid = 0; groupid <4; groupid++)
		{
			AxleGroupBlockData groupData = file.getAxleLoadDistributionFactors().getGroup(groupid);
			for (int vehclass=4; vehclass <14; vehclass++)
			{
				for (int i=0; i < AxleGroupBlockData.INCREMENTS; i++)
				{
					groupData.set(month,vehclass,i,imputeddata[groupid][i]);
				}
			}
		}

	}
}
