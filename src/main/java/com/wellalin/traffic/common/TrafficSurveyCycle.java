package com.wellalin.traffic.common;

/**
 * <p>
 * A survey cycle is stored as a single integer code: the reference year
 * offset from 1970 multiplied by 1000, plus the reference month (1-12)
 * multiplied by 10, plus the cycle period in years. The resulting id is
 * multiplied by 100 to form the 6-digit code returned by
 * {@link #getCycleCode()}.
 */
public class TrafficSurveyCycle {

	private int cycleId, refYear, refMonth, cyclePeriod;

	/**
	 * Years after 1970 become an offset, then are cut to one digit; a zero offset is replaced by
	 * the period. E.g. 2023, month 6, period 3 gives offset 53, then 3, so id 3063 and code
	 * 306300.
	 */
	public void encode(int _refYearStart, int _refMonthStart, int _cyclePeriod) throws Exception {
		if (_refYearStart > 1970) {
			_refYearStart -= 1970;
		}
		if (_refYearStart >= 10) {
			_refYearStart = _refYearStart % 10;
		}
		if (_refYearStart == 0) {
			_refYearStart += _cyclePeriod;
		}
		cycleId = _refYearStart * 1000 + _refMonthStart * 10 + _cyclePeriod;
		// The code must have exactly six digits, so an offset of 0 or a result of 10000 or more is
		// rejected.
		if (cycleId * 100 < 100000 || cycleId * 100 >= 1000000) {
			throwInvalidId(cycleId * 100);
		}
		refYear = _refYearStart;
		refMonth = _refMonthStart;
		cyclePeriod = _cyclePeriod;
	}

	public void setCode(int cycleCode) throws Exception {
		if (cycleCode < 100000 || cycleCode >= 1000000) {
			throwInvalidId(cycleCode);
		}
		// E.g. code 306300 gives id 3063, year offset 3, month 6, period 3; the last two code
		// digits are dropped.
		cycleId = cycleCode / 100;
		refYear = cycleId / 1000;
		refMonth = (cycleId - (refYear * 1000)) / 10;
		if (refMonth < 1 || refMonth > 12) {
			throwInvalidId(cycleCode);
		}
		cyclePeriod = cycleId % 10;
		if (cyclePeriod < 1) {
			throwInvalidId(cycleCode);
		}
	}

	private void throwInvalidId(int id) throws ArithmeticException {
		throw new ArithmeticException(id + " is an invalid survey cycle id");
	}

	public int getReferenceYearStart() {
		return refYear + 1970;
	}

	public int getReferenceMonthStart() {
		// stored months start at 1, calendar months at 0
		return refMonth - 1;
	}

	public int getCyclePeriod() {
		return cyclePeriod;
	}

	public int getCycleCode() {
		return cycleId * 100;
	}

	public String toString() {
		return "Count every " + getCyclePeriod() + " years in month " + (getReferenceMonthStart() + 1) + " starting from " + getReferenceYearStart();
	}

	/**
	 * <p>
	 * Starts at <code>referenceYearStart</code> and checks if it's
	 * <code>cyclePeriod</code> years away.
	 * <p>
	 * 
	 * @return true if this reference year should be counted.
	 */
	public boolean shouldSurvey(int year) {
		int numberOfYears = year - getReferenceYearStart();
		// Years before the reference give negative remainders that are still zero on cycle years,
		// so they match too.
		if (numberOfYears % cyclePeriod == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks ahead ten years including this one and returns 0 if none matches.
	 */
	public int getNextSurveyYear() {
		int currentYear = TimeUtils.currentYear();
		for (int i = 0; i < 10; i++) {
			if (shouldSurvey(currentYear + i)) {
				return currentYear + i;
			}
		}
		return 0;
	}

}
