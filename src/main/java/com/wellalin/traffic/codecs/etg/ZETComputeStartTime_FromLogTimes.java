package com.wellalin.traffic.codecs.etg;

/**
 * @see PiezoHitFile2.ZETComputeStartTime
 * 
 * Start time computation based on the system times in the logging file.
 *
 */
public class ZETComputeStartTime_FromLogTimes extends PiezoHitFile2.ZETComputeStartTime {

	ZETComputeStartTime_FromLogTimes(int restartSequenceID) {
		super(restartSequenceID);
	}

	long lastRecordStartTime = 0L; 
	
	/**
	 * This does nothing, so the parent class's behaviour is replaced with no effect.
	 */
	@Override
	public void accept(PiezoHitFile2.PiezoHitFile2Rec rec) {
	}
}
