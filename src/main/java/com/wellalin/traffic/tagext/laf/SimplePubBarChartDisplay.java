/*
 * Renders annual publication station records as an HTML table whose rows show a year, its value
 * and a bar image scaled to that value. display sorts the list, scales bars against the largest
 * value, adds optional highlight and gap rows, and passes each row to addRow; all settings come
 * from the shared options object.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationStationRecordList;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

public class SimplePubBarChartDisplay {
  
  public static class SimplePubBarChartDisplayOptions extends WidgetOptions {
    /**
     * Private, so only the enclosing class creates instances.
     */
    private SimplePubBarChartDisplayOptions (User u) {
      super(u);
      super.domID = "aadt_sbc";
      super.styleClass = "aadt_table"; 
    }

    /**
     * Hidden years still get a row, but addRow shows "-" and no bar for them.
     */
    public final Collection<Integer> hiddenYears = new ArrayList<Integer>();
    public boolean yearIsAvailable(int year) {
      return !hiddenYears.contains(year);
    }
    /**
     * Pattern "0" prints values with no fraction digits, e.g. 1234.6 as 1235.
     */
    public DecimalFormat df = new DecimalFormat("0");
    public String error = null;
    
    public String fontStyle = "Verdana";
    public int fontSizePx = 10;
    
    public String tableid() {return domID;}
    public String aadt_table() {return styleClass;}
    public String aadt_cell = "aadt_cell";
    public double max_pixels = 100;
    public int barWidth = 5;
    public boolean showAlt = true;
    public boolean showAltInColumn = false;
    public String normalImageColor = "green";
    public String highlightImageColor = "blue";
    /**
     * Above zero, adds a first row for this year and highlightValue, without alt text.
     */
    public int highlightYear = 0;
    public double highlightValue = 0;
    public boolean addMissingYears = false;
    public boolean sortDirection = false;
  }

  public final SimplePubBarChartDisplayOptions options;
  public SimplePubBarChartDisplay(User u) {options = new SimplePubBarChartDisplayOptions(u);}
  
  /**
   * On an empty list, writes options.error if it and out are non-null, and returns null.
   */
  public HTMLTable display(PublicationStationRecordList prl, Writer out) throws Exception {
    
    if (prl.size() == 0) {
      if (options.error != null && out != null) {
        out.write(options.error);
      }
      return null;        
    }

    HTMLTable table = new HTMLTable(options.showAltInColumn? 4 : 3);
    table.setId(options.tableid());
    table.setStyleClass(options.aadt_table());
    table.getTableStyle().fontStyle.setFontFamily(options.fontStyle);
    table.getTableStyle().fontStyle.setFontSizePx(options.fontSizePx);
    double aadt;
    double aadt_scale = 1 / options.max_pixels;
    
    // insert most recent first
    prl.sortByYear(options.sortDirection);
    
    AnnualPublicationStationRecord par = null;

    // build AADT bar-chart
    aadt = getMaxValue(prl);
    // e.g. max_pixels 100 and a largest value of 2500 give a scale of 0.04, so a value of 1250
    // draws a 50-pixel bar.
    if(aadt > 0) {
      aadt_scale = options.max_pixels / aadt;
    }

    // insert highlighted year entry
    if (options.highlightYear > 0) {
      addRow(table.addBodyRow(), options.highlightYear, 
          options.highlightValue, aadt_scale, null, options.highlightImageColor, false);
    }
    
    // Set one above the first year, so no gap rows precede the first record.
    int lastYear = prl.getAnnualRec(0).getYear() + 1;
    
    for (int p = 0; p < prl.size(); p++) {
      // loop over aadt records
      par = prl.getAnnualRec(p);
      
      if (options.addMissingYears) {
        // Only descending gaps are filled: e.g. 2010 followed by 2007 adds rows for 2009 and 2008.
        int yearDifference = lastYear - par.getYear();
        if(yearDifference > 1) {
          for(int y = lastYear - 1; y > par.getYear(); y--) {
            addRow(table.addBodyRow(), y, 0, aadt_scale, null, options.normalImageColor, true);
          }
        }
      }
      
      // Alt text is the message keyed by 320 plus the record's accuracy.
      addRow(table.addBodyRow(), par.getYear(), par.getOverallValue(), 
          aadt_scale, options.showAlt ? options.getMessage(320 + par.getAccuracy()) : null,
              options.normalImageColor, false);
      lastYear = par.getYear();
    }

    if (out != null) HTMLRenderer.render(out, table);
    
    return table;
  }

  /**
   * Fills the year, value, bar and optional accuracy cells of one row; yearWasMissing marks a gap
   * row.
   */
  private void addRow(HTMLTableRow row, int year, double aadt, double aadt_scale, String alt, String color, boolean yearWasMissing) {
    int col = 0;
    row.getCell(col).setStyleClass(options.aadt_cell);
    row.getCell(col).setValue(year);
    row.getCell(col).getCellStyle().fontStyle.setBold();
    
    // increment column
    col++;
    row.getCell(col).setStyleClass(options.aadt_cell);
    if (yearWasMissing || !options.yearIsAvailable(year)) {
      row.getCell(col).setValue("-");
    } else {
      row.getCell(col).setValue(options.df.format(aadt));
    }
    
    // increment column
    col++;        
    HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + color + "dot.gif");
    // Width is the scale times the value, rounded; zero-value gap rows get a zero-width image that
    // is never placed in the cell.
    img.setWidth((int) Math.round(aadt_scale * aadt));
    img.setHeight(options.barWidth);
    img.setTitle(alt);
    if (!yearWasMissing && options.yearIsAvailable(year)) row.getCell(col).setValue(img);
    row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
    // increment column
    col++;
    
    // Only the four-column table has this cell, matching the column count chosen in display.
    if (options.showAltInColumn) {
      // show text for accuracy
      if (!yearWasMissing && options.yearIsAvailable(year))
        row.getCell(col).setValue(alt);
      col++;
    }
    
  }
  
  /**
   * Returns the largest overall value, or 0 if no record is above zero.
   */
  private double getMaxValue(PublicationStationRecordList prl) {
    double result = 0;
    double aadt = 0;
    
    for (int i = 0; i < prl.size(); i++) {
      AnnualPublicationStationRecord par = prl.getAnnualRec(i);
      // loop over aadt records
      aadt = par.getOverallValue();
  
      if(aadt > result) {
        result = aadt;
      }
    }

    return result;
  }
  
}
