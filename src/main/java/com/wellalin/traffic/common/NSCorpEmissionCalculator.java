/*
 * Estimates tonnes of carbon per kilometre from freight and vehicle tonnage. tonnesPerKm calls
 * calculateMetric with a length of 1 km, which converts tonnes to short tons and kilometres to
 * miles. It then applies miles × 0.0012 × freight ÷ vehicle weight^0.84 and converts the result
 * from tons back to tonnes.
 */
package com.wellalin.traffic.common;

class NSCorpEmissionCalculator extends CarbonEmissionCalculator {

	@Override
	public String getId() {
		return "Norfolk Southern Corporation";
	}

	@Override
	public String getDescription() {
		return "http://www.nscorp.com/nscorphtml/future/carbon%20footprint0407-2.html";
	}

	@Override
	public double tonnesPerKm(int vehClass, boolean isCommercial, double tare, double freight) {
		return calculateMetric(freight, tare, 1);
	}

	public double calculateMetric(double freight_tonnes, double vehicle_weight_tonnes, double length_km) {
		double tons_of_carbon = calculateUSA(tonnes_to_tons(freight_tonnes), tonnes_to_tons(vehicle_weight_tonnes),
			length_km / 1.609344);
		return tons_to_tonnes(tons_of_carbon);
	}

	public double tonnes_to_tons(double tonnes) {
		// Converts tonnes to pounds (×2205) and then to 2000-pound tons, so 1 tonne gives 1.1025
		// tons.
		return (tonnes * 2.205 * 1000) / 2000;
	}

	public double tons_to_tonnes(double tons) {
		return (tons * 2000) / 2205;
	}

	private double	FACTOR_1	= 0.0012;
	private double	FACTOR_2	= 0.84;

	private double calculateUSA(double freight_tons, double vehicle_weight_tons, double length_miles) {
		return (length_miles * FACTOR_1 * freight_tons) / Math.pow(vehicle_weight_tons, FACTOR_2);
	}
}
