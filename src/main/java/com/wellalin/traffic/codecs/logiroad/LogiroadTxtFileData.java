/*
 * Wraps a TurningMovementData sized with one class slot per vehicle category, and keeps the
 * station ID taken from the file name without its extension.
 */
package com.wellalin.traffic.codecs.logiroad;

import com.wellalin.traffic.processor.TurningMovementData;

import java.util.Collection;

/**
 * Describes per-entity data from a parsed logiroad.txt file.
 * Data is organised as a turning movement data structure for ease of
 * managing classification.
 */
public class LogiroadTxtFileData {

    public  final TurningMovementData tmd;
    private String  stationID;
    private final long    date;

    private final Collection<LogiroadClassificationSystem> vehicleClasses;

    public LogiroadTxtFileData(String fileName, long date, Collection<LogiroadClassificationSystem> vehicleClasses, int intervalMins) {
       this.tmd = new TurningMovementData(date, vehicleClasses.size(), intervalMins);
       // Cuts at the last dot, e.g. "site12.txt" gives "site12"; a name with no dot gives -1 and
       // substring throws.
       int pos = fileName.lastIndexOf('.');
       stationID = fileName.substring(0,pos);
       this.date = date;
       this.vehicleClasses = vehicleClasses;
    }

    // get the metadata
    public Collection<LogiroadClassificationSystem> getClasses() { return vehicleClasses; }

    /**
     * The enum ordinal is used as the class index, so Car is always slot 0 and Lorry slot 1.
     */
    public void setData(LogiroadClassificationSystem cls, int legApproach, int legDepart, int hr, int min, int count) {
        TurningMovementData.TurningMovement tm = tmd.addTurningMovement(legApproach, legDepart);
        tm.addCount(hr, min, cls.ordinal(), count);
    }

    public String getStationID() { return stationID; }
    public long getDate() { return date; }

}
