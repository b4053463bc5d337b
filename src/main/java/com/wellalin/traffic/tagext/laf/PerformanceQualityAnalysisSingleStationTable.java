/*
 * Builds an HTML table of daily QA results for one site, with one body row per day and a footer
 * that summarises the whole report period. toTable analyses the report's tally summary for the
 * footer and writes the header through printTitle. It then walks the daily results backwards,
 * optionally repeating the header every PAGE_SIZE rows. Each row links its date to a tally grid
 * and ends with a link to that day's volume data grid.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.qa.QADiagnosticsProperty;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalysis;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalyzer;
import com.wellalin.traffic.report.util.DailyPerformanceReportResult;

import java.util.List;

/**
 * Displays an table that formats QA results summarised from a
 * single site and is desgned to be viewed with the context of the
 * aggregation level selected to represent only ONE site so provides a
 * presentation optimised towards trend analysis of longitudinal time-series at
 * single sites (e.g. identify over what dates any systematic errors occurred (so
 * they can be liked to deployments/connectivity issues etc) - for a site-comparison
 * a summary rather than detail report is more appropriate.
 */
public class PerformanceQualityAnalysisSingleStationTable
{
   /**
    * Inner, non-static options class whose private constructor is reachable only from the
    * enclosing class.
    */
   public class PerformanceQualityAnalysisSingleStationTableOptions extends WidgetOptions
   {
      /**
       * Number of data rows between repeated header rows; zero or a negative value turns
       * repetition off.
       */
      public int PAGE_SIZE;
      
      private PerformanceQualityAnalysisSingleStationTableOptions(User user)
      {
         super(user);
      }

   }

   public final PerformanceQualityAnalysisSingleStationTableOptions options;

   public PerformanceQualityAnalysisSingleStationTable(User user)
   {
      options = new PerformanceQualityAnalysisSingleStationTableOptions(user);
   }
   
      
   /**
    * The header, body and footer line up only while overallQA's vendor and diagnostic counts match
    * the daily results and the lengths of the analyzer's codes and fields.
    */
   public HTMLTable toTable(DailyPerformanceQualityAnalyzer analyzer, DailyPerformanceReportResult reportresult, DailyPerformanceQualityAnalysis[] dailyQA, LocationContext context) throws Exception
   {
      //Get the summary....
      DailyPerformanceQualityAnalysis overallQA = analyzer.analyzeOneDay(reportresult.getTallySummary());

      List<QADiagnosticsProperty> titles = analyzer.getFields();
      VehicleStatusRecordEnum[] vendorCodes = analyzer.getVendorCodes();
      TrafficMonitoringStation site = context.getSite();
      
      // The width is six fixed columns, one column per vendor and diagnostic field, and a final
      // unheaded column for the volumes link; with 2 vendor and 3 diagnostic fields that is 12
      // columns.
      HTMLTable table = new HTMLTable(1, 0, 1, 6 + overallQA.numberOfVendorFields() + overallQA.numberOfDiagnosticFields()+1);//6 fixed columns
      table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);//default unless explicitly set otherwise
      
      printTitle(table.getHeaderRow(0), vendorCodes, titles);

      int rowCount = 0;
      // Walks from the last index down to zero, so rows appear in reverse array order.
      for (int i = dailyQA.length - 1; i > -1; i--)
      {
         // With PAGE_SIZE 3, rowCount climbs 1, 2, 3 over the first three rows. On the fourth it
         // equals 3, so a header row is inserted and the count restarts at 1 for that fourth row,
         // giving a header after every three data rows.
         if(options.PAGE_SIZE > 0)
         {
            if(rowCount == options.PAGE_SIZE)
            {
               printTitle(table.addBodyRow(), vendorCodes, titles);
               rowCount = 1;
            }
            else
            {
               rowCount++;
            }
         }
         
         HTMLTableRow row = table.addBodyRow();
         
         int col = 0;
         
         // The tally grid link spans from one day before the day's time to two days after it.
         HTMLAnchor href = ViewStationHTMLAnchor.tallyGrid(site.getId(), context.getLocId(),
               TimeUtils.newCalendar(dailyQA[i].getTime()-TimeUtils.MSEC_IN_DAY),
               TimeUtils.newCalendar(dailyQA[i].getTime()+2*TimeUtils.MSEC_IN_DAY),
            options.uf.formatDate(dailyQA[i].getTime()));
            
            
         row.getCell(col).setValue(href);
         row.getCell(col).getCellStyle().textStyle.noWrap();
         
         col++;
         
         // The checkbox is named by array index and starts ticked when the day has an issue.
         row.getCell(col++).setValue(HTMLInput.newCheckbox("cb"+i, null, dailyQA[i].hasIssue()));
         
         row.getCell(col++).setValue(dailyQA[i].getRecordedHoursWithZero6And7Day());

         // Every row's alert cell gets the error style, but it holds text only on days with an
         // issue.
         row.getCell(col).setStyleClass("rederror");
         if(dailyQA[i].hasIssue())
         {
            row.getCell(col).setValue(dailyQA[i].getIssue());
         }
         col++;
         
         row.getCell(col++).setValue(dailyQA[i].getRecordedHours());
         
         row.getCell(col++).setValue(dailyQA[i].getNumVehs());

         for (int j = 0; j < dailyQA[i].numberOfVendorFields(); j++)
         {
            row.getCell(col++).setValue(dailyQA[i].getVendorValue(j));
         }
         
         for (int j = 0; j < dailyQA[i].numberOfDiagnosticFields(); j++)
         {
            row.getCell(col++).setValue(dailyQA[i].getDiagnosticValue(j));
         }
                  
         // The volumes link covers exactly one day, starting at the day's time.
         href = ViewStationHTMLAnchor.viewDataGrid(site.getId(), dailyQA[i].getTime(),
               dailyQA[i].getTime() + TimeUtils.MSEC_IN_DAY, "Volumes");

         row.getCell(col++).setValue(href);
      }
      
      HTMLTableRow row = table.getFooterRow(0);
      row.getCell(0).setValue("Summary");      
      // Column 5 is Total Events, so the footer leaves the Zero hours, Alerts and Hours columns
      // empty. The vendor and diagnostic values follow in the same positions as in the body rows.
      int col = 5;
      row.getCell(col++).setValue(overallQA.getNumVehs());

      for (int j = 0; j < overallQA.numberOfVendorFields(); j++)
      {
         row.getCell(col++).setValue(overallQA.getVendorValue(j));
      }

      for (int j = 0; j < overallQA.numberOfDiagnosticFields(); j++)
      {
         row.getCell(col++).setValue(overallQA.getDiagnosticValue(j));
      }
   
      
      return table;
   }
   
   private void printTitle(HTMLTableRow row, VehicleStatusRecordEnum[] vendorCodes, List<QADiagnosticsProperty> extraFields) throws Exception
   {
      int col = 0;
      
      row.getCell(col++).setValue("Date");      
      row.getCell(col++).setValue("Select");      
      row.getCell(col++).setValue("Zero<br />hours");      
      row.getCell(col++).setValue("Alerts");      
      row.getCell(col++).setValue("Hours");      
      row.getCell(col++).setValue("Total<br />Events");

      for (VehicleStatusRecordEnum vc : vendorCodes)
      {
         row.getCell(col++).setValue(vc.getDescription());
      }

      for (QADiagnosticsProperty qc : extraFields)
      {
         row.getCell(col++).setValue(qc.getDescription());
      }
        
      // Skips the last column, leaving the volumes link column without a heading.
      col++;   
      row.getRowStyle().textStyle.setTextAlign(CSS_Constants.center);//default unless explicitly set otherwise
      
   }   
}
