package com.caldelin.wim.synchro;

import java.util.ArrayList;

/**
 * Universal Traffic Data Format
 */
public class UTDF
{

    /**
     * One record per time bin; DATE and TIME mark the start of the bin and INTID names the
     * intersection.
     */
    class UTDF_Turning_Movement_Count_Rec
    {

        // 8 digit ds mm dd YYYY : Calendar date when observation time begins (2
        // digits of
        // month are zero filled)
        String DATE;

        // 4 digit HH mm
        // : Time when observation begins (i.e., time corresponding to beginning
        // of the time block that is associated with the first counting bin
        // record in the set of "count" records associated with this entry
        // record). Time value is truncated to nearest number of minutes so that
        // 14:47:23.53 would be reported as 1447.
        String TIME;

        // 7 digit ds ds ds ds ds
        // ds ds : Integer identifying an intersection with traffic counts
        int INTID;

        // Array indexed by [nsew][ltr]: 4 directions, then left, through, right turns
        int[][] NSEW_LTR = new int[4][3];
    }

    // Array of data records, one rec per bin of minutesPerCount time
    public ArrayList<UTDF_Turning_Movement_Count_Rec> data = new ArrayList<UTDF_Turning_Movement_Count_Rec>();

    // Number of minutes that each of the records in the data array represent
    // e.g. each UTDF_Turning_Movement_Count_Rec record represents x minutes
    // worth of traffic
    public int minutesPerCount;

}
