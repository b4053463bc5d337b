/*
 * Accumulates vehicle counts from tallies in a three-dimensional array indexed by class, day of
 * week and hour. Alongside it, it counts the recorded hours for each weekday. addTally fills both.
 * The averaging methods divide raw counts by recorded hours over 24 to get per-day values, and
 * from these derive ADT. The hour counts travel with stored results through the sheet header line.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class ClassMixDOWResult extends ThreeDimArrayReportResult
{
	/**
	 * Indexed by DAY_OF_WEEK - 1, with Sunday = 1 through Saturday = 7. Incremented only when
	 * addTally is told to count the hour.
	 */
	private int[] _hoursRecorded = new int[7];
	private int _startClass, _maxClass;
	private GregorianCalendar calendar = TimeUtils.newCalendar();

	public ClassMixDOWResult(int startClass, int maxClass) throws Exception
	{
		_startClass = startClass;
		_maxClass = maxClass;
		init();
	}

	/**
	 * Leaves the class range at 0 until checkDimensionsFromResult sets it from a stored result.
	 */
	public ClassMixDOWResult()
	{
	}

	@Override
	public int getSheets()
	{
		// There is one sheet for each class ID from 0 to _maxClass, even when _startClass is above
		// 0.
		return _maxClass + 1;
	}

	@Override
	public int getCols()
	{
		return 24;
	}

	@Override
	public int getRows()
	{
		// Eight rows let the DAY_OF_WEEK value 1 to 7 be used directly as the row index; row 0
		// stays unused.
		return 8;
	}

	@Override
	public double getSheetStart()
	{
		return getClassStart();
	}

	public int getClassStart()
	{
		return _startClass;
	}

	public int getMaxClassID()
	{
		return _maxClass;
	}

	@Override
	public double getColStart()
	{
		return 0d;
	}

	@Override
	public double getRowStart()
	{
		return 0d;
	}

	/**
	 * Indexed by class from 0 to _maxClass. A day with no recorded hours leaves zeros instead of
	 * NaN.
	 */
	public double[] getClassVolumesPerDOW(int dayOfWeek)
	{
		double[] result = new double[1 + _maxClass];
		for(int vehClass = 0; vehClass < result.length; vehClass++)
		{
			double vpd = getAverageDailyCount(vehClass, dayOfWeek);
			if(Double.isNaN(vpd)==false) result[vehClass] = vpd;
		}
		return result;
	}

	/**
	 * Sums the 24 hour columns. Any exception from getValue is swallowed, so that hour counts as
	 * zero.
	 */
	public double getRawVehicleCount(int vehClass, int dayOfWeek)
	{
		double result = 0d;
		for(int hour = 0; hour < 24; hour++)
		{
			try
			{
				result += super.getValue(vehClass, dayOfWeek, hour);
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}

	/**
	 * NaN when no hours were recorded. For example, 60 hours is 2.5 days, and a raw count of 251
	 * gives 100.4, rounded to 100.
	 */
	public double getAverageDailyCount(int vehicleClass, int dayOfWeek)
	{
		double days = getHoursRecording(dayOfWeek) / 24d;
		if(days == 0) return Double.NaN;
		try
		{
			return (int) Math.round(getRawVehicleCount(vehicleClass, dayOfWeek) / days);
		}
		catch(Exception ex)
		{
			return 0d;
		}
	}

	public DaysWithData getDaysWithData()
	{
		DaysWithData result = new DaysWithData();
		for(int DOW = 1; DOW < 8; DOW++)
		{
			double days = getHoursRecording(DOW) / 24d;
			// A day is partial when its hours are not a multiple of 24; for example, 30 hours
			// gives 1.25 days.
			result.partialDays7[DOW - 1] = Math.floor(days) != days;
		}
		return result;
	}

	public static class DaysWithData
	{
		private final boolean[] partialDays7 = new boolean[7];

		public boolean hasPartialDays()
		{
			for(boolean b : partialDays7)
			{
				if(b)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * dayOfWeek runs from 1 to 7, like Calendar.DAY_OF_WEEK.
		 */
		public boolean isPartial(int dayOfWeek)
		{
			return partialDays7[dayOfWeek - 1];
		}

	}

	/**
	 * Sums classes _startClass through _maxClass without rounding, and returns 0 rather than NaN
	 * when no hours were recorded.
	 */
	public double getADT(int dayOfWeek)
	{
		double result = 0d;
		double days = getHoursRecording(dayOfWeek) / 24d;
		if(days == 0) return 0d;
		for(int vehclass = _startClass; vehclass <= _maxClass; vehclass++)
		{
			result += getRawVehicleCount(vehclass, dayOfWeek);
		}
		return result / days;
	}

	public int getAverageWeeklyCount(int vehclass)
	{
		int result = 0;
		for(int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++)
		{
			double avg = getAverageDailyCount(vehclass, dayOfWeek);
			// The compound assignment truncates each already-rounded daily average to int.
			if(Double.isNaN(avg)==false) result += avg;
		}
		return result;
	}

	/**
	 * Averages only days with a positive ADT. The int accumulator truncates as it goes, and the
	 * final division is integer: days of 100.7 and 201.2 give 100, then 301, and 301 / 2 = 150.
	 */
	public double getADT()
	{
		int result = 0;
		int numDays = 0;
		for(int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++)
		{
			double adt = getADT(dayOfWeek);
			if(adt > 0d)
			{
				result += adt;
				numDays++;
			}
		}
		if(numDays > 0)
		{
			return result / numDays;
		}
		return 0d;
	}

	public boolean addTally(WimnetTally tally, boolean addToHourCount) throws Exception
	{
		calendar.setTimeInMillis(tally.getTime());
		int dow = calendar.get(Calendar.DAY_OF_WEEK);
		if(addToHourCount)
		{
			// The caller decides whether this tally adds an hour, so several tallies for one hour
			// can be added without counting it twice.
			_hoursRecorded[dow - 1]++;
		}
		for(int vehClass = _startClass; vehClass <= _maxClass; vehClass++)
		{
			try
			{
				// Sheet is class, row is day of week and column is the tally's hour. A failing
				// class is skipped so the rest still get added.
				super.add(vehClass, dow, tally.getHour(), tally.getVehClassCount(vehClass));
			}
			catch(Exception e)
			{
			}
		}
		return true;
	}

	public double getHoursRecording(int dayOfWeek)
	{
		return _hoursRecorded[dayOfWeek - 1];
	}

	@Override
	/**
	 * Returns metadata line saved at the start of each sheet.
	 */
	protected String getSheetHeaderLine(int sheetId)
	{
		// Writes actual data hours, then the seven per-day hour counts, comma separated. Every
		// sheet gets the same line.
		StringBuffer result = new StringBuffer();
		result.append(getActualDataHours());
		for(int dow = 1; dow < 8; dow++)
		{
			result.append(',');
			result.append(_hoursRecorded[dow - 1]);
		}
		return result.toString();
	}

	@Override
	/**
	 * Accepts metadata line saved at the start of each sheet.
	 */
	protected void setSheetHeaderLine(int sheetId, String value)
	{
		StringTokenizer st = new StringTokenizer(value, ",");
		setActualDataHours(Integer.parseInt(st.nextToken()));
		for(int dow = 0; dow < 7; dow++)
		{
			// Expects exactly eight numbers in the order written by getSheetHeaderLine.
			_hoursRecorded[dow] = Integer.parseInt(st.nextToken());
		}
	}

	@Override
	protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart, double rowstart,
			double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception
	{
		/*
		 Rows and cols are fixed; only the class range is taken from the stored result,
		 with one sheet per class.
		 */
		_maxClass = sheets - 1;
		// For example, 14 sheets starting at 1.0 give classes 1 to 13.
		_startClass = (int) sheetstart;
	}

}
