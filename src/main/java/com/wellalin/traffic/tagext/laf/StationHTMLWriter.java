/*
 * Writes stations as one standalone HTML page in which each station appears as its
 * QCForPermanentStationsRuleTable. writeHeader opens the document and embeds fixed CSS, write
 * renders one station's table, and writeFooter closes body and html, so for well-formed output the
 * header must come first and the footer last. The writer takes no parameters and reports the HTML
 * mime type under id "stnhtml".
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class StationHTMLWriter extends SiteWriter {

  public StationHTMLWriter() { 
    
  }
  
  @Override
  public int getMessageID() { return 2002; }

  @Override  
  public String getId() { return "stnhtml"; }
  
  @Override
  public MimeInfo getMimetype() { return MimeInfo.MIME_HTML; }
  
  /**
   * Returns requiresLocs, which starts false and is not changed in this class.
   */
  @Override
  public boolean requiresLocations() { return requiresLocs; }
  
  
  @Override
  public StationWriterParameters getParameters(User user) { return new StationWriterParameters(0); }
  
  private boolean requiresLocs = false;
  
  
  /**
   * The values are ignored; this writer takes no parameters.
   */
  @Override
  public void setParameters(String values[]) throws Exception {}
  
//SiteWriter methods
  @Override
  protected void writeHeader(PrintStream ps, SiteGroup group, User user) throws Exception {
    
    // Opens the page and embeds getDownloadStyles in a style block, leaving body open for the
    // tables that write adds.
    ps.println("<html><head>");
    ps.println("<style>");
    
    for (String s : getDownloadStyles()) ps.println(s);
    
    ps.println("</style>");
    ps.println("</head><body>");
  }
  
  /**
   * Builds a new list on every call, one CSS line per entry, which writeHeader prints in order
   * inside the style element.
   */
  public List<String> getDownloadStyles() {
    
    ArrayList<String> result = new ArrayList<String>();
    
    //=== Table ==================================================================
    result.add(".tablelist {");
    result.add("  font-family: Verdana;");
    result.add("  font-size: 12px;");
    result.add("  border: 1px solid silver;");
    result.add("  margin-bottom: 20px;");
    result.add("}");
    
    result.add(".tablelist caption {");
    result.add("  font-weight: bold;");
    result.add("  background-color: #A0A0A0;");
    result.add("}");
    
    result.add(".tdsubtitle {");
    result.add("  background-color: #E0E0E0;");
    result.add("  font-weight: bold;");
    result.add("}");

    result.add(".tddataon {");
    result.add("  background-color: #E0E0E0;");
    result.add("}");
  
    result.add(".tddataoff {");
    result.add("  background-color: #FFFFFF;");
    result.add("}");
    
    result.add(".tdalerttag {");
    result.add("  width: 150px;");
    result.add("  text-align: right;");
    result.add("  font-size: 9px;");
    result.add("}");
    
    return result;
  }
  
  
  @Override
  protected void writeFooter(OutputStream out, User user) throws Exception {
    // getBytes uses the platform default charset, which does not matter for this ASCII text; the
    // flush pushes out the closing tags.
    String end = "</body></html>";
    out.write(end.getBytes());
    out.flush();
  }

  
  @Override
  public void write(PrintStream writer, TrafficMonitoringStation station, User user) 
      throws Exception {
    // Each station gets its own rule table, without data type breaks and with benchmark tags,
    // rendered through a PrintWriter over the same stream.
    QCForPermanentStationsRuleTable ruleTable = 
      new QCForPermanentStationsRuleTable(user);
    ruleTable.options.addDataTypeBreaks = false;
    ruleTable.options.addBenchmarkTags = true;
    
    HTMLTable table = ruleTable.toRuleTable(station);
    
    HTMLRenderer.render(new PrintWriter(writer), table);
  }
}
