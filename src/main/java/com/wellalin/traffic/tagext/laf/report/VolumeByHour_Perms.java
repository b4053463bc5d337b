/*
 * Builds an HTML table with one row per day, holding the date, weekday, 24 hourly volumes and a
 * daily total, followed by Average, Weekday and Weekend footer rows. Input is a days × 24 int
 * array in which Integer.MIN_VALUE marks a missing hour. Each day is classed by the application's
 * HumanActivityClock, and each present hour feeds the overall summary plus either the weekday or
 * the weekend summary, whose getAvg supplies the per-hour footer averages.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class VolumeByHour_Perms extends ReportHTMLDisplay {
	public VolumeByHour_Perms(){}
	
	/**
	 * Positional params: the days × 24 volume array and the first date in millis as a Long.
	 */
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult((int[][])params[0], (Long)params[1]);
	}
	
	
	
	public HTMLTable toTableResult(int[][] tableOfVolumes, long firstDate) {
		HumanActivityClock hac = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock(); 
		DecimalFormat df1 = new DecimalFormat("0.0");
		
		int days = tableOfVolumes.length;
		
		SimpleDateFormat sdf1 = TimeUtils.simpleDateFormat("MMM dd");
		SimpleDateFormat sdf2 = TimeUtils.simpleDateFormat("EEE");
		GregorianCalendar from = TimeUtils.newCalendar(firstDate);
		GregorianCalendar current = TimeUtils.newCalendar(from.getTimeInMillis());
				
		// One header row, one body row per day, three footer rows, and 27 columns: date, weekday,
		// hours at 2 to 25, Total.
		HTMLTable result = new HTMLTable(1, days, 3, 27);
		result.setStyleClass("tablelist");
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		for (int h=0; h<24; h++) result.getHeaderRow(0).getCell(2+h).setValue(TimeUtils.AM_PM_Time(h, 0));
		result.getHeaderRow(0).getCell(result.numberOfColumns()-1).setValue("Total");
		
		_CountSummary total = new _CountSummary();
		_CountSummary weekday = new _CountSummary();
		_CountSummary weekend = new _CountSummary();
		
		for (int d=0; d<days; d++) {
			boolean isWeekday = hac.isWeekday(current);
			HTMLTableRow row = result.getBodyRow(d);
			row.getCell(0).setValue(sdf1.format(current.getTime()));
			row.getCell(0).getCellStyle().textStyle.noWrap();
			row.getCell(1).setValue(sdf2.format(current.getTime()));
			if (!isWeekday) {row.getCell(0).setStyleClass("weekend"); row.getCell(1).setStyleClass("weekend");}
			_CountSummary daily = new _CountSummary();
			for (int h=0; h<24; h++) {
				// Missing hours stay blank and add to no summary.
				if (tableOfVolumes[d][h] != Integer.MIN_VALUE) {
					row.getCell(2+h).setValue(tableOfVolumes[d][h]);
					daily.addHour(h, tableOfVolumes[d][h]);
					total.addHour(h, tableOfVolumes[d][h]);
					if (isWeekday) {
						weekday.addHour(h, tableOfVolumes[d][h]);
					} else {
						weekend.addHour(h, tableOfVolumes[d][h]);	
					}
				}
			}
			// Total and peak-hour highlight only for days with all 24 hours. PeakHour reads the
			// raw row, and highestHour is offset by 2 to reach its column.
			if (daily.Hours == 24) {
				row.getCell(row.numberOfColumns()-1).setValue(daily.Vehs);
				PeakHour ph = new PeakHour();
				ph.setFromHours(tableOfVolumes[d]);
				row.getCell(2+ph.getSummary().highestHour).setStyleClass("peakhour");
			}
			current.add(Calendar.DATE, 1);
		}
		// Labels span the date and weekday columns, so hour values line up at 2+h as in the body.
		result.getFooterRow(0).setColSpan(0, 2, "Average");
		result.getFooterRow(1).setColSpan(0, 2, "Weekday");
		result.getFooterRow(2).setColSpan(0, 2, "Weekend");
		double[] avg_total = total.getAvg();
		double[] avg_weekday = weekday.getAvg();
		double[] avg_weekend = weekend.getAvg();
		for (int h=0; h<24; h++) {
			result.getFooterRow(0).getCell(2+h).setValue(df1.format(avg_total[h]));	
			result.getFooterRow(1).getCell(2+h).setValue(df1.format(avg_weekday[h]));	
			result.getFooterRow(2).getCell(2+h).setValue(df1.format(avg_weekend[h]));
			result.getFooterRow(0).getCell(2+h).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			result.getFooterRow(1).getCell(2+h).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			result.getFooterRow(2).getCell(2+h).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		}
		
		// Applied before the column classes below.
		StatusIcons.applyTableStyling(result, true);
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(1).setBodyStyleClass("tdsubtitle");
		result.columnOperations(result.numberOfColumns()-1).setBodyStyleClass("tdsubtitle1");
		
		return result;
	}
}
