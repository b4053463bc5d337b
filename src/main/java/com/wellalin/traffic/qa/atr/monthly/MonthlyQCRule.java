/*
 * Lists the runnable monthly rules, each constant building its own executor in create. execute
 * builds a result tagged with the constant, creates a new executor, runs it against both years'
 * metrics, and returns the filled result. getId returns the constant name and getDescription its
 * display text.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.qa.QCBenchmarks;

public enum MonthlyQCRule implements NameDescriptionInterface {
    Valid_Days_in_MADW("Valid Days in MADW") {
        @Override
        public MonthlyQCRuleExec create() {
            return new Valid_Days_in_MADW();
        }
    },
    Interval_Weekday("Maximum Hourly Difference in Current Month") {
        @Override
        public MonthlyQCRuleExec create() {
            return new Interval_Weekday();
        }
    },
    Interval_Weekend("Interval Weekend") {
        @Override
        public MonthlyQCRuleExec create() {
            return new Interval_Weekend();
        }
    },
    ADT_Vs_ADTW("Maximum Daily Difference in Current Month") {
        @Override
        public MonthlyQCRuleExec create() {
            return new ADT_Vs_ADTW();
        }
    };

    /**
     * Each constant returns a new instance, so per-instance state such as formatters is never
     * shared between runs.
     */
    public abstract MonthlyQCRuleExec create();
    /**
     * The executor adds errors to the result it is given; an empty error list means the rule
     * passed. previousYear may be null, and the executors shown check for that before using it.
     */
    public MonthlyQCRuleError execute(MonthlyQCRuleBenchmarks monthlyBenchmarks, QCBenchmarks benchmarks, StandardMonthlyQualityMetrics currentYear, StandardMonthlyQualityMetrics previousYear){
        MonthlyQCRuleError result = new MonthlyQCRuleError(this);
        MonthlyQCRuleExec exec = create();
        exec.execute(monthlyBenchmarks, benchmarks, currentYear, previousYear, result);
        return result;
    }



    private final String description;
    MonthlyQCRule(String desc) {
        this.description = desc;
    }
    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
