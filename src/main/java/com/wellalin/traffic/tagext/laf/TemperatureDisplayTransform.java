/*
 * Converts Celsius tally values for grid display by formatting them through the unit formatter and
 * parsing the text back to a number.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.UnitFormatter;

class TemperatureDisplayTransform implements TallyGridDisplay.TallyGridDisplayValueTransform {

	private UnitFormatter uf ;

	public TemperatureDisplayTransform(UnitFormatter uf) {
		this.uf = uf ;
	}

	@Override
	public double convert(int hour, double degreesCelcius) {
		// The result keeps whatever rounding and unit conversion the formatter applies; output
		// that is not a plain number makes parseDouble throw NumberFormatException.
		return Double.parseDouble(uf.convertTemperature(degreesCelcius, 2)) ;
	}

}
