/*
 * Holds one month of hourly vehicle counts for a station, kept per location, and derives weekday
 * totals, averages and completeness checks from them. Both constructors build the station's
 * location list, one DayOfMonthData per calendar day tagged with its Calendar weekday (1 is
 * Sunday), and seven DayOfWeekData views. Counts live only in each day's location-by-hour grid,
 * which starts as NO_DATA and is filled through setDOMonthTally or addCount. DayOfWeekData stores
 * no counts itself: each query scans the days that share its weekday and sums them. Wherever
 * locations are combined, an hour missing on any location counts as missing for the whole hour.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

public class StandardMonthlyQualityMetrics {
	/**
	 * Marks an hour with no recorded count; every hour slot starts at this value, so a stored
	 * count of -1 reads as missing.
	 */
	public static final int NO_DATA = -1;
	private final ReconstructedStationRecord stn;
	private final LocationMonthlyQualityMetrics[] qp;
	/**
	 * Indexed by Calendar weekday minus one, so slot 0 holds Sunday (1) and slot 6 Saturday (7);
	 * getDOW applies the same offset.
	 */
	public DayOfWeekData[] daysOfWeekWithCounts = new DayOfWeekData[7];
	public final int year;
	public final int month;
	public final GregorianCalendar fromDate;
	public final DayOfMonthData[] days;
	/**
	 * locids and channelids are paired by index, and expectedTallyCountPerDOW needs at least seven
	 * entries. numdays is taken as given: if it exceeds the month's length, the extra days carry
	 * the following month's weekdays.
	 */
	public StandardMonthlyQualityMetrics(String stationID, int[] locids, int[] channelids, int year, int month, int numdays, int[] expectedTallyCountPerDOW) {	
		stn = new ReconstructedStationRecord(stationID, locids, channelids);
		this.year = year;
		this.month = month;
		this.fromDate = TimeUtils.newCalendar(year, month-1, 1);
		for (int dow=0;dow<7;dow++) {
			daysOfWeekWithCounts[dow] = new DayOfWeekData(this, dow+1, expectedTallyCountPerDOW[dow]);
		}
		
		days = new DayOfMonthData[numdays];
		// A separate calendar steps forward one day per slot so each day records its own weekday;
		// if the 1st is a Wednesday (4), day 5 gets Sunday (1) after the wrap.
		GregorianCalendar gc = TimeUtils.newCalendar(year, month-1, 1);
		for (int d=0;d<days.length;d++) {
			days[d] = new DayOfMonthData(stn.numberOfLocs(), d+1, gc.get(Calendar.DAY_OF_WEEK));
			gc.add(Calendar.DAY_OF_MONTH, 1);
		}

		// One entry per location, in stn.locs order, so lane index i addresses qp[i], locs[i] and
		// row i of every day's count grid.
		qp = new LocationMonthlyQualityMetrics[stn.locs.length];
		for (int i=0;i<qp.length;i++) {
			qp[i] = new LocationMonthlyQualityMetrics(stn.locs[i]);
		}
	}
	
	public StandardMonthlyQualityMetrics(TrafficMonitoringStation station, int year, int month, int[] expectedTallyCountPerDOW) {	
		stn = new ReconstructedStationRecord(station);
		this.year = year;
		this.month = month;
		this.fromDate = TimeUtils.newCalendar(year, month-1, 1);
		for (int dow=0;dow<7;dow++) {
			daysOfWeekWithCounts[dow] = new DayOfWeekData(this, dow+1, expectedTallyCountPerDOW[dow]);
		}
		// Uses the real length of the month, e.g. 29 for February in a leap year.
		days = new DayOfMonthData[fromDate.getActualMaximum(Calendar.DAY_OF_MONTH)];
		GregorianCalendar gc = TimeUtils.newCalendar(year, month-1, 1);
		for (int d=0;d<days.length;d++) {
			days[d] = new DayOfMonthData(stn.numberOfLocs(), d+1, gc.get(Calendar.DAY_OF_WEEK));
			gc.add(Calendar.DAY_OF_MONTH, 1);
		}

		qp = new LocationMonthlyQualityMetrics[stn.locs.length];
		for (int i=0;i<qp.length;i++) {
			qp[i] = new LocationMonthlyQualityMetrics(stn.locs[i]);
		}
	}
	/**
	 * Only the day grids hold data, so in effect this resets every hour of every location back to
	 * NO_DATA.
	 */
	public void init() {
		for (int dow=0;dow<daysOfWeekWithCounts.length;dow++) {
			daysOfWeekWithCounts[dow].init();
		}
		for (int d=0;d<days.length;d++) {
			days[d].init();
		}
		
		for (int i=0;i<qp.length;i++) {
			qp[i].init();
		}
	}
	public String getStationId() {
		return stn.getClientID();
	}
	public int numberOfLanes() {
		return stn.locs.length;
	}
	public int getNumberOfDays() {
		return days.length;
	}
	public int getLaneCompassID(int laneindex) {
		return stn.locs[laneindex].getDirection(true);
	}
	public int getLaneLocID(int laneindex) {
		return stn.locs[laneindex].getId();
	}

	/**
	 * dow uses Calendar numbering 1 to 7; 0 or 8 throws ArrayIndexOutOfBoundsException.
	 */
	public DayOfWeekData getDOW(int dow) {
		return daysOfWeekWithCounts[dow-1];
	}
	public int getDayOfWeekForDay(int dayInMonth) {
		return days[dayInMonth-1].dayOfWeek;
	}
	/**
	 * dom is 1-based, so day 1 is days[0].
	 */
	public DayOfMonthData getDOM(int dom) {
		return days[dom-1];
	}
	
	public long getFromDate() {
		return fromDate.getTimeInMillis();
	}
	
	/**
	 * Pools totals and recorded days across all the given weekdays before dividing, so a weekday
	 * with more recorded days weighs more. Monday hour 8 with 400 over 4 days and Tuesday with 90
	 * over 1 day give 490/5 = 98, not (100+90)/2 = 95. Hours with no recorded day stay 0.0, and a
	 * weekday listed twice counts twice.
	 */
	public double[] getAverageHourlyCountForDOW(int[] daysOfWeek, int locindex) {
		double[] result = new double[24];
		int[] counts2 = new int[24];
		int[] numberOfRecordedHours2 = new int[24];
		for (int dow : daysOfWeek) {
			// Missing hours add zero to counts while numberOfRecordedHours counts only days with
			// data, so numerator and denominator cover the same days.
			int[] counts = daysOfWeekWithCounts[dow-1].counts(locindex);
			int[] numberOfRecordedHours = daysOfWeekWithCounts[dow-1].numberOfRecordedHours(locindex);
			for (int idx = 0; idx<counts2.length; idx++){
				counts2[idx] += counts[idx];
				numberOfRecordedHours2[idx] += numberOfRecordedHours[idx];
			}
		}
		for (int h = 0; h<result.length; h++){
			if (numberOfRecordedHours2[h] > 0)
				result[h] = (double)counts2[h] / (double)numberOfRecordedHours2[h];
		}
		return result;
	}

	/**
	 * Same per-hour division for one weekday and location; hours with no data on any matching day
	 * stay 0.0.
	 */
	public double[] getAverageHourlyCountForDOWandLocID(int dow, int locindex) {
		int[] counts = daysOfWeekWithCounts[dow-1].counts(locindex);
		int[] numberOfRecordedHours = daysOfWeekWithCounts[dow-1].numberOfRecordedHours(locindex);
		double[] result = new double[24];
		for (int h = 0; h < 24; h++){
			if (numberOfRecordedHours[h] > 0){
				result[h] = (double)counts[h] / (double)numberOfRecordedHours[h];
			}
		}
		return result;
	}
	/**
	 * An unknown locid gives index -1, and the write then throws ArrayIndexOutOfBoundsException.
	 */
	public void setDOMonthTally(int locid, int dom, int hour, int vehcount) {
		int locindex = stn.getLocIndex(locid);
		getDOM(dom).addCount(locindex, hour, vehcount);
	}
	public ReconstructedStationRecord getStation() {
		return stn;
	}
	public LocationMonthlyQualityMetrics getLaneCheck(int index) {
		return qp[index];
	}
	/**
	 * Returns the first location with that id, or null if none matches.
	 */
	public LocationMonthlyQualityMetrics getLaneCheckFromLocID(int locid) {
		for (LocationMonthlyQualityMetrics l : qp) {
			if (l.getLaneReference().getId()==locid) {
				return l;
			}
		}
		return null;
	}
	private class SortLocationMonthlyQualityMetrics_ByLane implements Comparator<LocationMonthlyQualityMetrics> {

		@Override
		public int compare(LocationMonthlyQualityMetrics o1, LocationMonthlyQualityMetrics o2) {
			// Ascending lane number.
			return o1.getLaneReference().getLaneAsInt()-o2.getLaneReference().getLaneAsInt();
		}		
	}
	
	/**
	 * Keeps locations whose direction equals dir, in lane order; lists of zero or one entries skip
	 * the sort.
	 */
	public List<LocationMonthlyQualityMetrics> getDirection(int dir) {
		ArrayList<LocationMonthlyQualityMetrics> result = new ArrayList<LocationMonthlyQualityMetrics>();
		for (LocationMonthlyQualityMetrics lm : qp) {
			if (lm.getLaneReference().getDirection(true)==dir) {
				result.add(lm);
			}
		}
		if (result.size()<=1) return result;
		Collections.sort(result, new SortLocationMonthlyQualityMetrics_ByLane());
		return result;
	}
	
	/**
	 * Per-location wrapper around a LoggingPosition; it keeps no counts of its own.
	 */
	public class LocationMonthlyQualityMetrics {
		private final LoggingPosition l;
		public LocationMonthlyQualityMetrics(LoggingPosition laneRec) {
			this.l = laneRec;
		}
		public void init() {
			
		}
		
		public LoggingPosition getLaneReference() {
			return l;
		}
		
		/**
		 * Sums an hourly array that is never filled, so this currently always returns 0.
		 */
		public int getTotalVolume() {
			int[] FIXME = new int[24];
			int result = 0;
			for (int v : FIXME) {
				result+= v;
			}
			return result;
		}
		
		@Override
		public String toString() {
			return "["+l.getId()+"] dir="+l.getDirection(true)+" lane="+l.getLaneAsInt();
		}
	}
	/**
	 * dayOfWeek uses Calendar numbering 1 to 7; the private constructor lets only the nested
	 * classes extend it.
	 */
	public abstract class DayData {
		public final int dayOfWeek;
		private DayData(int dow) {
			this.dayOfWeek = dow;
		}
		public abstract void init();
		/**
		 * 24-element array indicating number of samples made (for all lanes) for each hour.
		 */
		public abstract int[] numberOfRecordedHours();
		
	}
	/**
	 * Weekday view computed on demand from parent.days, so results always reflect the current day
	 * grids; expectedNumberOfHours is only stored and read back.
	 */
	public class DayOfWeekData extends DayData {
		private StandardMonthlyQualityMetrics parent;
		public final int expectedNumberOfHours;
		
		private DayOfWeekData(StandardMonthlyQualityMetrics p, int dow, int expectedHours) {
			super(dow);
			this.parent = p;
			this.expectedNumberOfHours = expectedHours;
		}
		/**
		 * A day counts only if every location has all 24 hours on it.
		 */
		public int getDaysWithComplete24Hours() {
			int result = 0;
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek
						&& parent.days[dom].isCompleteDay()) {
					result++;
				}
			}
			return result;
		}

		/**
		 * 24-element array indicating number of days (for all lanes) for each hour.
		 */
		@Override
		public int[] numberOfRecordedHours() {
			// Uses the combined hourly counts, so an hour counts for a day only when every
			// location has data for it.
			int[] result = new int[24];
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek) {
					int[] newcounts = parent.days[dom].getCounts();
					for (int h=0;h<24;h++) {
						if (newcounts[h]!=NO_DATA) {
							result[h]++;
						}
					}
				}
			}
			return result;			
		}

		/**
		 * 24-element array indicating number of days with data for the given location for each hour.
		 */
		public int[] numberOfRecordedHours(int locindex) {
			int[] result = new int[24];
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek) {
					int[] newcounts = parent.days[dom].getCounts(locindex);
					for (int h=0;h<24;h++) {
						if (newcounts[h]!=NO_DATA) {
							result[h]++;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Sums the combined counts of matching days; an hour missing on any location adds nothing
		 * that day, even for locations that did record it.
		 */
		public int[] counts() {
			int[] result = new int[24];
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek) {
					int[] newcounts = parent.days[dom].getCounts();
					for (int h=0;h<24;h++) {
						result[h] += (newcounts[h]!=NO_DATA) ? newcounts[h] : 0;
					}
				}
			}
			return result;
		}

		/**
		 * Per-location sum over matching days, with missing hours adding zero.
		 */
		public int[] counts(int locindex) {
			int[] result = new int[24];
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek) {
					int[] newcounts = parent.days[dom].getCounts_ZeroForNoData(locindex);
					for (int h=0;h<24;h++) {
						result[h] += (newcounts[h]!=NO_DATA) ? newcounts[h] : 0;
					}
				}
			}
			return result;
		}

		/**
		 * Average daily count for this day of week on the given lane.
		 * @param treatNoData If true then no data for a single hour will cause a return value of -1
		 */
		public double getMADW(int laneindex, boolean treatNoData) {
			// Without treatNoData, missing hours are left out of both the total and the hour
			// count, so gaps don't drag the average down.
			double counts = 0;
			int hours = 0;
			for (int dom=0;dom<parent.getNumberOfDays();dom++) {
				if (parent.days[dom].dayOfWeek==dayOfWeek) {
					int[] newcounts = parent.days[dom].getCounts(laneindex);
					for (int h=0;h<24;h++) {
						if (newcounts[h]==NO_DATA) {
							if (treatNoData) return -1;
						} else {
							counts += newcounts[h];
							hours++;
						}
					}
				}
			}
			// hours/24.0 keeps partial days: 50 recorded hours give about 2.08 days. With no
			// recorded hours the double division yields NaN.
			return counts / (hours/24.0);
		}

		@Override
		public void init() {
		}
	}
	/**
	 * One calendar day's counts as counts24ByLocID[location][hour]; the constructor calls init, so
	 * a new day starts with every hour missing.
	 */
	public class DayOfMonthData extends DayData {
		public final int dayOfMonth;
		/**
		 * Rows follow stn.locs order; getCounts(index) and getCounts_NullForNoData hand out these
		 * rows directly, so writes to them change the stored counts.
		 */
		public final int[][] counts24ByLocID;
		
		private DayOfMonthData(int locs, int dom, int dow) {
			super(dow);
			this.dayOfMonth = dom;
			this.counts24ByLocID = new int[locs][24];
			init();
		}
		
		@Override
		public void init() {
			for (int i=0;i<counts24ByLocID.length;i++) {
				for (int h=0;h<24;h++) {
					counts24ByLocID[i][h] = StandardMonthlyQualityMetrics.NO_DATA;
				}
			}
		}
		
		/**
		 * Per hour, 1 if the last location has data and 0 otherwise.
		 */
		@Override
		public final int[] numberOfRecordedHours() {
			int[] result = new int[24];
			for (int i=0;i<counts24ByLocID.length;i++) {
				for (int h=0;h<24;h++) {
					result[h] = 1;
					if (counts24ByLocID[i][h]==NO_DATA) {
						result[h] = 0;
					}
				}
			}
			return result;
		}

		/**
		 * If hours are missing counts, they will count as zero and return a result of zero in these instances.
		 */
		public int[] getCounts_ZeroForNoData(int locindex) {
			int[] result = new int[24];
			for (int h=0;h<24;h++) {
					if (counts24ByLocID[locindex][h]!=NO_DATA) {
						result[h] = counts24ByLocID[locindex][h];
					}
			}
			return result;			
		}
		
		/**
		 * Missing hours appear here as NO_DATA.
		 */
		public int[] getCounts_NullForNoData(int locindex) {
			return counts24ByLocID[locindex];
		}
		
		
		/**
		 * Sums all locations per hour: 30 and 45 at hour 7 give 75, but if either is NO_DATA the
		 * hour becomes NO_DATA.
		 */
		public int[] getCounts() {
			int[] result = new int[24];
			for (int h=0;h<24;h++) {
				for (int i=0;i<counts24ByLocID.length;i++) {
					if (counts24ByLocID[i][h]==NO_DATA) {
						/* Data missing for at least one lane in this hour */
						result[h] = NO_DATA;
						// Stops the sum so later locations don't add onto the NO_DATA marker.
						break;
					}
					result[h] += counts24ByLocID[i][h];
				}
			}
			return result;
		}
		public int[] getCounts(int index) {
			return counts24ByLocID[index];
		}

		/**
		 * True only when every location has all 24 hours; with zero locations it is true.
		 */
		public boolean isCompleteDay() {
			for (int h=0;h<24;h++) {
				for (int i=0;i<counts24ByLocID.length;i++) {
					if (counts24ByLocID[i][h]==NO_DATA) {
						return false;
					}
				}
			}
			return true;
		}
		/**
		 * Overwrites the hour rather than adding to it; passing NO_DATA marks it missing again.
		 */
		public void addCount(int locindex, int hour, int vehcount) {
			this.counts24ByLocID[locindex][hour] = vehcount;
		}
		
		/**
		 * NO_DATA as soon as any combined hour is missing, otherwise the day's total over all
		 * locations.
		 */
		public int getTotal() {
			int[] hour24 = getCounts();
			int result = 0;
			for (int hourCount : hour24) {
				if (hourCount==NO_DATA) {
					return NO_DATA;
				}
				result+= hourCount;
			}
			return result;
		}
		/**
		 * Same as getTotal for a single location's row.
		 */
		public int getLocTotal(int index) {
			int[] hour24 = getCounts(index);
			int result = 0;
			for (int hourCount : hour24) {
				if (hourCount==NO_DATA) {
					return NO_DATA;
				}
				result+= hourCount;
			}
			return result;
		}
	}
	
	
	
	/**
	 * Station identity plus its ordered locations; the order of locs defines the lane index used
	 * throughout the metrics.
	 */
	public class ReconstructedStationRecord {
		private int transmetricid;
		private final String _stationID;
		public final LoggingPosition[] locs;
		/**
		 * Builds placeholder locations from the ids and channels, then swaps each one for the
		 * station's own LoggingPosition with the same id. transmetricid is set only here; the
		 * other constructor leaves it 0.
		 */
		private ReconstructedStationRecord(TrafficMonitoringStation station) {
			this(station.getClientID(), station.getLoggingPositions().toArray(), station.getLoggingPositions().toChannels());
			
			this.transmetricid = station.getId();
			
			for (int i=0;i<locs.length;i++) {
				LoggingPosition lp = station.getPositionById(locs[i].getId());
				locs[i] = lp;
			}
		}
		private ReconstructedStationRecord(String stnID, int[] locids, int[] channelids) {
			this._stationID = stnID;
			locs = new LoggingPosition[locids.length];
			for (int i=0;i<locids.length;i++) {
				locs[i] = new LoggingPosition(locids[i], channelids[i]);
			}
		}
		
		public int getId() {
			return this.transmetricid;
		}
		
		public String getClientID() {
			return _stationID;
		}
		/**
		 * Distinct directions in no set order.
		 */
		public Collection<Integer> directions() {
			HashSet<Integer> result = new HashSet<Integer>();
			for (LoggingPosition r : locs) {
				result.add(r.getDirection(true));
			}
			return result;
		}
		public int[] getAllLocationIds() {
			int[] result = new int[locs.length];
			for (int i=0;i<locs.length;i++) {
				result[i] = locs[i].getId();
			}
			return result;
		}
		public int numberOfLocs() {
			return locs.length;
		}
		/**
		 * Returns -1 when no location has the id.
		 */
		public int getLocIndex(int locid) {
			for (int i=0;i<locs.length;i++) {
				if (locs[i].getId()==locid) {
					return i;
				}
			}
			return -1;
		}

	}
	
}
