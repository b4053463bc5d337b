/*
 * Displays occupancy per lane over time: one row per histogram row, a time column, and one
 * percentage column per logging position. Every raw value is multiplied by a fixed scale factor
 * and shown to two decimals. Values go through StandardReportTableBuilder, with optional
 * contouring on each lane column.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.ContouringOptions;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.EnumStandardTableColumnType;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.StandardTableWizardColumn;

public class Occupancy extends ReportHTMLDisplay {
	
	@Override
  	public HTMLTable toTable(Object... params) throws Exception {
  		return toTableResult((HistogramListReportResult) params[0]);
  	}

	public HTMLTable toTableResult(HistogramListReportResult rep) throws Exception {
		// Every raw cell is multiplied by this factor before it is placed in a percentage column.
		final double scaleAllDataBy = 2.777777777777778e-06;
		final int decimalPlaces = 2;
		
		int lanes = rep.numberOfColumns();
		// With no lanes, a bare 1x1 table is returned before any service lookups are made.
		if (lanes == 0) { return new HTMLTable(1,1); }
		int rows = rep.getRows();

		boolean hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
		boolean specificOptions = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().showChannelsInReports();
		
		StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, rows);
		wizard.setBodyRowColoringScheme(1);
	
		StandardTableWizardColumn col = wizard.addStandardColumn(EnumStandardTableColumnType.TIME);

		for (int c = 0; c < lanes; c++) {
			// Histogram column c is labelled with the site's position at index c.
			LoggingPosition lp = rep.getRequest().getSite().getPosition(c);
			col = wizard.addStandardColumn(lp, EnumStandardTableColumnType.PERCENT, hasFHWA, specificOptions);
			col.setNumberOfDecimalPlaces(decimalPlaces);
		}
		
		for (int row = 0; row < rows; row++) {
			// Row start in minutes is the row index times the row height in minutes; the row
			// height is in milliseconds, so 900000 gives 15 minutes.
			double time = row * (rep.getRowHeight() / 60000.0);
			wizard.setBodyCellValue(row, 0, time);
			for (int c = 0; c < lanes; c++) {
				// Cells here are read as getCell(row, lane).
				double v = rep.getCell(row, c) * scaleAllDataBy;
				wizard.setBodyCellValue(row, c+1, v);
			}
		}
		
		if (options.addContouring) {
			ContouringOptions contouringOptions = new ContouringOptions();
			contouringOptions.brightness = 1.0;
			contouringOptions.contrast = 1.0;
			// Contouring for each lane column is scaled from zero to 1.0, with brightness and
			// contrast both set to 1.0.
			contouringOptions.floorCalculatedFromZero(1.0);
			for (int c = 0; c < lanes; c++) {
				wizard.addBodyColumnContouring(1+c, contouringOptions);
			}
		}
		
		return wizard.generateHTMLTable();
	}
}
