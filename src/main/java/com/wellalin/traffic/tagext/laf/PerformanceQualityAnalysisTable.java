/*
 * Builds a site comparison table with one row per report result, each showing alerts, recorded
 * hours, event count and the vendor and diagnostic QA values for one day. Each
 * PerformanceQualityAnalysisRow analyses its own report result when it is constructed. toTable
 * takes the column layout and caption from the first row's analyzer, then asks every row to render
 * itself into a new body row.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.qa.QADiagnosticsProperty;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalysis;
import com.wellalin.traffic.report.util.DailyPerformanceQualityAnalyzer;
import com.wellalin.traffic.report.util.DailyPerformanceReportResult;

import java.util.List;

/**
 * Displays an table that formats QA results summarised 
 * from multiple sites (locations) in a single aggregation 
 * level and is desgned to be viewed with the context of the
 * aggregation level selected to represent a site-comparison
 * so provides a summary rather than full detail rendering that
 * enables executive level summaries to be rapidly assessed.
 */
public class PerformanceQualityAnalysisTable
{
   public PerformanceQualityAnalysisTable()
   {
   }

   /**
    * values must not be empty, since get(0) supplies the analyzer. Every row is expected to share
    * that analyzer's vendor codes and fields, so that its cells line up under the headers.
    */
   public HTMLTable toTable(List<PerformanceQualityAnalysisRow> values)
   {
      DailyPerformanceQualityAnalyzer analyzer = values.get(0).analyzer;

      int col = 0;
      // Four fixed columns, plus one column per vendor code and per diagnostic field.
      HTMLTable table = new HTMLTable(1, 0, 0, 4+analyzer.getVendorCodes().length+analyzer.getFields().size());
      
      // The caption is the first row's format key, naming the format that all columns are laid out
      // for.
      table.setCaption(analyzer.getFormatKey());

      table.getHeaderRow(0).getCell(col++).setValue("Station ID");
      table.getHeaderRow(0).getCell(col++).setValue("Alerts");
      table.getHeaderRow(0).getCell(col++).setValue("Hours");
      table.getHeaderRow(0).getCell(col++).setValue("Total Events");
      
      for (VehicleStatusRecordEnum vs : analyzer.getVendorCodes())
      {
         table.getHeaderRow(0).getCell(col++).setValue(vs.getDescription());
      }      
      
      for (QADiagnosticsProperty qad : analyzer.getFields())
      {
         table.getHeaderRow(0).getCell(col++).setValue(qad.getDescription());
      }
      
      //Table cells for each row of data...
      for (PerformanceQualityAnalysisRow rowData : values)
      {
         HTMLTableRow row = table.addBodyRow();
         rowData.render(row);
      }
      
      StatusIcons.applyTableStyling(table, true);
                  
      return table;
   }
   
   public static class PerformanceQualityAnalysisRow
   {
      private final DailyPerformanceQualityAnalysis qa;
      private final DailyPerformanceReportResult dailyRes;
      private final TrafficMonitoringStation station; 
      private final DailyPerformanceQualityAnalyzer analyzer; 
      
      /**
       * The analysis runs here, once per row, using the station's file format reader together with
       * the service's file readers; any failure surfaces as an exception from this constructor.
       */
      public PerformanceQualityAnalysisRow(DailyPerformanceReportResult dR)
            throws Exception
      {
         dailyRes = dR;

         station = dailyRes.getRequest().getSite();

         // file readers are taken from the service rather than from a
         // location context
         analyzer = new DailyPerformanceQualityAnalyzer(
               station.getFileFormatReader(), WimnetWebHelper.getWimnetService()
                     .getFileReaders());

         qa = analyzer.analyzeOneDay(dailyRes.getTallySummary());
         
         
      }
      
      public String getFormatKey()
      {
         return analyzer.getFormatKey();
      }
      
      /**
       * Builds the cell tooltip as "[client ID] road : position description" for the logging
       * position with the given id.
       */
      private String locationSummary(int lpid)
      {
         StringBuilder sb = new StringBuilder();
         sb.append('[');
         sb.append(station.getClientID());
         sb.append("] ");
         sb.append(station.getRoad());
         sb.append(" : ");
         LoggingPosition  lp = station.getPositionById(lpid);
         sb.append(lp.getDescription());
         return sb.toString();
      }

      /**
       * Write out the row.
       * @param row
       */
      public void render(HTMLTableRow row)
      {
         // Cells are written in header order: station ID, alerts, hours and events, then the
         // vendor and diagnostic values; the whole row defaults to right alignment.
         int col = 0;
         
         row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
         row.getCell(col).setStyleClass("tdsubtitle");
         
         // The station cell shows only the client ID, while its title carries the fuller location
         // text for this result's location id.
         row.getCell(col).setTitle(locationSummary(dailyRes.getLocId()));

         row.getCell(col).setValue(station.getClientID());         
         col++;
         
         // A result without an issue gets an empty alert cell, which still keeps the error style.
         row.getCell(col).setValue(qa.hasIssue() ? qa.getIssue() : "");
         row.getCell(col).setStyleClass("rederror");
         col++;
         
         row.getCell(col++).setValue(qa.getRecordedHours());         
         row.getCell(col++).setValue(qa.getNumVehs());

         for (int j = 0; j < qa.numberOfVendorFields(); j++)
         {
            row.getCell(col++).setValue(qa.getVendorValue(j));
         }
         
         for (int j = 0; j < qa.numberOfDiagnosticFields(); j++)
         {
            row.getCell(col++).setValue(qa.getDiagnosticValue(j));
         }         
      }

   }
}
