/*
 * Builds an HTML grid of hourly vehicle counts for one site from cached per-location hourly
 * results. Each day gets one body row per location, with hours in columns 1 to 24 and a row total
 * in column 25. Each counted cell feeds a per-day DailyDirectionSummary, which then yields a
 * combined day row, plus "Pos" and "Neg" rows when getDirections finds two directions. Every
 * counted cell also feeds one MonthlySummary, whose column sums and hour fractions fill the four
 * footer rows for all days and for weekdays. The constructor reads the display options from the
 * service before any table is built.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HourlyTallySplitResult;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Produce a composite tally table for a maximum of 2 directions, with split lanes.
 * Rows = Date + Direction + Lane. Column = 24 hours in the day. Final column = daily total.
 * Final 4 rows = All days total and percentage, and Weekday total and percentage.
 *
 * <p>
 * The 'monthly total' is computed from the sum of the daily totals.
 */
public class TallyGridSplit extends ReportHTMLDisplay {
	/**
	 * Filled once by the constructor and read on every toTableResult call.
	 */
	public final TallyGridSplitOptions specificOptions =  new TallyGridSplitOptions();
	
	public class TallyGridSplitOptions {
		public boolean usesFHWA;
		/**
		 * SimpleDateFormat patterns: dateFormat labels the top-left header cell, and
		 * dateFormatLane labels each day's total row.
		 */
		public String dateFormat="MMMM yyyy";
		public String dateFormatLane="E MMMM dd";		// Day of the week and the month
		public HumanActivityClock hac;
		/**
		 * Passed to getSortedLocIds; it fixes the order of the location rows inside every day.
		 */
		public Comparator<LoggingPosition> comparator;
		public boolean showChannelsInReports;
	}
	
	public TallyGridSplit() {
		this(WimnetWebHelper.getWimnetService());
	}

	/**
	 * Copies the FHWA license flag, the weekday clock, the location sorter and the channel-display
	 * setting from the service.
	 */
	public TallyGridSplit(final WimnetServiceImpl svc) {
		specificOptions.usesFHWA = svc.getLicense().hasFHWA();
		specificOptions.hac = svc.getApplicationCustomizationFactory().getHumanActivityClock();
		specificOptions.comparator =svc.getApplicationCustomizationFactory().getCustomLocationSorter();
		specificOptions.showChannelsInReports = svc.getConfiguration().getProgramOptions().showChannelsInReports();
	}
	
	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		// params[0] must be a ReportCacheItem; any other type fails the cast with
		// ClassCastException.
		return toTableResult((ReportCacheItem)params[0]);
	}

	public HTMLTable toTableResult(final ReportCacheItem reportcache) throws Exception {
	    // 26 columns: one label column, 24 hour columns and one total column.
	    final HTMLTable result=new HTMLTable(1,0,4,26); // 4 footer rows: all, % all, week, % week
	    result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		// Remember about daylight savings time!
  	    final SimpleDateFormat sdf=TimeUtils.simpleDateFormat(specificOptions.dateFormat);
  	    final SimpleDateFormat sdflane=TimeUtils.simpleDateFormat(specificOptions.dateFormatLane);
  	    DecimalFormat df2=new DecimalFormat("0.00");
  	    
  	    final TrafficMonitoringStation tms=reportcache.getRequest().getSite();
  	    // Sort by direction+lane 
	    final int[] locids=reportcache.getSortedLocIds(specificOptions.comparator);
	    // Filled below in the same order as locids, so results[i] belongs to locids[i].
	    final HourlyTallySplitResult[] results=new HourlyTallySplitResult[reportcache.size()+1];
	    // All results must be from the same fromDate/toDate/site.
	    for(int i=0;i<reportcache.size();i++) {
	    	ReportResult rr=reportcache.getResultData(locids[i]);
	    	// A single failed location aborts the whole table by rethrowing its exception.
	    	if(rr.hasError()) throw rr.getException();
	    	results[i]=(HourlyTallySplitResult)rr;
	    }
	    // The day count comes from the first result only, relying on the same-range rule above.
	    final int numDays=results[0].getRows();
	    final Set<Integer> dirs=getDirections(tms);
	    
	    final MonthlySummary summaryMonth=new MonthlySummary(locids.length);
	    result.getHeaderRow(0).getCell(0).setValue(sdf.format(results[0].getFromTime()));
	    // Header cell idx shows hour idx-1, so columns 1..24 read "0:00".."23:00".
	    for(int idx=1;idx<25;idx++) result.getHeaderRow(0).getCell(idx).setValue(toHourString(idx-1));
	    result.getHeaderRow(0).getCell(25).setValue(options.getMessage(174)); // total
	    
	    // Starts at the first result's start time and is advanced one day per loop, driving both
	    // the weekday test and the day-row label.
	    final GregorianCalendar gc=TimeUtils.newCalendar(results[0].getFromTime());
	    // Flipped before the first day, so day 0 gets "tddataoff" and every row of one day shares
	    // a style.
	    boolean tddataon=true;
	    for(int day=0;day<numDays;day++) {
	    	// Weekday or weekend
	    	boolean weekday=specificOptions.hac.isWeekday(gc);
	    	// Alternate even/odd coloring
	    	tddataon=!tddataon;
	    	// We will summarize the data by direction if the site has exactly 2 trip directions
    		DailyDirectionSummary summaryDay=new DailyDirectionSummary(dirs);
		    for(int idx=0;idx<locids.length;idx++) {
		    	LoggingPosition loggingPosition=tms.getLoggingPositions().getPositionById(locids[idx]);
		    	final HTMLTableRow br=result.addBodyRow();
		    	br.setStyleClass(tddataon?"tddataon":"tddataoff");
		    	// Writes the location's row and adds its counted hours to both the daily and the
		    	// monthly summaries.
		    	addLocationRow(br, loggingPosition, results[idx], day, weekday,summaryDay,summaryMonth);
		    }// loop over locations
		    // Show direction summary for 2-direction sites. Site must have at least 2 records in each direction.
	    	if(dirs.size()==2) {
		    	final HTMLTableRow br=result.addBodyRow();
		    	br.setStyleClass(tddataon?"tddataon":"tddataoff");
	    		// direction1 holds locations whose Compass reports positiveDirection(), and
	    		// direction2 holds the rest.
	    		addSummaryRow(br, "Pos", summaryDay.direction1, summaryDay.hourHasSomeData);
		    	final HTMLTableRow br2=result.addBodyRow();
		    	br2.setStyleClass(tddataon?"tddataon":"tddataoff");
	    		addSummaryRow(br2, "Neg", summaryDay.direction2, summaryDay.hourHasSomeData);
	    	}
	    	final HTMLTableRow br=result.addBodyRow();
	    	br.setStyleClass(tddataon?"tddataon":"tddataoff");
	    	// This total also includes locations whose direction could not be read, so it can
	    	// exceed Pos plus Neg.
	    	addSummaryRow(br, sdflane.format(gc.getTime()), summaryDay.hourTotalForDay24, summaryDay.hourHasSomeData);
		    gc.add(Calendar.DAY_OF_MONTH, 1); // move day forward
	    }// loop over days

	    // Styles the body cells of the total column, after all body rows exist.
	    result.columnOperations(25).setBodyStyleClass("tdsubtitle1");

	    // Footer rows
	    
	    HTMLTableRow row_allcnt=result.getFooterRow(0);
	    HTMLTableRow row_allpct=result.getFooterRow(1);
	    HTMLTableRow row_weekdaycnt=result.getFooterRow(2);
	    HTMLTableRow row_weekdaypct=result.getFooterRow(3);
	    
	    row_allcnt.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    row_allcnt.getCell(0).setValue(options.getMessage(174));
	    row_allpct.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    row_allpct.getCell(0).setValue(options.getMessage(941));
	    row_weekdaycnt.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    row_weekdaycnt.getCell(0).setValue(options.getMessage(419)+" "+options.getMessage(174));
	    row_weekdaypct.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    row_weekdaypct.getCell(0).setValue(options.getMessage(419)+" "+options.getMessage(941));
	    
	    // Footer column hour maps to summary index hour-1. Example: alldaysCol[8]=1200 with
	    // alldaysTotal=15000 gives 0.08, shown as "8.00%".
	    for(int hour = 1; hour < 25; hour++) {
	    	row_allcnt.getCell(hour).setValue(summaryMonth.alldaysCol[hour-1]);
	    	row_allpct.getCell(hour).setValue(df2.format(summaryMonth.getHourFraction_AllDays_AllLanes(hour-1)*100.0) + "%");
	    	row_weekdaycnt.getCell(hour).setValue(summaryMonth.weekdaysCol[hour-1]);
	    	row_weekdaypct.getCell(hour).setValue(df2.format(summaryMonth.getHourFraction_WeekDays_AllLanes(hour-1)*100.0) + "%");
	    }
	    // The percentage rows get no column-25 value.
	    row_allcnt.getCell(25).setValue(summaryMonth.alldaysTotal);
	    row_weekdaycnt.getCell(25).setValue(summaryMonth.weekdaysTotal);
		// Apply table styling.
	    StatusIcons.applyTableStyling(result,false);
	    
	    return result;
	}

	/**
	 * Finds the two trip directions of the site, if each has at least 2 locations.
	 * @param tms
	 * @return a lookup table with the direction numbers, or an empty set.
	 */
	private Set<Integer> getDirections(TrafficMonitoringStation tms) {
		Set<Integer> result=tms.getLoggingPositions().destinationDirectionsAsSet();
		// Any count other than two directions yields an empty set, and the size()==2 check then
		// skips the direction rows.
		if(result.size()!=2) return new HashSet<Integer>();
		// Verify at least 2 records in each direction.
	    for(Integer dir : result) {
		    LoggingPositionList locsInDirection=tms.getLoggingPositions().getDirection(dir, true);
	    	// A direction with fewer than two locations also yields the empty set.
	    	if(locsInDirection.size()<2) return new HashSet<Integer>();
		}
		
		return result;
	}

	private void addLocationRow(HTMLTableRow br, LoggingPosition lp, HourlyTallySplitResult data, int day,
		    boolean isWeekday,DailyDirectionSummary daily,MonthlySummary monthly) {
	    int total=0;
	    boolean hasOneValue=false;
	    br.getCell(0).getCellStyle().textStyle.noWrap();
	    // row label = lane/direction string
	    String laneDirStr = specificOptions.showChannelsInReports? 
	    		LocationLabeling.getLaneDirStringPlusChannel(lp,specificOptions.usesFHWA,options.user) :
	    		LocationLabeling.getLaneDirString(lp,specificOptions.usesFHWA,options.user);
	    br.getCell(0).setValue(laneDirStr);
	    
	    for(int hour=1;hour<25;hour++) {
	    	// The cast truncates the cell value to int. The value is used only when cellHasValue
	    	// confirms it, so hours without data stay blank and are not counted.
	    	final int number=(int)data.getCell(day,hour-1);
	    	if(data.cellHasValue(day,hour-1)) {
	    		hasOneValue=true;
	    		br.getCell(hour).setValue(number);
	    		// Monthly sums count every hour with a value, whatever its direction.
	    		monthly.add(isWeekday,hour-1,number);
	    		total+=number;
	    		Compass c=null;
	    		// If getDirection throws IllegalArgumentException, c stays null and the count
	    		// reaches only the daily total, not direction1 or direction2.
	    		try { c=lp.getDirection(); } catch(IllegalArgumentException e) {
	    			// Unknown direction: counted only in the daily total.
	    		}
	    		daily.add(c,hour-1,number);
	    	}
	    }
	    // A row with no valued hour leaves its total cell blank rather than showing 0.
	    if(hasOneValue) {
	    	br.getCell(25).setValue(total);
	    	br.getCell(25).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    }
	}
	
	/**
	 * Sums all 24 hours into the total, but writes only the hours flagged in hourHasSomeData;
	 * unflagged hours stay blank.
	 */
	private void addSummaryRow(HTMLTableRow br,String timeText,int[] hourTotalForDay24,boolean[] hourHasSomeData) {
	    int total=0;
	    boolean hasAnyData=false;
	    br.getRowStyle().fontStyle.setBold();
	    br.getCell(0).getCellStyle().textStyle.noWrap();
	    // row label
	    br.getCell(0).setValue(timeText);
	    
	    for(int hour=0;hour<24;hour++) {
	    	total+=hourTotalForDay24[hour];
	    	// The flags are shared by the Pos, Neg and day rows. An hour with data only from the
	    	// other direction shows 0 in a direction row, not a blank.
	    	if(hourHasSomeData[hour]) {
	    		hasAnyData=true;
	    		br.getCell(hour+1).setValue(hourTotalForDay24[hour]); // First column is the row label
	    	}
	    }
	    if(hasAnyData) {
	    	br.getCell(25).setValue(total);
	    	br.getCell(25).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    }
	}
	
	/**
	 * No zero padding: 7 gives "7:00" and 13 gives "13:00".
	 */
	private String toHourString(int i) {
		return Integer.toString(i) + ":00";
	}
	
	/**
	 * Per-day accumulators indexed by hour 0..23, created fresh for each day in toTableResult.
	 */
	private static class DailyDirectionSummary {
		public final int[] direction1 = new int[24];
		public final int[] direction2 = new int[24];
		
		private DailyDirectionSummary(Set<Integer> dirs) { }
		public final int[] hourTotalForDay24 = new int[24];
		public final boolean[] hourHasSomeData = new boolean[24];
		/**
		 * hour must be 0..23. Every call marks the hour as having data, even when count is 0.
		 */
		public void add(Compass dir,int hour,int count) {
	    	hourTotalForDay24[hour] += count;
	    	hourHasSomeData[hour] = true;
			if(dir!=null) {
	    		if(dir.positiveDirection()) direction1[hour] += count;
	    		else direction2[hour] += count;
			}
		}
	}
	
	/**
	 * Calculate all days and weekdays separately because each has its own daily patterns.
	 *
	 */
	private static class MonthlySummary {
		/**
		 * Sums run across all days and all locations and are held as long.
		 */
		public final long[] weekdaysCol=new long[24];
		public final long[] alldaysCol=new long[24];
		
		private long alldaysTotal=0;
		private long weekdaysTotal=0;

		private MonthlySummary(int lanes) { }
		
		/**
		 * Every count goes into the all-days sums, and only weekday counts also go into the
		 * weekday sums.
		 */
		public void add(boolean weekday,int hour,long count) {
			alldaysCol[hour] += count;
	    	alldaysTotal += count;
			if(weekday) {
				weekdaysCol[hour] += count;
		    	weekdaysTotal += count;
			}
		}
		
		public double getHourFraction_AllDays_AllLanes(int hour) {
			// An empty month gives 0.0 instead of dividing by zero, so the footer shows "0.00%".
			if(alldaysTotal==0) return 0.0;
			return ((double)alldaysCol[hour])/alldaysTotal;
		}

		public double getHourFraction_WeekDays_AllLanes(int hour) {
			// Same zero guard, for a range with no weekday counts.
			if(weekdaysTotal==0) return 0.0;
			return ((double)weekdaysCol[hour])/weekdaysTotal;
		}
	}
}
