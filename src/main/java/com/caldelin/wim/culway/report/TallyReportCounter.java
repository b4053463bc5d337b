/*
 * Totals tally records as they pass the filter: the number of tallies, their vehicle counts,
 * faulted-vehicle counts and per-class counts. Tallies that are not already CulwayRawTallyRec are
 * copied into one first, and every tally is passed on.
 */
package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayRawTallyRec;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

public class TallyReportCounter extends VehicleFilter {
    public int VehCount = 0;
    public int NumberOfTallies = 0;
    
    public int ClassCount[] = new int[14];
    public int MissedCount = 0;
    
    @Override
    public boolean doFilter(WimnetTally tally) throws Exception {
        CulwayRawTallyRec crt = null;
        if (tally instanceof CulwayRawTallyRec) {
            crt = (CulwayRawTallyRec) tally;
        } else {
            // The copy gives access to the vehicle and fault counts for tallies of other types.
            crt = new CulwayRawTallyRec();
            crt.assign(tally);
        }
        
        if (crt != null) {
            NumberOfTallies++;
            VehCount += crt.getVehCount();
            MissedCount += crt.getTalliedVehicleFaults();
        }
        
        int nct = tally.getNumberOfClassTallies();
        for (int i=0;i <nct;i++) {
            // Class tallies are numbered from 1, so class i+1 goes to ClassCount[i]; classes
            // beyond the fourteenth are dropped.
            if (i<ClassCount.length) ClassCount[i] += tally.getVehClassCount(i+1);
        }

        return true;
    }
}
