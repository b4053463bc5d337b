package com.wellalin.traffic.qa;

/**
 * This filter checks consecutive values to make sure they stay above
 * a certain threshold level during a given time range of the day.<br>
 * A <code>numvehs</code> value not above <code>thresholdValue</code>
 * is considered as an error if it stays like that for
 * <code>consecutiveValuesToTrigger</code> values, during time range 
 * from <code>fromHour</code> to <code>toHour</code>
 * 
 *
 */
public class ConsecutiveBelowValueFilter extends ConsecutiveCheckFilter{
	
	private int fromHour;
	private int toHour;
	private boolean checkDayOrNight;
	private double thresholdValue;

	/**
	 * Set up a filter to check consecutive values on a given time of the day (in 24 hr format).
	 * the given property is taken from the vehicle by calling
	 * <br><code>tally.getProperty("numvehs",0.0);</code>
	 * <br>An error is triggered if checked value is not above the 
	 * threshold level <code>thresholdValue</code> during <code>fromHour</code>,<code>toHour</code>
	 * period of time and stays like that during <code>consecutiveValuesToTrigger</code> times
	 * @param label a user-friendly description to be shown in error messages e.g. "NoVehs"
	 * @param consecutiveValuesToTrigger how many consecutive times should the checked value
	 * stay below <code>thresholdValue</code> until an error is triggered
	 * @param thresholdValue the threshold under which the checked value is expected
	 * @param fromHour first hour of the checked range
	 * @param toHour last hour of the checked range
	 */
	public ConsecutiveBelowValueFilter(String label, int consecutiveValuesToTrigger, double thresholdValue, int fromHour, int toHour){
		super(label,"numvehs",consecutiveValuesToTrigger);
		this.fromHour = fromHour;
		this.toHour = toHour;
		this.thresholdValue = thresholdValue;
		// A range with toHour after fromHour lies within one day; equal or reversed hours mean it
		// wraps past midnight, e.g. 22 to 5 covers 22,23,0..5.
		checkDayOrNight = this.toHour > this.fromHour;
	}

	
	/**
	 * Returns a non null string if value is not above the threshold inside the time range
	 * of the day
	 * @see com.wellalin.traffic.qa.ConsecutiveCheckFilter#isError(int, int, double, boolean)
	 */
	@Override
	protected String isError(int dayOfWeek, int hour, double value, boolean valueWasRecreated) {
		// Both bounds are inclusive; the value fails when it is at or below the threshold, not
		// only strictly below.
		if (checkDayOrNight){
			if (hour >= fromHour && hour <= toHour)
				return value > thresholdValue?null:Double.toString(value);
		}else{
			// time range wraps around midnight
			if (hour >= fromHour || hour <= toHour)
				return value > thresholdValue?null:Double.toString(value);		
		}
		// Hours outside the range never count as errors and so reset the consecutive count.
		return null;
	}
	
	/**
	 * Gaps are filled with 0.0 and count toward the run, so missing hours inside the range can
	 * trigger.
	 */
	@Override
	protected boolean considerMissingValues() {
		return true;
	}
	
	
}
