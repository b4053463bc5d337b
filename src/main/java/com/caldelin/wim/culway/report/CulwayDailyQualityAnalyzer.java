/*
 * Computes daily data-quality figures for a Culway site from one WimnetTally. It reads integer
 * counters by string key and combines them into fault totals, fractions of the vehicle count and a
 * per-unit voltage level. get maps a CRDQACheckEnum name to one of these figures. The enum also
 * turns every check into a QADiagnosticsProperty that carries its HTML heading and number format.
 * The total fault count is class faults plus weight faults plus the "ps" counter, and the fraction
 * methods divide such counts by the tally's vehicle count. No state is kept between calls apart
 * from the shared format and threshold constants.
 */
package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.qa.QADiagnosticsProperty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CulwayDailyQualityAnalyzer {

	/**
	 * Used by CRDQACheckEnum: one decimal place for the three percentage checks, while df3 gives
	 * three places for the voltage level.
	 */
	private static DecimalFormat df1 = new DecimalFormat("0.0");
	private static DecimalFormat df3 = new DecimalFormat("0.000");


	/**
	 * Compared with a fraction of vehicles, not a percentage, so 0.05 means 5 percent; both
	 * hasClassIssue and hasWeightIssue test against it.
	 */
	private static double MAX_TOTAL_ERR_RATE = 0.05;
	private static double VOLTAGE_THRESH = 0.9;
	private static int MAX_STEER_FAULTS = 10;
	/**
	 * Offset and scale for the voltage methods: each raw qzmax or qzmin reading has this
	 * subtracted, and the difference is divided by it.
	 */
	private static int MAX_VOLTAGE = 2048;

	private int getNumVehs(WimnetTally tally) { return tally.getVehCount();	}
	private int getReverseVehicles(WimnetTally tally) {	return tally.getProperty("rv", 0); }

	/**
	 * Single-field accessor
	 *
	 * @param tally
	 * @param id
	 * @return
	 */
	public double get (WimnetTally tally, String id) {
		// valueOf throws IllegalArgumentException for an id that names no constant and
		// NullPointerException for null, and neither is caught here.
		CRDQACheckEnum e = CRDQACheckEnum.valueOf(id);
		switch (e) {
			// Only the three fraction checks are scaled to percent; the checks below return raw
			// counts or sums.
			case pct_cv_miss:		return 100.0 * fractionCVMiss(tally);
			case miss_inc_a2d:		return 100.0 * fractionMissIncA2D(tally);
			case miss_exc_a2d:		return 100.0 * fractionMissExcA2D(tally);
			case total_miss:		return getTotalFaults(tally);
			case cv_miss:			return getCVTotalMiss(tally);
			case car_miss:			return getCarTotalMiss(tally);
			case unknown_miss:		return getUnknownTotalMiss(tally);
			case steer_miss:		return 0.0;	// Undefined
			case nothing:			return Double.NaN;

			case det_12:			return tally.getProperty("s1s2", 0);
			case det_21:			return tally.getProperty("s2s1", 0);
			case a_gt_40:			return tally.getProperty("g40ac", 0);
			case a_lt_2:			return tally.getProperty("l2ac", 0);
			case axle_speed:		return tally.getProperty("as", 0);
			case rev_dir:			return tally.getProperty("rv", 0);
			case steer_fault:		return tally.getProperty("sf", 0);
			case strain_thresh:		return tally.getProperty("st", 0);
			case a2d_over:			return tally.getProperty("a2d", 0);
			case num_ddl:			return tally.getProperty("ddls", 0);
			case store_err:			return tally.getProperty("stor", 0);
			case volt_level:		return getAbsoluteVoltageMaxima(tally);	// Specialised report of volt in p.u.
		}
		// Every current constant has a case above, so this line is reached only by a constant
		// added without one.
		return 0.0;
	}

	/**
	 * Total Miss for the period: the tallied vehicle faults.
	 *
	 * @param tally
	 * @return
	 */
	public int getTotalFaults(WimnetTally tally) { return getTalliedVehicleFaults(tally);  }

	/**
	 * Total vehicle faults from tally.
	 * <code> (Class faults) + (A2D+Strain+Steer) + Power Supply </code>
	 *
	 * @param tally
	 * @return
	 */
	private int getTalliedVehicleFaults(WimnetTally tally) {
		// Example: class faults 3, weight faults 2 and "ps" 1 give a total of 6.
		return getTalliedClassFaults(tally)+
				getTalliedWeightFaults(tally)+
				getPowerSupply(tally);
	}

	/**
	 * Sums six counters, each defaulting to 0 when its key is absent; getDetectorFaults divides
	 * this sum by the vehicle count.
	 */
	private int getTalliedClassFaults(WimnetTally tally) {
		int result=0;
		result += getS1_S2(tally);
		result += getS2_S1(tally);
		result += getExceeded40Axles(tally);
		result += getLess_2_AxleCount(tally);
		result += getAxle_Speed(tally);
		result += getReverseVehicles(tally);
		return result;
	}

	/**
	 * These three counters are what fractionMissExcA2D subtracts from the total.
	 */
	private int getTalliedWeightFaults(WimnetTally tally) {
		int result=0;
		result += getA2DOverrange(tally);
		result += getStrainThreshold(tally);
		result += getSteerFaults(tally);
		return result;
	}

	public int getS1_S2(WimnetTally tally) { return tally.getProperty("s1s2", 0); }

	public int getS2_S1(WimnetTally tally) { return tally.getProperty("s2s1", 0); }

	public int getExceeded40Axles(WimnetTally tally) { return tally.getProperty("g40ac", 0); }

	public int getLess_2_AxleCount(WimnetTally tally) { return tally.getProperty("l2ac", 0); }

	public int getAxle_Speed(WimnetTally tally) { return tally.getProperty("as", 0); }

	public int getA2DOverrange(WimnetTally tally) { return tally.getProperty("a2d", 0); }

	public int getStrainThreshold(WimnetTally tally) { return tally.getProperty("st", 0); }

	/***********************/
	/* P.U. VOLTAGE VALUES
	 /***********************/


	public double getVoltageMaxima(WimnetTally tally) {
		// Starting from 0 keeps the result from going negative: a reading below the offset, or a
		// missing key (default 0, giving -2048), leaves it unchanged.
		int max = 0;
		// Four channels, keys qzmax0 to qzmax3. Example: qzmax2 = 2560 gives 512, and 512 / 2048 =
		// 0.25.
		for (int i = 0; i < 4; i++) {
			int qz0 = tally.getProperty("qzmax" + i, 0) - MAX_VOLTAGE;
			if (qz0 > max)
				max = qz0;
		}
		return (double) max / (double) MAX_VOLTAGE;
	}

	public double getVoltageMinima(WimnetTally tally) {
		// Starting at MAX_VOLTAGE caps the result at 1.0. A missing key defaults to twice the
		// offset, maps to 2048 and so never lowers the minimum. Example: qzmin1 = 1024 gives
		// -1024, which returns -0.5.
		int min = MAX_VOLTAGE;
		for (int i = 0; i < 4; i++) {
			int qz0 = tally.getProperty("qzmin" + i, MAX_VOLTAGE * 2) - MAX_VOLTAGE;
			if (qz0 < min)
				min = qz0;
		}
		return (double) min / (double) MAX_VOLTAGE;
	}

	public double getAbsoluteVoltageMaxima(WimnetTally tally) {
		double max = getVoltageMaxima(tally),
				min = getVoltageMinima(tally);
		// Keeps whichever extreme lies further out, measuring the maximum from 0 and the minimum
		// from 1.0. Example: max 0.25 and min -0.5 compare 0.25 with 1.5, so -0.5 is returned.
		// With no readings the two tie at 0, and the minimum 1.0 is returned.
		return Math.abs(max) > Math.abs(1.0 - min) ? max : min;
	}


	/***********************/
	/* FRACTION VALUES
	 /***********************/

	public double getTotalFractionErrors(WimnetTally tally) {
		// Any exception thrown while reading the tally is swallowed, and 0 is returned.
		try {
			return (double) getTotalFaults(tally) / (double) getNumVehs(tally);
		}
		catch (Exception ex) {}
		return 0;
	}

	public double fractionCVMiss(WimnetTally tally) {
		try {
			// The numerator is the "cvwf" plus "cvcf" sum from getCVTotalMiss.
			return (double) getCVTotalMiss(tally) / (double) getNumVehs(tally);
		}
		catch (Exception ex) {}
		return 0;
	}

	public double fractionMissIncA2D(WimnetTally tally) {
		// Gives the same value as getTotalFractionErrors, with the weight faults kept in the
		// numerator.
		return getTotalFractionErrors(tally);
	}

	public double fractionMissExcA2D(WimnetTally tally) {
		try {
			// Removing the weight faults leaves class faults plus "ps". Example: 100 vehicles with
			// class 3, weight 2 and ps 1 give (6 - 2) / 100 = 0.04.
			return (double) (getTotalFaults(tally) - getTalliedWeightFaults(tally)) / (double) getNumVehs(tally);
		}
		catch (Exception ex) {
		}
		return 0;
	}

	public double getDetectorFaults(WimnetTally tally)	{
		long numEvents=getNumVehs(tally);
		// The zero vehicle count is checked explicitly here, and 0 is returned when no vehicles
		// were counted.
		if(numEvents>0) return (double)getTalliedClassFaults(tally)/(double)numEvents;
		return 0;
	}

	public int getCVTotalMiss(WimnetTally tally) {
		return getCVWeightErrors(tally)+ getCVClassErrors(tally);
	}

	public int getCarTotalMiss(WimnetTally tally) { return tally.getProperty("carf", 0); }

	public int getUnknownTotalMiss(WimnetTally tally){
		// This is the part of the total not put down to CV or car misses. It is negative when
		// "cvwf", "cvcf" and "carf" sum to more than the total.
		return  getTotalFaults(tally)
				- getCVTotalMiss(tally)	// Sub-groups
				- getCarTotalMiss(tally);
	}

	// Less important areas of tracing faults:

	public int getSteerFaults(WimnetTally tally) { return tally.getProperty("sf", 0); }

	public int getPowerSupply(WimnetTally tally) { return tally.getProperty("ps", 0); }

	public int getCVWeightErrors(WimnetTally tally) { return tally.getProperty("cvwf", 0); }

	public int getCVClassErrors(WimnetTally tally) { return tally.getProperty("cvcf", 0); }

	public int getStorageErrors(WimnetTally tally) { return tally.getProperty("stor", 0); }

	public int getTallyErrors(WimnetTally tally) { return tally.getProperty("taly", 0); }

	/**
	 * Total vehicles with zero mass.
	 *
	 * @param tally
	 * @return
	 */
	public int zeroMass(WimnetTally tally) { return tally.getProperty("numnomas", 0); }

	/***********************/
	/* REPORT ERROR CHECKS - CLASS AND WEIGHT
	 /***********************/
	/**
	 * Any Class errors
	 *
	 * @param tally data
	 * @return whether errors exceeding threshold exist in tally
	 */
	public boolean hasClassIssue(WimnetTally tally) {
		// Uses the fraction that excludes weight faults; in the example above, 0.04 is not above
		// 0.05, so no class issue is reported.
		return fractionMissExcA2D(tally) > MAX_TOTAL_ERR_RATE;
	}

	/**
	 * Any Weight errors
	 *
	 * @param tally
	 * @return
	 */
	public boolean hasWeightIssue(WimnetTally tally) {
		// One zero-mass vehicle is enough to report a weight issue, whatever the fault rate.
		return fractionMissIncA2D(tally) > MAX_TOTAL_ERR_RATE
				|| zeroMass(tally) > 0								// Zero-mass
		;
	}



	/**
	 * Header, Methods and mappings for reporting
	 */
	public enum CRDQACheckEnum {

		/**
		 * Only constants given a DecimalFormat keep one; the rest get a whole-number format in
		 * toQADiagnosticsProperty. The desc strings are HTML fragments with line breaks and
		 * entities.
		 */
		pct_cv_miss		("%cv<br />miss",df1),
		miss_inc_a2d	("%Miss<br />Inc A2D",df1),
		miss_exc_a2d	("%Miss<br />Exc A2D",df1),
		total_miss		("Total<br />Miss"),
		cv_miss			("CV<br />Miss"),
		car_miss 		("Car<br />Miss"),
		unknown_miss	("Unknown<br />Miss"),
		steer_miss		("Steer<br />Mass"),

		nothing			("&nbsp;"),

		det_12			("det<br />1/2"),
		det_21			("det<br />2/1"),
		a_gt_40			("a &gt; 40"),
		a_lt_2			("a &lt; 2"),
		axle_speed		("axle<br />speed"),
		rev_dir			("rev<br />dir"),
		steer_fault		("steer<br />fault"),
		strain_thresh	("strain<br />thresh"),
		a2d_over		("a2d<br />over"),
		num_ddl 		("num<br />ddl"),
		store_err		("store<br />errors"),
		volt_level		("volt<br />level",df3);

		public final String desc;               // cosmetic description
		private DecimalFormat df;

		public QADiagnosticsProperty toQADiagnosticsProperty() {
			DecimalFormat df0 = new DecimalFormat("0");
			// A new "0" format is built on each call for a constant that has none of its own.
			QADiagnosticsProperty result = new QADiagnosticsProperty(name(), desc, df != null ? df : df0);
			return result;
		}

		public static List<QADiagnosticsProperty> asQADiagnosticsProperties() {
			List<QADiagnosticsProperty> result = new ArrayList<QADiagnosticsProperty>();
			// Yields one property per constant in declaration order, so reordering the constants
			// reorders the list.
			for (CRDQACheckEnum e : CRDQACheckEnum.values()) {
				result.add(e.toQADiagnosticsProperty());
			}
			return result;
		}

		CRDQACheckEnum(String desc) { this.desc = desc; }	// Constructor for each element...

		CRDQACheckEnum(String desc, DecimalFormat df) {
			this.desc = desc;
			this.df = df;
		}

	}

}
