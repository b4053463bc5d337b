/*
 * Text search input whose text is set only after trimming and a minimum-length check.
 */
package com.wellalin.trafficserver.search;

public class TrafficServerTextSearchInput extends TrafficServerSearchCondition.TrafficServerSearchInput {

    public String text;

    public void setText(String value) {
        // Cleared first so a rejected value never leaves the previous text in place; "  a " trims
        // to "a" and leaves null, while " ab " stores "ab".
        text = null;
        if (value == null) {
            return;
        }
        value = value.trim();
        if (value.length() < 2) {
            return;
        }
        text = value;
    }


}
