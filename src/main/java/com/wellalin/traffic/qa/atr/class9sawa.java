/*
 * Raises a station-day alert when the class 9 average steer weight, read in tonnes from the
 * location checks, falls outside a band built from two benchmarks: a centre value and a fractional
 * tolerance. afterSetBenchmarks must run before isOn, isTriggered or interpret, since all of them
 * read the two fields it fills; until then both are 0 and the band collapses to a single point at
 * zero.
 */
package com.wellalin.traffic.qa.atr;

public class class9sawa extends StationDailyQualityAlertForWIM
{
	private double avgsteermass = 0;
	private double avgsteermasstol = 0;
	
	
	protected void afterSetBenchmarks() throws Exception
	{		
		avgsteermass =  benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.avgsteermass);
		avgsteermasstol =  benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.avgsteermasstol);
	}
	
	
	public boolean isOn() 
	{
		return QCBenchmarkParamEnum.avgsteermass.isOn(avgsteermass)
				&& QCBenchmarkParamEnum.avgsteermasstol.isOn(avgsteermasstol);
	}


	public String getDescription() 
	{
		return "Check class 9 average steer weight is within range";
	}


	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addDoubleQCRef(QCBenchmarkParamEnum.avgsteermass, QCBenchmarkParamEnum.avgsteermasstol);
	}


	public QAInterpretation interpret() throws Exception 
	{
		StringBuilder details = new StringBuilder();
		
		try 
		{
			details.append("Weight: ");
			details.append(formatWeight(getLocationChecks().getClass9_AverageSteerWeightTn(),1));
			
			details.append(" Range: ");
			details.append(formatWeight(minBenchmarkTn(),1));
			details.append(" - ");
			details.append(formatWeight(maxBenchmarkTn(),1));
		} 
		catch (Exception e) {}
				
		String summary = "Class 9 steer weight is outside the range";
		
		return new QAInterpretation(summary, details.toString());
	}


	public boolean isTriggered() throws Exception 
	{
		// A zero average is treated as no class 9 data and never triggers, even though zero would
		// lie outside any band above zero.
		double checkTonnes = getLocationChecks().getClass9_AverageSteerWeightTn(); 
		if (checkTonnes == 0) return false;
		
		// The band is half-open: a value equal to the maximum counts as above it, while a value
		// equal to the minimum passes.
		return isAboveSteerMaximumTn(checkTonnes) 
				|| isBelowSteerMinimumTn(checkTonnes);
	}
	
	
	public boolean isAboveSteerMaximumTn(double valueTn) throws Exception
	{
		return valueTn >= maxBenchmarkTn();
	}
	
	
	private boolean isBelowSteerMinimumTn(double valueTn) throws Exception
	{
		return valueTn < minBenchmarkTn();
	}
	
	
	private double minBenchmarkTn() throws Exception
	{
		// Example: a centre of 5000 with tolerance 0.1 gives 0.9 * 5000 = 4500, divided by 1000 to
		// 4.5 so it compares with the tonne figure from the location checks.
		double result =((1D - avgsteermasstol) * avgsteermass);
		return result / 1000D;
	}
	
	
	private double maxBenchmarkTn() throws Exception
	{
		// The same tolerance widens the band upward, so the example above gives 5500 / 1000 = 5.5.
		double result = ((1D + avgsteermasstol) * avgsteermass);
		return result / 1000D;
	}
}
