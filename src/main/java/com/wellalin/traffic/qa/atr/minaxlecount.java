/*
 * Flags a station when too large a share of its trucks fail the minimum axle check. The share is
 * minimum-axle failures divided by truck volume, and it is compared with the fracminaxle benchmark
 * loaded in afterSetBenchmarks. The same benchmark decides, through its enum, whether the check is
 * on at all. interpret prints the current share and the limit as percentages.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.QualityAlert;

/**
 * Axle count per vehicle - none less than minimum
 */
public class minaxlecount extends StationDailyQualityAlertForWIM
{
    private double fracminaxle;
    
	@Override
	protected void afterSetBenchmarks() throws Exception {
		fracminaxle = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.fracminaxle);
	}

    /*
     * (non-Javadoc)
     * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
     */
    @Override
    public String getDescription()
    {
        return "Check number of vehicles with axles less than the minimum";
    }
    
    /*
     * (non-Javadoc)
     * @see com.wellalin.traffic.qa.QualityAlert#isOn()
     */
	@Override
	public boolean isOn() { 
		return QCBenchmarkParamEnum.fracminaxle.isOn(fracminaxle);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo result) {
		result.addSingleQCRef(QCBenchmarkParamEnum.fracminaxle);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		try {
			details.append(formatPercent(getFraction()));
			details.append(" > ");
			details.append(formatPercent(fracminaxle));
		} catch (Exception ex) {
			
		}
		
		return new QualityAlert.QAInterpretation("Min axle count", details.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception 
	{
		return isAboveMaximum(getFraction());
	}

	/**
	 * Divides minimum-axle failures by truck volume, so 3 failures over 60 trucks gives 0.05. A
	 * truck count below 1 returns 0, which avoids dividing by zero and cannot exceed a
	 * non-negative benchmark.
	 */
	private double getFraction()
	{
		int trucks = getLocationChecks().getTruckVolume();
		if (trucks < 1)
			return 0;
		return ((double) getLocationChecks().getTotalMinAxleFailures()) / ((double) trucks); 
	}
	
	private boolean isAboveMaximum(double value) throws Exception 
	{
		// The comparison is strict, so a share equal to the benchmark does not trigger.
		return (value > fracminaxle);
	}
	
}
