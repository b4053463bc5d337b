/*
 * Flags a location whose class 9 average B-C axle spacing falls outside avgbcspace plus or minus
 * avgbcspacetol. Both benchmarks are read once in afterSetBenchmarks, and isTriggered, the bound
 * helpers and interpret all use those cached values, so benchmarks must be set before any check
 * runs.
 */
package com.wellalin.traffic.qa.atr;

/**	
 * Checks that the class 9 average B-C axle spacing lies within the
 * average B-C spacing benchmark plus or minus its tolerance.
 * 
 */
public class class9bcspacing extends StationDailyQualityAlertForWIM {

	/**
	 * Remain 0 until afterSetBenchmarks fills them from the benchmark source.
	 */
	private double avgbcspace = 0;
	private double avgbcspacetol = 0;	

	@Override
	protected void afterSetBenchmarks() throws Exception {
        avgbcspace = this.benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.avgbcspace);
        avgbcspacetol = this.benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.avgbcspacetol);
	}

	@Override
	public boolean isOn() {
		// Both the spacing and its tolerance must be on for the check to run.
		return QCBenchmarkParamEnum.avgbcspace.isOn(avgbcspace) && QCBenchmarkParamEnum.avgbcspacetol.isOn(avgbcspacetol);
	}

	@Override
	public String getDescription() {
		return "Check class 9 average BC spacing is within range";
	}
	
	@Override
	public void getAlgorithm(AlgorithmInfo result){
		result.addDoubleQCRef(QCBenchmarkParamEnum.avgbcspace, QCBenchmarkParamEnum.avgbcspacetol);
	}

	@Override
	public QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		// Exceptions while building the text are swallowed, so details may end partway through.
		try {
			details.append("Spacing: ");
			details.append(formatDistance(this.getLocationChecks().getClass9_AverageBCSpacing(),2));

			details.append(" Range: ");
			details.append(formatDistance(minBenchmarkMetres(),2));
			details.append(" - ");
			details.append(formatDistance(maxBenchmarkMetres(),2));
		} catch (Exception er) {
		}
		return new QAInterpretation("Class 9 average B-C spacing is outside the range", details.toString());
	}

	@Override
	public boolean isTriggered() throws Exception {
		double check = this.getLocationChecks().getClass9_AverageBCSpacing();
		// A zero average is treated as no class 9 data and never triggers.
		if (check == 0) {
			return false;
		} else {
			// With 1.328928 and 0.1, the band is 1.228928 to 1.428928, so 1.43 triggers.
			return isAboveBCMaximum(check) || isBelowBCMinimum(check);
		}
	}
	
	public boolean isAboveBCMaximum(double m) throws Exception {
		// The upper bound itself already counts as too high, while the lower bound uses a strict
		// test.
		return m >= maxBenchmarkMetres();
	}

	public boolean isBelowBCMinimum(double m) throws Exception {
		return m < minBenchmarkMetres();
	}

	private double minBenchmarkMetres() throws Exception {
		return this.avgbcspace - this.avgbcspacetol;
	}	
	
	private double maxBenchmarkMetres() throws Exception {
		return this.avgbcspace + this.avgbcspacetol;
	}
}
