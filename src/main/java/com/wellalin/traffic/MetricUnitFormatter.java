/*
 * Metric form of UnitFormatter. The unit labels come from inherited constants for metres, km,
 * square km, kg, tonnes, kph, kN and Celsius. Values are taken in base units, and each format
 * method passes them to the inherited format. Only major distance and area are scaled first. The
 * parse methods read the text with Double.parseDouble and apply no scaling.
 */
package com.wellalin.traffic;

public class MetricUnitFormatter extends UnitFormatter{
	public MetricUnitFormatter(String lang){
		// No date format is passed on, so the superclass receives null.
		this(lang, null);
	}
	public MetricUnitFormatter(String lang, String dateFormat){
		super(lang, dateFormat);
	}

	public String getDistanceUnits(){
		return UNITS_METRES();
	}

	public String getMajorDistanceUnits(){
		return UNITS_KM();
	}

	public String getMajorAreaUnits(){
		return UNITS_SQUARE_KM();
	}

	public String getMinorMassUnits(){
		return UNITS_KG();
	}

	public String getMajorMassUnits(){
		return UNITS_TONNES();
	}

	public String getSpeedUnits(){
		return UNITS_KPH();
	}

	public String getForceUnits(){
		return UNITS_KN();
	}

	public String getTemperatureUnits(){
		return UNITS_CELSIUS();
	}

	public String formatTemperature(double C, int dp){
		return super.format(C, dp);
	}

	public synchronized String formatDistance(double value, int decimalPlaces){
		return super.format(value, decimalPlaces);
	}

	public synchronized String formatMajorDistance(double meters, int decimalPlaces){
		// Metres to kilometres: 2500 m is passed to format as 2.5.
		return super.format(meters/1000D, decimalPlaces);
	}

	public synchronized String formatMajorArea(double square_meters, int decimalPlaces){
		// Square metres to square kilometres: 3000000 is passed to format as 3.0.
		return super.format(square_meters/1000000D, decimalPlaces);
	}

	public synchronized String formatMass(double val, int decimalPlaces){
		return super.format(val, decimalPlaces);
	}

	public synchronized String formatSpeed(double val, int decimalPlaces){
		return super.format(val, decimalPlaces);
	}

	public synchronized String formatForce(double val, int decimalPlaces){
		return super.format(val, decimalPlaces);
	}

	/**
	 * Each parse method throws NumberFormatException for text that is not a number.
	 */
	public double parseMass(String value){
		return Double.parseDouble(value);
	}

	public double parseSpeed(String value){
		return Double.parseDouble(value);
	}

	public double parseForce(String value){
		return Double.parseDouble(value);
	}

	public double parseDistance(String value){
		return Double.parseDouble(value);
	}

	public double parseMajorDistance(String value){
		// No conversion back from kilometres is applied: "2.5" gives 2.5.
		return Double.parseDouble(value);
	}
}
