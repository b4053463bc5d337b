/*
 * Builds the HTML layout of an Australian standard weigh-in-motion report from one precomputed
 * result object. toTable unpacks its first parameter and passes it to toTableResult. That method
 * stacks five sub-tables into the even rows of a single-column outer table: summary, per-class
 * loading, per-axle-group loading, rejections by rule and rejects by vendor code. It then adds a
 * red warning block when getMessages returns anything. Each builder returns a new HTMLTable and
 * does not use another builder's output, and all of them share the three DecimalFormat fields of
 * the instance.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.caldelin.wim.culway.report.RejectionParameters;
import com.caldelin.wim.culway.report.StandardCulwayReportRejectionClassifier;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ixdalin.wimnet.IxdalinClassifier;

public class AustWIMReportTableWidget extends ReportHTMLDisplay
   {
   /** Number formatters. */
   private final DecimalFormat df0 = new DecimalFormat( "0" ), df1 = new DecimalFormat( "0.0" ), df2 = new DecimalFormat( "0.00" );

   @Override
   public HTMLTable toTable( Object... params )
      {
      // Only params[0] is used, and it must be an AustralianStandardWIMReportResult. An empty
      // array throws ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
      return toTableResult( (AustralianStandardWIMReportResult) params[ 0 ] );
      }

   public HTMLTable toTableResult( AustralianStandardWIMReportResult _reportresult )
      {
      final RejectionParameters rejParams = _reportresult.getRejectionParameters();
      // The table has eleven rows and one column. Sections go in rows 0, 2, 4, 6 and 8, the odd
      // rows stay empty as spacing, and row 10 is kept for warnings.
      final HTMLTable result = new HTMLTable( 11, 1 );
      result.setBodyCell( 0, 0, createSummaryTable( _reportresult, rejParams ) );
      result.setBodyCell( 2, 0, createClassTable( _reportresult, options ) );
      result.setBodyCell( 4, 0, createGroupReportTable( _reportresult, options ) );
      result.setBodyCell( 6, 0, createRejectionsReportTable( _reportresult, options ) );
      result.setBodyCell( 8, 0, createVendorCodesTableReport( _reportresult, options ) );

      // The warning row is filled only when at least one message exists, so a report with no
      // warnings ends with row 10 left unset.
      final ArrayList<String> messages = getMessages( _reportresult, rejParams, options );
      if ( messages.size() > 0 )
         {
         final HTMLObjectList msg = new HTMLObjectList();
         for ( final String m : messages )
            {
            msg.addText( m );
            msg.addBR();
            }
         result.setBodyCell( 10, 0, msg );
         // The "rederror" class is set on the cell after it is filled, so the whole message block,
         // with one line break per message, is shown in the error style.
         result.getBodyRow( 10 ).getCell( 0 ).setStyleClass( "rederror" );
         }

      return result;
      }

   /**
    * Lays out a nine-row, four-column grid. Rows 0 and 2 act as column headings, with labels in
    * cells 1 to 3. The other rows put their label in cell 0 and their values to the right.
    * Coverage shows the first and last dates and the day count. Weighed and Total give vehicle,
    * group and axle counts side by side, and the last four rows carry a single value each.
    */
   private HTMLTable createSummaryTable( final AustralianStandardWIMReportResult _reportresult, final RejectionParameters rejParams )
      {
      // The pattern prints only the date, so firstTime and lastTime, which are turned into Date
      // objects as epoch milliseconds, lose their time of day.
      final SimpleDateFormat sdf = TimeUtils.simpleDateFormat( "yyyy/MM/dd" );

      // Report Summary
      final HTMLTable summary = new HTMLTable( 0, 9, 4 );
      summary.setCaption( "Summary" ).setStyleClass( "tdtitle" );
      summary.getTableStyle().textStyle.setTextAlign( CSS_Constants.right );
      summary.setStyleClass( "tablelist" );

      HTMLTableRow summaryrow1 = summary.getBodyRow( 0 );
      summaryrow1.setStyleClass( "tdsubtitle" );
      summaryrow1.getCell( 1 ).setValue( "From" );
      summaryrow1.getCell( 2 ).setValue( "To" );
      summaryrow1.getCell( 3 ).setValue( "Total Days" );
      HTMLTableRow summaryrow2 = summary.getBodyRow( 1 );
      summaryrow2.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow2.getCell( 0 ).setValue( "Coverage" );
      summaryrow2.getCell( 1 ).setValue( sdf.format( new Date( _reportresult.firstTime ) ) );
      summaryrow2.getCell( 2 ).setValue( sdf.format( new Date( _reportresult.lastTime ) ) );
      summaryrow2.getCell( 3 ).setValue( _reportresult.numberOfDays );
      HTMLTableRow summaryrow3 = summary.getBodyRow( 2 );
      summaryrow3.setStyleClass( "tdsubtitle" );
      summaryrow3.getCell( 1 ).setValue( "Vehicles" );
      summaryrow3.getCell( 2 ).setValue( "Groups" );
      summaryrow3.getCell( 3 ).setValue( "Axles" );
      HTMLTableRow summaryrow4 = summary.getBodyRow( 3 );
      summaryrow4.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow4.getCell( 0 ).setValue( "Weighed" );
      summaryrow4.getCell( 1 ).setValue( _reportresult.vehiclesWeighed() );
      summaryrow4.getCell( 2 ).setValue( _reportresult.groupsWeighed() );
      summaryrow4.getCell( 3 ).setValue( _reportresult.axlesWeighed() );
      HTMLTableRow summaryrow5 = summary.getBodyRow( 4 );
      summaryrow5.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow5.getCell( 0 ).setValue( "Total" );
      summaryrow5.getCell( 1 ).setValue( _reportresult.vehiclesTotal );
      summaryrow5.getCell( 2 ).setValue( _reportresult.groupsTotal );
      summaryrow5.getCell( 3 ).setValue( _reportresult.axlesTotal );
      HTMLTableRow summaryrow6 = summary.getBodyRow( 5 );
      summaryrow6.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow6.getCell( 0 ).setValue( "Rejected" );
      summaryrow6.getCell( 1 ).setValue( _reportresult.vehiclesRejected );
      HTMLTableRow summaryrow7 = summary.getBodyRow( 6 );
      summaryrow7.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow7.getCell( 0 ).setValue( "Logged" );
      summaryrow7.getCell( 1 ).setValue( _reportresult.vehiclesLogged );
      HTMLTableRow summaryrow8 = summary.getBodyRow( 7 );
      summaryrow8.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow8.getCell( 0 ).setValue( "Missed" );
      summaryrow8.getCell( 1 ).setValue( _reportresult.vehiclesMissed );
      HTMLTableRow summaryrow9 = summary.getBodyRow( 8 );
      summaryrow9.getCell( 0 ).setStyleClass( "tdsubtitle" );
      summaryrow9.getCell( 0 ).setValue( "Minimum mass" );
      // This is the same rejection-parameter threshold that getMessages compares against 1 to
      // decide whether to warn.
      summaryrow9.getCell( 1 ).setValue( rejParams.MinVehicleMass );

      return summary;
      }

   /**
    * Builds one row per vehicle class 1 to 13 from CLASS[0] to CLASS[12], under a four-row header
    * whose spans group the 21 columns. The groups are ESA per vehicle and per day (2–6), weighed
    * counts (7–9), loading percentages (10–13), net load (14–15), speed (16–17) and weight
    * (18–20). One footer row totals only the additive columns.
    */
   private HTMLTable createClassTable( final AustralianStandardWIMReportResult _reportresult, final StandardReportTableFactory.ReportTableFormatOptions options )
      {
      // Ixdalin and Estimated
      final HTMLTable classReport = new HTMLTable( 4, 13, 1, 21 );
      classReport.setCaption( "Vehicle Classification Report" );
      {
      HTMLTableRow r = classReport.getHeaderRow( 0 );
      r.setStyleClass( "tdsubtitle" );
      // A span with a null value leaves the merged cell blank, so the label cell stays empty until
      // header rows 2 and 3 fill it with "IXDALIN" and "Classes".
      r.setColSpan( 0, 2, null );
      r.setColSpan( 2, 5, "Equivalent" );
      r.setColSpan( 7, 3, "Weighed" );
      r.setColSpan( 10, 4, "% of Vehicles" );
      r.setColSpan( 14, 2, "Mean Nett Load" );
      r.setColSpan( 16, 2, "Vehicle Speed" );
      r.setColSpan( 18, 3, "Vehicle Weight" );
      r = classReport.getHeaderRow( 1 );
      r.setStyleClass( "tdsubtitle" );
      r.setColSpan( 0, 2, null );
      r.setColSpan( 2, 5, "Standard Axle" );
      r.setColSpan( 7, 3, "Vehicle Count" );
      // Cells 10 and 11 are blanked here because their "Unloaded" and "Legally Loaded" labels
      // start only in row 2, while cells 12 and 13 already begin with "Axle" and "Gross".
      r.getCell( 10 ).setValue( "" );
      r.getCell( 11 ).setValue( "" );
      r.getCell( 12 ).setValue( "Axle" );
      r.getCell( 13 ).setValue( "Gross" );
      r.setColSpan( 14, 2, "(Freight Tonne)" );
      r.setColSpan( 16, 2, "(km/hr)" );
      r.setColSpan( 18, 3, "(tonne)" );
      r = classReport.getHeaderRow( 2 );
      r.setStyleClass( "tdsubtitle" );
      r.setColSpan( 0, 2, "IXDALIN" );
      r.getCell( 2 ).setValue( "Average" );
      r.getCell( 3 ).setValue( "Unloaded" );
      r.getCell( 4 ).setValue( "Legal" );
      r.getCell( 5 ).setValue( "Ovrld" );
      r.getCell( 6 ).setValue( "Total" );
      r.getCell( 7 ).setValue( "Report" );
      r.getCell( 8 ).setValue( "" );
      r.getCell( 9 ).setValue( "% of" );
      r.getCell( 10 ).setValue( "Unloaded" );
      r.getCell( 11 ).setValue( "Legally" );
      r.getCell( 12 ).setValue( "Group" );
      r.getCell( 13 ).setValue( "Mass" );
      r.setColSpan( 14, 2, null );
      r.setColSpan( 16, 2, null );
      r.setColSpan( 18, 3, null );
      r = classReport.getHeaderRow( 3 );
      r.setStyleClass( "tdsubtitle" );
      r.setColSpan( 0, 2, "Classes" );
      r.getCell( 2 ).setValue( "/Vehicle" );
      r.getCell( 3 ).setValue( "/Day" );
      r.getCell( 4 ).setValue( "/Day" );
      r.getCell( 5 ).setValue( "/Day" );
      r.getCell( 6 ).setValue( "/Day" );
      r.getCell( 7 ).setValue( "Total" );
      r.getCell( 8 ).setValue( "/Day" );
      r.getCell( 9 ).setValue( "Total" );
      r.getCell( 11 ).setValue( "Loaded" );
      r.getCell( 12 ).setValue( "Ovrld" );
      r.getCell( 13 ).setValue( "Ovrld" );
      r.getCell( 14 ).setValue( "/Day" );
      r.getCell( 15 ).setValue( "/ESA" );
      r.getCell( 16 ).setValue( "Mean" );
      r.getCell( 17 ).setValue( "85%<" );
      r.getCell( 18 ).setValue( "Mean" );
      r.getCell( 19 ).setValue( "/Day" );
      r.getCell( 20 ).setValue( "95%<" );
      }

      // sums is indexed by column number, so sums[6] is the total of column 6. Only columns 3 to
      // 8, 14 and 19 accumulate; the other slots stay zero and are never shown.
      final double[] sums = new double[ 21 ];
      for ( int i = 0; i < 13; i++ )
         {
         final HTMLTableRow r = classReport.getBodyRow( i );
         r.getRowStyle().textStyle.setTextAlign( CSS_Constants.right );
         // The displayed class number is i + 1, so body row 0 is class 1.
         r.setColSpan( 0, 2, Integer.valueOf( i + 1 ) );
         // Averages and percentages (columns 2, 9–13, 15–18 and 20) are shown but never added to
         // sums, so their footer cells stay empty.
         r.getCell( 2 ).setValue( df2.format( _reportresult.CLASS[ i ].ESA_AvgPerVehicle ) );
         r.getCell( 3 ).setValue( df1.format( _reportresult.CLASS[ i ].ESAVehicleUnloadedPerDay ) );
         sums[ 3 ] += _reportresult.CLASS[ i ].ESAVehicleUnloadedPerDay;
         r.getCell( 4 ).setValue( df1.format( _reportresult.CLASS[ i ].ESAVehicleLegalPerDay ) );
         sums[ 4 ] += _reportresult.CLASS[ i ].ESAVehicleLegalPerDay;
         r.getCell( 5 ).setValue( df1.format( _reportresult.CLASS[ i ].ESAVehicleOverloadedPerDay ) );
         sums[ 5 ] += _reportresult.CLASS[ i ].ESAVehicleOverloadedPerDay;
         r.getCell( 6 ).setValue( df1.format( _reportresult.CLASS[ i ].ESAVehicleTotalPerDay ) );
         sums[ 6 ] += _reportresult.CLASS[ i ].ESAVehicleTotalPerDay;

         // The total count is passed as a raw value, unlike the per-day figures around it, which
         // go through a formatter.
         r.getCell( 7 ).setValue( _reportresult.CLASS[ i ].WeighedVehicleCountTotal );
         sums[ 7 ] += _reportresult.CLASS[ i ].WeighedVehicleCountTotal;
         r.getCell( 8 ).setValue( df1.format( _reportresult.CLASS[ i ].WeighedVehicleCountPerDay ) );
         sums[ 8 ] += _reportresult.CLASS[ i ].WeighedVehicleCountPerDay;
         r.getCell( 9 ).setValue( df1.format( _reportresult.CLASS[ i ].WeighedVehicleCountPercentOfTotal ) );
         r.getCell( 10 ).setValue( df1.format( _reportresult.CLASS[ i ].PercentVehiclesUnloaded ) );
         r.getCell( 11 ).setValue( df1.format( _reportresult.CLASS[ i ].PercentVehiclesLegallyLoaded ) );
         r.getCell( 12 ).setValue( df1.format( _reportresult.CLASS[ i ].PercentVehiclesAxleGroupOverloaded ) );
         r.getCell( 13 ).setValue( df1.format( _reportresult.CLASS[ i ].PercentVehiclesGrossMassOverloaded ) );

         // Estimates from Culway Report
         r.getCell( 14 ).setValue( df0.format( _reportresult.CLASS[ i ].MeanNetLoadPerDay ) );
         sums[ 14 ] += _reportresult.CLASS[ i ].MeanNetLoadPerDay;
         r.getCell( 15 ).setValue( df1.format( _reportresult.CLASS[ i ].MeanNetLoadPerESA ) );

         // Further speed and weight statistics
         r.getCell( 16 ).setValue( df1.format( _reportresult.CLASS[ i ].VehicleMeanSpeed ) );
         r.getCell( 17 ).setValue( df1.format( _reportresult.CLASS[ i ].VehicleSpeed85Percentile ) );
         r.getCell( 18 ).setValue( df1.format( _reportresult.CLASS[ i ].VehicleMeanWeight ) );
         // Tonnes per day is derived here rather than read. A mean weight of 30.0 with 12.5
         // vehicles per day gives 375.0, shown as "375", and column 19's footer adds up these
         // products.
         final double tonnesPerDay = _reportresult.CLASS[ i ].VehicleMeanWeight * _reportresult.CLASS[ i ].WeighedVehicleCountPerDay;
         r.getCell( 19 ).setValue( df0.format( tonnesPerDay ) );
         sums[ 19 ] += tonnesPerDay;
         r.getCell( 20 ).setValue( df1.format( _reportresult.CLASS[ i ].VehicleWeight95Percentile ) );
         }

      // totals row
         {
         final HTMLTableRow r = classReport.getFooterRow( 0 );
         r.getCell( 3 ).setValue( df1.format( sums[ 3 ] ) );
         r.getCell( 4 ).setValue( df1.format( sums[ 4 ] ) );
         r.getCell( 5 ).setValue( df1.format( sums[ 5 ] ) );
         r.getCell( 6 ).setValue( df1.format( sums[ 6 ] ) );


         // These footer cells use no decimals even though body rows show per-day counts with one,
         // so body values of 12.5 and 3.4 total as "16".
         r.getCell( 7 ).setValue( df0.format( sums[ 7 ] ) );
         r.getCell( 8 ).setValue( df0.format( sums[ 8 ] ) );

         r.getCell( 14 ).setValue( df0.format( sums[ 14 ] ) );
         r.getCell( 19 ).setValue( df0.format( sums[ 19 ] ) );
         }

      // Column 0 body cells get the subtitle style so the class numbers read as row labels.
      classReport.columnOperations( 0 ).setBodyStyleClass( "tdsubtitle" );

      StatusIcons.applyTableStyling( classReport, true );

      return classReport;
      }

   /**
    * Builds six rows for axle group types 1 to 6, each named by IxdalinClassifier. Each row shows
    * ESA per group and per day, weighed group counts, the shares of groups unloaded, loaded and
    * overloaded, and the mean and 95th-percentile group weight. There is no totals row.
    */
   private HTMLTable createGroupReportTable( final AustralianStandardWIMReportResult _reportresult, final StandardReportTableFactory.ReportTableFormatOptions options )
      {
      // The table has two header rows, six body rows and fourteen columns.
      final HTMLTable groupReport = new HTMLTable( 2, 6, 14 );
      groupReport.setCaption( "Group Classification Report" );

      {
      HTMLTableRow r = groupReport.getHeaderRow( 0 );
      r.getCell( 0 ).setValue( "Axle" );
      r.setColSpan( 1, 5, "Equivalent Standard Axle" );
      r.setColSpan( 6, 3, "Weighed axle group count" );
      r.setColSpan( 9, 3, "Percentage of Axle Groups" );
      r.setColSpan( 12, 2, "Axle group weights" );

      r = groupReport.getHeaderRow( 1 );
      r.getCell( 0 ).setValue( "Group Type" );
      r.getCell( 1 ).setValue( "Avg" );
      r.getCell( 2 ).setValue( "Unloaded" );
      r.getCell( 3 ).setValue( "Loaded" );
      r.getCell( 4 ).setValue( "Overloaded" );
      r.getCell( 5 ).setValue( "Total" );

      r.getCell( 6 ).setValue( "Report" );
      r.getCell( 7 ).setValue( "Total" );

      r.getCell( 8 ).setValue( "% of" );
      r.getCell( 9 ).setValue( "Unloaded" );
      r.getCell( 10 ).setValue( "Loaded" );
      r.getCell( 11 ).setValue( "Overloaded" );

      r.getCell( 12 ).setValue( "Mean" );
      r.getCell( 13 ).setValue( "95%<" );
      }

      // A new classifier is created on each call and used only to look up group type names.
      final IxdalinClassifier ac = new IxdalinClassifier();

      // The group arrays are indexed by group type starting at 1, so type i fills body row i - 1
      // and index 0 of each array is not read here.
      for ( int i = 1; i < 7; i++ )
         {
         final HTMLTableRow r = groupReport.getBodyRow( i - 1 );
         r.getRowStyle().textStyle.setTextAlign( "right" );
         r.getCell( 0 ).setValue( ac.getGroupDescription( i ) );
         r.getCell( 0 ).setStyleClass( "tdsubtitle" );
         r.getCell( 1 ).setValue( df2.format( _reportresult.ESAAvgPerGroup[ i ] ) );
         r.getCell( 2 ).setValue( df2.format( _reportresult.ESAGroupUnloadedPerDay[ i ] ) );
         r.getCell( 3 ).setValue( df2.format( _reportresult.ESAGroupLegalPerDay[ i ] ) );
         r.getCell( 4 ).setValue( df2.format( _reportresult.ESAGroupOverloadedPerDay[ i ] ) );
         // The per-day total uses one decimal, while the other ESA columns in this row use two.
         r.getCell( 5 ).setValue( df1.format( _reportresult.ESAGroupTotalPerDay[ i ] ) );

         r.getCell( 6 ).setValue( _reportresult.WeighedGroupCountTotal[ i ] );
         r.getCell( 7 ).setValue( df0.format( _reportresult.WeighedGroupCountPerDay[ i ] ) );
         r.getCell( 8 ).setValue( df1.format( _reportresult.WeighedGroupCountPercentOfTotal[ i ] ) );
         // These percentages are computed here from counts. For example, 5 unloaded out of 20
         // weighed gives 5 * 100d / 20 = 25.0. Multiplying by 100d first makes the division
         // floating point even if the counts are integers.
         if ( _reportresult.WeighedGroupCountTotal[ i ] > 0 )
            {
            r.getCell( 9 ).setValue( df1.format( _reportresult.GroupsUnloaded[ i ] * 100d / _reportresult.WeighedGroupCountTotal[ i ] ) );
            r.getCell( 10 ).setValue( df1.format( _reportresult.GroupsLegallyLoaded[ i ] * 100d / _reportresult.WeighedGroupCountTotal[ i ] ) );
            r.getCell( 11 ).setValue( df1.format( _reportresult.GroupsOverloaded[ i ] * 100d / _reportresult.WeighedGroupCountTotal[ i ] ) );
            }
         else
            {
            // With no weighed groups, all three percentages show "0.0". This avoids a division by
            // zero, which on doubles would produce infinity or NaN rather than a number.
            r.getCell( 9 ).setValue( df1.format( 0L ) );
            r.getCell( 10 ).setValue( df1.format( 0L ) );
            r.getCell( 11 ).setValue( df1.format( 0L ) );
            }

         r.getCell( 12 ).setValue( df1.format( _reportresult.GroupMeanWeight[ i ] ) );
         r.getCell( 13 ).setValue( df1.format( _reportresult.GroupWeight95Percentile[ i ] ) );
         }

      StatusIcons.applyTableStyling( groupReport, true );

      return groupReport;
      }

   /**
    * Builds one header row of rule labels and one row per class with a rejection count for each
    * rule. Each class row ends with three totals: rejected, included, and rejected plus included.
    * A footer gives per-rule totals and the overall rejected and weighed counters from the result.
    */
   private HTMLTable createRejectionsReportTable( final AustralianStandardWIMReportResult _reportresult, final StandardReportTableFactory.ReportTableFormatOptions options )
      {
      // The column count follows the classifier's rule count: one class column, one column per
      // rule, then three totals, hence RULES + 4.
      final int NUMBER_OF_REJ_RULES = StandardCulwayReportRejectionClassifier.RULES;
      final HTMLTable rejVehiclesReport = new HTMLTable( 1, 14, 1, NUMBER_OF_REJ_RULES + 4 );
      rejVehiclesReport.setCaption( "Rejected vehicles" );
      HTMLTableRow r = rejVehiclesReport.getHeaderRow( 0 );
      r.setStyleClass( "tdsubtitle" );
      r.getCell( 0 ).setValue( "class" );

      for ( int i = 0; i < NUMBER_OF_REJ_RULES; i++ )
         {
         // Labels come from the options' message table, keyed by the ID from getCulwayRuleLabel,
         // so rule 0 uses message 104.
         String rule = options.getMessage( getCulwayRuleLabel( i ) );
         // Unescape the first "&gt;" in the rule label
         final int index = rule.indexOf( "&gt;" );
         // Only the first occurrence is converted, so "a &gt; b &gt; c" becomes "a > b &gt; c".
         if ( index != -1 )
            rule = rule.substring( 0, index ) + ">" + rule.substring( index + 4 );

         r.getCell( i + 1 ).setValue( rule );
         }

      r.getCell( NUMBER_OF_REJ_RULES + 1 ).setValue( "total rejected" );
      r.getCell( NUMBER_OF_REJ_RULES + 2 ).setValue( "total included" );
      r.getCell( NUMBER_OF_REJ_RULES + 3 ).setValue( "total logged" );
      // Bottom alignment makes header labels of different lengths line up on their last line.
      r.getRowStyle().textStyle.setVerticalAlign( CSS_Constants.bottom );

      for ( int vehClass = 0; vehClass < 13; vehClass++ )
         {
         final int wvct = _reportresult.CLASS[ vehClass ].WeighedVehicleCountTotal;
         r = rejVehiclesReport.getBodyRow( vehClass );
         r.getCell( 0 ).setStyleClass( "tdsubtitle" );
         r.getCell( 0 ).setValue( vehClass + 1 );
         for ( int reason = 0; reason < NUMBER_OF_REJ_RULES; reason++ )
            {
            r.getCell( reason + 1 ).setValue( _reportresult.CLASS[ vehClass + 1 ].rejections[ reason ] );
            }

         r.getCell( NUMBER_OF_REJ_RULES + 1 ).setValue( _reportresult.getRejectionsForClassTotal( vehClass + 1 ) );
         r.getCell( NUMBER_OF_REJ_RULES + 2 ).setValue( wvct );
         // The logged column is rejected plus included, so 4 rejected and 96 included shows 100.
         r.getCell( NUMBER_OF_REJ_RULES + 3 ).setValue( _reportresult.getRejectionsForClassTotal( vehClass + 1 ) + wvct );
         r.getRowStyle().textStyle.setTextAlign( CSS_Constants.right );
         }

      r = rejVehiclesReport.getFooterRow( 0 );
      r.getCell( 0 ).setValue( "Total" );
      for ( int reason = 0; reason < NUMBER_OF_REJ_RULES; reason++ )
         {
         r.getCell( reason + 1 ).setValue( _reportresult.getRejectionsForRuleTotal( reason ) );
         }

      // The footer totals come from the result's overall counters rather than from summing the
      // rows shown above.
      r.getCell( NUMBER_OF_REJ_RULES + 1 ).setValue( _reportresult.vehiclesRejected );
      r.getCell( NUMBER_OF_REJ_RULES + 2 ).setValue( _reportresult.vehiclesWeighed );
      r.getCell( NUMBER_OF_REJ_RULES + 3 ).setValue( _reportresult.vehiclesRejected + _reportresult.vehiclesWeighed );
      r.getRowStyle().textStyle.setTextAlign( CSS_Constants.right );

      StatusIcons.applyTableStyling( rejVehiclesReport, true );

      return rejVehiclesReport;
      }


   /**
    * Uses the same layout as the rejections table, but the columns are vendor codes numbered 0 to
    * numberOfVendorCodes() - 1. Each class row ends with that class's vendor-code reject total,
    * and the table is set to 200 px wide.
    */
   private HTMLTable createVendorCodesTableReport( final AustralianStandardWIMReportResult _reportresult, final StandardReportTableFactory.ReportTableFormatOptions options )
      {
      // The column count depends on the result; with zero vendor codes only the class and total
      // columns remain.
      final int NUMBER_OF_VENDOR_CODES = _reportresult.numberOfVendorCodes();
      final HTMLTable vndVehiclesReport = new HTMLTable( 1, 14, 1, 2 + NUMBER_OF_VENDOR_CODES );
      vndVehiclesReport.setCaption( "Rejects by Vendor Code" );
      vndVehiclesReport.getTableStyle().boxStyle.setWidthPx( 200 );

      HTMLTableRow r = vndVehiclesReport.getHeaderRow( 0 );
      r.getCell(0).setValue("class");

      for ( int i = 0; i < NUMBER_OF_VENDOR_CODES; i++ )
         {
         String rule = "" + i;
         final int index = rule.indexOf( "&gt;" );
         if ( index != -1 )
            rule = rule.substring( 0, index ) + ">" + rule.substring( index + 4 );

         r.getCell( i + 1 ).setValue( rule );
         }
      // The total sits right after the last code, at NUMBER_OF_VENDOR_CODES + 1, which is also the
      // last column.
      r.getCell( NUMBER_OF_VENDOR_CODES + 1 ).setValue( "total" );

      for ( int vehClass = 0; vehClass < 13; vehClass++ )
         {
         final int wvct = _reportresult.CLASS[ vehClass ].WeighedVehicleCountTotal;
         r = vndVehiclesReport.getBodyRow( vehClass );
         r.getCell( 0 ).setValue( vehClass + 1 );
         for ( int reason = 0; reason < NUMBER_OF_VENDOR_CODES; reason++ )
            {
            r.getCell( reason + 1 ).setValue( _reportresult.CLASS[ vehClass + 1 ].vendorCodeRejects[ reason ] );
            }

         r.getCell( NUMBER_OF_VENDOR_CODES + 1 ).setValue( _reportresult.getVendorCodeRejectsByClass( vehClass + 1 ) );
         r.getRowStyle().textStyle.setTextAlign( CSS_Constants.right );
         }

      r = vndVehiclesReport.getFooterRow( 0 );
      r.getCell( 0 ).setValue( "Total" );
      for ( int reason = 0; reason < NUMBER_OF_VENDOR_CODES; reason++ )
         {
         r.getCell( reason + 1 ).setValue( _reportresult.getVendorCodeRejectsForRuleTotal( reason ) );
         }

      r.getCell( NUMBER_OF_VENDOR_CODES + 1 ).setValue( _reportresult.getVendorCodeRejectsTotal() );
      // Only the footer's total cell is right-aligned here; the footer's per-code cells keep the
      // table's alignment.
      r.getCell( NUMBER_OF_VENDOR_CODES + 1 ).getCellStyle().textStyle.setTextAlign( CSS_Constants.right );

      vndVehiclesReport.columnOperations( 0 ).setBodyStyleClass( "tdsubtitle" );
      // numberOfColumns() - 1 selects the total column, so it gets its own style, separate from
      // the class labels in column 0.
      vndVehiclesReport.columnOperations( vndVehiclesReport.numberOfColumns()-1 ).setBodyStyleClass( "tdsubtitle1" );


      StatusIcons.applyTableStyling( vndVehiclesReport, true );

      return vndVehiclesReport;
      }


   /**
    * Collects the warning lines shown in red below the report. A configured message is added when
    * useCRP is set, a note when the minimum vehicle mass is below 1, and a note when more than a
    * quarter of logged class 1 vehicles were included rather than rejected. The list is empty when
    * none of these apply.
    */
   private ArrayList<String> getMessages( final AustralianStandardWIMReportResult _reportresult, final RejectionParameters rejParams,
         final StandardReportTableFactory.ReportTableFormatOptions options )
      {
      final ArrayList<String> result = new ArrayList<String>();

      if ( rejParams.useCRP )
         result.add( options.getMessage( 1004 ) );

      if ( rejParams.MinVehicleMass < 1 )
         {
         final StringBuilder msg = new StringBuilder();
         msg.append( "The station property '" );
         try
            {
            // The property's display name is looked up for options.user in the service dictionary.
            msg.append( WimnetWebHelper.getWimnetService().getDictionary().lookup( options.user, "minvehiclemass" ) );
            }
         catch ( final Exception e )
            {
            // the property name is left blank if the lookup fails
            }
         msg.append( "' is set to '" );
         msg.append( rejParams.MinVehicleMass );
         msg.append( "' which means this report may contain non-commercial vehicles in the Group Classification Report" );
         result.add( msg.toString() );
         }

      //Warning message for class 1 vehicles in group results
      double carsIncluded = 0;
      // The class 1 figures are rejections for class 1 plus CLASS[0]'s weighed count, the same
      // numbers shown in the first body row of the rejections table.
      final double totalClass1 = _reportresult.getRejectionsForClassTotal( 1 ) + _reportresult.CLASS[ 0 ].WeighedVehicleCountTotal;
      final double includedClass1 = _reportresult.CLASS[ 0 ].WeighedVehicleCountTotal;
      // When nothing was logged, the share stays at zero and no 0/0 division is done.
      if ( totalClass1 > 0 )
         carsIncluded = includedClass1 / totalClass1;
      // The test is strictly greater than 0.25, so 10 included out of 40 gives no message, while
      // 20 out of 50 gives 0.4 and "40%". The int cast truncates, so 1 out of 3 prints as "33%".
      if ( carsIncluded > 0.25 )
         {
         final StringBuilder msg = new StringBuilder();
         msg.append( ( int ) ( carsIncluded * 100 ) );
         msg.append( "% of Class 1 vehicles were included in the Group Classification Report" );
         result.add( msg.toString() );
         }

      return result;
      }

   /** The LAF ID of the rule with the given ID. */
   private int getCulwayRuleLabel( final int ruleid )
      {
      // Rule IDs below 14 map to LAF IDs from 104 upward, and later IDs continue from 1340. So
      // rule 3 gives 107, rule 13 gives 117, rule 14 gives 1340 and rule 16 gives 1342.
      if ( ruleid < 14 )
         return 104 + ruleid;
      return 1340 + ruleid - 14;
      }

   }
