/*
 * Accumulates vehicle class counts into twelve month buckets and derives per-day volumes, monthly
 * average daily traffic and month fractions from them. Each month bucket splits its counts by day
 * of week and flags which day-of-month and hour slots had data. doFilter feeds each tally into the
 * nested accumulator. writeStream emits the highest class id, a header line and one row per month
 * of hours and class volumes, and readStream parses that same layout back. Each month caches its
 * hour count, its total and its fractions, and the add methods invalidate these caches.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 
 * Contains information for a class mix on a month of the year. Only use this class if you want to split by month of year.
 * 
 * @see ClassMixResult
 * 
 *
 */
public class ClassMixMonthResult extends ReportResult
{
	/**
	 * Holds all accumulated state; readStream, writeStream, doFilter and the getters all go
	 * through this one instance.
	 */
	public final ClassMixMonthOfYearResult data = new ClassMixMonthOfYearResult();
	public void readStream(InputStream in) throws Exception
	{

		BufferedReader b = new BufferedReader(new InputStreamReader(in));
		try
		{

			// The first line is the highest class id written by writeStream; the column header
			// line after it is skipped.
			data._maxClassesActual = Integer.parseInt(b.readLine());
			b.readLine();
			for (int month = 0; month < 12; month++)
			{
				// Index starts at 1 to skip the month column; a row needs at least MAX_CLASS + 2
				// values or the loop below runs past the array.
				int[] line1Data = StringTool.splitInt(b.readLine(), ",");
				int index = 1;
				// The stored hour total goes straight into the cache, so it is reported even
				// though no day-of-month slots are flagged, until an addHour call resets it.
				data.monthlyClass[month].cache.setHours(line1Data[index++]);
				for (int i = 0; i < ClassMixMonthOfYearResult.MAX_CLASS; i++)
				{
					// Every count lands under day-of-week 0, so only per-class monthly totals
					// survive a write and read round trip.
					data.monthlyClass[month].add(0, i, line1Data[index++]);
				}
			}
		}
		finally
		{
			b = null;
		}
	}

	public double[] getClassVolumePerDay(int month)
	{
		return data.getClassVolumePerDay(month);
	}

	public double[] getClassVolumePerDay(int month, int[] classes)
	{
		return data.getClassVolumePerDay(month, classes);
	}

	/**
	 * Each entry is that month's average daily traffic for the class divided by its average over
	 * months with data; it is 1 where no ratio can be formed.
	 */
	public double[] getClassFractions(int vehvehClass)
	{
		double[] result = new double[12];
		for (int month = 0; month < 12; month++)
			result[month] = data.monthlyClass[month].getMonthFraction(vehvehClass);
		return result;
	}

	public void writeStream(OutputStream os, String EOL) throws Exception
	{
		PrintStream out = new PrintStream(os);
		try
		{

			// Rows still carry all MAX_CLASS columns whatever this maximum is.
			out.println(data.getMaxClassID());
			out.print("Month,Hours");
			for (int i = 0; i < ClassMixMonthOfYearResult.MAX_CLASS; i++)
				out.print(",vc " + i);
			out.println();
			for (int month = 0; month < 12; month++)
			{
				out.print(month + 1);
				out.print(',');
				out.print(data.monthlyClass[month].getHoursRecordedInMonth());
				for (int i = 0; i < ClassMixMonthOfYearResult.MAX_CLASS; i++)
				{
					out.print(',');
					out.print(data.monthlyClass[month].classVols(i));
				}
				out.println();
				out.flush();
			}
		}
		finally
		{
			out = null;
		}
	}

	/**
	 * Every tally is accepted.
	 */
	protected boolean doFilter(WimnetTally tally) throws Exception
	{
		data.add(tally);
		return true;
	}

	public static class ClassMixMonthOfYearResult
	{
		/**
		 * Fixed per-month class capacity, read when clear builds the month buckets; counts for
		 * classes at or above it are dropped.
		 */
		protected static int MAX_CLASS = 20;
		private int _maxClassesActual;

		public final MonthlyClass[] monthlyClass = new MonthlyClass[12];

		public ClassMixMonthOfYearResult()
		{
			clear();
		}

		/**
		 * Replaces every month object, discarding counts, hour flags and caches together.
		 */
		public void clear()
		{
			_maxClassesActual = 0;
			for (int i = 0; i < monthlyClass.length; i++)
				monthlyClass[i] = new MonthlyClass(this, MAX_CLASS, i);
		}

		public void add(WimnetTally tally)
		{

			final int numClasses = tally.getNumberOfClassTallies();
			if (numClasses > _maxClassesActual)
				_maxClassesActual = numClasses;

			// The tally's month is used directly as an array index, so it must be 0 to 11.
			MonthlyClass month = monthlyClass[tally.getMonth()];
			month.addHourDOM(tally.getDate(), tally.getHour());
			month.addHourDOW(tally.getDayOfWeek(), tally.getHour());
			// Inclusive bound, so classes 0 through numClasses are read; counts are filed under
			// the tally's day of week.
			for (int i = 0; i <= numClasses; i++)
			{
				int count = tally.getVehClassCount(i);
				month.add(tally.getDayOfWeek(), i, count);
			}
		}

		public void addCount(int month, int dayOfMonth, int dayOfWeek, int hour, int vehClass, int count)
		{
			monthlyClass[month].add(dayOfWeek, vehClass, count);
			monthlyClass[month].addHourDOM(dayOfMonth, hour);
			monthlyClass[month].addHourDOW(dayOfWeek, hour);
		}

		public void add(ClassMixMonthOfYearResult other)
		{
			// Merges class counts and day-of-month hour flags month by month; the other result's
			// day-of-week flags and highest class id are not taken over.
			for (int i = 0; i < 12; i++)
				monthlyClass[i].add(other.monthlyClass[i]);
		}

		public boolean hasClass(int vehClass)
		{
			// Any id up to the highest seen counts as present, including negative ids.
			return vehClass <= _maxClassesActual;
		}

		public int getMaxClassID()
		{
			return _maxClassesActual;
		}

		public int getClassVolume(int month, int vehClass)
		{
			try
			{
				return monthlyClass[month].classVols(vehClass);
			}
			catch (Exception ex)
			{
				// Returns 0 for an out-of-range month or class instead of failing.
				return 0;
			}
		}

		public double[] getClassVolumePerDay(int month)
		{
			// Covers ids 0 to the highest seen inclusive, e.g. a highest id of 3 gives {0, 1, 2,
			// 3}.
			int[] classes = new int[this.getMaxClassID() + 1];
			for (int i = 0; i < classes.length; i++)
				classes[i] = i;
			return getClassVolumePerDay(month, classes);
		}

		public double[] getClassVolumePerDay(int month, int[] classes)
		{
			double[] counts = new double[classes.length];
			double total = 0;

			int index = 0;
			for (int clsidx : classes)
			{
				counts[index] = getClassVolume(month, clsidx);
				total += getClassVolume(month, clsidx);
				index++;
			}

			int hours = monthlyClass[month].getHoursRecordedInMonth();
			// With no recorded hours the divisor stays 1, so raw counts are returned as the
			// per-day figures.
			double days = 1;
			if (hours > 0)
				days = (double) (hours) / 24;
			double[] result = new double[counts.length];
			// Returns all zeros when no selected class has any volume.
			if (total == 0)
				return result;
			for (index = 0; index < counts.length; index++)
			{
				// Example: 1000 vehicles over 48 recorded hours gives days = 2 and 500 per day.
				result[index] = counts[index] / days;
			}
			return result;
		}

		public int sum()
		{
			int result = 0;
			for (MonthlyClass ct : monthlyClass)
				result += ct.sum();
			return result;
		}

		public int sum(int vehClass)
		{
			int result = 0;
			for (MonthlyClass ct : monthlyClass)
				result += ct.classVols(vehClass);
			return result;
		}

		/**
		 * Averages monthly averages over months with recorded hours; e.g. 100 and 200 in two such
		 * months give 150, and empty months don't pull the mean down.
		 */
		public double getADT(int vehClass)
		{
			double result = 0;

			int monthsWithData = 0;
			for (MonthlyClass ct : monthlyClass)
			{
				if (ct.getHoursRecordedInMonth() > 0)
				{
					result += ct.getMADT(vehClass);
					monthsWithData++;
				}
			}
			if (monthsWithData > 0)
				return result / monthsWithData;
			else
				return 0;
		}

		public int[] getHoursByMonth()
		{
			// Slot 12 holds the total across the twelve months.
			int[] result = new int[12 + 1];
			for (int m = 0; m < 12; m++)
			{
				result[m] = monthlyClass[m].getHoursRecordedInMonth();
				result[12] += result[m];
			}
			return result;
		}

		public int[] getTotalByMonth()
		{
			int[] result = new int[12 + 1];
			for (int m = 0; m < 12; m++)
			{
				result[m] = monthlyClass[m].sum();
				result[12] += result[m];
			}
			return result;
		}

		public void setMonthFromFraction(int month, int vehClass, double fraction)
		{
			if (vehClass > _maxClassesActual)
				_maxClassesActual = vehClass;
			// The fraction is scaled to a whole count and truncated, e.g. 0.25 is stored as 2500
			// in day-of-week 0.
			monthlyClass[month].add(0, vehClass, (int) (fraction * 10000));
			// Flags one hour slot so the month counts as having data (one hour) in getADT and
			// getMonthFraction.
			monthlyClass[month].addHourDOM(0, 0);
		}

		/**
		 * Per-month memo of derived values; -1 means not yet computed.
		 */
		private class MC_Cache
		{
			private int hours = -1;
			private int _sum = -1;
			private final double[] _monthfrac;

			private MC_Cache(int numClasses)
			{
				_monthfrac = new double[numClasses];
				resetMonthFraction();
			}

			public void setHours(int value)
			{
				hours = value;
			}

			public boolean hasHours()
			{
				return hours > -1;
			}

			public void resetHours()
			{
				hours = -1;
			}

			public void resetMonthFraction()
			{
				for (int i = 0; i < _monthfrac.length; i++)
					_monthfrac[i] = -1;
			}
		}

		public class MonthlyClass
		{
			@SuppressWarnings("unused")
			public boolean[][] hrs_dom = new boolean[32][24];
			public boolean[][] hrs_dow = new boolean[8][24];
			/**
			 * Indexed [day of week 0..7][class]; each class total is the sum down its column.
			 */
			public final int[][] classVolsDayOfWeek;
			private ClassMixMonthOfYearResult parent;
			private final MC_Cache cache;
			public final int month;

			private MonthlyClass(ClassMixMonthOfYearResult parent, int numClasses, int month)
			{
				this.parent = parent;
				classVolsDayOfWeek = new int[8][numClasses];
				cache = new MC_Cache(numClasses);
				this.month = month;
			}

			public int getHoursRecordedInMonth()
			{
				// The cached value is reused until an addHour call resets it.
				if (cache.hasHours())
					return cache.hours;
				int result = 0;
				for (int d = 0; d < 32; d++)
				{
					for (int h = 0; h < 24; h++)
					{
						if (hrs_dom[d][h])
							result++;
					}
				}
				cache.setHours(result);
				return result;
			}

			public double getADT()
			{
				int h = getHoursRecordedInMonth();
				if (h == 0)
					return 0;
				// Example: 1200 vehicles over 48 recorded hours gives 24 * 1200 / 48 = 600 per
				// day.
				return 24.0 * sum() / h;
			}

			public int classVols(int vehClass)
			{
				int result = 0;
				for (int dow = 0; dow < 8; dow++)
					result += classVolsDayOfWeek[dow][vehClass];
				return result;
			}

			public int numberOfClasses()
			{
				return classVolsDayOfWeek[0].length;
			}

			public int[] classVols()
			{
				int[] result = new int[numberOfClasses()];
				for (int dow = 0; dow < 8; dow++)
					for (int vehClass = 0; vehClass < result.length; vehClass++)
						result[vehClass] += classVolsDayOfWeek[dow][vehClass];
				return result;
			}

			public double getMADT(int vehClass)
			{
				double result = 0;
				int h = getHoursRecordedInMonth();
				if (h > 0)
				{
					result = 24.0 * classVols(vehClass) / h;
				}
				return result;
			}

			public void addHourDOM(int dom, int hour)
			{
				// Reset first because a newly flagged slot can change the hour count.
				cache.resetHours();
				hrs_dom[dom][hour] = true;
			}

			public void addHourDOW(int dow, int hour)
			{
				cache.resetHours();
				hrs_dow[dow][hour] = true;
			}

			public void add(int dow, int vehClass, int count)
			{
				// protect against over-loading the functionality. The ClassMix
				// should choose it's classes well.
				cache._sum = -1;// invalidate the _sum_.
				// The sum is invalidated even when an out-of-range class is then ignored.
				if (vehClass >= numberOfClasses())
					return;
				classVolsDayOfWeek[dow][vehClass] += count;
			}

			public int sum()
			{
				if (cache._sum > -1)
					return cache._sum;
				int result = 0;
				for (int ct : classVols())
					result += ct;
				cache._sum = result;
				return result;
			}

			public void add(MonthlyClass other)
			{
				for (int dow = 0; dow < 8; dow++)
					for (int vehClass = 0; vehClass < numberOfClasses(); vehClass++)
						add(dow, vehClass, other.classVolsDayOfWeek[dow][vehClass]);
				for (int dom = 0; dom < 32; dom++)
					for (int hour = 0; hour < 24; hour++)
					{
						if (other.hrs_dom[dom][hour])
							addHourDOM(dom, hour);
					}
				// Fractions are cleared only here; add(dow, vehClass, count) does not clear them,
				// and they also depend on other months through the parent's average.
				cache.resetMonthFraction();
			}

			public double getMonthFraction(int vehClass)
			{
				// Only a computed ratio is cached; the fallback of 1, used when the parent average
				// is zero or the month has no hours, is recomputed each call.
				if (cache._monthfrac[vehClass] >= 0)
					return cache._monthfrac[vehClass];
				double result = 1d;
				double denom = parent.getADT(vehClass);
				if (denom != 0)
				{
					if (getHoursRecordedInMonth() != 0)
					{
						result = this.getMADT(vehClass) / denom;
						cache._monthfrac[vehClass] = result;
						return result;
					}
				}
				return result;
			}

			public String toString()
			{
				return "Month " + month;
			}
		}
	}
};
