/*
 * Removes days with fewer than minhours of data by delegating to the grid's own clearPartialDays.
 */
package com.wellalin.traffic.adt.rules;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.EstimatorRule;

public class RemoveDaysWithInadequateHours extends EstimatorRule {

    private int minhours;

    public RemoveDaysWithInadequateHours(int minhours) {
        this.minhours = minhours;
    }

    @Override
    public String getName() {
        return "remove days with hours less than: " + minhours;
    }

    @Override
    protected int[] doPerform(AnnualTallyGrid result) throws WimnetException {
        result.clearPartialDays(minhours);
        // Unlike AttachWeekdayWeekendProfile, this rule returns null rather than the indices of
        // the days it cleared.
        return null;
    }
}
