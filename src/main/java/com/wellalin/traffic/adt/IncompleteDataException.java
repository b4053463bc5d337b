/*
 * Signals that too little data exists for an estimate or factor calculation. Static factories pick
 * the exception type and attach the period or station details as parameters.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetException;

public class IncompleteDataException extends WimnetException {
	private static final long serialVersionUID = 1L;
	private IncompleteDataException(TrafficServerExceptionType exception_info) {
		super(exception_info);
	}

	public IncompleteDataException() {
		this(TrafficServerExceptionType.incompleteData);
	}

	/**
	 * The parameter is hour then day, e.g. day 3 hour 14 gives "14:3".
	 */
	public static IncompleteDataException day_hour(int day, int hour) {
		IncompleteDataException ide = new IncompleteDataException();
		ide.setParam(hour+":"+day);
		return ide;
	}
	public static IncompleteDataException day(int dow) {
		IncompleteDataException ide = new IncompleteDataException(
				TrafficServerExceptionType.notEnoughInformationForDailyFactors);
		ide.setParam(dow);
		return ide;
	}
	public static IncompleteDataException month(int month) {
		IncompleteDataException ide = new IncompleteDataException(
				TrafficServerExceptionType.notEnoughInformationForMonthlyFactors);
		ide.setParam(month);
		return ide;
	}
	// november_saturdays
	public static IncompleteDataException day_in_month(int month, int dow) {
		IncompleteDataException ide = new IncompleteDataException(
				TrafficServerExceptionType.notEnoughInformationForMonthlyFactors);
		ide.setParams(new String[] {
				Integer.toString(month), 
				Integer.toString(dow)
		});
		return ide;
	}
	/**
	 * Uses the general incomplete-data type, like day_hour.
	 */
	public static IncompleteDataException year(int year) {
		IncompleteDataException ide = new IncompleteDataException();
		ide.setParam(year);
		return ide;
	}
	/**
	 * Parameters are stored as client id, year, method, actual hours, then minimum hours, the last
	 * two in reverse of the argument order.
	 */
	public static IncompleteDataException annualEstimate(
			String clientId,
			int year,
			String method,
			int minhours,
			int actualHours) {
		IncompleteDataException ide = new IncompleteDataException(TrafficServerExceptionType.notEnoughDataForAnnualEstimate);
		ide.setParams(new String[] {
				clientId, "" + year, method, "" + actualHours, "" + minhours});
		return ide;
	}
}
