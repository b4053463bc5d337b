package com.wellalin.traffic.common;

import java.text.DecimalFormat;

public class Rounding {
	private DecimalFormat df3 = new DecimalFormat("0.000");
	private DecimalFormat df2 = new DecimalFormat("0.00");
	
	public Rounding() {
		
	}
	
	/**
	 * Rounds to 4 decimals of the fraction before formatting, e.g. 0.99999999 becomes 1.0000 and
	 * prints 100.00.
	 */
	public String convertToPercent(double valueAsFraction) {
		//avoid cases where 0.99999999 shows as 99.99
		int multiplier = (int) Math.pow(10, 4);
		int scaledTarget = (int) Math.rint(valueAsFraction * multiplier);
		return df2.format((double)scaledTarget / multiplier * 100.0);
	}
	
	/**
	 * Method for rounding floating point numbers in such a way that the stacked layered values look nicely and
	 * show a total of 100 for everything.
	 * @param valuesToRound
	 * @return the String-Representation Array AFTER THREE DIGITS
	 */
	public String[] roundToThreeDigitsTarget100(double[] valuesToRound) {
		return roundTo(valuesToRound, 100, 3);
	}
	
	/**
	 * 
	 * @param valuesToRound
	 * @param targetValue the total the rounded values add up to
	 * @param precisionDigits determines SCALE
	 * @return
	 */
	public String[] roundTo(double[] valuesToRound, int targetValue, int precisionDigits) {
		// precisionDigits 3 gives multiplier 1000; large values can overflow int.
		int multiplier = (int) Math.pow(10, precisionDigits);
		double scaledTarget = targetValue * multiplier;
		
		int i; 
		int[] rounded = new int[valuesToRound.length];
		int sum = 0;
		int maxValueIdx = 0;
		String[] result = new String[valuesToRound.length];
		
		for(i=0; i<valuesToRound.length; i++) {
			//round half to even
			rounded[i] = (int)Math.rint(valuesToRound[i]*multiplier);
			sum += rounded[i];
			
			// Picks the first largest rounded value to absorb any rounding error.
			if (rounded[i] > rounded[maxValueIdx]) {
				maxValueIdx = i; //strategy.. could be different from random
			}
		}
		if (sum != scaledTarget) {
			// Example: 33.3333 three times scales to 33333 each, sum 99999, so the first becomes
			// 33334 and the total is 100.000.
			rounded[maxValueIdx] = (int) (rounded[maxValueIdx] - (sum - scaledTarget));
		}
		
		for(i=0; i<result.length; i++) {
			// Always printed with three decimals whatever precisionDigits is.
			result[i] = df3.format((double)rounded[i] / multiplier);
		}
		
		return result;
	}
	
	/**
	 * Same adjustment as roundTo, with whole numbers.
	 */
	public String[] roundToInts(double[] valuesToRound, int targetValue) {
		int i; 
		String[] result = new String[valuesToRound.length];
		int[] rounded = new int[valuesToRound.length];
		int sum = 0;
		int maxValueIdx = 0;
		for(i=0; i<valuesToRound.length; i++) {
			//round half to even
			rounded[i] = (int)Math.rint(valuesToRound[i]);
			sum += rounded[i];
			
			if (rounded[i] > rounded[maxValueIdx]) {
				maxValueIdx = i; //strategy.. could be different from random
			}
		}
		if (sum != targetValue) {
			// Example: 2.5, 2.5, 5 round to 2, 2, 5; sum 9 for target 10 so 5 becomes 6.
			rounded[maxValueIdx] = rounded[maxValueIdx] - (sum - targetValue);
		}
		
		for(i=0; i<result.length; i++) {
			result[i] = Integer.toString(rounded[i]);
		}
		
		return result;
	}
}
