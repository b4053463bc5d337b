/*
 * The constructor turns the two time filters into per-day flags over the grid's year once, so
 * doFilter only has to index those flags by the tally's day of the computation year. The caller
 * owns both grids and the month-by-class array, and sees them filled in place as tallies pass
 * through doFilter.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Copies tally counts into annual volume and truck grids and sums
 * vehicle class counts per month, for the days accepted by the
 * given time filters.
 */
public class TallyGridFilter extends VehicleFilter {
    private VehicleClassifier classifier;
    private AnnualTallyGrid volumeresult;
    private AnnualTallyGrid truckresult;
    private int[][] vehClassByMonth;
    // each accepted day is true in these grids
    private boolean[] volTF;
    private boolean[] clsTF;

    public TallyGridFilter(
            AnnualTallyGrid volumeresult,
            AnnualTallyGrid truckresult,
            int[][] vehClassByMonth,
            TimeFilter tf_AllDaysVol,
            TimeFilter tf_AllDaysClass,
            VehicleClassifier classifier) {
        this.volumeresult = volumeresult;
        this.truckresult = truckresult;
        this.classifier = classifier;
        this.vehClassByMonth = vehClassByMonth;
        volTF = new boolean[volumeresult.getDaysInYear()];
        clsTF = new boolean[volumeresult.getDaysInYear()];
        for (int doy = 0; doy < volTF.length; doy++) {
            volTF[doy] = true;
            clsTF[doy] = true;
            // Both filters are tested against the time of the same day in the volume grid, so the
            // two arrays share its day numbering.
            if ( tf_AllDaysVol != null &&
                    !tf_AllDaysVol.doFilter(volumeresult.getTime(doy)))
                volTF[doy]=false;
            if ( tf_AllDaysClass != null &&
                    !tf_AllDaysClass.doFilter(volumeresult.getTime(doy)))
                clsTF[doy]=false;
        }
    }

    @Override
    protected boolean doFilter(WimnetTally tally)
            throws Exception {
        GregorianCalendar gc = TimeUtils.newCalendar(tally.getTime());
        int dayOfComputationYear = volumeresult.getDayOfComputationYear(gc);

        // Volume is written before the class flag is checked. A day accepted only by the volume
        // filter therefore fills volumeresult but leaves the truck grid and the class counts
        // untouched.
        if (!volTF[dayOfComputationYear]) {
            return false;
        }
        volumeresult.overwrite(gc.get(Calendar.MONTH),
                gc.get(Calendar.DAY_OF_MONTH),
                tally.getHour(),
                tally.getVehCount(),
                (short) 1,null);

        if (!clsTF[dayOfComputationYear]) {
            return false;
        }
        truckresult.overwrite(gc.get(Calendar.MONTH),
                gc.get(Calendar.DAY_OF_MONTH),
                tally.getHour(),
                tally.getTruckCount(classifier),
                (short) 1,null);

        // vehicle count per vehicle class per month
        int numClassTallies = tally.getNumberOfClassTallies();
        // Classes are numbered from 1, so with 13 class tallies slots 1-13 of the month's row are
        // filled and slot 0 is never touched.
        for (int vehclass = 1; vehclass < (1+numClassTallies); vehclass++) {
            try {
                vehClassByMonth[tally.getMonth()][vehclass] +=
                        tally.getVehClassCount(vehclass);
            } catch (Exception ex) {
                // skip counts that can't be stored
            }
        }
        // Every return path yields false, and on this path only after the tally's counts have been
        // stored.
        return false;
    }
}
