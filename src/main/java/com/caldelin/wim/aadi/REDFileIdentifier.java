/*
 * Extracts the station ID, day and sequence number from RED file names and serves them as the
 * station ID and date of a file. parse splits the name at the first two underscores and the next
 * dot. REDFileNameInfo keeps the parts and turns the day digits into calendar time.
 */
package com.caldelin.wim.aadi;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;

public class REDFileIdentifier extends SiteFromFileIdentifier {
    // file names look like <station>_<yyyyMMdd>_<seq>.RED

    @Override
    protected void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {

    }

    @Override
    protected void countFiles(long[] result) {

    }

    @Override
    public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
        REDFileIdentifier.REDFileNameInfo i = parse(readyFile.getName());
        return i.stationID;
    }

    @Override
    public long getDateFromFile(FileInfo readyFile) throws Exception {
        REDFileIdentifier.REDFileNameInfo i = parse(readyFile.getName());
        return i.getTimeInMillis();
    }

    public static final String EXT = ".RED";

    /**
     * For S7_yyyyMMdd_12.RED, the station is S7, the eight digits go to setDateString, and the
     * sequence is 12. The station part cannot contain an underscore, and a name missing either
     * underscore, or the dot after the second one, throws.
     */
    public REDFileNameInfo parse(String fileName) {
        REDFileNameInfo result = new REDFileNameInfo();
        int pos1 = fileName.indexOf('_');
        int pos2 = fileName.indexOf('_', pos1 + 1);
        int pos3 = fileName.indexOf('.', pos2 + 1);
        result.stationID = fileName.substring(0, pos1);
        result.setDateString(fileName.substring(pos1 + 1, pos2));
        result.fileSeq = Integer.parseInt(fileName.substring(pos2 + 1, pos3));
        return result;
    }

    public class REDFileNameInfo {
        public String stationID;

        public int[] YMD = new int[3];

        public void setDateString(String date) {
            // Expects at least six digits: four for the year, two for the month, and the remainder
            // as the day.
            YMD[0] = Integer.parseInt(date.substring(0, 4));
            YMD[1] = Integer.parseInt(date.substring(4, 6));
            YMD[2] = Integer.parseInt(date.substring(6));
        }

        public long getTimeInMillis() {
            // The month from the name is 1-based, so one is subtracted before it is passed to the
            // calendar.
            return TimeUtils.newCalendar(YMD[0], YMD[1] - 1, YMD[2]).getTimeInMillis();
        }

        public int fileSeq;
    }
}
