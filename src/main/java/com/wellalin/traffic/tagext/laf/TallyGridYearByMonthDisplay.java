/*
 * Writes an HTML table with one row per year and one column per month, each cell shaded gray by
 * its value relative to the largest value in the grid, plus an optional average column. Shading
 * comes from TallyGridImaging.getGrayScale with the contrast and brightness held here, and its
 * return value picks a white or black font. NaN marks months with no data and is drawn as a blank
 * white cell.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;

public class TallyGridYearByMonthDisplay {    
    
    /**
     * Default used when setContrast is not called; with 0.2 the shading floor in getGrayScale sits
     * at 80% of the maximum.
     */
    protected double contrast = 0.2;
    
    public void setContrast(double value) {
        contrast = value;
    }
    
    protected double brightness = 1.0;
    
    public void setBrightness(double value) {
        brightness = value;
    }
    
    private boolean showTotals = true;
    
    public void setShowtotals(boolean value) {
        showTotals = value;
    }

    /**
     * Rows run from startingYear to maxYear inclusive, and each year reads
     * valuesByYearByMonth[year − startingYear], so the array needs maxYear − startingYear + 1 rows
     * of at least 12 values each. The six-char buffer c is reused for every cell.
     */
    public void write(int startingYear, int maxYear, double[][] valuesByYearByMonth, User user, LocationContext lc, PrintWriter pw, boolean hasLink) throws Exception {
        char[] c = new char[6];

        double maxADTM = getMax(valuesByYearByMonth);
        pw.println("<!-- MAX: "+maxADTM+" b: "+brightness+" c: "+contrast+"-->");
        pw.println("<table class=\"tallygrid\" cellspacing=\"0\">");
        
        // display headers...
        pw.print("  <tr class=\"tallygridaxis\">");
        pw.print("<td>&nbsp;</td>");
        for (int month = 0; month < 12; month++) {
            pw.print("<td>");
            // Month labels are messages 176 to 187 in calendar order.
            pw.print(LanguageLabel.getMessage(176 + month, user));
            pw.print("</td>");
        }

        if (showTotals) {
            pw.print("<td>" + LanguageLabel.getMessage(174, user) + "</td>"); // AVG.
        }

        pw.println("</tr>");
        pw.flush();

        for (int year = startingYear; year < maxYear + 1; year++) {
            pw.print("  <tr>");
            pw.print("<td class=\"tallygridaxis\">");
            if (hasLink) {
                // Each year links to a page named from the site's client id, an underscore and the
                // year.
                pw.print("<a href=\"" + lc.getSite().getClientID() + "_" + year + ".html\">");
            }
            pw.print(year);
            if (hasLink) {
                pw.print("</a>");
            }
            pw.print("</td>");
            double[] volData = valuesByYearByMonth[year-startingYear];
            for (int month = 0; month < 12; month++) {
                if (!Double.isNaN(volData[month])) {
                    // min is fixed at 0, so with the default contrast any positive value below 0.8
                    // × max clamps to a white background with black text.
                    boolean font = TallyGridImaging.getGrayScale(volData[month], maxADTM, 0, brightness, contrast, c);                
                    pw.print("<td bgcolor=\"#");
                    pw.print(new String(c));
                    pw.print("\">");

                    if(font) {
                        // use white font
                        pw.print("<font color=\"white\">");
                    } else {
                        // use black font
                        pw.print("<font color=\"black\">");
                    }

                    // The cell text drops the fraction by casting rather than rounding.
                    pw.print((int)volData[month]);
                    pw.print("</font></td>");
                } else {
                    // white
                    pw.print("<td bgcolor=\"white\">&nbsp;</td>");
                }
            }
            if (showTotals) {
                pw.print("<td class=\"tallygridaxis\">");
                pw.print((int)getAverage(valuesByYearByMonth[year - startingYear]));
                pw.print("</td>");
            }
            pw.println("</tr>");
        }

        pw.println("</table>");
        pw.flush();
    }

    /**
     * Starts from 0, so a grid holding only zero, negative or NaN values gives 0; NaN entries
     * never pass the comparison.
     */
    private double getMax(double[][] values) {
        double result = 0;

        for (int y = 0; y < values.length; y++) {
            double[] adtm = values[y];

            for (int m = 0; m < adtm.length; m++) {
                if (adtm[m] > result) {
                    result = adtm[m];
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 when every month is NaN, and the caller truncates the result to an int.
     */
    private double getAverage(double[] values) {
        // we ignore calculation of averages for months NOT included in date-range (NaN)
        double sum = 0;
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (!Double.isNaN(values[i])) {
                count++;
                sum += values[i];
            }
        }

        if (count > 0) {
            return sum / count;
        } else {
            return 0;
        }
    }
}
