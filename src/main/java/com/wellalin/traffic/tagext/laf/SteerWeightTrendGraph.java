/*
 * Renders a time series of histograms as an HTML table with a row for each non-null category it
 * visits. Each row shows the day, the vehicle count, the average mass and a bar image whose length
 * and colour come from that average. toTable builds the header from the options and then calls
 * addRow per category. addRow uses weightResult to pick the bar colour against the steer mass band
 * and valueToShow to size the bar. All layout switches and thresholds sit in the inner
 * TrendGraphOptions object, which callers fetch through getOptions and adjust before calling
 * toTable.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class SteerWeightTrendGraph
{
    private final TrendGraphOptions options;

    /**
     * Formats each checkbox value as year/month/day of the row's period start.
     */
    private SimpleDateFormat cb_sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");

    public SteerWeightTrendGraph(User user)
    {
        options = new TrendGraphOptions(user);
    }

    public TrendGraphOptions getOptions()
    {
        return options;
    }

    public HTMLTable toTable(TimeSeries rep)
    {
        // The column count is 4 plus one for each enabled optional column. The headings list below
        // must add exactly that many entries, in the same order in which addRow fills the cells.
        HTMLTable result = new HTMLTable(1/*header*/, 0, (options.showTimeFilter ? 1 : 0) + 4 + (options.showSelectRadios ? 1 : 0));
        result.setStyleClass("tablelist");

        List<String> headings = new ArrayList<>();
        if (options.showTimeFilter)
        {
            // The checkbox column has an empty heading.
            headings.add("");
        }
        headings.add(options.getMessage(732));
        headings.add(options.getMessage(173));
        // The mass heading carries the formatter's minor mass units, the same units formatMass
        // uses in addRow.
        headings.add(options.getMessage(736) + " (" + options.uf.getMinorMassUnits() + ")");
        headings.add(options.getMessage(175));
        if (options.showSelectRadios)
        {
            headings.add(options.getMessage(549));
        }

        String[] _heading = new String[headings.size()];
        headings.toArray(_heading);
        result.getHeaderRow(0).setCellValues(_heading);
        result.getHeaderRow(0).setStyleClass("tdsubtitle");

        // A null series still yields a table that holds only the header row.
        if (rep == null)
        {
            return result;
        }

        for (int i = 0; i < rep.size() - 1; i++)
        {
            Histogram histogram = rep.getCategory(i);

            // Null categories get no row, so the i used in the checkbox name can run ahead of the
            // row position: category 3 still produces checkbox cb3 even if category 2 was skipped.
            if (histogram == null)
            {
                continue;
            }

            HTMLTableRow row = result.addBodyRow();
            addRow(row, histogram, i);
        }
        return result;
    }

    /**
     * Classifies an average against the band avgsteer ± steertol as a fraction. With avgsteer 5000
     * and steertol 0.1, an average above 5500 gives 1, below 4500 gives -1, and anything else
     * gives 0. A NaN average fails both comparisons and gives 0. With both fields left at 0, every
     * positive average gives 1.
     */
    private int weightResult(double avgWeight)
    {
        if (avgWeight > options.avgsteer * (1.0 + options.steertol))
        {
            return 1;
        }
        if (avgWeight < options.avgsteer * (1.0 - options.steertol))
        {
            return -1;
        }
        return 0;
    }

    private void addRow(HTMLTableRow row, Histogram histogram, int rowId)
    {
        long numVehs = histogram.getTotal();

        // Rows with vehicles start light green and empty rows white. An out-of-band average then
        // overrides both the cell colour and the bar image: red above the band, blue below it.
        String cellcolor = (numVehs > 0) ? "#E0FFE0" : "#FFFFFF";
        String graphgif = "green";

        int colorIndicator = weightResult(histogram.getAverage());
        if (colorIndicator > 0)
        {
            cellcolor = "#FFE0E0";
            graphgif = "red";
        }
        else if (colorIndicator < 0)
        {
            cellcolor = "#E0E0FF";
            graphgif = "blue";
        }

        GregorianCalendar gcFrom = TimeUtils.newCalendar(histogram.getPeriodFrom());

        // The checkbox is ticked only when a filter is set and its doFilter returns false for the
        // start of the row's period.
        boolean tfChecked = false;
        if (options.showTimeFilter && options.timeFilter != null && !options.timeFilter.doFilter(gcFrom.getTimeInMillis()))
        {
            tfChecked = true;
        }

        int cellIndex = 0;

        if (options.showTimeFilter)
        {
            // The checkbox name carries the category index and its value carries the date, so a
            // submitted form identifies each day. The optional onclick handler receives the
            // checkbox element.
            HTMLInput cb = HTMLInput.newCheckbox("cb" + rowId, cb_sdf.format(gcFrom.getTime()), tfChecked);
            if (options.onclickTimeFilterCB != null)
            {
                cb.getActions().setOnClick(options.onclickTimeFilterCB + "(this)");
            }
            row.getCell(cellIndex).setValue(cb);
            cellIndex++;
        }

        HTMLAnchor a = new HTMLAnchor();
        // The link passes the day's year, month and date as query keys. The month is Calendar's
        // zero-based field, so January is sent as 0.
        a.setHref("?actionid=report_availdata_out&_heading=availdata&key_datatype=day&key_year=" + gcFrom.get(GregorianCalendar.YEAR) + "&key_month=" + gcFrom.get(GregorianCalendar.MONTH) + "&key_day=" + gcFrom.get(GregorianCalendar.DATE));
        a.setText(options.uf.formatDate(gcFrom.getTime()));
        row.getCell(cellIndex).setValue(a);
        row.getCell(cellIndex).getCellStyle().textStyle.noWrap();
        row.getCell(cellIndex).setStyleClass("tdsubtitle");
        cellIndex++;

        row.getCell(cellIndex).setValue(numVehs);
        row.getCell(cellIndex).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        cellIndex++;

        // The average mass cell stays empty when no vehicles were counted, but it keeps its right
        // alignment.
        if (numVehs > 0)
        {
            row.getCell(cellIndex).setValue(options.uf.formatMass(histogram.getAverage(), 0));
        }
        row.getCell(cellIndex).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        cellIndex++;

        // Bar width in pixels; 0 or less leaves the cell empty and without a background colour.
        int v = valueToShow(histogram.getAverage(), options.targetvalue);
        if (v > 0)
        {
            HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + graphgif + "dot.gif");
            img.setHeight(options.imageBarHeight);
            img.setWidth(v);
            row.getCell(cellIndex).setValue(img);
            row.getCell(cellIndex).getCellStyle().backgroundStyle.setBackgroundColor(cellcolor);
        }
        cellIndex++;

        // Radios appear only for days with vehicles. All 'from' radios share one name and all 'to'
        // radios share another, so the browser allows one pick per group across the whole table.
        // Each click passes the year, zero-based month, day and formatted mass to the page's
        // selectfrom or selectto function.
        if (options.showSelectRadios && numVehs > 0)
        {
            HTMLInput left = HTMLInput.newRadio("from", null, false);
            left.setStyleClass("myradio");
            String params = gcFrom.get(GregorianCalendar.YEAR) + ", " + gcFrom.get(GregorianCalendar.MONTH) + ", " + gcFrom.get(GregorianCalendar.DATE) + ", " + options.uf.formatMass(histogram.getAverage(), 0);
            left.getActions().setOnClick("selectfrom(" + params + ")");

            HTMLInput right = HTMLInput.newRadio("to", null, false);
            right.setStyleClass("myradio");
            right.getActions().setOnClick("selectto(" + params + ")");

            HTMLObjectList ol = new HTMLObjectList();
            ol.addHTML(left);
            ol.addHTML(right);

            row.getCell(cellIndex).setValue(ol);
            row.getCell(cellIndex).getCellStyle().backgroundStyle.setBackgroundColor(cellcolor);
            row.getCell(cellIndex).getCellStyle().textStyle.noWrap();
        }
    }

    /**
     * Turns the average into a bar length using SCALE, which is 30 by default. For targets 0 to 2,
     * an average of 6000 gives 200 px. For target 3, a residual of -300 gives rint(-10 + 30) = 20
     * px. For target 4, a ratio of 1.1 gives 33 px. NaN and unknown targets give 0, which
     * suppresses the bar.
     */
    private int valueToShow(double value, int targetvalue)
    {
        if (Double.isNaN(value))
        {
            return 0;
        }

        switch (targetvalue)
        {
            case 0:
                return (int) Math.rint(value / options.SCALE);
            case 1:
                return (int) Math.rint(value / options.SCALE);
            case 2:
                return (int) Math.rint(value / options.SCALE);
            case 3:
                return (int) Math.rint(value / options.SCALE + options.SCALE);
            case 4:
                return (int) Math.rint(value * options.SCALE);
        }
        return 0;
    }

    /**
     * Settings that the outer graph reads during rendering. The constructor is private, so each
     * graph creates its own single instance, and every field is public for callers to set before
     * toTable.
     */
    public class TrendGraphOptions extends WidgetOptions
    {
        private TrendGraphOptions(User u)
        {
            super(u);
        }

        public double SCALE = 30;

        public double avgsteer, steertol;
        public boolean isWeightOrTandemAxle;

        /**
         * Sets the steer mass band used by weightResult; until this is called, both values are 0.
         */
        public void setAsWeight(double avgsteermass, double avgsteermasstol)
        {
            avgsteer = avgsteermass;
            steertol = avgsteermasstol;
            isWeightOrTandemAxle = true;
        }

        public int imageBarHeight = 10;
        public boolean showSelectRadios = false;

        /**
         * Which value of the steer axles is shown: 0 the recorded value, 1 the reading of sensor
         * 1, 2 of sensor 2, 3 the residual (S1 - S2), 4 the ratio (S1 / S2).
         */
        public int targetvalue = 0;

        public boolean showTimeFilter = false;
        public TimeFilter timeFilter = null;
        public String onclickTimeFilterCB = null;
    }
}
