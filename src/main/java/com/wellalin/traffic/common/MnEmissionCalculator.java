package com.wellalin.traffic.common;

/*
 * Steps:
 * 	1. find out fuel efficiency for vehicle (naive model)
 * 	2. apply factor to calculate carbon emissions (pounds):
 *  		19.4 * X (mile) / mpg
 *  3. convert pounds to tonnes 
 * 
 */
class MnEmissionCalculator extends CarbonEmissionCalculator {

	private double						FACTOR_1	= 19.4;
	private FuelEfficiencyCalculator	efficiency	= new FuelEfficiencyCalculator();

	@Override
	public String getId() {
		return "Minnesota Energy Challenge";
	}

	@Override
	public String getDescription() {
		return "http://www.mnenergychallenge.org/carbonfootprint/";
	}

	@Override
	public double tonnesPerKm(int vehClass, boolean isCommercial, double tare, double freight) {
		double kmPerLiter = efficiency.calculateKmPerLiter(vehClass, isCommercial);
		return calculateMetric(kmPerLiter, 1);
	}

	public double calculateMetric(double km_per_litre, double length_km) {
		// Dividing km/l by 1.609344 gives miles per litre; multiplying by the litres in a US
		// gallon gives mpg.
		double lbs = calculateUSA(km_per_litre / 1.609344 * 3.785411784, length_km / 1.609344);
		// Pounds to tonnes: divide by 2.205 for kilograms, then by 1000.
		return lbs / 2.205 / 1000.0;
	}

	public double calculateUSA(double mpg, double length_miles) {
		return (FACTOR_1 * length_miles) / mpg;
	}
}
