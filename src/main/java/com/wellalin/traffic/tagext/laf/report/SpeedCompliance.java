/*
 * Renders a speed-compliance table from a SpeedingAnalysisResult, with one label column and then
 * four columns per channel: day cars, day trucks, night cars and night trucks. Three header rows
 * carry lane, day/night and vehicle class. toTableResult first creates and labels the body rows,
 * then styles every data cell by period, then fills values channel by channel. Result channel 0 is
 * never shown: table channel ch reads result channel ch + 1. Low values and high speeding shares
 * get background highlights.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.report.util.SpeedingAnalysisResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;

public class SpeedCompliance extends ReportHTMLDisplay {


    @Override
    public HTMLTable toTable(Object... params) throws Exception {
       return toTableResult((SpeedingAnalysisResult)params[0]);
    }


    public HTMLTable toTableResult(SpeedingAnalysisResult speedResult) throws Exception {
        DecimalFormat df1 = new DecimalFormat("0.0");
        UnitFormatter uf = UnitFormatter.create(options.user);

        // Example: a result of size 3 has two shown channels, so the table has 1 + 2 * 4 = 9
        // columns.
        final int COLS = 1 + (speedResult.size() - 1) * 4;

        // The table has three header rows and starts with no body rows; the seven body rows are
        // added below in display order.
        HTMLTable result = new HTMLTable(3,0,0,COLS);
        result.setStyleClass("tablelist");

        HTMLTableRow laneLabels = result.getHeaderRow(0);
        HTMLTableRow dayNightLabels = result.getHeaderRow(1);
        HTMLTableRow carTruckLabels = result.getHeaderRow(2);

        HTMLTableRow limit = result.addBodyRow();
        HTMLTableRow avg = result.addBodyRow();
        HTMLTableRow _85pct = result.addBodyRow();
        HTMLTableRow spacer = result.addBodyRow();
        HTMLTableRow vehs = result.addBodyRow();
        HTMLTableRow speeding = result.addBodyRow();
        HTMLTableRow speeding_pct = result.addBodyRow();

        limit.getCell(0).setValue( options.getMessage( 202) + " " + uf.getSpeedUnits() );
        avg.getCell(0).setValue( options.getMessage(335) + " " + uf.getSpeedUnits() );
        _85pct.getCell(0).setValue( LanguageLabel.getMessage(337, options.user, "85" ) );
        // The spacer is a single cell spanning every column, placed between the speed rows and the
        // count rows.
        spacer.setColSpan(0, result.numberOfColumns(), "&nbsp;");
        vehs.getCell(0).setValue( options.getMessage( 741) );
        speeding.getCell(0).setValue( "Speeding" );
        speeding_pct.getCell(0).setValue( options.getMessage( 336) );

        limit.getRowStyle().textStyle.setTextAlign("right");
        avg.getRowStyle().textStyle.setTextAlign("right");
        _85pct.getRowStyle().textStyle.setTextAlign("right");
        vehs.getRowStyle().textStyle.setTextAlign("right");
        speeding.getRowStyle().textStyle.setTextAlign("right");
        speeding_pct.getRowStyle().textStyle.setTextAlign("right");

        // Every body row, including the spacer, gets tddataoff on day cells and tddataon on night
        // cells before any values are set.
        for( int i=0; i<result.numberOfBodyRows(); i++ ) {
            result.getBodyRow(i).getCell(0).setStyleClass("tdsubtitle");

            for( int ch=0; ch < speedResult.size() - 1; ch++ ) {

                for( int period=0; period<2; period++ ) {
                    // Example: channel 1 at night gives 1 + 4 + 2 = 7, and col + 1 = 8 is its
                    // trucks cell.
                    int col = 1 + ch * 4 + period * 2;

		    result.getBodyRow(i).getCell(col).setStyleClass(period == 0 ? "tddataoff" : "tddataon");
		    result.getBodyRow(i).getCell(col+1).setStyleClass(period == 0 ? "tddataoff" : "tddataon");
                }
            }
        }


        for( int ch=0; ch < speedResult.size() - 1; ch++ ) {

            SpeedingAnalysisResult.DayNightPeriodSpeedsChannel dnp = speedResult.getChannel(ch + 1);

            // The lane header spans the channel's four columns; for ch = 1 these are columns 5 to
            // 8.
            laneLabels.setColSpan( ch * 4 + 1, 4, Compass.toString(dnp.getDir())  + ", Ln " + dnp.getLane());

            dayNightLabels.setColSpan(ch * 4 + 1, 2, "Day");
            dayNightLabels.setColSpan(ch * 4 + 3, 2, "Night");
            dayNightLabels.getCell(ch * 4 + 1).setStyleClass("tddataoff");
            dayNightLabels.getCell(ch * 4 + 3).setStyleClass("tddataon");

            carTruckLabels.getCell(ch * 4 + 1).setValue( "Cars" );
            carTruckLabels.getCell(ch * 4 + 2).setValue( "Trucks" );
            carTruckLabels.getCell(ch * 4 + 3).setValue( "Cars"  );
            carTruckLabels.getCell(ch * 4 + 4).setValue( "Trucks"  );

            carTruckLabels.getCell(ch * 4 + 1).setStyleClass("tddataoff");
            carTruckLabels.getCell(ch * 4 + 2).setStyleClass("tddataoff");
            carTruckLabels.getCell(ch * 4 + 3).setStyleClass("tddataon");
            carTruckLabels.getCell(ch * 4 + 4).setStyleClass("tddataon");

            for( int period=0; period<2; period++ ) {
                SpeedingAnalysisResult.CarTruckSpeeds carsTrucks = dnp.getPeriod(period);

                for( int ct=0; ct<2; ct++ ) {
                    // Example: channel 0, night, trucks gives 1 + 0 + 2 + 1 = 4.
                    int col = 1 + ch * 4 + period * 2 + ct;

                    SpeedingAnalysisResult.SpeedingAnalysisResultTableRecord speeds = ct==0?carsTrucks.cars:carsTrucks.trucks;



                    limit.getCell(col).setValue( uf.formatSpeed(speeds.limitKph));
                    // A value under 5 gets a yellow background. The average, 85th percentile and
                    // vehicle count rows below use the same threshold.
                    if( speeds.limitKph < 5 )
                        limit.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");

                    avg.getCell(col).setValue( uf.formatSpeed(speeds.getAverageSpeedKph()));
                    if( speeds.getAverageSpeedKph() < 5 )
                        avg.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");

                    double _85pctl = speeds.getPercentile(0.85);
                    _85pct.getCell(col).setValue( uf.formatSpeed(_85pctl));



                    if( _85pctl < 5 )
                        _85pct.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");

                    vehs.getCell(col).setValue( speeds.getTotalVehs() );

                    if( speeds.getTotalVehs() < 5 )
                        vehs.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");

                    speeding.getCell(col).setValue( speeds.getNumberAboveLimit() );

                    // Converts the fraction to a percentage with one decimal, so 0.123 shows as
                    // "12.3".
                    speeding_pct.getCell(col).setValue( df1.format(100.0 * speeds.getFractionAboveLimit()));

                    // A share above 30 percent gets a pink background. Every percentage cell is
                    // made bold, whatever its value.
                    if( speeds.getFractionAboveLimit() > 0.3 )
                        speeding_pct.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");

                    speeding_pct.getCell(col).getCellStyle().fontStyle.setBold();

                }
            }
        }



        return result;
    }



}
