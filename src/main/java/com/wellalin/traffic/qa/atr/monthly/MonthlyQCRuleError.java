/*
 * Collects the errors one rule produces, in order, and also indexes each one by a caller-chosen
 * integer key so other code can ask whether a given key was flagged.
 */
package com.wellalin.traffic.qa.atr.monthly;

import java.util.ArrayList;
import java.util.HashMap;

public class MonthlyQCRuleError {
    /**
     * Holds only the latest error per key; earlier errors with the same key stay in `errors` but
     * can no longer be looked up.
     */
    private final HashMap<Integer, ErrorData> errorsByDataKey = new HashMap<>();
    public final ArrayList<ErrorData> errors = new ArrayList<>();
    public final MonthlyQCRule rule;
    public MonthlyQCRuleError(MonthlyQCRule rule) {
        this.rule = rule;
    }
    /**
     * Its error has no key, hour or location set, so those read as 0, and it is not entered in the
     * key map.
     */
    public MonthlyQCRuleError(MonthlyQCRule rule, String errText) {
        this(rule);
        ErrorData e = new ErrorData();
        e.text = errText;
        errors.add(e);
    }
    /**
     * Unused hour or location is passed as -1 by the shorter overloads.
     */
    public void addError(String errText, int loc_id, int hour, int associatedDataKey) {
        ErrorData e = new ErrorData();
        e.key = associatedDataKey;
        e.hour = hour;
        e.text = errText;
        e.loc_id = loc_id;
        errors.add(e);
        this.errorsByDataKey.put(associatedDataKey, e);
    }
    public void addError(String errText, int loc_id, int associatedDataKey) {
        addError(errText, loc_id, -1, associatedDataKey);
    }
    public void addError(String errText, int associatedDataKey) {
        addError(errText, -1, -1, associatedDataKey);
    }
    /**
     * True when the rule found nothing.
     */
    public final boolean result() { return this.errors.size() == 0; }
    public static class ErrorData {
        public int key, hour, loc_id;
        public String text;
        @Override
        public String toString() {
            return text;
        }
    }

    public ErrorData getFromKey(int key) {
        return errorsByDataKey.get(key);
    }
}
