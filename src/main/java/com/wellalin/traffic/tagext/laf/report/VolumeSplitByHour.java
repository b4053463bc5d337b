/*
 * Builds an HTML table of vehicle volume by hour of day, with rows 0:00 to 23:00, one column per
 * logging position, an hour-total column and a directional split percentage column. The cache
 * entry point collects each position's histogram result in sorted location order and rethrows the
 * first stored error. It then hands the array to the main builder. That builder makes one pass
 * over the 24 hours to fill cells, per-hour split computers, column sums and contour maxima.
 * Afterwards it marks the peak hour's total, writes the footer and can shade the cells.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.TallyGridImaging;
import com.ixnovia.math.Histogram;

import java.text.DecimalFormat;

public class VolumeSplitByHour extends ReportHTMLDisplay   {

	/**
	 * Expects params[0] to be a ReportCacheItem; any other type fails the cast.
	 */
	@Override
	public HTMLTable toTable(Object...params) throws Exception
	{
		return toTableResult((ReportCacheItem)params[0]);
	}

	public HTMLTable toTableResult(ReportCacheItem reportcache) throws Exception
	{
		int[] locids = reportcache.getSortedLocIds(getCustomLocationSorter());
		
		// One slot more than the cache holds; the loop fills only the first size() slots, in the
		// same order as locids, so later reads by location index never reach the last slot.
		HistogramReportResult[] result = new HistogramReportResult[reportcache.size() + 1];
		for (int i = 0; i < reportcache.size(); i++)
		{
			ReportResult rr = reportcache.getResultData(locids[i]);
			// A failed position aborts the whole table by rethrowing its stored exception, so no
			// partial report is built.
			if (rr.hasError())
				throw rr.getException();
			result[i] = (HistogramReportResult) rr;
		}
		return toTableResult(result, locids, WimnetWebHelper.getWimnetService().getLicense().hasFHWA() );
	}
	
	public HTMLTable toTableResult(HistogramReportResult result[], int[] locids, boolean hasFHWA) throws Exception {
        DecimalFormat percentFormat = new DecimalFormat("0.0");

        // Every position is looked up on the station of the first result, so at least one result
        // is required.
        TrafficMonitoringStation station = result[0].getRequest().getSite();

        // One split computer per hour takes that hour's volumes by location id and derives the
        // hour's directional split.
        TrafficMath.SplitComputer split[] = new TrafficMath.SplitComputer[24];
        for (int h = 0; h < split.length; h++) {
            split[h] = new TrafficMath.SplitComputer(station);
        }

        // Entries 0..n-1 hold the total for each position and the last entry holds the grand
        // total; all are written later to footer columns 1..n+1.
        long sumRow[] = new long[locids.length + 1];
        // Index 0 keeps the largest single position-hour count and index 1 the largest hour total,
        // so contouring scales the position cells and the total column separately.
        int maxValues[] = new int[2];

        //Create table
        HTMLTable table = new HTMLTable(1, 24, 1, 3 + locids.length);
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
        table.setStyleClass("tablelist");

        //Create table header
        table.getHeaderRow(0).setStyleClass("tdsubtitle");
        // Column 0 holds the hour label, columns 1..n the positions, n+1 the hour total and n+2
        // the split percentage, which makes up the 3 + n columns of the table.
        table.getHeaderRow(0).getCell(0).setValue(options.getMessage(521));
        table.getHeaderRow(0).getCell(locids.length + 1).setValue(options.getMessage(174));
        table.getHeaderRow(0).getCell(locids.length + 2).setValue(options.getMessage(1807));
        for (int i = 0; i < locids.length; i++) {
            LoggingPosition lp = station.getPositionById(locids[i]);
    		if (WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().showChannelsInReports())
    			table.getHeaderRow(0).getCell(i + 1).setValue( LocationLabeling.getLaneDirString(lp, hasFHWA, options.user) +" Ch " + Integer.toString(lp.getChannel()));
    		else
    			table.getHeaderRow(0).getCell(i + 1).setValue(LocationLabeling.getLaneDirString(lp, hasFHWA, options.user));
        }

        //Create table footer
        table.getFooterRow(0).setStyleClass("tdsubtitle1");
        table.getFooterRow(0).getCell(0).setValue(options.getMessage(174));

        // Rows 0..n-1 copy the body counts for each position and row n holds the hour totals; they
        // feed peak-hour detection and contouring.
        int volumes[][] = new int[locids.length + 1][24];

        //Transpose data
        for (int hour = 0; hour < 24; hour++) {
            // Header A
            table.setBodyCell(hour, 0, toHourString(hour));
            // Body
            long totalForRow = 0;
            for (int i = 0; i < locids.length; i++) {
                Histogram hist = result[i].getHistogram();
                long number = hist.getCategory(hour).getNumber();

                volumes[i][hour] = (int) number;
                totalForRow += number;

                // Data
                table.setBodyCell(hour, i + 1, number);
                // Footer Cells (SUM)
                sumRow[i] += number;
                //Contouring
                if (number > maxValues[0]) {
                    maxValues[0] = (int) number;
                }
                //Percent Cells
                split[hour].addVol(locids[i], number);
            }
            //Contouring
            if (totalForRow > maxValues[1]) {
                maxValues[1] = (int) totalForRow;
            }
            //Hour Total Column
            volumes[locids.length][hour] = (int) totalForRow;
            sumRow[sumRow.length - 1] += (totalForRow);
            table.setBodyCell(hour, locids.length + 1, totalForRow);
            //Percent Column
            table.setBodyCell(hour, locids.length + 2, percentFormat.format(100.0 * split[hour].dirSplit()) + " %");
            // Keeps text such as "52.3 %" on one line; that text comes from a dirSplit of 0.523
            // times 100 in the 0.0 pattern.
            table.getBodyRow(hour).getCell(locids.length + 2).getCellStyle().textStyle.noWrap();
        }

        PeakHour ph = new PeakHour();
        // PeakHour sees only the 24 hour totals, and its highestHour is used directly as a body
        // row index to put a red border on that row's total cell.
        ph.setFromHours(volumes[locids.length]);

        //Highlight the total of the highest hour
        table.getBodyRow(ph.getSummary().highestHour).getCell(locids.length + 1).getCellStyle().boxStyle.borderStyle.setAll(2, "solid", "red");

        //Footer Cells
        for (int i = 0; i < sumRow.length; i++) {
            // Footer column i+1 receives sumRow[i], so each position's sum sits under its column
            // and the grand total under the hour-total column; the split column footer stays
            // empty.
            table.getFooterRow(0).getCell(i + 1).setValue(sumRow[i]);
        }

        // Table Contours
        if (options.addContouring) {
            // Buffer that getGrayScale refills with the background colour for each cell in turn.
            char c[] = new char[6];
        	StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();
        	contouringOptions.floorCalculatedFromRange(0.2);
            for (int hour = 0; hour < 24; hour++) {
                for (int i = 0; i < locids.length + 1; i++) {
                    // Position cells scale against the largest single count and the total column
                    // (i == n) against the largest hour total; the returned flag picks white text,
                    // otherwise black.
                    boolean font = TallyGridImaging.getGrayScale(volumes[i][hour], maxValues[i < locids.length ? 0
                            : 1], 0.0, contouringOptions.brightness, contouringOptions.contrast, c);
                	table.getBodyRow(hour).getCell(i + 1).getCellStyle().backgroundStyle.setBackgroundColor(c);
                	table.getBodyRow(hour).getCell(i + 1).getCellStyle().textStyle.setColor((font ? "white" : "black"));
                }
            }
        }
        
        table.columnOperations(0).setBodyStyleClass("tdsubtitle");
        
        // A grand total of zero means no position logged any vehicle in any hour, so the report is
        // flagged as empty.
        if (sumRow[sumRow.length - 1] == 0) {
            options.setReportHasNoData();
        }

        return table;
    }

    private String toHourString(int hour) {
        // Plain label with no zero padding; for example, hour 7 gives "7:00".
        return Integer.toString(hour) + ":00";
    }
}
