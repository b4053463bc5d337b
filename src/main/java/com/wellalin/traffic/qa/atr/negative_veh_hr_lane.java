/*
 * Flags a lane in which any hourly volume is negative. isTriggered stops at the first negative
 * hour, and interpret walks the same hourly array to name that hour and its count in the message.
 * The alert is lane-level but reports as affecting the station's volume data.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * Negative values
 */
public class negative_veh_hr_lane extends QualityAlert 
{
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() 
	{
		return "Checks for hours of negative volumes in a lane";		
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
	public boolean isTriggered() throws Exception 
	{
		int[] volumes = getLocationChecks().volumes;
		
		// Scans the lane's hourly volumes; one negative value is enough, so later hours are not
		// examined.
		for (int vol : volumes)
			if (vol < 0)
				return true; // found the first negative volume, so fail immediately
		
		return false;	
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception 
	{
		int hour = 0;
		int[] volumes = getLocationChecks().volumes;
		// Advances to the first negative hour, so with volumes 5, 3, -2 the message reads "Hour 2
		// contains -2 vehicles". When called after isTriggered has fired, this loop stops inside
		// the array.
		while (hour < volumes.length && volumes[hour] >= 0)
			++hour;
		return new QualityAlert.QAInterpretation("Negative data", "Hour " + hour + " contains " + volumes[hour] + " vehicles");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo alg) {
		alg.lines.add("Check if any data has been collected");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
}
