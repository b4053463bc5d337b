/*
 * Builds a weight-bin table that compares locations side by side: one column per location in
 * sorted order, one row per mass bin, and a closing total row. Each cell is the row sum of that
 * location's three-dimensional result, formatted without decimals. The bin labels and the row
 * count are taken from the first result.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;
import com.wellalin.traffic.tagext.laf.LocationContextWidget;

import java.text.DecimalFormat;

public class MassSpeedSplit extends ReportHTMLDisplay {

	
	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		// params[0] must be the ReportCacheItem and params[1] the results in its sorted location order.
		return toTableResult((ReportCacheItem) params[0], (ThreeDimArrayReportResult[]) params[1]);
	}
	
	public HTMLTable toTableResult(ReportCacheItem reportcache, ThreeDimArrayReportResult[] result) throws Exception {
		
		// The header text for each location comes from the site context widget for the current
		// user.
		LocationContextWidget lcw = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getSiteContextWidget(user);
		UnitFormatter uf = UnitFormatter.create(user);
		DecimalFormat df = new DecimalFormat("0");
		int[] locids = reportcache.getSortedLocIds(getCustomLocationSorter());
		
		// Running totals per location, indexed in the same order as the result array.
		long[] totals = new long[locids.length];
		
		HTMLTable table = new HTMLTable(1, 0, 1 + locids.length);
		table.setStyleClass("tablelist");
		
		final String CSSright = CSS_Constants.right;
		table.getTableStyle().textStyle.setTextAlign(CSSright);
		
		table.getHeaderRow(0).getCell(0).setValue("Weight "+uf.getMajorMassUnits());
		for (int i = 0; i < locids.length; i++) {
			LoggingPosition lp = reportcache.getRequest().getSite().getPositionById(locids[i]);
			// A position that is not found leaves its header cell empty.
			if (lp != null) {
				table.getHeaderRow(0).getCell(i+1).setValue(lcw.getLocationInfo(lp));
			}
		}
	
		// Without a first result, only the header row is returned.
		if (result[0] == null) {
			return table;
		}
		
		int row = 0;
		boolean color = false;
		
		while (row < result[0].getRows()) {
			HTMLTableRow bodyRow = table.addBodyRow();
			bodyRow.setStyleClass(color? "tddataon" : "tddataoff");
			bodyRow.getCell(0).setStyleClass("tdsubtitle");
			// Every row takes its mass label and the row count from result[0], so every result is
			// read using the first result's bin layout.
			bodyRow.getCell(0).setValue( uf.formatMass(result[0].getRowStart() + row * result[0].getRowWidth(), 1) );
			for (int col = 0; col < result.length; col++) {
				double val = result[col].sumRow(0, row);
				bodyRow.getCell(1+col).setValue(df.format(val));
				// Totals add each value truncated to a whole number, while the cell shows it
				// rounded by the formatter, so a total can differ from the sum of the displayed
				// cells.
				totals[col] += (long) val;
			}
			row++;
			color = !color;
		}
		
		// The total row is a styled body row, not a footer row.
		HTMLTableRow footerRow = table.addBodyRow();
		footerRow.setStyleClass("tdsubtitle1");
		footerRow.getCell(0).setValue("Total");
		for (int col = 0; col < result.length; col++) {
			footerRow.getCell(1+col).setValue(totals[col]);
		}
		
		return table;
	}
}
