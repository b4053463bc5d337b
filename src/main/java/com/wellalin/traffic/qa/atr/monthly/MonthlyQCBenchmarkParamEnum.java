/*
 * Names the QA properties that MonthlyQCRuleBenchmarks reads from stations and locations. getId
 * returns the constant's name and is passed as the property key, so renaming a constant changes
 * the key looked up. The descriptions are only exposed through getDescription.
 */
package com.wellalin.traffic.qa.atr.monthly;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum MonthlyQCBenchmarkParamEnum implements NameDescriptionInterface {
    ratio_hour_adowh_upper("Ratio average day of week hourly upper"),
    ratio_hour_adowh_lower("Ratio average day of week hourly lower"),
    ratio_adt_aadw_upper("Ratio average annual day of week upper"),
    ratio_adt_aadw_lower("Ratio average annual day of week lower"),
    ratioln1to2nore("Ratio lane 1 to lane 2 North or East"),
    ratioln1to2sorw("Ratio lane 1 to lane 2 South or West");
    private final String description;
    MonthlyQCBenchmarkParamEnum(String desc) {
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
