/*
 * Formats values without class breaks: zero gives "0", and whole numbers or magnitudes over 10
 * round to integers, e.g. 12.7 gives "13".
 */
package com.wellalin.traffic.common;

class NoRounding extends DataFormatting {

	protected NoRounding() {
		super(RoundingTypes.NONE);
	}

	@Override
	public String doFormat(double value) {
		if(value == 0) {
			return "0";
		}

		double a = Math.abs(value);
		if((a > 10) || (a == Math.floor(a))) {
			return Long.toString(Math.round(value));
		}

		return _roundFraction(a, value);
	}

}
