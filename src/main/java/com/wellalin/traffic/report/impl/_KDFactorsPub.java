/*
 * Publishes annual road-use values reduced to AADT plus paired K and D factor keys at levels 1,
 * 10, 20, 30, 50 and 85, taking all behaviour from _AnnualRoadUsePub except the report info and
 * the property list.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _KDFactorsPub extends _AnnualRoadUsePub {

    @Override
    public ReportInfo getInfo() {
        return ReportInfo.createForPubs("kdfactorspub", "1", true, false, false, true, 1181, 1182);
    }

    @Override
    protected String[] getProperties(ReportRequest request) {
        // The returned order is aadt first, then K and D alternating for each level in rising
        // order.
        String[] displayNames = {"aadt", PublishedValueKeys.PUB_K(1), PublishedValueKeys.PUB_D(1), PublishedValueKeys.PUB_K(10), PublishedValueKeys.PUB_D(10), PublishedValueKeys.PUB_K(20), PublishedValueKeys.PUB_D(20), PublishedValueKeys.PUB_K(30), PublishedValueKeys.PUB_D(30), PublishedValueKeys.PUB_K(50), PublishedValueKeys.PUB_D(50), PublishedValueKeys.PUB_K(85), PublishedValueKeys.PUB_D(85)};

        return displayNames;
    }
}
