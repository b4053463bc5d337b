/*
 * Builds a table of average daily vehicle counts, with a row for each vehicle class from the first
 * class ID to the highest. Columns 1–7 hold the days of the week, column 8 the class's weekly sum
 * and column 9 that sum divided by seven. A footer row holds per-day and overall totals. Averages
 * that are NaN leave their cell blank and add nothing to any total. When nothing is counted, the
 * report is flagged as having no data.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.report.util.ClassMixDOWResult;
import com.wellalin.traffic.tagext.laf.StatusIcons;

public class ClassMixDOW extends ReportHTMLDisplay {

	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		return toTableResult((ClassMixDOWResult) params[0]);
	}
	
	public HTMLTable toTableResult(ClassMixDOWResult reportresult)throws Exception{
		// One header row, one footer row and ten columns: class, seven days, total and per-day
		// average.
		final HTMLTable result = new HTMLTable(1, 0, 1, 10);

		result.getHeaderRow(0).getCell(0).setValue(options.getMessage(940));
		for(int day = 0; day < 7; day++){
			// Day headers use seven consecutive message IDs in the order of columns 1–7.
			result.getHeaderRow(0).getCell(1 + day).setValue(options.getMessage(205 + day));
		}
		result.getHeaderRow(0).getCell(8).setValue(options.getMessage(174));
		result.getHeaderRow(0).getCell(9).setValue(options.getMessage(736));

		//	Raw count totals
		int totalVehs = 0;
		// Slot 0 holds the grand total, and slots 1–7 hold the day-of-week totals.
		double[] overallPerDay = new double[8];
		// Sized by the highest class ID so a class indexes it directly; IDs below the start class
		// stay zero.
		int[] overallPerClass = new int[reportresult.getMaxClassID() + 1];

		for(int vehclass = reportresult.getClassStart(); vehclass <= reportresult.getMaxClassID(); vehclass++){
			final HTMLTableRow row = result.addBodyRow();

			row.getCell(0).setValue(vehclass);

			for(int dow = 1; dow <= 7; dow++){
				final double vpd = reportresult.getAverageDailyCount(vehclass, dow);

				if(!Double.isNaN(vpd)){
					// Example: an average of 12.6 shows as 13, while the unrounded value goes into
					// the totals.
					row.getCell(dow).setValue((int)Math.round(vpd));
					overallPerDay[dow] += vpd;
					overallPerDay[0] += vpd;
					overallPerClass[vehclass] += vpd;
					totalVehs += vpd;
				}
			}

			row.getCell(8).setValue(Math.round(overallPerClass[vehclass]));
			// Example: a weekly sum of 70 shows 10 in the last column.
			row.getCell(9).setValue((int)Math.round(overallPerClass[vehclass] / 7.0));
		}

		//	Collect the recorded ADT per weekday and overall
		double[] avgRow = new double[8];
		Object[] pctRow = new Object[9];

		final double adt = reportresult.getADT();

		if(adt > 0.0){
			pctRow[0] = null;

			for(int dow = 1; dow <= 7; dow++){
				final double weekdayADT = reportresult.getADT(dow);

				if(weekdayADT > 0.0){
					avgRow[dow - 1] = weekdayADT;
				}
			}

			avgRow[7] = (int)adt;
			pctRow[8] = null;
		}

		//	Footer row with the totals for each day
		result.getFooterRow(0).getCell(0).setValue(options.getMessage(174));
		for(int dow = 1; dow <= 7; dow++){
			result.getFooterRow(0).getCell(0 + dow).setValue(((int)Math.round(overallPerDay[dow])));
		}
		result.getFooterRow(0).getCell(8).setValue((int)Math.round(overallPerDay[0]));

		// Only NaN averages are skipped, so an all-NaN result reaches this flag.
		if(totalVehs == 0){
			options.setReportHasNoData();
		}

		StatusIcons.applyTableStyling(result, true);

		// Starts at column 1 so the class column keeps its own alignment, and also right-aligns
		// the footer cells.
		for(int c = 1; c < result.numberOfColumns(); c++){
			result.columnOperations(c).setTextAlign(CSS_Constants.right);
			result.getFooterRow(0).getCell(c).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		}

		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(result.numberOfColumns() - 1).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(result.numberOfColumns() - 2).setBodyStyleClass("tdsubtitle1");

		return result;
	}
}
