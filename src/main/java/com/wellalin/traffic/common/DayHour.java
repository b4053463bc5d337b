package com.wellalin.traffic.common;

/**
 * A duration in whole hours, split into days and hours, e.g. 51 hours is 2 days 3 hours.
 */
public class DayHour {

	private final int days;
	private final int hours;

	public DayHour(int totalHours) {
		// Integer division truncates toward zero, so -30 hours gives -1 day and -6 hours.
		// totalHours gives the same total back.
		this.days = totalHours / 24;
		this.hours = totalHours % 24;
	}

	public int totalHours() {
		return days * 24 + hours;
	}

	/**
	 * @return e.g. "2d 3h", or "5h" for less than a day
	 */
	@Override
	public String toString() {
		return days > 0 ? days + "d " + hours + "h" : hours + "h";
	}
}
