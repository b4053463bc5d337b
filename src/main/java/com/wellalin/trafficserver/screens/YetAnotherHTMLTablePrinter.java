/*
 * Writes HTML table markup piece by piece to the PrintWriter made from the Writer given at
 * construction. Callers must call the open and close methods in nesting order themselves: table,
 * then head or body, then rows, then cells. The class keeps no state beyond its options, so
 * mismatched calls produce mismatched tags. Only openTable, openBody, closeBody and closeTable
 * flush; the row and cell methods just print.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Minimal writer for HTML table markup.
 */
public class YetAnotherHTMLTablePrinter {
  
  /**
   * Attributes for the table and, with "body" appended, for its tbody; any field left null omits
   * that attribute.
   */
  public static class HTMLTableWidgetOptions {
    /**
     * class name for &lt;table> DOM element
     */
    public String className;
    /**
     * id="..." for &lt;table> DOM element
     */
    public String domID;
    
    /**
     * inner text within &lt;caption> element within &lt;table> element
     */
    public String caption;
    
    /**
     * class name for &lt;tbody> DOM element
     */
    public String bodyClassName() {
      // For example className "grid" yields "gridbody"; null stays null, so openBody writes no
      // class attribute.
      return className != null ?  className + "body" : null;
    };
    /**
     * id="..." for &lt;tbody> DOM element
     */
    public String bodyDOMID() {
      return domID != null ? domID + "body" : null;
    };
    
  }
  
  private PrintWriter out;
  public final HTMLTableWidgetOptions options;
  
  public YetAnotherHTMLTablePrinter(Writer out)
  {
    this(new HTMLTableWidgetOptions(), out);
  }
  
  public YetAnotherHTMLTablePrinter(HTMLTableWidgetOptions opts, Writer pw)
  {
    // All printing goes through the PrintWriter returned by ConvertWriter.toPW.
    this.out = ConvertWriter.toPW(pw);
    this.options = opts;
  }
  
  public void openTable() 
  {
    out.print("<table");
    if (options.className != null) {
      out.print(" class=\"");
      out.print(options.className);
      out.print("\"");
    }
    if (options.domID != null) {
      out.print(" id=\"");
      out.print(options.domID);
      out.print("\"");
    }
    out.print(">");
    // The caption text is printed as given, right after the opening tag.
    if (options.caption != null) out.print("<caption>" + options.caption + "</caption>");
    out.flush();
  }
  
  public void openHead() 
  {
    out.print("<thead>");
  }
  
  public void openTR()
  {
    openTR(null);
  }
  
  public void openTR(String className)
  {
    out.print("<tr");
    if (className != null) {      
      out.print(" class=\"");
      out.print(className);
      out.print("\"");
    }
    out.print(">");
  }
  
  public void closeTR() 
  {
    out.print("</tr>");
  }
  
  public void closeHead() 
  {
    out.print("</thead>");
  }
  
  /**
   * printTH(3, "Totals") prints <th colspan="3">Totals</th>; a null value leaves the cell empty.
   */
  public void printTH(int colspan, Object value) 
  {
    out.print("<th colspan=\"" + colspan + "\">");
    if (value != null) out.print(value.toString());
    out.print("</th>");
  }
  
  public void printTH(Object value) 
  {
    out.print("<th>");
    if (value != null) out.print(value.toString());
    out.print("</th>");
  }
  
  /**
   * Emits one complete header row with one th per value, in order; with no values it prints
   * <tr></tr>.
   */
  public void printTRTH(Object... values) 
  {
    openTR();
    for (Object o : values) {
      printTH(o);
    }
    closeTR();
  }
  
  public void printTRTH(Iterable<Object> values) 
  {
    openTR();
    for (Object o : values) {
      printTH(o);
    }
    closeTR();
  }
  
  public void printTD(Object value)
  {
    printTD(value, null);
  }
  
  /**
   * A null className omits the class attribute, and a null value yields an empty cell.
   */
  public void printTD(Object value, String className)
  {
    out.print("<td");
    if (className != null) {      
      out.print(" class=\"");
      out.print(className);
      out.print("\"");
    }
    out.print(">");
    if (value != null) out.print(value.toString());
    out.print("</td>");
  }
  
  /**
   * Each derived attribute is null when its base option is null, and then it is left out.
   */
  public void openBody() 
  {
    out.print("<tbody");
    if (options.bodyClassName() != null) {
      out.print(" class=\"");
      out.print(options.bodyClassName());
      out.print("\"");
    }
    if (options.bodyDOMID() != null) {
      out.print(" id=\"");
      out.print(options.bodyDOMID());
      out.print("\"");
    }
    out.print(">");
    out.flush();
  }
  
  public void closeBody() 
  {
    out.print("</tbody>");
    out.flush();
  }
  
  public void closeTable() 
  {
    out.print("</table>");
    out.flush();
  }
  
}
