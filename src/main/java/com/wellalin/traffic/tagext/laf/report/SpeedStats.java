/*
 * Renders a 24-row hourly speed table. Each weekday has a column with that hour's vehicle count,
 * followed by columns for average, 85th percentile, mode, minimum, maximum and standard deviation.
 * toTable casts its first parameter to SpeedStatsReportResult. toTableResult builds the columns,
 * then for each hour reads the day counts from getCell and the statistics from that hour's
 * Histogram and from the result's mode and deviation methods.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.SpeedStatsReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.ixnovia.math.Histogram;

public class SpeedStats  extends ReportHTMLDisplay {


    public SpeedStats(){
    }

    @Override
    public HTMLTable toTable(Object... params) throws Exception {
       return toTableResult((SpeedStatsReportResult)params[0]);
    }



    public HTMLTable toTableResult(SpeedStatsReportResult rep) throws Exception {


           // There is one body row per hour; timeinc is fixed here rather than read from report
           // arguments.
           int timeinc = 24;


           StandardReportTableBuilder   wizard = new StandardReportTableBuilder( options.user, timeinc );
            wizard.setBodyRowColoringScheme(1);

            StandardReportTableBuilder.StandardTableWizardColumn col;

            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.TIME);

            // Day columns 1 to 7 take their headers from message ids 205 to 211.
            for( int dow=0; dow<7; dow++ ) {
                col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT);
                col.setColumnHeaderLabelId(205 + dow );
                col.setNumberOfDecimalPlaces(0);
            }
            // Six statistics columns with two decimals occupy columns 8 to 13.
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("Average");
            col.setNumberOfDecimalPlaces(2);
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("85%");
            col.setNumberOfDecimalPlaces(2);
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("Mode");
            col.setNumberOfDecimalPlaces(2);
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("Min");
            col.setNumberOfDecimalPlaces(2);
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("Max");
            col.setNumberOfDecimalPlaces(2);
            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelText("Std. Dev.");
            col.setNumberOfDecimalPlaces(2);

            double overall_included = 0;
            double overall_total = 0;

            for( int r=0; r<timeinc; r++ ) {
                double row_total = 0;
                double row_included = 0;

		// 24 / timeinc is integer division done first and gives 1 here, so row r starts at r * 60
		// minutes; for example, row 7 starts at 420.
		wizard.setBodyCellValue(r, 0, 24/timeinc * r * 60);


                // Average, 85th percentile, minimum and maximum come from this histogram. Mode and
                // standard deviation come from the result, indexed by row.
                Histogram h = rep.getHourlyStats(r);

                for( int i=0; i<7; i++ ) {

                    double vehicles = rep.getCell(r,i);
                    double total = 0;

		    // Each count is truncated to int before it is displayed.
		    wizard.setBodyCellValue(r, 1 + i, (int)vehicles);
		    
                    
                }


                // Statistics columns 8 to 13 get SUMMARY_CLASS styling.
                wizard.setBodyCellsInColumnStyle( 8, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 9, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 10, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 11, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 12, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 13, wizard.SUMMARY_CLASS );


		wizard.setBodyCellValue(r, 8, h.getAverage());
		// The argument 0.85 selects the 85th percentile of the hour's speeds.
		wizard.setBodyCellValue(r, 9, h.getPercentile(0.85));
                // Mode and standard deviation are read by hour index r, the same index used for
                // the histogram.
                wizard.setBodyCellValue(r, 10, rep.getModeSpeed(r));
                wizard.setBodyCellValue(r, 11, h.getMin());
                wizard.setBodyCellValue(r, 12, h.getMax());
                wizard.setBodyCellValue(r, 13, rep.getStandardDeviation(r));

            }

            Object[] summaryRow = new Object[ 22 ];

            summaryRow[0] = options.getMessage(174);


	    if( options.addContouring )  {
		  StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();

		  contouringOptions.floorCalculatedFromZero(100.0);
	
            }


		// The rendered table has the time column, seven day columns and six statistics columns
		// across the 24 hourly rows.
		return wizard.generateHTMLTable();
    }
}
