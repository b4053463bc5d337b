/*
 * Lists the day directories found two levels under the root folder (a station folder, then a day
 * folder) and reports each one as a single load unit. For each day, HourlyFileNameSet reads the
 * station and date from the folder names. The FileInfo gets the status-log file name and its load
 * status before it is passed to the receiver.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ETGServerCardFileNaming extends SiteFromFileIdentifier {

    @Override
    protected void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {
        List<File> stDirs = getDayDirs(getRootFolder());
        for(File stDir : stDirs) {
           // This file name only gives fromFile a child of the day folder to walk up from; with
           // hour loading off, nothing inside the day folder is listed.
           HourlyFileNameSet statusLog = HourlyFileNameSet.fromFile(new File(stDir, "T000000+0000.csv"), false);
           FileInfo fi = new FileInfo(stDir, statusLog.toStatusLogFilename());
           fi.setLoggerIdDateInFileName(statusLog.dir_StationID, statusLog.getDate(), null);
           TrafficDataFile.EnumLoadStatus status = this.getLoadStatus(fi);
           fi.setStatus(status); 
           
           receiver.receive(fi);
        }
    }

    private List<File> getDayDirs(File root) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list or
        // skips that station. Every entry under a station folder is kept, files included.
        File[] stationDirs =  this.getRootFolder().listFiles();
        if(stationDirs == null)
            return result;
        
        for(File stationDir : stationDirs) {
            File[] dayDirs = stationDir.listFiles();
            if(dayDirs == null)
                continue;
            for(File dayDir : dayDirs) {
                result.add(dayDir);
            }
        }
        
        return result;
    }
    
    @Override
    protected void countFiles(long[] result) {
        List<File> dirs = getDayDirs(getRootFolder());
        for(File d : dirs)
            super.countFiles(d, result);
        // Slot 0 is overwritten with the day-folder count after the per-folder counts have run.
        result[0] = dirs.size();
    }

    @Override
    public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
        return HourlyFileNameSet.fromFile(readyFile.getAddress(), false).dir_StationID;
    }

    @Override
    public long getDateFromFile(FileInfo readyFile) throws Exception {
        return HourlyFileNameSet.fromFile(readyFile.getAddress(), false).getDate();
    }
}
