/*
 * Adds one named property from each tally record into the inherited result, keyed by location, day
 * and hour, reusing _TallyResultBridge with both numeric constructor arguments set to 0.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

class _OneClassTallyResultBridge extends _TallyResultBridge {

    protected String tallyProp = null;

    public _OneClassTallyResultBridge(LoggingPositionList locs, TimeUtils.DateBoundaryTrim times, String tallyProp) {
        super(locs, times, 0, 0);
        this.tallyProp = tallyProp;
    }

    @Override
    protected boolean doFilter(WimnetTally tally) throws Exception {
        // Every tally is added whatever tallyProp holds, and the method returns false for all of
        // them.
        result.add(tally.getLocId(), tally.getDay(), tally.getHour(), tally.getProperty(tallyProp, 0));
        return false;

    }
}
