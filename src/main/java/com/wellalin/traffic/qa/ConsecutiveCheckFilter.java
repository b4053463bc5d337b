package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This abstract filter class checks for consecutive failing vehicle tests.<br>
 * If 24 consecutive hours gap were found in the time series of tally files, the filter
 * will reset itself thus ready to start again from next hour in sequence.  
 * @see ConsecutiveBelowValueFilter
 * @see ConsecutiveConstantValueFilter
 * @see ConsecutiveCheckException
 * 
 *
 */
public abstract class ConsecutiveCheckFilter extends VehicleFilter{

	private String description;
	private String property;
	/**
	 * Length of the current failing run; reset to 0 on a pass or after triggering.
	 */
	private int currentNumberOfConsecutiveErrors = 0;
	private int thresholdConsecutives;
	
	//time and value of the last vehicle which passed this filter
	private long lastTime;
	private double lastValue;
	
	/**
	 * Default constructor.
	 * @param description :  to be shown in error instead 
	 * of class name e.g. "nocars"
	 * @param property : the vehicle property to check consecutively
	 * @param numberOfConsecutivesToTrigger : how many consecutive times should the vehicle
	 * property stay under a certain threshold level until an error is triggered
	 */
	public ConsecutiveCheckFilter(String description, String property, int numberOfConsecutivesToTrigger){
		this.property = property; 
		this.description = description;
		//at least 2 consecutives should be passed in the constructor
		if (numberOfConsecutivesToTrigger < 2)
			numberOfConsecutivesToTrigger = 2;
		// Values below 2 are raised to 2, so a single failing bin never triggers.
		thresholdConsecutives = numberOfConsecutivesToTrigger;
	}

	/**
	 * Check <code>newValue</code> against safety limits until 
	 * as many scans detected as specified by {@link #thresholdConsecutives} value
	 * When this happens, an exception is raised including a reference to this 
	 * class.
	 * @param newValue scan vehicle property to be processed and checked against limits
	 * @throws Exception when the given scan property was an error for the last 
	 * {@link #thresholdConsecutives} time bins
	 */
	private void checkError(long newTime, int newDayOfWeek, int newHour, double newValue, boolean valueWasRecreated) throws Exception{
		// isError is told whether the value was recreated for a gap or came from a real tally.
		String isError = isError(newDayOfWeek, newHour, newValue, valueWasRecreated);
		// Time and value are stored before the count is checked, so after a trigger getLastTime
		// gives the final bin of the failing run.
		lastTime = newTime;
		lastValue = newValue;
		if (isError != null){	//falls to zero if no problem
			currentNumberOfConsecutiveErrors += 1;
			if (currentNumberOfConsecutiveErrors >= thresholdConsecutives){
				// The count is cleared before throwing, so the next run starts fresh after the
				// exception is handled.
				currentNumberOfConsecutiveErrors = 0;
				//trigger does only throw an exception
				trigger(isError);
			}
		}else
			currentNumberOfConsecutiveErrors = 0;
	}
	
	/**
	 * If there is  a gap in cumulated data this method recreates the missing values 
	 * in the check sequence using {@link #defaultMissingValue()}.<br>
	 * If so, the check filter might keep missing values as a failure
	 * and thus trigger an exception if that number of cumulated values 
	 * reaches the threshold.
	 * @param recreateUntil is the time in millis until which data is missing and should be replaced
	 * @throws Exception Might throw an exception if the gap contains enough values for this check
	 * to fail
	 */
	private void recreateMissingData(long recreateUntil) throws Exception{
		/* force recreation to stay below 24 hrs 
		 * if missing data is more than a 24 hours, next data reading will reset the filter	 
		 */
		GregorianCalendar gc = TimeUtils.newCalendar();
		// Recreation fills at most 24 hourly bins from the last seen time and stops once it
		// reaches recreateUntil.
		long startOfRecreationTime = lastTime;
		while (lastTime - startOfRecreationTime < TimeUtils.MSEC_IN_DAY){
			if (lastTime >= recreateUntil)
				break;
			// Each synthetic bin is one hour after the last, fed through checkError, which
			// advances lastTime and ends the loop.
			gc.setTimeInMillis(lastTime + TimeUtils.MSEC_IN_HOUR);
			checkError(lastTime + TimeUtils.MSEC_IN_HOUR, gc.get(Calendar.DAY_OF_WEEK), gc.get(Calendar.HOUR_OF_DAY), defaultMissingValue(), true);
		}
	}
	
	@Override
	final protected boolean doFilter(WimnetTally incoming)
			throws Exception{
		/* 
		 * recreate missing data between lastTime and current tally 
		 * time for each missing time bin set checkError() 
		 * to defaultMissingValue, consecutive value check itself will 
		 * decide if an exception should be generated using these missing
		 * values or should reset 
		 */
		if (checkHasGap(incoming.getTime()))
			recreateMissingData(incoming.getTime() - TimeUtils.MSEC_IN_HOUR);
		
		// Gap bins are filled first so the count reflects the missing hours before the real tally
		// is checked; a missing property falls back to defaultMissingValue.
		checkError(incoming.getTime(), incoming.getDayOfWeek(), incoming.getHour(), incoming.getProperty(property, defaultMissingValue()), false);
		return true;
	}
		
	
	/**
	 * Throws a {@link ConsecutiveCheckException} instance 
	 * showing the property which breaches its threshold limits 
	 * @param property the property which failed the check 
	 * @throws ConsecutiveCheckException always
	 */
	private void trigger(String property) throws ConsecutiveCheckException{
		throw new ConsecutiveCheckException(this, property);
	}
	
	/**
	 * Returns a non null string if <code>value</code> is a failing one for this filter.
	 * @param dayOfWeek a number between 1-7 with 1 = Sunday, 2 = Monday etc..
	 * @param value the value to be tested
	 * @return a non null string if <code>value</code> is a failing one for this filter, null otherwise.
	 */
	protected abstract String isError(int dayOfWeek, int hour, double value, boolean valueWasRecreated); 
	
	/**
	 * Returns true is this check needs to be considering data gaps
	 * <br>Consecutive 0 check should consider a gap of values as
	 * an error but not a constant value check 
	 * @return true if this check needs to be considering data gaps
	 */
	protected abstract boolean considerMissingValues();
	
	/**
	 * return the default value this filter should use in situations
	 * when a data gap is found.
	 * @return the default value this filter should use in situations.
	 */
	protected double defaultMissingValue(){
		return 0.0;
	}
	protected final double getLastValue(){
		return lastValue;
	}

	/**
	 * Return the time stamp of the last position in the failing sequence.<br>The smallest 
	 * time stamp can be worked out from the last time stamp and the number of
	 * consecutives in the failing sequence, see {@link #getFirstTime()}.
	 * @return the time stamp of the last position in the failing sequence
	 */
	public long getLastTime(){
		return lastTime;
	}
	
	/**
	 * Return the property this filter is checking
	 * e.g. speed, length, ...
	 * @return the property this filter is checking
	 */
	public String getCheckProperty(){
		return property;
	}
	
	/**
	 * Return the start time of the failing sequence.<br>This is got by subtracting
	 * the length of the failing sequence in hours from the last time stamp: 
	 * <br><code>lastTime - thresholdConsecutives * one_Hour</code>
	 * @return the start time of the failing sequence.
	 */
	public long getFirstTime(){
		// Example: 3 consecutives with the last bin at 12:00 give 09:00, i.e. lastTime minus 3
		// hours.
		return lastTime - thresholdConsecutives * TimeUtils.MSEC_IN_HOUR;
	}
	
	/**
	 * Return the number of consecutive times allowed for the checked property
	 * to stay below threshold value.
	 * @return the number of consecutive times allowed for the checked property
	 * to stay below threshold value.
	 */
	public int getThresholdConsecutives(){
		return thresholdConsecutives;
	}
	
	/**
	 * Returns true if current time stamp <code>currentTime</code> has
	 * one hour or more gap contiguous with previous time stamp
	 * @param currentTime current time stamp at hand
	 * @return true if current time stamp <code>currentTime</code> has
	 * one hour or more gap contiguous with last time stamp
	 */
	private boolean checkHasGap(long currentTime){
		// lastTime 0 means no previous tally or a reset, so nothing is seen as a gap.
		if (lastTime == 0)
			return false;
		if (currentTime > lastTime + TimeUtils.MSEC_IN_DAY){
			/*
			 * Data gap is 24 hours long. Gap is taken as it is only
			 * if errors were being counted till last time stamp
			 * otherwise safe to assume that data was pumped over 
			 * different sites
			 */
			if (this.currentNumberOfConsecutiveErrors == 0){
				//reset check for values prior to the 24 hours gap found
				lastTime = 0;
				// With no open failing run the earlier history is dropped and checking restarts at
				// this tally.
				return false;
			}
			return true;
		}
		// A gap is anything more than one hour after the last tally; exactly one hour is
		// contiguous.
		return currentTime > lastTime + TimeUtils.MSEC_IN_HOUR;
	}

	@Override
	final public String getDescription() {
		return description;
	}
}
