package com.wellalin.traffic.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Rounds published traffic values (AADT and the like) to text by one of the rounding methods
 * named in {@link RoundingTypes}; each method is a subclass that implements {@link #doFormat(double)}.
 */
public abstract class DataFormatting {

	/**
	 * The rounding methods; the id of each is its ordinal, as passed in the "_roundingtype"
	 * request parameter.
	 */
	public enum RoundingTypes {
		NONE,
		THREE_SIG_FIG,
		SMART_ROUNDING,
		TXDOT_ROUNDING,
		MITEZA_ROUNDING1,
		MITEZA_ROUNDING2,
		RMS_ROUNDING,
		GDOT_ROUNDING,
		SELLERIO_ROUNDING,
		MDOT_ROUNDING;

		/**
		 * The id is the ordinal, so the constants must keep their order. A new method added at the
		 * end leaves existing ids unchanged.
		 */
		public int getId() {
			return ordinal();
		}

		/**
		 * @return a new formatter that rounds by this method
		 */
		public DataFormatting create() {
			switch (this) {
			case THREE_SIG_FIG: return new ThreeSigFigRounding();
			case SMART_ROUNDING: return new SmartRounding();
			case TXDOT_ROUNDING: return new TxDOTRounding();
			case MITEZA_ROUNDING1: return new MITEZARounding1();
			case MITEZA_ROUNDING2: return new MITEZARounding2();
			case RMS_ROUNDING: return new RMSRounding();
			case GDOT_ROUNDING: return new GDOTRounding();
			case SELLERIO_ROUNDING: return new SELLERIORounding();
			case MDOT_ROUNDING: return new MDOTRounding();
			// NONE, and any type without a case of its own, gives no rounding.
			default: return new NoRounding();
			}
		}
	}

	/** Two decimals: three significant figures for values from 1 to 10. */
	protected final DecimalFormat df3 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

	/** One decimal: three significant figures for values from 10 to 100. */
	protected final DecimalFormat df2 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

	public final RoundingTypes roundingType;

	protected DataFormatting(RoundingTypes roundingType) {
		this.roundingType = roundingType;
	}

	/**
	 * @param id the id ({@link RoundingTypes#getId()}) of the rounding method; an unknown id gives
	 * no rounding
	 */
	public static DataFormatting createFromID(int id) {
		RoundingTypes[] types = RoundingTypes.values();
		// E.g. -1 or 10 give no rounding, since there are ten methods, with ids 0 to 9.
		if (id < 0 || id >= types.length) {
			return RoundingTypes.NONE.create();
		}
		return types[id].create();
	}

	/**
	 * @return the value rounded to text; NaN and infinite values are written as Java writes them
	 */
	public String format(double value) {
		// Because of this check, doFormat never sees NaN or infinite values when it is called
		// through format.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		return doFormat(value);
	}

	public abstract String doFormat(double value);

	/**
	 * Rounds a value whose magnitude is above one to a whole number.
	 *
	 * @param measure the magnitude that chooses the rounding step
	 * @param value the signed value to round
	 */
	public long _roundLong(double measure, double value) {
		// The measure is not used here. Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives
		// -2.
		return Math.round(value);
	}

	/**
	 * Rounds a value to three significant figures, without trailing zeros, e.g. 0.012345 gives
	 * "0.0123" and 2.5 gives "2.5".
	 *
	 * @param measure the magnitude of the value
	 * @param value the signed value to round
	 */
	public String _roundFraction(double measure, double value) {
		// The result is also "0" whenever the measure is 0, whatever the value.
		if (value == 0 || measure == 0) {
			return "0";
		}
		// MathContext(3) rounds half up to three significant digits, e.g. 0.012345 gives 0.0123.
		// toPlainString writes 12345 as "12300" rather than in exponent form.
		BigDecimal result = new BigDecimal(value).round(new MathContext(3)).stripTrailingZeros();
		return result.toPlainString();
	}
}
