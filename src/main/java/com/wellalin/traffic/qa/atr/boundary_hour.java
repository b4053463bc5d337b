package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public class boundary_hour extends QualityAlert {
	
	/** the largest volume allowed next to a zero hour */
	private int MAX_ZERO_BOUNDARY_STEP;
	
	private static final int LOWER_BOUNDRY = 10;

	@Override
	protected void afterSetBenchmarks() throws Exception {
        // The value is rounded to an int; the default -1 is the off value, so the check stays off
        // unless a station sets it.
        MAX_ZERO_BOUNDARY_STEP = this.benchmarks.getBenchmarkInt(QCBenchmarkParamEnum.max_zero_boundary_step);
	}

	@Override
	public String getDescription() {
		return "Maximum zero hour boundry step";
	}
	
	@Override
	public boolean checksStation() {
		return false;
	}

	@Override
	public boolean affectsStation() {
		return true;
	}

	@Override
	public boolean isTriggered() throws Exception {
		// The getter returns a position, not a volume, and has already compared the neighbouring
		// volumes with the benchmark; any position found (not -1) means the alert fires.
		return getMaxStepFromZero() >= 0;
	}

	@Override
	public QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		try {			
			details.append("Current: ");
			// The "Current" figure printed is that same position, not a vehicle count.
			details.append(getMaxStepFromZero());
			details.append(" Benchmark: ");
			details.append(MAX_ZERO_BOUNDARY_STEP);			
		} catch (Exception er) {
		}
		return new QAInterpretation("Too many vehicles in lane ", details.toString());
	}

	@Override
	public void getAlgorithm(AlgorithmInfo result){
		result.addSingleQCRef(QCBenchmarkParamEnum.max_zero_boundary_step);
	}

	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;			
	}
	
	@Override
	public boolean isOn() {
		return QCBenchmarkParamEnum.max_zero_boundary_step.isOn(MAX_ZERO_BOUNDARY_STEP);
	}
	
	/**
	 * Looks for an hour next to a zero hour whose volume exceeds the benchmark.
	 * @return the position found; or (-1) none found
	 */
	protected int getMaxStepFromZero(){
		// Needs at least two hourly values, or the edge checks below throw
		// ArrayIndexOutOfBoundsException.
		int[] volumes = this.getLocationChecks().volumes;
		
		if(volumes[0]==0 && volumes[1]> MAX_ZERO_BOUNDARY_STEP){
			return 1;
		}
		
		if(volumes[volumes.length-1]==0 && volumes[volumes.length-2] > MAX_ZERO_BOUNDARY_STEP){
			// Returns the array length, one past the last index, for a trailing zero.
			return volumes.length;
		}		

		for(int v=1;v<volumes.length-1;v++)
		{
			if(volumes[v]==0){				
				// The hour before a zero is checked before the hour after it, so the earlier
				// neighbour is returned first.
				if(volumes[v-1] > MAX_ZERO_BOUNDARY_STEP){
					return v-1;
				} 

				if(volumes[v+1] > MAX_ZERO_BOUNDARY_STEP){
					return v+1;
				}
			}
		}
		
		return -1;
	}

    @SuppressWarnings("unused")
    private int getMaxStepFromZero2() {
        int result = 0;
        int lastHour = -1;
        for (int h : this.getStationChecks().getHourlyVolumesAsInt()) {
            if ((lastHour == 0) && (h > LOWER_BOUNDRY)) {
                if (h > result) {
                    result = h;
                }
            
            } else if ((h == LOWER_BOUNDRY) && (lastHour>0)) {
                if (lastHour > result) {
                    result = h;
                }
            }
            lastHour = h;
        }
        return result;
    }

}
