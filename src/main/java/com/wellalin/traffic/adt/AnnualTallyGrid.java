package com.wellalin.traffic.adt;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Week Day  : 1,2,3,...,7
 * Day of Week:1 Sunday, 2 Monday, ..., 7 Saturday
 * 
 * <em>NOT THREAD SAFE! CONCURRENT MODIFICATION WILL RESULT IN PROBLEMS!</em>
 */
public class AnnualTallyGrid implements Cloneable {
	/**
	 * Status - estimated data
	 */
	public static final short ESTIMATED=-1;
	/**
	 * Status - no data
	 */
	public static final short NULL=0;
	/**
	 * Status - actual data was captured for this item
	 */
	public static final short ACTUAL=1;

	private int startYear;
	
	private int startMonth;
	
	private AnnualTallyGridRecord[][] yeardata=new AnnualTallyGridRecord[366][24];
	
	private int daysinyear;
	
	private MonthDayInfo[] monthData=new MonthDayInfo[13];
	
	
	class MonthDayInfo {
		public final int monthOfYear;
		
		public final int year;
		/**
		 * Year day that the month starts at
		 */
		public int startComputationDay;

		public final int daysInMonth;
		
		private MonthDayInfo(GregorianCalendar gcStart) {
			monthOfYear=gcStart.get(GregorianCalendar.MONTH);
			year=gcStart.get(GregorianCalendar.YEAR);
			daysInMonth=gcStart.getActualMaximum(GregorianCalendar.DATE);			
		}
		
		public int getStartComputationDayNextMonth() {
			return startComputationDay+daysInMonth;
		}
		
		@Override
		public String toString() {
			return year+"/"+(monthOfYear+1)+" ["+daysInMonth+"] : "+startComputationDay;
		}
	}

	/**
	 * Construct a yearly tally grid converter.
	 * 
	 * @param endYear					The year in which the computation year ends.
	 * @param startMonth
	 * 									The first month of the computation year (0 = January).
	 */
	public AnnualTallyGrid(int endYear,int startMonth) {
		// Create a calendar and set it to the start of the first month to report on
		GregorianCalendar gcStart;
		
		// A start month after January means the computation year begins in the year before
		// endYear. For example, endYear 2010 with startMonth 6 covers July 2009 to June 2010.
		if (startMonth>0) { 
			gcStart=TimeUtils.newCalendar(endYear-1,startMonth,1);					
		} else {
			gcStart=TimeUtils.newCalendar(endYear,0,1);
		}
				
		setupCache(gcStart);
	}

	private void setupCache(GregorianCalendar gcStart) {

		startYear=gcStart.get(GregorianCalendar.YEAR);
		startMonth=gcStart.get(GregorianCalendar.MONTH);
		
		// FIRST SETUP MONTHDATA INFO:
		for (int i=0;i<12;i++) {
			// Setup month info:
			MonthDayInfo mdi=new MonthDayInfo(gcStart);			
			// Indexed by calendar month (0 = January), not by position in the computation year, so
			// later lookups by month number work for any start month.
			monthData[mdi.monthOfYear]=mdi;			
			// Moving the shared calendar forward month by month gives each later entry the correct
			// year when the computation year crosses January.
			gcStart.add(GregorianCalendar.MONTH,1);
		}
				
		// Now compute days in year
		// Important that days are processed in month order!!!
		daysinyear=0;
		// Walks months 0 to 11 in calendar order, not from startMonth. With a start month other
		// than January, day index 0 is therefore January of the end year, and the start month's
		// days come after December.
		for (int m=0;m<12;m++) {
			// Each month's first day index is the running total of the days before it in calendar
			// order. In a non-leap year starting in January, March starts at 31 + 28 = 59.
			monthData[m].startComputationDay=daysinyear;
			// The year comes from the month's own entry, so months before startMonth fall in the
			// end year and the rest fall in the start year.
			gcStart.set(GregorianCalendar.YEAR,monthData[m].year);
			gcStart.set(GregorianCalendar.MONTH,m);
			gcStart.set(GregorianCalendar.DATE,1);

			// Each day is given 24 hour cells whatever the clock does, so days with a daylight
			// saving change still have 24 cells.
			for (int day=0;day<monthData[m].daysInMonth;day++) {
			
				int dow=gcStart.get(GregorianCalendar.DAY_OF_WEEK);
				for (int hour=0;hour<24;hour++) {
					// Every cell in the used range is created here, so other methods can read a
					// cell's fields without a null check for any day below daysinyear.
					AnnualTallyGridRecord cell=new AnnualTallyGridRecord();
					// All 24 cells of a day share the time of local midnight, because the calendar
					// only advances by whole days.
					cell.dayOfYearTime=gcStart.getTimeInMillis();
					cell.year=monthData[m].year;
					cell.month=m;
					cell.dayOfYear=daysinyear;					
					cell.hour=hour;
					cell.dayOfMonth=day+1;
					cell.dayOfWeek=dow;
					cell.status=NULL;
					cell.volume=0;
					yeardata[daysinyear][hour]=cell;
				}

				gcStart.add(GregorianCalendar.DATE,1);
				// This ends at 365 or 366, depending on whether the February used is in a leap
				// year. The array has 366 rows, so any index from daysinyear up to 365 is an empty
				// row.
				daysinyear++;
			}			
		}
		
		// For ease of use, provide an extra "month" that follows the last one, so the
		// end of year can be determined easier
		monthData[12]=new MonthDayInfo(gcStart);
		// The thirteenth entry marks the end of the year. Its start day equals daysinyear, so a
		// "start of the next month" lookup also works after month 11.
		monthData[12].startComputationDay=daysinyear;
		
		// Cells are already NULL with zero volume when created, so this pass makes no change on a
		// new grid.
		clearAll();
	}

	@SuppressWarnings("unused")
	public void setController(String name) {
		// Not used at the moment
	}

	/**
	 * <p>Place a record into the database. The day of year, month and day of month are used.
	 * </p>
	 *  
	 *  <p>If "overwriteExists" is false, then the record will be overwritten if and <strong>
	 *  only if</strong> the status is currently {@link #NULL}.
	 *  </p>
	 *  
	 * @param dayOfComputationYear		The dayOfYear to store the volume. The exact values held by the
	 * 									month and day of month fields are used to key the store.
	 * @param hour						The hour in the day. (0-23)
	 * @param volume					The traffic volume.
	 * @param overwriteExists			Whether existing data may be overwritten
	 * @param status                    One of ACTUAL/ESTIMATED/etc
	 * @param comment                   A comment to set for this data point (or null for "no comment")
	 * @throws WimnetException          If the volume is infinite, an exception will be thrown.
	 */
	public void place(int dayOfComputationYear,int hour,double volume,boolean overwriteExists,short status,String comment) throws WimnetException {
		// Maps a day index to its calendar month and day, so both overloads go through the same
		// month and day lookup.
		int month=yeardata[dayOfComputationYear][0].month;
		int dayOfMonth=yeardata[dayOfComputationYear][0].dayOfMonth;
		place(month,dayOfMonth,hour,volume,overwriteExists,status,comment);
	}
	
	public void place(int month,int  dayOfMonth,int  hour,double volume,boolean overwriteExists,short status,String comment) throws WimnetException {
		if (overwriteExists) {
			overwrite(month,dayOfMonth,hour,volume,status,comment);
		} else {
			int dayOfYear=getDayOfComputationYear(month,dayOfMonth);
			// When overwriting is not allowed, only an empty hour (status NULL) takes the new
			// value. An ESTIMATED or ACTUAL hour keeps its data.
			if (yeardata[dayOfYear][hour].status==NULL) {
				overwrite(month,dayOfMonth,hour,volume,status,comment);
			}			
		}
	}
	
	
	public void overwrite(int month,int dayOfMonth,int hour,double volume,short status,String comment) throws WimnetException {
		// Only infinite values are rejected. NaN and negative volumes are stored as given.
		if (Double.isInfinite(volume)) {
			ThrowWimnetException.valueOutOfRange("annual tally grid @"+month+":"+dayOfMonth+":"+hour, volume, 1E07);
		}
		int dayOfYear=getDayOfComputationYear(month,dayOfMonth);
		yeardata[dayOfYear][hour].set(volume,status,comment);
	}

	
	/**
	 * Lookup the tally at the specified day of year and hour.
	 * 
	 * @param dayOfComputationYear	The day of year, not day of calender year.
	 * @param hour					The hour in the day.
	 * @return						The volume. May be negative!
	 */
	public double getTally(int dayOfComputationYear,int hour) {
		return yeardata[dayOfComputationYear][hour].volume;
	}
	
	
	/**
	 * Returns the number of days cleared, taken from partialDays with the same threshold.
	 */
	public int clearPartialDays(int hoursLessThan) {
		int[] partialDays=partialDays(hoursLessThan);
		for (int day=0;day<partialDays.length;day++) {
			clearDay(partialDays[day]);
		}
		return partialDays.length;
	}

	/**
	 * Sets the volume to zero and the status to NULL. This
	 * function can be used to reset the tally grid before using again.
	 * 
	 * @param dayOfYear	The day of the year to clear the data for.
	 * @return int The number of hours the data has been cleared for.	 
	 */
	public int clearDay(int dayOfYear) {
		int result=0;
		for (int h=0;h<24;h++) {
			if (yeardata[dayOfYear][h].status!=NULL) {
				yeardata[dayOfYear][h].set(0,NULL,null);
				result++;
			}
		}
		return result;
	}
	

	/**
	 * Clears all tally grid data back to NULL.
	 */
	public void clearAll() {
		// Clears only days below daysinyear. Rows past the end of the year are never filled.
		for (int i=0;i<getDaysInYear();i++) {
			clearDay(i);
		}
	}

	
	public void fillBlanksInDay(int dayOfYear,double[] daydata24,short status) {
		for (int h=0;h<24;h++) {
			if (yeardata[dayOfYear][h].status==NULL) {
				yeardata[dayOfYear][h].set(daydata24[h],status,null);
			}
		}
	}



	
	public void applyFactor(int dayFrom,int dayTo,double scale) {
		// A factor of exactly 1 returns at once and leaves the cells untouched.
		if (scale==1) return;
		// dayTo is exclusive.
		for (int d=dayFrom;d<dayTo;d++) {
			for (int h=0;h<24;h++) {
				yeardata[d][h].scaleBy(scale);
			}
		}		
	}
	

	public void applyFactor(int dayOfYear,double scale) {
		if (scale==1) return;
		for (int h=0;h<24;h++) {
			yeardata[dayOfYear][h].scaleBy(scale);
		}		
	}

	
	/**
	 * Replaces data currently held in this tally grid with data from the supplied tally grid
	 * @param replacement
	 */
	public void replaceWith(AnnualTallyGrid replacement) {
		int[] days=new int[replacement.getDaysInYear()];
		for (int i=0;i<replacement.getDaysInYear();i++) days[i]=i;
		
		replaceWith(replacement,days);
	}
	
	/**
	 * Replaces data currently held in this tally grid with data from the supplied tally grid
	 * @param replacement The tally grid containing "replacement" data
	 * @param daysOfYear  The days to replace data in, or null if no data should be replaced.
	 * @return true iff replacement tally grid is for the same year and month. 
	 */
	public boolean replaceWith(AnnualTallyGrid replacement,int[] daysOfYear) {
		// Returns false when the start year or start month differ, because day indices in the two
		// grids would then point at different dates.
		if (replacement.getStartYear()!=getStartYear() || replacement.getStartMonth()!=getStartMonth()) return false;
		if (daysOfYear==null) return false;
		
		for (int day : daysOfYear) {
			for (int h=0;h<24;h++) {
				// Copies only the listed days. Any cell the replacement holds outside that list is
				// left as it is.
				yeardata[day][h].assign(replacement.yeardata[day][h]);
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the largest hourly volume in the year (at least zero).
	 */
	public double max() {
		// Starting at 0 means an all-negative or empty grid gives 0.
		double result=0;
		for (int d=0;d<daysinyear;d++) {
			for (int h=0;h<24;h++) {
				if (yeardata[d][h].volume>result) result=yeardata[d][h].volume;
			}
		}

		return result;					
	}
	
	/**
	 * Returns the sum of all hourly volumes in the year.
	 */
	public double sum() {
		double result=0;
		for (int d=0;d<daysinyear;d++) {
			for (int h=0;h<24;h++) {
				result+=yeardata[d][h].volume;
			}
		}

		return result;					
	}
	
	
	/**
	 * For the specified month
	 * @param month
	 * @return double
	 */
	public double sumMonth(int month) {
		double result=0;
		int endComputationDay=monthData[month].getStartComputationDayNextMonth();
		for (int d=monthData[month].startComputationDay;d<endComputationDay;d++) {
			for (int h=0;h<24;h++) {
				result+=yeardata[d][h].volume;
			}
		}

		return result;					
	}
	
	

	
	
	/**
	 * Return the sum volume for the year. Only days with a minimum
	 * number of hours will be added.
	 * 
	 * @param minhours	The minimum number of hours for days to be
	 * 					considered. 
	 * @return double	The sum result for the day valid days.
	 */
	public double sum(int minhours) {
		double result=0;
		for (int sindex=0;sindex<getDaysInYear();sindex++) {
			// dayResult is a double, so fractional hourly volumes are kept. The sum includes
			// hours with NULL status, whose volume is normally 0.
			double dayResult=0;
			int hoursinday=0;
			for (int h=0;h<24;h++) {
				dayResult+=yeardata[sindex][h].volume; 
				if (yeardata[sindex][h].status!=NULL) hoursinday++;
			}
			// A day whose count of non-NULL hours is below minhours adds nothing to the total.
			if (hoursinday>=minhours) result+=dayResult;
		}
		return result;
	}


	/**
	 * Extracts an array of hourly volumes from the tally grid.
	 */
	public double[] getTallies(int day) {
		double[] result=new double[24];
		for (int h=0;h<24;h++) {
			result[h]=yeardata[day][h].volume;
		}
		return result;
	}
	
	
	public short[] getTallyStatus(final int day) {
		final short[] result=new short[24];
		for (int h=0;h<24;h++) {
			result[h]=yeardata[day][h].status;
		}
		return result;
	}

	/**
	 * The caller provides the result array, which must hold at least 24 entries.
	 */
	public void getComments(final int day,final String[] result) {
		for (int h=0;h<24;h++) {
			result[h]=yeardata[day][h].comment;
		}
	}
	
	
	/**
	 * Returns the status of the specified hour.
	 */
	public short getTallyStatus(final int day,final int hour) {
		return yeardata[day][hour].status;
	}

	
	public int countStatusHoursInDay(final int status,final int day) {
		int result=0;
		for (int h=0;h<24;h++) {
			if (yeardata[day][h].status==status) result++;
		}
		return result;
		
	}


	public int countStatusHoursInYear(final int status) {
		int result=0;
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				if (yeardata[d][h].status==status) result++;
			}
		}
		
		return result;
	}
	
	public int[] countStatusHoursInMonth(final int status) {
		int[] result=new int[12];
		
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				if (yeardata[d][h].status==status) result[getMonth(d)]++;
			}
		}

		return result;
	}
	
	
	public void iterate(AnnualTallyGridFilter observer) {
		for (int day=0;day<getDaysInYear();day++) {
			for (int hour=0;hour<24;hour++) {
				// Returning false skips only the rest of the current day; the next day starts at
				// hour 0.
				if (!observer.filter(yeardata[day][hour])) break;
			}
		}
	}

	/**
	 * Calculates an average day. Volume data is averaged for each hour in the
	 * day, for the whole year. An hour is only considered if its status is not NULL. 
	 */
	public double[] getAverageDay() {
		double[] result=new double[24];
		int[] daysCounted=new int[24];
		
		for (int day=0;day<getDaysInYear();day++) {
			for (int h=0;h<24;h++) {
				double currentTally=yeardata[day][h].volume;
				short currentTallyStatus=yeardata[day][h].status;
				if (currentTallyStatus!=NULL) {
					result[h]+=currentTally;
					daysCounted[h]++;
				}
			}
		}
		
		// Now average
		for (int h=0;h<24;h++) {
			// An hour with no data in any day stays at 0.
			if (daysCounted[h]>0) result[h]/=daysCounted[h];
		}
		
		return result;
	}

	
	/**
	 * Calculate the average day of a month. Unlike getAverageDayForMonth, each day of the week
	 * is given equal weight, such that the profiles on weekdays do not overwhelm the
	 * profile on weekends.
	 * 
	 * @param month					The month to consider
	 * @param minhours				The minimum hours in a day required for the day to be considered
	 * @return double[]              
	 */
	public double[] getAverageMonth(int month,int minhours) throws Exception {
		return getAverageMonth(month,minhours,true);
	}
	
	/**
	 * Utility class to store the sum of values in a week and number of hours that was computed
	 * @see AnnualTallyGrid#calculateDayOfWeekHoursInMonth(int, int)
	 */
	public class DayOfWeekHours {
		double[][] values168;
		int[][] hoursConsidered168;
		int[] daysConsidered7;
		
		/**
		 * Construct a new DayOfWeekHours
		 */
		public DayOfWeekHours() {
			values168=new double[7][24];
			hoursConsidered168=new int[7][24];
			daysConsidered7=new int[7];
		}
		
		
		/**
		 * Computes an average day from the information in this object. If there is no data
		 * for any one hour, an exception will be thrown if "throwErrorOrNegativeOneIfNoData" is
		 * set to true, otherwise a value of -1 is used.
		 * @param dayOfWeek
		 * @param throwErrorOrNegativeOneIfNoData   false means USE -1.
		 * @return double[]
		 * @throws IncompleteDataException
		 */
		public double[] getAverageDay(int dayOfWeek,boolean throwErrorOrNegativeOneIfNoData) throws IncompleteDataException {
			double[] result=new double[24];
			
			for (int h=0;h<24;h++) {
				// dayOfWeek is 1-based (1 = Sunday), so it is shifted to index the 7-row arrays.
				if (hoursConsidered168[dayOfWeek-1][h]==0) {
					if (throwErrorOrNegativeOneIfNoData) ThrowWimnetException.notEnoughInformationForDailyFactors(dayOfWeek);
					else result[h]=-1;
				}
				else result[h]=values168[dayOfWeek-1][h]/hoursConsidered168[dayOfWeek-1][h];
			}
			
			return result;
		}
		
	}
	
	
	/**
	 * Calculate an object containing all the information required to calculate a
	 * Day of Week/Hour Factors table.
	 * @param month
	 * @param minHoursConsidered_MaximumIs24
	 * @return DayOfWeekHours
	 */
	public DayOfWeekHours calculateDayOfWeekHoursInMonth(int month,int minHoursConsidered_MaximumIs24) {
		DayOfWeekHours result=new DayOfWeekHours();
		
		// Starts at the month's first index and stops at the first day of another month. Months
		// are contiguous, so this covers exactly one month.
		for (int sindex=getFirstDayInMonth(month);sindex<daysinyear;sindex++) {				
			if (getMonth(sindex)!=month) break;
			int dow=getDayOfWeek(sindex)-1;					// (zero-based index into the arrays)
			int hoursinday=0;									
			double[] next=getTallies(sindex);
			// With a threshold of 0 the hour count is skipped, and every day passes the check
			// below.
			if (minHoursConsidered_MaximumIs24>0) {
				for (int h=0;h<24;h++) {
					if (yeardata[sindex][h].status!=NULL) hoursinday++;
				}
			}
			if (hoursinday>=minHoursConsidered_MaximumIs24) {					
				for (int h=0;h<24;h++) {
					if (yeardata[sindex][h].status!=NULL) {
						result.hoursConsidered168[dow][h]++;
					}
				}
				// Adds all 24 volumes of the day, including hours with NULL status. Only non-NULL
				// hours are counted in hoursConsidered168, and the averages divide by that count.
				result.values168[dow]=add(result.values168[dow],next);
				result.daysConsidered7[dow]++;
			}
		}
		
		return result;
	}
	
	
	private double[] getAverageMonth(int month,int minhours,boolean considerDays) throws Exception {
		DayOfWeekHours wvacc=calculateDayOfWeekHoursInMonth(month,minhours);
		
		double[] result=new double[24];
		double[] dailyHoursConsidered=new double[24];
		int numHoursConsidered=0;
		for (int h=0;h<24;h++) {
			for (int day=0;day<7;day++) {
				if(wvacc.hoursConsidered168[day][h]!=0) {
					if (considerDays) {
						// With considerDays, each weekday's own average carries the same weight.
						// For example, four Mondays and five Saturdays each add one value to the
						// hour.
						result[h]+=wvacc.values168[day][h]/wvacc.hoursConsidered168[day][h];
						dailyHoursConsidered[h]+=1;
					} else {
						result[h]+=wvacc.values168[day][h];
						dailyHoursConsidered[h]+=wvacc.hoursConsidered168[day][h];
					}
					numHoursConsidered++;
				}
			}
			// If no weekday had data for this hour, this divides 0 by 0 and gives NaN.
			result[h]/=dailyHoursConsidered[h];
		}
			
		// Compares a count of day-and-hour slots, up to 7 × 24 = 168, with minhours.
		if (numHoursConsidered<minhours) ThrowWimnetException.notEnoughInformationForMonthlyFactors(month);
		return result;
	}
	

	/**
	 * Calculate an average day for a month, considering only days in the month that have a certain number
	 * of hours.
	 * 
	 * @param month                         The month to consider
	 * @param minhoursInDay_MaximumIs24
	 * @param dayOfWeek
	 * @return double[]
	 * @throws IncompleteDataException
	 */
	public double[] getAverageDayForMonth(int month,int dayOfWeek,int minhoursInDay_MaximumIs24) throws IncompleteDataException {
		DayOfWeekHours wvacc=calculateDayOfWeekHoursInMonth(month,minhoursInDay_MaximumIs24);
		return wvacc.getAverageDay(dayOfWeek,true);
	}



	/**
	 * Produces an average day for the specified day of the week. Hours with no 
	 * available data are set to zero. An exception is thrown if fewer hours than
	 * minhours have data.
	 * @param dayOfWeek	The day of the week, with Sunday=1, Monday=2...
	 * @param minhours   The minimum hours for users of the average.
	 * @return The average hourly volume for the day.
	 */
	public double[] getAverageDay(int dayOfWeek,int minhours) throws WimnetException {
		
		double[] result=new double[24];
		
		if (dayOfWeek<1 || dayOfWeek>7) ThrowWimnetException.notARecognisedDayOfWeek(dayOfWeek);
		int numHoursConsidered=0;
		
		int[] hoursconsidered=new int[24];
		// Visits every day index and keeps only those on the requested weekday, because the day
		// indices may cross a year boundary part way through the array.
		for (int sindex=0;sindex<getDaysInYear();sindex++) {
			if (getDayOfWeek(sindex)!=dayOfWeek) continue;
			int hoursinday=0;					
			double[] next=getTallies(sindex);
			if (minhours>0) {
				for (int h=0;h<24;h++) {
					if (yeardata[sindex][h].status!=NULL) hoursinday++;
				}
			}
			if (hoursinday>=minhours) {					
				for (int h=0;h<24;h++) {
					if (yeardata[sindex][h].status!=NULL) hoursconsidered[h]++;
				}
				result=add(result,next);
			}
		}
		
		// Now average
		for (int h=0;h<24;h++) {
			if (hoursconsidered[h]!=0) {
				result[h]/=hoursconsidered[h];
				numHoursConsidered++;
			}
			else result[h]=0;
		}
		
		// Throws only after averaging; numHoursConsidered counts the hours that had any data.
		if (numHoursConsidered<minhours) ThrowWimnetException.notEnoughInformationForDailyFactors(dayOfWeek);
		return result;
	}
	
	
	/**
	 * Returns a grid of dayofweek/hour volumes. Hours with no data are set to zero.
	 * @param minhoursInDay_MaximumIs24         The min hours required for a day to be used in the average.
	 * @return The average hourly volumes for each day of the week.
	 */
	public double[][] getAverageDaysOfWeek(int minhoursInDay_MaximumIs24) throws WimnetException {
		
		double[][] result=new double[7][24];
		
		for (int i=1;i<8;i++) {
			result[i-1]=getAverageDay(i,minhoursInDay_MaximumIs24);
		}
		
		return result;
		
	}
	
	
	public double[][][] getAverageDaysOfWeekOfMonth(int minhoursInDay_MaximumIs24) throws Exception {
		
		double[][][] result=new double[12][7][24];
		
		for (int m=0;m<12;m++) {
			DayOfWeekHours wvacc=calculateDayOfWeekHoursInMonth(m,minhoursInDay_MaximumIs24);
			for (int dow=0;dow<7;dow++) {
				result[m][dow]=wvacc.getAverageDay(dow+1,true);
			}
			
		}
		
		return result;
		
	}

	
	private double[] add(double[] array1,double[] array2) {
		double[] result=new double[array1.length];
		for (int i=0;i<array1.length;i++) {
			result[i]=array1[i]+array2[i];
		}
		return result;
	}
	
	
	/**
	 * Returns the first day of the month that falls within the traffic year interval.
	 * @param month - the starting month to consider
	 * @return int
	 */
	public int getFirstDayInMonth(int month) {
		return monthData[month].startComputationDay;
	}


	/**
	 * Return the day of the week for the specified year day
	 * @param dayOfComputationYear The day of the year, not the day of the
	 * calendar year.
	 * @return	The day of week with Sunday represented by 1. See {@link GregorianCalendar#SUNDAY 
	 * java.util.Calendar#SUNDAY}  
	 */
	public int getDayOfWeek(int dayOfComputationYear) {
		return yeardata[dayOfComputationYear][0].dayOfWeek;
	}
	
	/**
	 * 
	 * @param dayOfComputationYear
	 * @return int The month of the year for this tally grid record.
	 */
	public int getMonth(int dayOfComputationYear) {
		return yeardata[dayOfComputationYear][0].month;
	}
	
	public boolean isWeekday(int dayOfComputationYear) {
		return !isWeekend(dayOfComputationYear);
	}
	
	public boolean isWeekend(int dayOfComputationYear) {
		return (getDayOfWeek(dayOfComputationYear)==GregorianCalendar.SATURDAY || getDayOfWeek(dayOfComputationYear)==GregorianCalendar.SUNDAY);
	}

	
	/**
	 * Gets the first day of week (for example gets the first Monday) in the interval
	 * @param month-  The month to search in
	 * @param dayOfWeek	The day of the week to get the first sample of. See {@link GregorianCalendar#SUNDAY java.util.Calendar#SUNDAY}  
	 * @return int The year day of the first instance of the specified day of week in the specified month.
	 */
	public int getFirstDayOfWeekInMonth(int month,int dayOfWeek) {
		int startmonthday=monthData[month].startComputationDay;

		while(getDayOfWeek(startmonthday)!=dayOfWeek) startmonthday++;
		return startmonthday;
	}

	/**
	 * Returns the start year of the data. 
	 */
	public int getStartYear() {
		return startYear;
	}
	
	/**
	 * @return int Returns the end year of this data
	 */
	public int getEndYear() {
		return startMonth==0?startYear:startYear+1;
	}
	
	/**
	 * Returns the start month of the data. 
	 */
	public int getStartMonth() {
		return startMonth;
	}
	
	/**
	 * Looks up the time of the traffic sample.
	 * @param dayOfComputationYear
	 * @return long - the time in utc milliseconds.
	 */
	public long getTime(int dayOfComputationYear) {
		return yeardata[dayOfComputationYear][0].dayOfYearTime;
	}

	
	/**
	 * Looks up the year day. This is not the day of the calendar year but the day of the
	 * traffic year.
	 * @param gc A calendar object (hour,min,second NOT used)
	 * @return day of year
	 */
	public int getDayOfComputationYear(GregorianCalendar gc) {
		return getDayOfComputationYear(gc.get(gc.MONTH),gc.get(gc.DATE));
	}
	
	
	/**
	 * 
	 * @param month
	 * @param dayOfMonth
	 * @return The day of year
	 */
	public int getDayOfComputationYear(int month,int  dayOfMonth) {
		// dayOfMonth is 1-based. For example, March 1 in a year starting in January gives 59 + 1 -
		// 1 = 59.
		return monthData[month].startComputationDay+dayOfMonth-1;
	}
	

	
	/**
	 * Returns the number of days in the year.
	 * @return int
	 */
	public int getDaysInYear() {
		return daysinyear;
	}
	
	/**
	 * Returns the number of hours in the year.
	 * @return int
	 */
	public int getHoursInYear() {
		return getDaysInYear()*24;
	}
	
	public int getHoursInMonth(int month) {
		return getDaysInMonth(month)*24;
	}
	
	public int getDaysInMonth(int month) {
		return monthData[month].daysInMonth;
	}	
	
	
	
	/**
	 * Asserts that the interval between fromDay and toDay covers at least
	 * the given number of days.
	 * @param fromDay
	 * @param toDay
	 * @param duration 
	 * @throws IncompleteDataException if the interval is too short.
	 */
	public void assertContinuous(int fromDay,int toDay,int duration) throws IncompleteDataException {
		// The interval is toDay minus fromDay, with toDay exclusive.
		if (duration>toDay-fromDay) ThrowWimnetException.incompleteData(getStartYear());
	}
    
	
	/**
	 * Returns true if the day has full data for it
	 * @param dayOfComputationYear
	 * @return boolean - false if any hour of the day is not ACTUAL
	 */
	public boolean isContinuous(int dayOfComputationYear) {
		for (int i=0;i<24;i++) {
			if (yeardata[dayOfComputationYear][i].status!=ACTUAL) {
				return false;
			}
		}
		return true;		
	}

	
	/**
	 * Returns the indices of the days in the year dataset that have fewer hours with data
	 * than the given number.
	 * @param hoursLessThan - a day will be counted as partial if fewer than x hours are available.
	 * @return int[]
	 */
	public int[] partialDays(int hoursLessThan) {
		ArrayList<Integer> res=new ArrayList<Integer>();
		
		for (int day=0;day<getDaysInYear();day++) {
			int nullHours=0;
			for (int i=0;i<24;i++) {
				if (yeardata[day][i].status==NULL) {
					nullHours++;
					// Stops counting early once the day is already known to be partial.
					if (24-nullHours<hoursLessThan) break;
				}
			}
			if (24-nullHours<hoursLessThan) res.add(Integer.valueOf(day));
		}
		
		int[] result=new int[res.size()];
		for (int i=0;i<res.size();i++) {
			Integer inn=res.get(i);
			result[i]=inn.intValue();
		}
		return result;
	}

	public int[] wholeDays() {
		return wholeDays(0,getDaysInYear());
	}
	
	/**
	 * Retrieves an array of day indices that represent days with a full set of data (i.e. data
	 * exists for each hour in the day).
	 * 
	 * @param fromDay
	 * @param toDay
	 * @return
	 */
	public int[] wholeDays(final int fromDay,final int toDay) {
		int countDays=toDay-fromDay;
		boolean[] isContinuous=new boolean[countDays];
		
		for (int i=0;i<isContinuous.length;i++) {
			isContinuous[i]=isContinuous(fromDay+i);
			// countDays ends up equal to the number of whole days, which sizes the result exactly.
			if (!isContinuous[i]) countDays--;
		}
		
		int[] result=new int[countDays];

		int next=0;
		for (int i=0;i<isContinuous.length;i++) {
			if (isContinuous[i]) result[next++]=i+fromDay;
		}

		return result;
		
	}
	
	
	public int getNumberOfWholeDaysInYear() {
		int result=0;
		

		int[] wholeDays=wholeDays();		

		for (int dayIdx : wholeDays) {
			if (dayIdx>=0) result++;			
		}

		return result;
	}
	
	
	public int getNumberOfWholeDaysInMonth(int month) {
		int result=0;
		int startDay=0;
		// Adds month lengths from month 0 upward, which matches the calendar-order day indices.
		for (int idx=0;idx<month;idx++) {
			startDay+=getDaysInMonth(idx);
		}
		int endDay=startDay+getDaysInMonth(month);		
		
		int[] wholeDays=wholeDays(startDay,endDay);		

		for (int dayIdx : wholeDays) {
			if (dayIdx>=0) result++;			
		}

		return result;
	}
	
	
	/**
	 * Intended to return the number of a certain day of the week (where 1=Sunday) in the month,
	 * for days where all 24 hours of data are available. Not implemented; always returns zero.
	 * @param month
	 * @param dow
	 */
	public int getNumberOfWholeDOWInMonth(int month,int dow) {
		int result=0;
		
		return result;
	}
	
	
	/**
	 * Gets the sum of the volumes of all hours in the day whose status is not NULL,
	 * truncated to an integer.
	 * @param dayOfComputationYear
	 * @return int
	 */
	public int sumTally(int dayOfComputationYear) {
		int result=0;
		for (int i=0;i<24;i++) {
			// The implicit cast truncates the running total to an int after each hour is added.
			if (yeardata[dayOfComputationYear][i].status!=NULL) result+=yeardata[dayOfComputationYear][i].volume;
		}
		return result;
	}
	

	private List<AnnualTallyGridRecord> convertToRecs() {
		List<AnnualTallyGridRecord> result=new ArrayList<AnnualTallyGridRecord>();
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				result.add(yeardata[d][h]);
			}
		}
		return result;
	}
	
	/**
	 * Returns all hourly records sorted by their natural order
	 * @return
	 */
	public List<AnnualTallyGridRecord> sortByValue() {
		List<AnnualTallyGridRecord> result=convertToRecs();	
		Collections.sort(result);		
		return result;
	}
	
	public List<AnnualTallyGridRecord> sortBy(Comparator<AnnualTallyGridRecord> c) {
		List<AnnualTallyGridRecord> result=convertToRecs();	
		Collections.sort(result,c);		
		return result;
	}
	
	

	/**
	 * Populates the set with all days where there are estimates.
	 * @param result
	 */
	public void daysWithEstimates(TimeFilter result) {
		// The calendar is moved to each day's own midnight below, so each entry marks a single day.
		GregorianCalendar cal=TimeUtils.newCalendar(startYear,startMonth,1);
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				if (yeardata[d][h].status==ESTIMATED) {
					cal.setTimeInMillis(getTime(d));
					result.add(cal.getTimeInMillis(),"est");
					// Setting h to 25 leaves the hour loop, so each day is added at most once.
					h=25;
				}
			}
		}
	}
	
	
	
	/**
	 * Returns the sum of all hourly volumes in the year.
	 * 
	 * @return double
	 */
	public double checksum() {
		return sum();
	}
	
	
	
	/**
	 * Hourly difference with specified grid: the square root of the summed squared differences,
	 * divided by the number of hours compared. This only considers actual data, ignoring estimated/null etc.
	 * @param compare
	 * @return
	 */
	public double hourlyActualDifference(AnnualTallyGrid compare) throws Exception {
		if (compare.getStartYear()!=getStartYear() || compare.getStartMonth()!=getStartMonth()) ThrowWimnetException.yearsDontMatch(compare.getStartYear(),getStartYear());
		double result=0;
		
		int count=0;
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				if (yeardata[d][h].status==ACTUAL) {
					double diff=yeardata[d][h].volume-compare.yeardata[d][h].volume;	
					result+=diff*diff;
					count++;
				}
			}
		}
		if (count==0) return 0;		
		// This divides the root of the summed squares by the count, which is not the usual RMS.
		// Two hours with differences 3 and 4 give 5 / 2 = 2.5.
		return Math.sqrt(result)/count;
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow clone is given its own yeardata array, while monthData stays shared. The
		// loop below fills that array with cloned records.
		AnnualTallyGrid result=(AnnualTallyGrid)super.clone();
		result.yeardata=new AnnualTallyGridRecord[366][24];
		
		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				AnnualTallyGridRecord atr=(AnnualTallyGridRecord) yeardata[d][h].clone(); 
				result.yeardata[d][h]=atr;
			}
		}

		return result;
	}
	

	public void add(final AnnualTallyGrid grid) throws Exception {
		if (grid==null) return;
		// Only the day counts are compared, so grids with different start months can be added day
		// index by day index.
		if (grid.getDaysInYear()!=getDaysInYear()) throw new Exception("Days in year do not match");

		for (int d=0;d<getDaysInYear();d++) {
			for (int h=0;h<24;h++) {
				AnnualTallyGridRecord atr=grid.yeardata[d][h]; 
				yeardata[d][h].add(atr);
			}
		}
		
	}

	
	
	public boolean hasComment(int dayofyear) {
		for (int h=0;h<24;h++) {
			if (yeardata[dayofyear][h].comment!=null) return true;
		}
		return false;
	}


	/**
	 * 
	 * @param dayofyear
	 * @return int The number of comments that exist
	 */
	public int countComments(int dayofyear) {
		int result=0;
		for (int h=0;h<24;h++) {
			if (yeardata[dayofyear][h].comment!=null) result++;
		}
		return result;
	}

}
