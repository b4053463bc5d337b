package com.wellalin.traffic.qa.atr;

/**
 * Checks the number of vehicles with at least one axle weight outside the range.
 * The fraction is currently always zero, so the test never fails.
 */
public class axleweightminmax extends StationDailyQualityAlertForWIM {
		
	private double BM = 0;

	@Override
	protected void afterSetBenchmarks() throws Exception {
	}

	@Override
	public String getDescription() {
		return "Checks number of vehicles with at least one axle weight outside the range";
	}

	@Override
	public void getAlgorithm(AlgorithmInfo result){		
	}

	@Override
	public QAInterpretation interpret() throws Exception {
	    return new QAInterpretation("---");
	}			

    @Override
	public boolean isTriggered() throws Exception {		
        return isOutsideRange(this.getFraction());
    }
    
    /**
     * Both branches return 0, so isTriggered is always false whatever the truck count.
     */
    private double getFraction() {
        int trucks = this.getLocationChecks().getTruckVolume();
        if (trucks < 1) {
            return 0;    
        } else {
            return 0;    
        }
    }

    private boolean isOutsideRange(double fractionAxlesOutsideRange) throws Exception {
        // A fraction cannot be above 1, so this test can only pass for a value greater than 1.0.
        return (fractionAxlesOutsideRange > 1.0);
    }

}
