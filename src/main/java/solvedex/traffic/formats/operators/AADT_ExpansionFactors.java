package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Factors that expand a short count to an annual average daily traffic (AADT). A factor is a
 * ratio AADT / average daily traffic of the period, so a count is multiplied by it. Months count
 * from 0 (January), days of the week from 1 (Sunday) as in java.util.Calendar.
 */
public class AADT_ExpansionFactors {

	/**
	 * The factors of one month.
	 */
	public static class MonthFactor {
		/**
		 * the seasonal factor, AADT / monthly ADT
		 */
		public double factorValue = 1.0;
		/**
		 * vehicles per axle pair, which turns a count of axle pairs into a count of vehicles
		 */
		public double axleCorrectionFactor = 1.0;
	}

	/**
	 * Every element is filled in by the constructor, so month lookups never find null.
	 */
	protected final MonthFactor[] month_factors = new MonthFactor[12];
	/**
	 * the day of week factors, index 0 is Sunday
	 */
	protected final double[] day_factors = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
	/**
	 * month by day of week factors, where set; 0 means not set
	 */
	protected final double[][] month_day_factors = new double[12][7];

	public AADT_ExpansionFactors() {
		for (int m = 0; m < 12; m++) {
			month_factors[m] = new MonthFactor();
		}
	}

	/**
	 * Sets the seasonal factor of a month as aadt / madt. A madt of 0 leaves the neutral factor 1.
	 */
	public void setMonthlyFactor(int monthJanEq0, double aadt, double madt) {
		// E.g. aadt 1000 and madt 800 give 1.25. Months run from 0 to 11; any other index throws.
		month_factors[monthJanEq0].factorValue = madt != 0 ? aadt / madt : 1.0;
	}

	public double getMonthlyFactor(int monthJanEq0) {
		return month_factors[monthJanEq0].factorValue;
	}

	/**
	 * Sets the factor of one day of the week in one month, which replaces the product of the
	 * monthly and day of week factors for that day.
	 */
	public void setFactor(int monthJanEq0, int dayOfWeek, double factor) {
		// Days 1 (Sunday) to 7 are stored at 0 to 6. Setting 0 clears the override, because
		// getFactor treats 0 as not set.
		month_day_factors[monthJanEq0][dayOfWeek - 1] = factor;
	}

	public double getDayOfWeekFactor(int dayOfWeek) {
		return day_factors[dayOfWeek - 1];
	}

	/**
	 * @return the factor that expands one day's count to AADT
	 */
	public double getFactor(int monthJanEq0, int dayOfWeek) {
		double result = month_day_factors[monthJanEq0][dayOfWeek - 1];
		// 0 means no override for that day, so the product below is used instead.
		if (result != 0) {
			return result;
		}
		// E.g. a monthly factor of 1.25 and a day factor of 0.9 give 1.125.
		return month_factors[monthJanEq0].factorValue * day_factors[dayOfWeek - 1];
	}

	/**
	 * Sets the axle correction of every month.
	 * @param vehiclesPerAxle e.g. 0.45 for a mix of mostly two axle vehicles
	 */
	public void setACF(double vehiclesPerAxle) {
		for (MonthFactor m : month_factors) {
			// Stored per axle pair, e.g. 0.45 vehicles per axle gives 0.9.
			m.axleCorrectionFactor = vehiclesPerAxle * 2;
		}
	}

	public double getAxleCorrectionFactor(int monthJanEq0) {
		return month_factors[monthJanEq0].axleCorrectionFactor;
	}

	/**
	 * @return the factors as traffic data of the year: one monthly tally (channel 0) per month with
	 * the fields "seasonalfactor", "acf" (vehicles per axle pair) and "dowfactor1" (Sunday) to
	 * "dowfactor7" (Saturday), the factors of that day of the week in that month. The descriptions
	 * of the factor sets are the sources of the data, and the road functional class is the
	 * equipment record "rfc".
	 *
	 * @param seasonalDescription the description of the seasonal and daily factors, or null
	 * @param acfDescription the description of the axle correction factors, or null
	 */
	public RawTrafficData convertToGC(int year, String seasonalDescription, String acfDescription, int rfc) {
		RawTrafficData result = new RawTrafficData();
		result.header.T.TD = TallyDurationEnum.month;
		result.header.S.addChannel(0);
		// The data covers the year from 1 January up to the next 1 January.
		result.header.S.SR.set(RawFmtUtils.newGregorianCalendar(year, 0, 1).getTimeInMillis(),
				RawFmtUtils.newGregorianCalendar(year + 1, 0, 1).getTimeInMillis());
		result.header.F.FV.addSource(seasonalDescription);
		result.header.F.FV.addSource(acfDescription);
		result.header.S.SE.addStationRecXX("rfc", rfc);
		TallyCountField seasonal = result.header.T.TF.addField("seasonalfactor", 4);
		TallyCountField acf = result.header.T.TF.addField("acf", 4);
		TallyCountField[] dow = new TallyCountField[7];
		for (int d = 0; d < 7; d++) {
			dow[d] = result.header.T.TF.addField("dowfactor" + (d + 1), 4);
		}
		for (int m = 0; m < 12; m++) {
			VehicleTallyRec t = result.header.T.create(0, 0, RawFmtUtils.newGregorianCalendar(year, m, 1).getTimeInMillis());
			seasonal.set(month_factors[m].factorValue, null, t);
			acf.set(month_factors[m].axleCorrectionFactor, null, t);
			for (int d = 0; d < 7; d++) {
				// Uses getFactor, so each dowfactor is the month's override where one is set, and
				// otherwise the product of the monthly and day factors.
				dow[d].set(getFactor(m, d + 1), null, t);
			}
			result.addTally(t);
		}
		return result;
	}
}
