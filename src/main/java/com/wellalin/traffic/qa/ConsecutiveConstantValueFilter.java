package com.wellalin.traffic.qa;

/**
 * This filter check consecutive <code>numVehs>0</code> constant values starting from a given value.<br>
 * Constant value/None 0 is considered as an error if it stays longer than 
 * <code>consecutiveValuesToTrigger</code><br>
 * Data gaps are not considered as consecutive error, so <code>numVehs</code>
 * time series : {0.0, 5.0, 5.0,[missing],5.0, 5.0} would pass and start
 * counting sequentials from [missing] value.
 * 
 *
 */
public class ConsecutiveConstantValueFilter extends ConsecutiveCheckFilter{

	/**
	 * Constructor for the check
	 * @param consecutiveValuesToTrigger how many consecutive constant 
	 * non 0 values should trigger an error
	 */
	public ConsecutiveConstantValueFilter(int consecutiveValuesToTrigger){
		super("consec_value", "numvehs", consecutiveValuesToTrigger);
	}
	
	/**
	 * Returns <code>value</code> as text if it is not 0 and matches the last value received,
	 * null otherwise.
	 * @see com.wellalin.traffic.qa.ConsecutiveCheckFilter#isError(int, int, double, boolean)
	 */
	@Override
	protected String isError(int dayOfWeek, int hour, double value, boolean valueWasRecreated){
		// Zero is never an error here, so runs of zeros are left to the below-value check.
		if (value == 0.0)
			return null;
		// Compares with the previous stored value, which may be a recreated 0.0 after a gap, so a
		// gap breaks a constant run.
		return super.getLastValue() == value?Double.toString(value):null;
	}

	@Override
	protected boolean considerMissingValues(){
		return false;
	}
}
