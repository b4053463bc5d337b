/*
 * Renders a time series of two vehicle-class counts as an HTML table with one row per time slot.
 * Each row shows the slot start, the counts from the first and last category of that slot's
 * histogram, their ratio, and a bar image whose width is scaled from the ratio. printTable builds
 * the table through generateHTMLTable and renders it to the writer. The public options object
 * controls bar scaling, thickness, maximum length and image colour. computeGraphScale turns the
 * series' maximum ratio into a pixels-per-ratio factor.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.qa.QaVehClassTimeSeries;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.math.Histogram;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Display comparison of two vehicle class time series
 *
 */
public class TwoClassComparisonTableDisplay {
    
    /**
     * The reference is final but its fields are public and mutable, so callers adjust them before
     * calling generateHTMLTable; every later call reads the current values.
     */
    public final TwoClassComparisonTableDisplayOptions options = new TwoClassComparisonTableDisplayOptions();
    
    public TwoClassComparisonTableDisplay() {
    }
    
    
    /**
     * Table with counts and ratio for each time slot given by the QaVehClassTimeSeries
     */
    public void printTable(Writer out, QaVehClassTimeSeries _timeseries, User user) {
    	HTMLTable table = this.generateHTMLTable(_timeseries, user);
    	HTMLRenderer.render(out, table);
    }
    
    public HTMLTable generateHTMLTable(QaVehClassTimeSeries _timeseries, User user) {
    	UnitFormatter uf = UnitFormatter.create(user);
        DecimalFormat decformat = new DecimalFormat("0.00");
        
        final HTMLTable result = new HTMLTable(1,0,5);
        result.setStyleClass("tablelist");
        result.getHeaderRow(0).setStyleClass("tdsubtitle");
        result.getHeaderRow(0).getCell(0).setValue(LanguageLabel.getMessage(732, user));   // Time
        result.getHeaderRow(0).getCell(1).setValue("# Class " + _timeseries.getClassStart());             // Total left
        result.getHeaderRow(0).getCell(2).setValue("# Class " + _timeseries.getClassEnd());               // Total right
        result.getHeaderRow(0).getCell(3).setValue(LanguageLabel.getMessage(1789, user));   // Ratio
        result.getHeaderRow(0).getCell(4).setValue(LanguageLabel.getMessage(175, user));   // Graph
        
        // Toggled after each row, so rows alternate between the "tddataoff" and "tddataon" styles,
        // starting with "tddataoff".
        boolean color = false;
        final int graphMaxLength = options.graphMaxLength;
        for (int i = 0; i < _timeseries.numberOfCategories(); i++) {
            Histogram _e = _timeseries.getCategory(i);
            // The left count is the first bin and the right count is the last bin of the slot's
            // histogram; for a histogram with a single bin both read the same bin.
            long leftNumber = _e.getCategory(0).getNumber();
            long rightNumber = _e.getCategory(_e.size() - 1).getNumber();
            
            HTMLTableRow row = result.addBodyRow();
            row.getRowStyle().textStyle.setTextAlign("right");
            row.setStyleClass(color ? "tddataon" : "tddataoff");
                                    
            row.getCell(0).setValue(uf.formatDate(new Date(_timeseries.getCategory(i).getPeriodFrom())));
            row.getCell(1).setValue(leftNumber);
            row.getCell(2).setValue(rightNumber);
            // If either count is zero or less, the ratio and graph cells stay unset and the row
            // shows only the time and the two counts.
            if (leftNumber > 0 && rightNumber > 0) {
                // only display ratios for both counts > 0
                row.getCell(3).setValue(decformat.format(_timeseries.getRatioFirstLast(i)));
                
                // Example with autoScale on: a maximum ratio of 4 gives a scale of 200/4 = 50, so
                // a ratio of 2 draws 100 px and the maximum ratio draws 200 px. Math.rint rounds a
                // half to the even neighbour.
                int length = (int) Math.rint(_timeseries.getRatioFirstLast(i) * options.computeGraphScale(_timeseries.getMaxRatioFirstLast()));
                // The cap matters mainly when autoScale is off: for example, a default scale of 30
                // times a ratio of 20 gives 600, which is cut to 500.
                if (length > graphMaxLength) length = graphMaxLength;
                // Small ratios can round to 0 px (for example 0.004 × 50 = 0.2), and then no image
                // is added.
                if (length > 0) {
                    // The image path joins the resource directory, the colour prefix and
                    // "dot.gif", so the default colour gives "greendot.gif" under that directory.
                    final HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + options.graphColor + "dot.gif");
                    img.setHeight(options.graphThicknessPx);
                    img.setWidth(length);
                    row.getCell(4).setValue(img);
                    row.getCell(4).getCellStyle().textStyle.setTextAlign("left");
                }
            }
            
            color = !color;
        }
        return result;
    }
    
    public class TwoClassComparisonTableDisplayOptions {
    	
        /**
         * Scale for graphical representation, if not auto zoomed
         */
        public double defaultYScale = 30;
        
        /**
         * Search for maximum value and scale so that maximum is roughly 100 percent (i.e. graph length = 200pixels)
         */
        public boolean autoScale = true;
        
        /**
         * Height of graph in pixels
         */
        public int graphThicknessPx = 10;
    	
        /**
         * Maximum length of graph in pixels
         */
        public int graphMaxLength = 500;
        
        /**
         * Image file prefix
         */
        public String graphColor = "green";
    	
        /**
         * Returns pixels per unit of ratio. When autoScale is off it returns defaultYScale;
         * otherwise it returns 200 divided by the largest ratio, falling back to 5 when the result
         * is below 0.0001.
         */
        protected double computeGraphScale(double MaxRatioFirstLast) {
            if (!autoScale) return this.defaultYScale;
            double YScale = this.defaultYScale;
            try {
                YScale = 200.0 / MaxRatioFirstLast; // 200 pixel = 100 percent
                // A negative maximum, or one above 2,000,000 (for example 5,000,000 gives
                // 0.00004), yields a scale below the threshold, so a fixed scale of 5 is used
                // instead.
                if (YScale < 0.0001) {
                    YScale = 5;
                }
            } catch (Exception e) {
            }
            return YScale;
        }
    }
}
