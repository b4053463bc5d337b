/*
 * Checked exception carrying the calculator that raised it and a double;
 * TravelTimeCalculator.getTimeToTravel passes its computed seconds value when that exceeds 3600.
 */
package com.wellalin.traffic.traveltime;

public class TravelTimeException extends Exception {

	private double dist;
	private TravelTimeCalculator calculator;
	
	public TravelTimeException( TravelTimeCalculator calc, double distanceTravelled ) {
		super();
		this.dist = distanceTravelled;
		this.calculator = calc;
	}
	
	public double getDistanceTravelled() {
		return dist;
	}
	
	public TravelTimeCalculator getCalculator() {
		return calculator;
	}
}
