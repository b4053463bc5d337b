/*
 * Writes an HTML script block that loads the Google annotation chart, fills a DataTable with rows
 * and draws it into the page element whose id is options.DIV_ID. Each print overload first calls
 * printHeaders, which leaves the addRows array open, and printFooters closes that array and issues
 * the draw call, so the two must bracket whatever rows are written. For tally results, each hour
 * that has a value in each day becomes one row, stamped with a date from a calendar that moves
 * forward one day per pass.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.TallyResultCombined;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TallyGridGoogleChartDisplay {
  public final TallyGridGoogleChartDisplayOptions options;
  
  public TallyGridGoogleChartDisplay(User user) {
    options = new TallyGridGoogleChartDisplayOptions(user);
  }
  
  /**
   * Declares one 'date' column, one 'number' column per entry of dimensions and a trailing
   * 'string' annotation column, so every data row must give a date, one value per dimension and
   * then an annotation, in that order.
   */
  private void printHeaders(String[] dimensions, PrintWriter pw) {
    pw.println("<script type=\"text/javascript\" src=\"https://www.google.com/jsapi?autoload={'modules':[{'name':'visualization','version':'1','packages':['annotationchart']}]}\"></script>");
    pw.println("<script type=\"text/javascript\">");
    pw.println("  google.load('visualization', '1', {'packages':['annotationchart']});");
    pw.println("  google.setOnLoadCallback(drawChart);");
    pw.println("  function drawChart() {");
    pw.println("    var data = new google.visualization.DataTable();");
    pw.println("    data.addColumn('date', 'Date');");
    for(String dim: dimensions) {
      pw.println("    data.addColumn('number', '"+dim+"');");
    }    
    pw.println("    data.addColumn('string', 'Annotation');");
    pw.println("    data.addRows([");
  }
  
  public void print(VolumeDailyReportResult vdrresult, PrintWriter pw) throws Exception {
    int NUM_DAYS = vdrresult.numberOfDays();
    printHeaders(new String[]{"A","B"},pw);    
    for(int day = 0; day < NUM_DAYS; day++) {
      vdrresult.getDayRec(day);
    }
  }
  
  public void print(String[] headers, double[][] values, PrintWriter pw) throws Exception {
    printHeaders(headers, pw);
    
    
    
    
    printFooters(pw);
  }
  
  public void print(TallyResultCombined reportresult, LocationContext context, PrintWriter pw) throws Exception {
    // A single number column, so each row from toDataStrings carries exactly one value between the
    // date and the annotation.
    printHeaders(new String[]{"Vehicle Count"}, pw);
    
    int days = reportresult.hres.getDays();
    GregorianCalendar cal = TimeUtils.newCalendar(reportresult.getFromTime());
    
    int countHours = 0; // we are only interested in counting actual output hours not days
    for(int day = 0; day < days; day++) {      
      double[] hourlyValues = new double[24];
      
      for(int hour = 0; hour < 24; hour++) {
        // Hours without a result are stored as NaN so toDataStrings can drop them; such hours
        // produce no chart row at all rather than a zero.
        boolean hasResult = reportresult.hres.hasResult(day, hour);
        
        if(hasResult) {
          hourlyValues[hour] = (double)reportresult.hres.get(day, hour).getNumber();          
        } else {
          hourlyValues[hour] = Double.NaN;
        }
      }
      
      // print
      ArrayList<String> lines = toDataStrings(cal, hourlyValues);
      
      for(String line: lines) {
        // The comma goes before every row except the first of the whole chart, not the first of
        // each day, which keeps the JavaScript array literal valid across day boundaries.
        if(countHours > 0) pw.print(',');
        pw.println(line);
        countHours++;
      }
      pw.flush();
      cal.add(Calendar.DATE, 1); // roll to next day
    }
    
    printFooters(pw);
  }
  
  private void printFooters(PrintWriter pw) throws Exception {
    pw.println("    ]);");
    pw.println("    var chart = new google.visualization.AnnotationChart(document.getElementById('"+ options.DIV_ID+"'));");
    pw.println("    var options = {");
    pw.println("      displayAnnotations: true");
    pw.println("    };");
    pw.println("    chart.draw(data, options);");
    pw.println("  }");
    pw.println("</script>");
    pw.flush();
  }
  
  /**
   * Builds one JavaScript row per non-NaN hour; for hour 7 with value 123 it gives "[new Date(Y,
   * M, D, 7, 0, 0, 0), 123.0, undefined]", with Y, M and D read from cal and undefined filling the
   * annotation column. Calendar.MONTH is zero-based, as is the month argument of the JavaScript
   * Date constructor, so it is passed unchanged.
   */
  private ArrayList<String> toDataStrings(GregorianCalendar cal, double[] hourlyValues) {
    ArrayList<String> result = new ArrayList<String>();
    
    for(int hour = 0; hour < 24; hour++) {
      boolean hasValue = !Double.isNaN(hourlyValues[hour]);
      
      if(hasValue) {
        StringBuilder line = new StringBuilder("[new Date(");
        line.append(cal.get(Calendar.YEAR));
        line.append(", ");
        line.append(cal.get(Calendar.MONTH));
        line.append(", ");
        line.append(cal.get(Calendar.DATE));
        line.append(", ");
        line.append(hour);
        line.append(", 0, 0, 0), ");
        line.append(hourlyValues[hour]);
        line.append(", undefined]");
        result.add(line.toString());
      }
    }
    
    return result;
  }
  
  /**
   * Holds DIV_ID, the id of the page element the chart is drawn into; it is built only by the
   * enclosing display's constructor.
   */
  public class TallyGridGoogleChartDisplayOptions extends WidgetOptions {
    private TallyGridGoogleChartDisplayOptions(User user) {
      super(user);
    }
    
    public String DIV_ID;
  }
}
