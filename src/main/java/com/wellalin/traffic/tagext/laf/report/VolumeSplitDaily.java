/*
 * Builds a table with one row per day from a daily volume result and the positions to show, using
 * StandardReportTableBuilder to declare every column before any cell is set. The columns are date,
 * weekday, one vehicle count per position, a computed sum, the directional split and the minimum
 * hours. When peak values are enabled, four AM/PM peak columns follow. Body cells are then filled
 * by column index, three footer rows add totals, recording days and ADT, and optional contouring
 * shades the position columns. Every column index written later depends on this declaration order.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.HumanActivityClock_WesternWorld;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.TableCell;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.text.SimpleDateFormat;

public class VolumeSplitDaily extends ReportHTMLDisplay   {

	/**
	 * Expects params[0] to be a VolumeDailyReportResult and params[1] a LoggingPosition array.
	 */
	@Override
	public HTMLTable toTable(Object...params) throws Exception
	{
		return toTableResult((VolumeDailyReportResult)params[0], (LoggingPosition[])params[1]);
	}

	public HTMLTable toTableResult( VolumeDailyReportResult result, LoggingPosition[] lps) throws Exception
	{
        UnitFormatter uf = UnitFormatter.create(options.user);
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(uf.getDateFormat());
        SimpleDateFormat weekdayFormat = TimeUtils.simpleDateFormat("EEE");
		// These defaults apply only when the web helper has not been initialised; in that case the
		// western-world clock decides which days are weekends.
		boolean hasFHWA = true;
		boolean showChannelsInReports = false;
		HumanActivityClock hac = null;
		if ( WimnetWebHelper.hasInit())
		{
			hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
			hac = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock();
    		showChannelsInReports = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().showChannelsInReports();
		}
		else
			hac = new HumanActivityClock_WesternWorld();
		int NUM_DAYS = result.numberOfDays();
		// The builder is sized with one body row per day in the result.
		StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, NUM_DAYS);
		// Add columns
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.STRING);					// date
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DATE, weekdayFormat).setColumnHeaderLabelId(171);		// weekday
		for (int i = 0; i < lps.length; i++)
		{
			LoggingPosition lp = lps[i];
			StandardReportTableBuilder.StandardTableWizardColumn laneColumn = wizard.addStandardColumn(lp, StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT, hasFHWA, showChannelsInReports);
			laneColumn.setNumberOfDecimalPlaces(0);
		}
		// The sum column takes index 2 + n, right after the n position columns that start at 2,
		// which is why the split and hours values below are written at 3 + n and 4 + n.
		wizard.addComputedColumn(StandardReportTableBuilder.EnumStandardTableColumnType.COMPUTED_SUM, 2, lps.length).setNumberOfDecimalPlaces(0);
		StandardReportTableBuilder.StandardTableWizardColumn column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.PERCENT);
		column.setNumberOfDecimalPlaces(1);
		column.setColumnHeaderLabelId(1807);
		column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
		column.setNumberOfDecimalPlaces(0);
		column.setColumnHeaderLabelId(656);

		// The peak columns exist only with this option, at 5 + n to 8 + n; the row code checks the
		// same option, so it never writes to columns that were not declared.
		if (options.showPeakValues )
		{
			column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
			column.setNumberOfDecimalPlaces(0);
			column.setColumnHeaderLabelText("AM Hour");

			column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
			column.setNumberOfDecimalPlaces(0);
			column.setColumnHeaderLabelText("AM Vol");

			column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
			column.setNumberOfDecimalPlaces(0);
			column.setColumnHeaderLabelText("PM Hour");

			column = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
			column.setNumberOfDecimalPlaces(0);
			column.setColumnHeaderLabelText("PM Vol");
		}
		long totalVehs = 0;
		for (int rowIndex = 0; rowIndex < NUM_DAYS; rowIndex++)
		{
			VolumeDailyReportResult.VolumeDailyReportResultDayRec dayRec = result.getDayRec(rowIndex);
			String dateLink = sdf.format(dayRec.date);
	    	// cweekday holds the column 0 cell (date text or link) and cdate the column 1 cell,
	    	// which shows the same date in the EEE pattern; both get the weekend style.
	    	TableCell cweekday = null;
			// With links on, the date text becomes an anchor to the hourly split report for that
			// day.
			if ( options.showLinks)
			{
				// Link to the hourly report for this day
				HTMLAnchor linkToDayReport = ViewStationHTMLAnchor.viewVolumeByHourReportSplit(TimeUtils.newCalendar(dayRec.date.getTime()), -1, dateLink);
				cweekday = wizard.setBodyCellValue(rowIndex, 0, linkToDayReport);
			}
			else	// Plain text date
				cweekday = wizard.setBodyCellValue(rowIndex, 0, dateLink);
			TableCell cdate = wizard.setBodyCellValue(rowIndex, 1, dayRec.date);
			boolean isWeekend = hac.isWeekend(TimeUtils.newCalendar(dayRec.date.getTime()));
			if ( isWeekend)
			{
				cweekday.cellStyle = "weekend";
				cdate.cellStyle = "weekend";
			}
			// The day's total adds to totalVehs, which decides at the end whether the report has
			// any data.
			long totalVolumeInDay = dayRec.totalVolume();
			totalVehs += totalVolumeInDay;
			for (int laneIndex = 0; laneIndex < lps.length; laneIndex++)
			{
				int locid = lps[laneIndex].getId();
				// A position with no data for the day gets an empty cell instead of a count, so a
				// gap does not show as zero.
				if ( dayRec.getDailyData(locid).hasData)
					wizard.setBodyCellValue(rowIndex, 2 + laneIndex, dayRec.getVolForLocId(locid));
				else
					wizard.setBodyCellValue(rowIndex, 2 + laneIndex, "");
			}
			wizard.setBodyCellValue(rowIndex, 3 + lps.length, dayRec.dirSplit());
			wizard.setBodyCellValue(rowIndex, 4 + lps.length, dayRec.minHours());
			// Peak values are written only for full days (minHours of 24) that have a peak record;
			// on other rows those cells are left unset.
			if ( dayRec.minHours() == 24 && options.showPeakValues && dayRec.peakHour != null)
			{
				wizard.setBodyCellValue(rowIndex, 5 + lps.length, dayRec.peakHour.AMPeakHour);
				wizard.setBodyCellValue(rowIndex, 6 + lps.length, dayRec.peakHour.AMPeakValue);
				wizard.setBodyCellValue(rowIndex, 7 + lps.length, dayRec.peakHour.PMPeakHour);
				wizard.setBodyCellValue(rowIndex, 8 + lps.length, dayRec.peakHour.PMPeakValue);
			}
		}
		// Each footer array covers body columns 0..2 + n: index 0 the label, index 1 (weekday)
		// left null, 2..1 + n the positions and 2 + n the sum column; the split and later columns
		// are left out.
		Object[] sumRow = new Object[3 + lps.length];
		Object[] daysRow = new Object[3 + lps.length];
		Object[] ADTRow = new Object[3 + lps.length];
		sumRow[0] = options.getMessage(174);
		daysRow[0] = options.getMessage(1124);
		ADTRow[0] = options.getMessage(1092);
		VolumeDailyReportResult.TotalLine totals = result.getTotalLine();
		for (int laneIndex = 0; laneIndex < lps.length; laneIndex++)
		{
			VolumeDailyReportResult.VolumeDailyReportResultSummary summ = totals.getColForLocId(lps[laneIndex].getId());
			sumRow[2 + laneIndex] = summ.totalVolume;
			daysRow[2 + laneIndex] = summ.countDaysRecording();
			// ADT is filled only for positions with at least one recording day; otherwise the cell
			// stays empty.
			if ( summ.countDaysRecording() > 0)
				ADTRow[2 + laneIndex] = summ.getADT();
		}
		sumRow[2 + lps.length] = totals.totalObs();
		if ( totals.totalDays() > 0)
			ADTRow[2 + lps.length] = Math.round(totals.totalADT());
		// The days figure for the total is the lowest count among positions; for example,
		// positions with 7 and 5 days report 5.
		daysRow[2 + lps.length] = totals.minDaysAcrossLanes();

		wizard.addFooterRow(sumRow);
		wizard.addFooterRow(daysRow, false, true);
		wizard.addFooterRow(ADTRow);
		// Body contouring covers only the position columns 2 to 1 + n, and the footer contouring
		// call uses the same column range.
		if (options.addContouring)
		{
			StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();
        	contouringOptions.floorCalculatedFromRange(0.2);
        	wizard.addBodyContouring(2, 2 + lps.length - 1, contouringOptions);
        	wizard.addFooterContouring(2, 2, 2 + lps.length - 1, contouringOptions);
		}
		
		// Zero vehicles across all days marks the report as having no data, though the table is
		// still returned.
		if ( totalVehs == 0)
			options.setReportHasNoData();
		
        return wizard.generateHTMLTable();
	}

}
