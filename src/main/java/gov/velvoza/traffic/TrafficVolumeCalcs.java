/*
 * Turns a table of average daily traffic, kept per month and per day of the week, into monthly and
 * annual average daily traffic. MADT averages the seven day-of-week values for one month, and AADT
 * averages MADT over all twelve months.
 */
package gov.velvoza.traffic;

import java.util.Calendar;

public class TrafficVolumeCalcs {

	/**
	 * Months are 0 to 11; days use Calendar numbering shifted down, so Sunday (1) is column 0.
	 */
	public final double averageTrafficPerDOW[][] = new double[12][7]; // [month][Calendar day of week - 1]
	
	public double getAverageWeekday(int month, int day) {
		// day must be a Calendar day constant from 1 to 7, and month must be 0 to 11, or the
		// lookup throws.
		return averageTrafficPerDOW[month][day - 1];
	}


	public double MADT(int month) {
		// Calendar days: sunday is 1, monday is 2...
		double



	totalMontoFri = getAverageWeekday(month, Calendar.MONDAY) +

			getAverageWeekday(month, Calendar.TUESDAY) +
			getAverageWeekday(month, Calendar.WEDNESDAY) +
			getAverageWeekday(month, Calendar.THURSDAY) +
			getAverageWeekday(month, Calendar.FRIDAY);

		double numberOfMonToFri = 5.0;

		// Five times the weekday mean equals the weekday sum, so this is the plain mean of all
		// seven days; with weekend days of 700 and weekdays of 1400, it gives (1400 + 7000) / 7 =
		// 1200.
		double MADT = getAverageWeekday(month, Calendar.SUNDAY) +
				getAverageWeekday(month, Calendar.SATURDAY) +
				5.0 * (totalMontoFri/numberOfMonToFri);

		MADT = MADT / 7.0 ;
		return MADT;
	}

	public double AADT() {
		double total = 0;
		int months = 0;
		for (int month = 0; month < 12; month++) {
			total = total + MADT(month);
			months++;
		}

		// months always reaches 12, so this is the mean of the twelve monthly values.
		return total/months;
	}

}
