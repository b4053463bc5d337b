/*
 * Flags a lane whose busiest hour carries too large a share of the day's traffic. getPeakToDaily
 * sums the hourly volumes and takes the largest one, and isTriggered compares that share with the
 * peakhourtodailyratio benchmark. The same benchmark decides, through its enum, whether the check
 * is on. Lanes with 200 vehicles or fewer in the day are exempt.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * Ratio of the peak hour to the daily total
 */
public class ratio_peak_hour_to_daily extends QualityAlert {
	
	/**
	 * Totals at or below this skip the test; the same number appears in the algorithm text.
	 */
	private int minVehThreshold = 200;
	private double MAX_PEAKHOUR_TO_DAILYTOTAL_RATIO = 0.0;
	
	@Override
	protected void afterSetBenchmarks() throws Exception {
		MAX_PEAKHOUR_TO_DAILYTOTAL_RATIO = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.peakhourtodailyratio);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() 
	{
		return "Check ratio of the peak hour to the daily total";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#affectsStation()
	 */
	@Override
	public boolean affectsStation() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception {
		if (getLocationChecks().getTotalVolume() <= minVehThreshold)
			return false;
		double peakToDaily = getPeakToDaily();
		// The comparison is strict, so a share equal to the benchmark passes.
		if (peakToDaily > MAX_PEAKHOUR_TO_DAILYTOTAL_RATIO)
			return true;
		else
			return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		try {
			details.append("Current: ");
			details.append(formatPercent(getPeakToDaily()));
			details.append(" Benchmark: ");
			details.append(formatPercent(MAX_PEAKHOUR_TO_DAILYTOTAL_RATIO));
		} catch (Exception ex) {
			
		}
		
		return new QualityAlert.QAInterpretation("Peak hour to daily total ratio is out of range", details.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.lines.add("Traffic must be greater than " + minVehThreshold + " vehicles");
		result.addSingleQCRef(QCBenchmarkParamEnum.peakhourtodailyratio);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isOn()
	 */
	@Override
	public boolean isOn() {
		return QCBenchmarkParamEnum.peakhourtodailyratio.isOn(MAX_PEAKHOUR_TO_DAILYTOTAL_RATIO);
	}
	
	public double getPeakToDaily()
	{
		double total = 0.0;
		// The peak starts at 0, so a negative hour never counts as the peak.
		double peak = 0.0;
		for (int h : getLocationChecks().volumes)
		{
			total = total + h;
			if (h > peak)
				peak = h;
		}
		
		// An all-zero day returns 0 rather than dividing by zero.
		if (total == 0)
			return 0.0;
		
		// For example, a peak hour of 120 in a 1000-vehicle day gives 0.12, which interpret shows
		// as a percentage.
		double ratio = peak / total;
		return ratio;
	}
}
