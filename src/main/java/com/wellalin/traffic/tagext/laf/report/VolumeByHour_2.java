/*
 * Builds an HTML table of hourly vehicle volumes with one column (or a span of subperiod columns)
 * per day and one row (or pair of rows) per hour. DailyVolumeByHourDataset gathers tallies into
 * HourlyData cells keyed by day offset and hour, and Integer.MIN_VALUE marks a cell with no data.
 * toTableResult first walks days then hours, filling cells, per-hour PeriodSummaryValue
 * accumulators and per-day footer totals. When a factor set is given, each day's total is scaled
 * by seasonal, daily and optionally class factors into an AADT estimate. A second pass over the
 * hours writes time labels, totals, averages, percentages and optional bar images.
 */
package com.wellalin.traffic.tagext.laf.report;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Volume By Hour Report, able to display a shorter or longer period of time. Table structure is as
 * follows:
 * 	Column 0: Hour of day.
 *  Columns 1 to N: Number of vehicles for each day.
 *  Column N+1: Total for each hour
 *  Column N+2: Average for each hour
 *  Column N+3: Percentage for each hour
 *  Column N+4: (optional) A bar graph for each hour
 *  
 * If subperiodic values are requested, then each hour takes two rows:
 * 	Column 0: Hour of day and time period.
 * 	Columns 1 to N: The hourly value is spanned from the first subperiod column
 *     to the last subperiod column of each day, with the subperiod values in the row below. 
 */
public class VolumeByHour_2 extends ReportHTMLDisplay {
	
	/**
	 * Per-hour accumulator across days: vehsPerHour holds the summed volume and countedPeriods the
	 * number of days that added to it, so avgVehsPerPeriod is the mean over days with data, e.g.
	 * 120 and 80 give 200/2 = 100. With countedPeriods at 0.0 the average is 0.0/0.0, which is
	 * NaN.
	 */
	public static class PeriodSummaryValue {
		public double pctVehsInPeriod;
		public double vehsPerHour;
		public double countedPeriods;
		public double avgVehsPerPeriod() {return vehsPerHour/countedPeriods;}
		public void addPeriodVehs(double numberOfVehs) {vehsPerHour += numberOfVehs; countedPeriods += 1.0;}
		/**
		 * Fills every slot, so callers index result[h] without null checks.
		 */
		public static PeriodSummaryValue[] createArray(int periods) {
			PeriodSummaryValue[] result = new PeriodSummaryValue[periods];
			for (int h=0; h<result.length; h++) result[h] = new PeriodSummaryValue();
			return result;
		}
	}
	
	class VBH_Labeling {
		String DF = "DF";
		String SF = "SF";
		String ACF = "ACF";
		String AADT = "AADT";
		String Time = "Time";
		String Total = "Total";
		String Avg = "Avg";
		String Pct = "Pct";
		String Graph = "Graphic";
		/**
		 * SimpleDateFormat pattern for the day header cells: abbreviated weekday, month and day of
		 * month.
		 */
		String DATE_FORMAT = "EEE MMM dd";
		public VBH_Labeling(User user) {}
	}
	
	public VolumeByHour_2(){}
	
	/**
	 * Positional params: dataset, first date in millis, needsAFC flag, the int passed as rfc, and
	 * the factor set. A wrong type throws ClassCastException, and a null boxed value throws
	 * NullPointerException on unboxing.
	 */
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult((DailyVolumeByHourDataset)params[0], (Long)params[1], (Boolean)params[2], (Integer)params[3], (TrafficFactorSet)params[4]);
	}

	public HTMLTable toTableResult(DailyVolumeByHourDataset tableOfVolumes, long firstDate, boolean needsAFC, int rfc, TrafficFactorSet factors) {
		
		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat df2 = new DecimalFormat("0.00");
		DecimalFormat df3 = new DecimalFormat("0.000");
		
		VBH_Labeling LABELS = new VBH_Labeling(user);
		
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(LABELS.DATE_FORMAT);
		GregorianCalendar from = TimeUtils.newCalendar(firstDate);
		GregorianCalendar current = TimeUtils.newCalendar(from.getTimeInMillis());
		
		int days = tableOfVolumes.numberOfDays();		
		PeriodSummaryValue[] periodSummaries = PeriodSummaryValue.createArray(24);
		
		// Footer rows: 1 for Total only; with factors, SF, DF and AADT rows make 4, plus an ACF
		// row when needsAFC makes 5. The per-day footer loop writes rows in this same order, so
		// the two must stay in step.
		int footerRows = 1;
		if (factors != null) {
			if (needsAFC) footerRows = 5; 
			else footerRows = 4;
		}
		
		// One header row; 24 body rows, or 48 when subperiods exist (hourly row plus subperiod
		// row). Columns are time + days × subperiods (or × 1) + Total, Avg, Pct, Graphic, e.g. 7
		// days with 4 subperiods gives 1+28+4 = 33. The last four columns are addressed as
		// numberOfColumns()-4 to -1 throughout.
		HTMLTable result = new HTMLTable(1, tableOfVolumes.numberOfSubTallies==0?24:48, footerRows, 1 + days*(tableOfVolumes.numberOfSubTallies==0?1:tableOfVolumes.numberOfSubTallies) + 4);
		result.setStyleClass("tablelist vbh2");
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		
		result.getFooterRow(0).setStyleClass("tdsubtitle1");
		result.getFooterRow(0).getCell(0).setValue(LABELS.Total);
		
		if (factors != null) {
			int rowID = 1;
			result.getFooterRow(rowID).setStyleClass("tdsubtitle1");
			result.getFooterRow(rowID).getCell(0).setValue(LABELS.SF);
			result.getFooterRow(rowID).getCell(0).setTitle(factors.getSeasonalFactors().getInfo());
			rowID++;
			result.getFooterRow(rowID).setStyleClass("tdsubtitle1");
			result.getFooterRow(rowID).getCell(0).setValue(LABELS.DF);
			result.getFooterRow(rowID).getCell(0).setTitle(factors.getDailyFactors().getInfo());
			rowID++;
			if (needsAFC) {
				result.getFooterRow(rowID).setStyleClass("tdsubtitle1");
				result.getFooterRow(rowID).getCell(0).setValue(LABELS.ACF);
				rowID++;
			}
			result.getFooterRow(rowID).setStyleClass("tdsubtitle1");
			result.getFooterRow(rowID).getCell(0).setValue(LABELS.AADT);
		}
		
		result.getHeaderRow(0).getCell(0).setValue(LABELS.Time);
		result.getHeaderRow(0).getCell(result.numberOfColumns()-4).setValue(LABELS.Total);
		result.getHeaderRow(0).getCell(result.numberOfColumns()-3).setValue(LABELS.Avg);
		result.getHeaderRow(0).getCell(result.numberOfColumns()-2).setValue(LABELS.Pct);
		if (options.addChartsToTable) {
			result.getHeaderRow(0).getCell(result.numberOfColumns()-1).setValue(LABELS.Graph);
		}
		
		double TOTAL_ADT = 0.0;
		_CountSummary total = new _CountSummary();
		PeakHourCellFinder peakHour = new PeakHourCellFinder();
		
		for (int d=0; d<days; d++) {
			// First column of day d, e.g. with 4 subperiods day 2 starts at 1+2*4 = 9; the header
			// spans that many columns.
			int dayCol = tableOfVolumes.numberOfSubTallies==0?1+d:1+d*tableOfVolumes.numberOfSubTallies;
			if (tableOfVolumes.numberOfSubTallies==0) result.getHeaderRow(0).getCell(dayCol).setValue(sdf.format(current.getTime()));
			else result.getHeaderRow(0).setColSpan(dayCol, tableOfVolumes.numberOfSubTallies, sdf.format(current.getTime()));
			_CountSummary daily = new _CountSummary();
			for (int h=0; h<24; h++) {
				// with subtallies, hourly volumes go on even rows
				int row = tableOfVolumes.numberOfSubTallies==0?h:h*2;
				HTMLTableRow hourlySummaryRow = result.getBodyRow(row);
				// Only hours holding a sum feed the summaries, so missing hours lower neither the
				// per-hour averages nor the day's hour count.
				if (tableOfVolumes.hasValue(d, h)) {
					if (tableOfVolumes.numberOfSubTallies==0) hourlySummaryRow.getCell(dayCol).setValue(tableOfVolumes.hourlyVolumes[d][h].sum);
					else hourlySummaryRow.setColSpan(dayCol, tableOfVolumes.numberOfSubTallies, tableOfVolumes.hourlyVolumes[d][h].sum);
					periodSummaries[h].addPeriodVehs(tableOfVolumes.hourlyVolumes[d][h].sum);
					daily.addHour(h, tableOfVolumes.hourlyVolumes[d][h].sum);
					total.addHour(h, tableOfVolumes.hourlyVolumes[d][h].sum);
				}
				if (tableOfVolumes.numberOfSubTallies > 0) {
					// if we're doing a report with subtallies, we need to put
					// the subtally values on the odd rows
					HTMLTableRow subtallyRow = result.getBodyRow(row+1);
					for (int i=0; i<tableOfVolumes.numberOfSubTallies; i++) {
						// Subperiod slots still at Integer.MIN_VALUE received no tally and are
						// left blank.
						if (tableOfVolumes.hourlyVolumes[d][h].periods[i] != Integer.MIN_VALUE)
							subtallyRow.getCell(dayCol+i).setValue(tableOfVolumes.hourlyVolumes[d][h].periods[i]);
					}
				}
			}
			// Footer cells are written in the label order set above: Total, then SF, DF, optional
			// ACF, AADT.
			if (daily.Hours > 0) {
				int rowID = 0;
				result.getFooterRow(rowID++).getCell(dayCol).setValue(daily.Vehs);
				if (factors != null) {
					// sd[0] goes in the SF row and sd[1] in the DF row.
					double sd[] = factors.getSeasonalDaily(current.getTimeInMillis());
					double acf = 1.0;
					result.getFooterRow(rowID++).getCell(dayCol).setValue(df3.format(sd[0]));
					result.getFooterRow(rowID++).getCell(dayCol).setValue(df3.format(sd[1]));
					if (needsAFC) {
						acf = factors.getClassFactors(rfc, current.get(Calendar.MONTH)).getACF().getACFAsPairs();
						result.getFooterRow(rowID++).getCell(dayCol).setValue(df3.format(acf));
					}
					// Example: 10000 vehicles × 1.1 × 0.95 × acf 1.0 = 10450. The cell is shown
					// only when the day has more than 23 hours, but partial days still add to
					// TOTAL_ADT.
					double DAILY_AADT = daily.Vehs*sd[0]*sd[1]*acf;
					if (daily.Hours > 23) result.getFooterRow(rowID++).getCell(dayCol).setValue(df0.format(DAILY_AADT));
					TOTAL_ADT += DAILY_AADT;
				}
			}
			// Header dates and factor lookups both read current, so it must advance once per day.
			current.add(Calendar.DATE, 1);
		}		
		
		double maxHourlyAvgVolume = 0.0;
		// Scales the summed daily estimates by 24 per counted hour, e.g. TOTAL_ADT 20900 over 48
		// hours gives 20900*24/48 = 10450. Without factors the last footer row is the Total row,
		// and this cell is later overwritten by the overall daily average.
		double overallDailyADT = TOTAL_ADT * 24.0/total.Hours;
		if (total.Hours > 23) result.getFooterRow(result.numberOfFooterRows()-1).getCell(result.numberOfColumns()-3).setValue(df0.format(overallDailyADT));
		
		
		// Percentages use the sum of per-hour averages rather than raw totals, so hours with fewer
		// days of data are not underweighted: averages 100 and 300 give 25% and 75%. The largest
		// average is also kept to scale the bars.
		double totalVehsForPercentComputation = 0.0;
		for (int h=0; h<24; h++) {
			if (periodSummaries[h].countedPeriods > 0.0) {
				totalVehsForPercentComputation += periodSummaries[h].avgVehsPerPeriod();
				if (periodSummaries[h].avgVehsPerPeriod() > maxHourlyAvgVolume) maxHourlyAvgVolume = periodSummaries[h].avgVehsPerPeriod();
			}
		}
		if (totalVehsForPercentComputation > 0.0) {
			for (int h=0; h<24; h++) {
				// Hours without data get NaN here but are never shown, since the display step
				// checks countedPeriods.
				periodSummaries[h].pctVehsInPeriod = periodSummaries[h].avgVehsPerPeriod()/totalVehsForPercentComputation;
			}
		}
						
		// Alternates row style per hour; with subperiods both rows of an hour share one style.
		boolean toggle = true;
		for (int h=0; h<24; h++) {
			int row = tableOfVolumes.numberOfSubTallies==0?h:h*2;
			result.getBodyRow(row).getCell(0).setValue(TimeUtils.AM_PM_Time(h, 0));
			if (tableOfVolumes.numberOfSubTallies==0) {
				result.getBodyRow(h).setStyleClass(toggle?"tddataon":"tddataoff");
				result.getBodyRow(h).getCell(0).getCellStyle().textStyle.noWrap();
			} else {
				// for subperiodic counts, we need to display the period text in the odd row
				result.getBodyRow(row+1).getCell(0).setValue(tableOfVolumes.subTallyIntervalMins + "m");
				result.getBodyRow(h*2).setStyleClass(toggle?"tddataon":"tddataoff");
				result.getBodyRow(h*2+1).setStyleClass(toggle?"tddataon":"tddataoff");
				result.getBodyRow(h*2).getCell(0).getCellStyle().textStyle.noWrap();
				result.getBodyRow(h*2+1).getCell(0).getCellStyle().textStyle.noWrap();
			}
			toggle = !toggle;
			// Written for every hour; an hour with no data shows 0. Math.rint rounds halves to the
			// even integer.
			result.getBodyRow(row).getCell(result.numberOfColumns()-4).setValue((int)Math.rint(periodSummaries[h].vehsPerHour));								
			if (periodSummaries[h].countedPeriods>0.0) {
				result.getBodyRow(row).getCell(result.numberOfColumns()-3).setValue((int)Math.rint(periodSummaries[h].avgVehsPerPeriod()));
				result.getBodyRow(row).getCell(result.numberOfColumns()-2).setValue(df2.format(100.0*periodSummaries[h].pctVehsInPeriod));
			}
		}
		
		// add graphical display, if requested
		if (options.addChartsToTable) {
			// Scales bars so the hour with the largest average is 150 pixels wide.
			double PX_PER_VEH = 150.0/maxHourlyAvgVolume;
			for (int h=0; h<24; h++) {
				int row = tableOfVolumes.numberOfSubTallies==0?h:h*2;
				HTMLImage img = StandardReportTableFactory.graphicPart(PX_PER_VEH, periodSummaries[h].avgVehsPerPeriod(), 7, "greendot.gif");
				result.getBodyRow(row).getCell(result.numberOfColumns()-1).setValue(img);
				result.getBodyRow(row).getCell(result.numberOfColumns()-1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			}
		}
		
		// Footer Total and Avg columns; the average is volume per 24 counted hours, i.e. per day.
		if (total.Hours > 0) {
			result.getFooterRow(0).getCell(result.numberOfColumns()-4).setValue(total.Vehs);
			result.getFooterRow(0).getCell(result.numberOfColumns()-3).setValue(24*total.Vehs/total.Hours);
		}
		if (peakHour.cell != null) peakHour.cell.setStyleClass("tdpeakhour");
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(result.numberOfColumns()-4).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(result.numberOfColumns()-3).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(result.numberOfColumns()-2).setBodyStyleClass("tdsubtitle1");
		
		return result;
	}
	
	
	/**
	 * Tracks a running volume from addPartialHour. At each rolloverHourBoundary it keeps the given
	 * cell if the running value beats the best so far, then resets the running value to -1.
	 */
	private static class PeakHourCellFinder {
		int peakHourValue = -1;
		int partPeakHour = -1;
		HTMLTableCell cell = null;
		
		public void addPartialHour(int vol) {partPeakHour += vol;}
		public void rolloverHourBoundary(HTMLTableCell c) {
			if (partPeakHour > peakHourValue) {
				peakHourValue = partPeakHour;
				cell = c;
			}
			partPeakHour = -1;
		}
	}
	
	/**
	 * Structure for hourly data by day.
	 */
	public static class DailyVolumeByHourDataset {
		/**
		 * Midnight of the first day, the reference for day indexes in add.
		 */
		private final GregorianCalendar firstDayMidnight;
		public final _CountSummary summary = new _CountSummary();
		public final HourlyData[][] hourlyVolumes;
		public final int subTallyIntervalMins;
		public final int numberOfSubTallies;
		
		/**
		 * A subperiod count of 1 or less means no subperiod columns. Otherwise the interval is
		 * 60/n minutes, e.g. 4 gives 15. Each HourlyData still gets numberOfSubPeriods slots.
		 */
		public DailyVolumeByHourDataset(long startDateTime, int days, int numberOfSubPeriods) {
			this.firstDayMidnight = TimeUtils.newCalendar(startDateTime);
			TimeUtils.resetMidnight(firstDayMidnight);
			// minimum of two subperiods is required
			if (numberOfSubPeriods > 1) {
				this.subTallyIntervalMins = 60/numberOfSubPeriods;
				this.numberOfSubTallies = numberOfSubPeriods;
			} else {
				this.subTallyIntervalMins = 0;
				this.numberOfSubTallies = 0;
			}
			this.hourlyVolumes = new HourlyData[days][24];
			for (int d=0; d<days; d++) {
				for (int h=0; h<24; h++) {
					hourlyVolumes[d][h] = new HourlyData(numberOfSubPeriods);
				}
			}
		}
		
		public int numberOfDays() {return hourlyVolumes.length;}
		
		/**
		 * True once any non-subperiod tally has been added for that day and hour.
		 */
		public boolean hasValue(int d, int h) {
			if (hourlyVolumes[d][h] == null) return false;
			return hourlyVolumes[d][h].sum != Integer.MIN_VALUE;
		}
		
		/**
		 * Subperiod tallies go to periods[subperiod-1], so subperiod numbers start at 1; other
		 * tallies go to sum. A tally dated outside the day range, or with an out-of-range
		 * subperiod, throws ArrayIndexOutOfBoundsException.
		 */
		public void add(WimnetTally tally) {
			int dayIndex = TimeUtils.daysDifference(firstDayMidnight.getTimeInMillis(), tally.getTime());
			hourlyVolumes[dayIndex][tally.getHour()].add(tally.isSubPeriod()?tally.getSubperiod():0, tally.getVehCount());
			// we will create a summary of all tallies that are not subperiodic. This allows us to know how many total vehicles are represented, as well as
			// exactly how many hours are represented.
			if (!tally.isSubPeriod()) summary.addHour(tally.getHour(), tally.getVehCount());
		}
		
	}
	
	/**
	 * Integer.MIN_VALUE means no data. The first add resets a slot to 0, so a real count of zero
	 * differs from a missing hour.
	 */
	public static class HourlyData {
		private HourlyData(int numPeriods) {
			periods = new int[numPeriods];
			for (int i=0; i<numPeriods; i++) periods[i] = Integer.MIN_VALUE;
		}
		public int sum = Integer.MIN_VALUE; // sum of all volumes for this hour
		public final int[] periods; // number of vehicles in each subperiod
		private void add(int period, int vehCount) {
			if (period==0) {
				if (sum == Integer.MIN_VALUE) sum = 0;
				sum += vehCount;
			} else {
				if (periods[period-1] == Integer.MIN_VALUE) periods[period-1] = 0;
				periods[period-1] += vehCount;
			}
		}
	}

}
