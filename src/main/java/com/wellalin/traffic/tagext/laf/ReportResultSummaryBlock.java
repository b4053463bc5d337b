package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A block to show up next to a report, summarising the result.
 * Results are added via addResult(label, Object).
 * The object is either a simple object (String, Long, etc) or a Number (auto aligned right).
 */
public class ReportResultSummaryBlock {

    /**
     * Insertion order is display order; the index passed to the getters is the row position.
     */
    private final ArrayList<ReportResultSummaryBlockValue> rows;

    /**
     * User for label lookups
     */
    private final User user;

    public ReportResultSummaryBlock (User user) {
        this.rows = new ArrayList<ReportResultSummaryBlockValue>();
        this.user = user;
    }

    /**
     * Add a string and object to appear on row
     * @param labelId
     * @param value
     */
    public void addResult (int labelId, Object value) {
        // Only Number values are right-aligned; a null value is treated as left-aligned text.
        boolean alignRightOrLeft = value!=null && value instanceof Number;
        rows.add(new ReportResultSummaryBlockValue(LanguageLabel.getMessage(labelId, this.user), value, alignRightOrLeft));
    }

    /**
     * Add a string and number to appear on row
     * @param labelId
     * @param value
     */
    public void addResult (int labelId, double value, DecimalFormat df) {
        // Pre-formatted numbers are always right-aligned even though they are stored as strings.
        rows.add(new ReportResultSummaryBlockValue(LanguageLabel.getMessage(labelId, this.user), df.format(value), true));
    }

    /**
     * Add a string and object to appear on row
     * @param label
     * @param value
     */
    public void addResult (String label, Object value) {
        // Labels given as literal strings are always left-aligned, even for numbers.
        rows.add(new ReportResultSummaryBlockValue(label, value, false));
    }

    public int size() { return rows.size(); } 

    public String getOutputLabel (int outputIndex) {
        return rows.get(outputIndex).label;
    }

    public Object getOutputValue (int outputIndex) {
        return rows.get(outputIndex).value;
    }

    public boolean getAlignRightOrLeft (int outputIndex) {
        return rows.get(outputIndex).alignRightOrLeft;
    }

    /**
     * A value to render in the 'Report output summary block'
     */
    private class ReportResultSummaryBlockValue {

        final String label;
        final Object value;

        /**
         * If true, align text right instead of left
         */
        final boolean alignRightOrLeft;

        public ReportResultSummaryBlockValue (String label, Object value, boolean alignRightOrLeft) {
            this.label = label;
            // Null is stored as an empty string so the rendered cell shows blank rather than null.
            this.value = value==null ? "" : value;
            this.alignRightOrLeft = alignRightOrLeft;
        }
    }
}
