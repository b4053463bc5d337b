/*
 * Builds an HTML table of vehicle counts per speed bin (rows) and hour of day (columns) from a
 * histogram result, with a per-bin total column and footer rows for hourly totals and average
 * speeds. toTable casts its first parameter and passes it to toTableResult, which fills a
 * StandardReportTableBuilder and renders it.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;

public class SpeedByHour extends ReportHTMLDisplay {

    public SpeedByHour(){
    }

    @Override
    public HTMLTable toTable(Object... params) throws Exception {

       return toTableResult((HistogramListReportResult)params[0]);
    }


    public HTMLTable toTableResult(HistogramListReportResult reportresult) throws Exception {


		// The builder is created with one more row than the result has speed bins.
		StandardReportTableBuilder   wizard = new StandardReportTableBuilder( options.user, 1 + reportresult.getRows() );
		wizard.setBodyRowColoringScheme(2);
		
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.INTEGER_SCALE);

		for( int hour=0; hour<24; hour++ ) {
			wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT).setColumnHeaderLabelText("" + hour );
		}

		// Column 25 sums the 24 hour columns for each speed bin and shows whole numbers.
		wizard.addComputedColumn(StandardReportTableBuilder.EnumStandardTableColumnType.COMPUTED_SUM,1,24).setNumberOfDecimalPlaces(0);

		wizard.getColumn(0).setColumnHeaderLabelText("Speed (Kph)");

		for( int speed=0; speed<reportresult.getRows(); speed++ ) {

			wizard.setBodyCellValue(speed, 0, reportresult.getRowStart(speed));

			for( int hour=0; hour<24; hour++ ) {
				
				wizard.setBodyCellValue(speed, 1+hour, reportresult.getCell(speed, hour));
			}

		}

		TrafficMath.analyzePeaks(reportresult.getColumnSums());

		// The 26 slots match the table columns: label, 24 hours and the sum column; sum[25] is
		// left unset.
		java.lang.Object[] sum = new Object[ 26 ];
		sum[0] = "Total";

		java.lang.Object[] avg = new Object[ 26 ];
		avg[0] = "Avg (Kph)";

		for( int hour=0; hour<24; hour++ ) {
                        sum[1 + hour] = reportresult.getCol(hour).getTotal();
                        avg[1 + hour] = reportresult.getCol(hour).getAverage();
		}

		// Leaves the average row's cell under the sum column empty.
		avg[ avg.length - 1 ] = "";
		
		wizard.addFooterRow(sum);
		wizard.addFooterRow(avg);


		return wizard.generateHTMLTable();
    }


}
