/*
 * Renders a table of included vehicles against total vehicles, with their percentage, for each
 * time slot and weekday, plus summary groups for all days, weekdays and weekends. toTable expects
 * the histogram result and a HumanActivityClock, which decides which days count as weekend.
 * Histogram columns 0 to 6 hold the included counts and columns 7 to 13 the totals for the same
 * days. Each body row is one time slot. Per-day totals go into a footer row, and overall totals
 * for the three summary groups are written at row index timeinc.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;

public class SpeedDay extends ReportHTMLDisplay {



    public SpeedDay(){
    }

    @Override
    public HTMLTable toTable(Object... params) throws Exception {
       return toTableResult((HistogramListReportResult)params[0], 
               (HumanActivityClock)params[1]
               );
    }

    

    public HTMLTable toTableResult(HistogramListReportResult rep, HumanActivityClock workDays) throws Exception {

    // timeinc is the number of body rows.
    int timeinc = Integer.parseInt(rep.getArgs().getProperty("timeinc"));

		// The builder gets one body row per time slot. If the timeinc argument is missing or not
		// numeric, the parse above throws NumberFormatException.
		StandardReportTableBuilder   wizard = new StandardReportTableBuilder( options.user, timeinc );
	wizard.setBodyRowColoringScheme(1);
		
		StandardReportTableBuilder.StandardTableWizardColumn col;

            col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.TIME);

            // Ten groups of three columns (included, total, percent) follow the time column. The
            // seven days use columns 1 to 21, all days use 22 to 24, weekdays 25 to 27 and
            // weekends 28 to 30.
            for( int dow=0; dow<10; dow++ ) {
                col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT);
                col.setColumnHeaderLabelId(1829);
                col.setNumberOfDecimalPlaces(0);

                col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT);
                col.setColumnHeaderLabelId( 174 );
                col.setNumberOfDecimalPlaces(0);

                col = wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.DOUBLE);
                col.setColumnHeaderLabelText("%");
                col.setNumberOfDecimalPlaces(1);

            }

            wizard.addHeaderGroupRow();

            for( int dow=0; dow<7; dow++ ) {
                // Day group headers come from consecutive message ids starting at 205, one per
                // dow.
                wizard.setHeaderGroup(1  + dow * 3, 3, options.getMessage(205 + dow));
            }

            wizard.setHeaderGroup(22, 3, options.getMessage(1285));
            wizard.setHeaderGroup(25, 3, options.getMessage(1830));
            wizard.setHeaderGroup(28, 3, options.getMessage(1831));

            double overall_included = 0;
            double overall_total = 0;
            double weekday_included = 0;
            double weekday_total = 0;
            double weekend_included = 0;
            double weekend_total = 0;

            for( int r=0; r<timeinc; r++ ) {
                double row_total = 0;
                double row_included = 0;
                double row_weekday_total = 0;
                double row_weekend_total = 0;
                double row_weekday_included = 0;
                double row_weekend_included = 0;
                

		// Start time in minutes: with timeinc 24, row 5 gives 5 * 24 * 60 / 24 = 300.
		wizard.setBodyCellValue(r, 0, r * 24 * 60 / timeinc);

                for( int dow=0; dow<7; dow++ ) {

                    double included = rep.getCell(r,dow);
                    double total = rep.getCell(r,dow+7);

                    //if day is a weekend
                    if(workDays.isWeekend(dow + 1)){
                        row_weekend_total += total;
                        row_weekend_included += included;
                        weekend_total += total;
                        weekend_included += included;
                    }
                    else{
                        row_weekday_total += total;
                        row_weekday_included += included;
                        weekday_total += total;
                        weekday_included += included;
                    }

                    row_included += included;
                    row_total += total;
                    overall_included += included;
                    overall_total += total;

		    // Casting to int drops any fractional part of the counts.
		    wizard.setBodyCellValue(r, 1 + dow * 3, (int)included);
		    wizard.setBodyCellValue(r, 2 + dow * 3, (int)total);
		    
                    // The percent cell stays blank when the total is zero; for example, 45
                    // included of 60 gives 75.0.
                    if( total > 0 )
		     wizard.setBodyCellValue(r, 3 + dow * 3, 100.0 * included/total);
                }

                // Summary columns 22 to 30 get SUMMARY_CLASS styling.
                wizard.setBodyCellsInColumnStyle( 22, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 23, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 24, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 25, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 26, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 27, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 28, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 29, wizard.SUMMARY_CLASS );
                wizard.setBodyCellsInColumnStyle( 30, wizard.SUMMARY_CLASS );

		// The all-days group for this row sums all seven days, whether weekday or weekend.
		wizard.setBodyCellValue(r, 22, (int)row_included);
		wizard.setBodyCellValue(r, 23, (int)row_total);

                if( row_total > 0 )
		 wizard.setBodyCellValue(r, 24, 100.0 * row_included /  row_total);

		wizard.setBodyCellValue(r, 25, (int)row_weekday_included);
		wizard.setBodyCellValue(r, 26, (int)row_weekday_total);
                if( row_weekday_total > 0 )
		 wizard.setBodyCellValue(r, 27, 100.0 * row_weekday_included /  row_weekday_total);

		wizard.setBodyCellValue(r, 28, (int)row_weekend_included);
		wizard.setBodyCellValue(r, 29, (int)row_weekend_total);
                if( row_weekend_total > 0 )
		 wizard.setBodyCellValue(r, 30, 100.0 *  row_weekend_included / row_weekend_total);
            }

            // The 22 slots cover the label and the seven day groups (1 + 7 * 3). Summary columns
            // 22 to 30 are filled separately at row timeinc.
            Object[] summaryRow = new Object[ 22 ];

            summaryRow[0] = options.getMessage(174);

            for( int i=0; i<7; i++ ) {
                double included = rep.getCol(i).getTotal();
                double total = rep.getCol(i + 7).getTotal();

                // Per-day footer values come from the histogram column totals, not from the
                // running tallies above.
                summaryRow[1 + i * 3] = included;
                summaryRow[2 + i * 3] = total;
                if( total > 0 )
                    summaryRow[3 + i * 3] = 100.0 * included / total;
            }

            // Overall group totals go in body row index timeinc, just after the last time slot.
            wizard.setBodyCellValue(timeinc, 22, (int)overall_included);
            wizard.setBodyCellValue(timeinc, 23, (int)overall_total);
            if( overall_total > 0 )
             wizard.setBodyCellValue(timeinc, 24, 100.0 * overall_included /  overall_total);

            wizard.setBodyCellValue(timeinc, 25, (int)weekday_included);
            wizard.setBodyCellValue(timeinc, 26, (int)weekday_total);
            if( weekday_total > 0 )
             wizard.setBodyCellValue(timeinc, 27, 100.0 * weekday_included /  weekday_total);
            

            wizard.setBodyCellValue(timeinc, 28, (int)weekend_included);
            wizard.setBodyCellValue(timeinc, 29, (int)weekend_total);
            if( weekend_total > 0 )
             wizard.setBodyCellValue(timeinc, 30, 100.0 * weekend_included /  weekend_total);

            wizard.addFooterRow(summaryRow);

	    if( options.addContouring )  {
		  StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();

		  contouringOptions.floorCalculatedFromZero(100.0);
		  
		  // Eight columns are contoured: 3, 6, ..., 21 for the days and 24 for the all-days
		  // percent. The weekday and weekend percents (27 and 30) are not contoured.
		  for( int i=0; i<8; i++ ) {
		   wizard.addBodyColumnContouring(3 + i * 3, contouringOptions);
		  }

	    }


		return wizard.generateHTMLTable();
    }


}
