package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;

public class HiTracInfFileName  {
    public final TimeUtils.DateTimeElements date = new TimeUtils.DateTimeElements();


    /**
     * Only the file name is used; the directory part is ignored.
     */
    public final void parse(File f) throws Exception {
        parse(f.getName());
    }

    // The date is the part of the name between the first space and the first dot, in "MMM d yyyy" form
    public void parse(String name) throws Exception{
        // With no space pos1 is 0; with no dot substring throws. Example: "Site Jan 5 2013.INF"
        // gives "Jan 5 2013".
        int pos1 = name.indexOf(' ')+1, pos2 = name.indexOf('.');
        String sourceDate = name.substring(pos1, pos2);
        long dateTime = TimeUtils.simpleDateFormat("MMM d yyyy").parse(sourceDate).getTime();
        date.setYMDH(TimeUtils.newCalendar(dateTime));
    }
}
