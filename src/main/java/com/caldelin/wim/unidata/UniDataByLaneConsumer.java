/*
 * Writes per-lane UniData files from tallies that carry sub-period volumes for two directions.
 * beforeOpen prepares the date format and the two direction letters, then writes the start header.
 * Each doFilter call expands one pair of tallies into four timed lines, and beforeClose writes the
 * matching end header. The header carries the interval length in columns 24 and 25, which
 * UniDataByLaneProducer reads back.
 */
package com.caldelin.wim.unidata;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UniDataByLaneConsumer extends VehicleConsumer
{
    /**
     * Created in beforeOpen, so the print helper must not run before the file is opened.
     */
    private SimpleDateFormat sdf = null;
    private int period = 15;

    public UniDataByLaneConsumer()
    {
        super(2, false);
    }

    /**
     * START and "END  " have the same width, so the site, period and direction columns line up in
     * both headers; the site ID is right-aligned in six characters.
     */
    private String formatHeader(boolean startOrEnd, String siteId, char dir1, char dir2)
    {
        StringBuffer result = new StringBuffer();

        result.append('*');
        result.append(startOrEnd ? "START" : "END  ");
        result.append("  0  ");
        
        result.append(UniDataUtils.flushRight(siteId, 6));
        result.append("   5   ");

        result.append(period);
        result.append(' ');

        result.append(dir1);
        result.append(dir2);
        result.append("  ");

        result.append("             00004385");

        return result.toString();
    }

    @Override
    protected void beforeOpen() throws Exception
    {
        sdf = UniDataUtils.newByLaneSDF();

        // write file header
        int[] dirs = getSite().getLoggingPositions().destinationDirections();

        // Takes the first letter of each destination direction's compass name, upper-cased, such
        // as N or S; only the first two destination directions are used.
        dir1 = Character.toUpperCase(Compass.fromCode(dirs[0]).toString().charAt(0));
        dir2 = Character.toUpperCase(Compass.fromCode(dirs[1]).toString().charAt(0));

        println(formatHeader(true, getSite().getClientID(), dir1, dir2));
    }

    @Override
    protected void beforeClose() throws Exception
    {
        // write file end
        print(formatHeader(false, getSite().getClientID(), dir1, dir2));
    }

    private char dir1;
    private char dir2;
    
    /**
     * Here dir1 and dir2 are the tallies, and they hide the direction letter fields. A direction
     * with no tally prints zero volumes: a tally at 08:00 with only direction 1 gives lines at
     * 08:15, 08:30, 08:45 and 09:00, with 0 in the second column.
     */
    public boolean doFilter(WimnetTally dir1, WimnetTally dir2)
    {
        if (dir1 == null && dir2 == null)
        {
            return true;
        }

        long time = (dir1 != null ? dir1.getTime() : dir2.getTime());

        for (int i = 0; i < 4; i++)
        {
            int dir1Vol = dir1 != null ? dir1.getSubPeriodVolumeSummary(i + 1) : 0;
            int dir2Vol = dir2 != null ? dir2.getSubPeriodVolumeSummary(i + 1) : 0;
            // Each tally expands into four lines 15 minutes apart, each stamped with the end time of
            // its interval, using sub-periods 1 to 4.
            print(time + ((i + 1) * 15 * 60000), dir1Vol, dir2Vol);
        }

        return true;
    }

    private void print(long time, int dir1Vol, int dir2Vol)
    {
        // one line per 15 minute interval: time, direction 1 volume, direction 2 volume
        print(sdf.format(new Date(time)));
        print(",    ");
        print(UniDataUtils.flushRight(dir1Vol, 4));
        print(",");
        print(UniDataUtils.flushRight(dir2Vol, 4));
        println();
    }
}
