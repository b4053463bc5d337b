/*
 * Estimates CO2 for one kilometre of travel. Commercial vehicles scale FACTOR_1 by freight tonnes
 * and distance; other vehicles multiply FACTOR_2 by distance and divide by miles per gallon from
 * the efficiency calculator.
 */
package com.wellalin.traffic.common;

class ClimateTrust_Calculator extends CarbonEmissionCalculator{
	
	private FuelEfficiencyCalculator efficiency = new FuelEfficiencyCalculator();
	
	private double FACTOR_1 = 0.00033;
	private double FACTOR_2 = 0.00878;
	

	public String getId(){
		return "Climate Trust";
	}
	
	public String getDescription(){
		return "http://www.climatetrust.org/content/calculators/Business_&_Org_Calculator.pdf";
	}
	
	/**
	 * Example: 10 tonnes of freight gives 0.00033 × 10 × 0.6214 ≈ 0.00205, and a car at 30 mpg
	 * gives 0.00878 × 0.6214 / 30 ≈ 0.00018.
	 */
	public double tonnesPerKm( int vehClass, boolean isCommercial, double tare , double freight ){
		if( isCommercial ){
			// one kilometre expressed in miles
			return calcTrucks( freight, 0.621371192237334 );
		}else{
			return calcCarsUSA( efficiency.calculateMilesPerGallon(vehClass,isCommercial), 0.621371192237334 );
		}
	}
	
	public double calcCarsUSA( double mpg, double length_miles ){
		return this.FACTOR_2 * length_miles / mpg;
	}

	public double calcTrucks( double metric_tons_freight, double miles ){
		return this.FACTOR_1 * metric_tons_freight * miles;
	}
	
}
