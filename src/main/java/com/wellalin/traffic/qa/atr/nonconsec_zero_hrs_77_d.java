/*
 * Flags a lane with more than a configured number of zero-volume hours between 7am and 7pm,
 * whether or not those hours are consecutive. The limit comes from the nonconseczhd benchmark in
 * afterSetBenchmarks and also switches the check on. Lanes carrying 200 vehicles or fewer in the
 * day are exempt. isTriggered and interpret share getZeroHourVolumes, so the count that is tested
 * and the hours that are listed come from the same scan.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

import java.util.ArrayList;

/**
 * No more than a set number of "zero hours" from 7am to 7pm
 */
public class nonconsec_zero_hrs_77_d extends QualityAlert
{
	/**
	 * A daily lane total at or below this count skips the test.
	 */
	private static final int KLUGE_200_VEHICLES = 200;
	
	/**
	 * Starts at -1, so isOn returns false until a benchmark has been loaded.
	 */
	private int triggerZeros = -1;
	
	@Override
	protected void afterSetBenchmarks() throws Exception 
	{
		triggerZeros = benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.nonconseczhd);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() 
	{
		return "Check there are no nore than " + triggerZeros + " zero hours from 7am to 7pm";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() 
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#affectsStation()
	 */
	@Override
	public boolean affectsStation() 
	{
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception 
	{
		if (getLocationChecks().getTotalVolume() <= KLUGE_200_VEHICLES)
			return false;
		
		ArrayList<Integer> zeroHours = getZeroHourVolumes();
		// The comparison is strict: with a limit of 3, zero hours at 8, 9, 14 and 15 give a count
		// of 4 and trigger, while 3 zero hours do not.
		if (zeroHours.size() > triggerZeros)
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception 
	{
		StringBuilder sb = new StringBuilder();
		
		try
		{
			ArrayList<Integer> zeroHours = getZeroHourVolumes();
			sb.append("Zero hours found at ");
			for (int idx=0; idx<zeroHours.size(); idx++)
			{
				if (idx>0)
					sb.append(", ");
				// Lists the hours in ascending order, for example "Zero hours found at 8, 9, 14,
				// 15".
				sb.append(zeroHours.get(idx));
			}
		}
		catch (Exception e)
		{
		
		}
		
		return new QualityAlert.QAInterpretation("More than " + triggerZeros + " zero hours found during between 7am and 7pm", sb.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo alg) {
		alg.finalTest = "Fail if there are less than " + triggerZeros + " hours of data";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
	
	/**
	 * Get list of hours from 7am to 7pm whose volume is zero
	 * @return list
	 */
	private ArrayList<Integer> getZeroHourVolumes() 
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		int sevenAM = 7;
		int sevenPM = 19;
		// The +1 makes hour 19 inclusive, so 13 hours (7 through 19) are checked; the volumes
		// array must therefore hold at least 20 entries.
		for (int hour=sevenAM; hour<sevenPM+1; hour++)
			if (getLocationChecks().volumes[hour] == 0)
				result.add(hour);
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isOn()
	 */
	@Override
	public boolean isOn() {
		// A limit of 0 or below, including the unset -1, turns the check off.
		return (triggerZeros > 0);
	}
}
