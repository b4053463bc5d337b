/*
 * Chooses a formatter by magnitude: df3 below 10, df2 below 100, otherwise the value rounded to a
 * whole number.
 */
package com.wellalin.traffic.common;

class ThreeSigFigRounding extends DataFormatting
{
	protected ThreeSigFigRounding()
	{
		super(RoundingTypes.THREE_SIG_FIG);
	}

	@Override
	public String doFormat(double value)
	{
		// The absolute value picks the branch, so -5 uses df3 and 123.6 returns "124".
		double absValue = Math.abs(value);

		if (absValue < 10)
		{
			return df3.format(value);
		}
		else if (absValue < 100)
		{
			return df2.format(value);
		}
		else
		{
			return Long.toString(Math.round(value));
		}
	}
}
