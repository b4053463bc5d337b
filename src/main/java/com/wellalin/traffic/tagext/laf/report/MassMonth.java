/*
 * Builds a table of vehicle counts for one vehicle class, with one row per mass bin, one column
 * per calendar month, a row-total column and a footer of month totals. toTableResult sets up the
 * headers and calls setCount once per bin. setCount fills that row and adds its counts into the
 * shared monthCounts array, which toTableResult later turns into the footer.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.report.util.MassByMonthReportResult;
import com.wellalin.traffic.tagext.laf.StatusIcons;

public class MassMonth extends ReportHTMLDisplay {
	
	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		return toTableResult((MassByMonthReportResult) params[0]);
	}
	
	public HTMLTable toTableResult(MassByMonthReportResult reportresult) throws Exception {
		
		int[] monthCounts = new int[12];
		// The vehicle class defaults to 9 when the request has no vehclass parameter.
		int vehClass = reportresult.getRequest().getParameter("vehclass", 9);
		
		// 14 columns: the mass label, the 12 months, and the row total.
		HTMLTable result = new HTMLTable(1, reportresult.numberOfBins, 1, 14);

		result.getHeaderRow(0).getCell(0).setValue(options.uf.getMajorMassUnits());
		for (int m = 0; m < 12; m++) {
			result.getHeaderRow(0).getCell(1+m).setValue(options.getMessage(176+m));
		}
		result.getHeaderRow(0).getCell(result.numberOfColumns()-1).setValue(options.getMessage(174));
		
		for (int i=0;i<reportresult.numberOfBins;i++) {
			setCount(vehClass, i, reportresult, result.getBodyRow(i), monthCounts);
		}
		
		int total = 0;
		for (int m = 0; m < 12; m++) {
			result.getFooterRow(0).getCell(1+m).setValue(monthCounts[m]);
			total += monthCounts[m];
		}
		
		// A table whose month totals are all zero marks the report as having no data.
		if (total == 0) {
			options.reportHasData = false;
		}
		
		for (int i = 0; i < result.numberOfColumns(); i++) {
			result.columnOperations(i).setTextAlign(CSS_Constants.right);
		}
		
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(result.numberOfColumns()-1).setBodyStyleClass("tdsubtitle1");

		StatusIcons.applyTableStyling(result, true);

		 return result;
	}
	
	/**
	 * binStart is a bin index, not a mass: bin 3 with 2000 kg bins is labelled 6000 kg. The row's
	 * counts are added into monthCounts, so the caller must pass a zeroed array and call once per
	 * bin.
	 */
	private void setCount(int vehClass, int binStart, MassByMonthReportResult result, HTMLTableRow row, int[] monthCounts) {
		row.getCell(0).setValue(options.uf.formatMass(result.getBinKg()*binStart,0));
		int total = 0;
		for (int m = 0; m < 12; m++) {
			int count = result.getNumberOfVehicles(vehClass, m, binStart);
			row.getCell(1+m).setValue(count);
			monthCounts[m] += count;
			total += count;
		}
		row.getCell(row.numberOfColumns()-1).setValue(total);
	}

}
