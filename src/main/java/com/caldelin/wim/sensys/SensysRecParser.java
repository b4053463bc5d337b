/*
 * Reads comma-separated Sensys count lines into SensysRec objects and groups consecutive records
 * into SensysRecList periods through a minute aggregator. parseFile reads the file line by line,
 * drops lines that fail to parse, and pushes each parsed record to the aggregator. Whenever push
 * returns true, it drains the aggregator into a new list whose startPeriod is the value returned
 * by returnList. parseRMSVehicle instead turns a per-vehicle line into a SensysVehRec.
 */
package com.caldelin.wim.sensys;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class SensysRecParser {
    
    /**
     * Number of length-bin fields read per lane; it must not exceed 5, the size of Length_Bins.
     */
    public int numClasses = 4;
    
    public List<SensysRecList> parseFile(File f, final int aggregationMinutes) throws Exception {
        ArrayList<SensysRecList> result = new ArrayList<SensysRecList>();
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            // The aggregator gets 60 / aggregationMinutes, e.g. 15 gives 4. An aggregationMinutes
            // of zero throws ArithmeticException.
            final TimeUtils.TimedObjectMinuteAggregator aggregator = new TimeUtils.TimedObjectMinuteAggregator(60 / aggregationMinutes);
            while (br.ready()) {
                SensysRec rec = null;
                try {
                    rec = parse(br.readLine());
                } catch (Exception e) { }
                // A list is only produced when push returns true, so records still held by the
                // aggregator when the file ends are not added to result.
                if ((rec != null) && aggregator.push(rec)) {
                    final SensysRecList aggregatedRecs = new SensysRecList();
                    aggregatedRecs.startPeriod = aggregator.returnList(aggregatedRecs.recs);
                    result.add(aggregatedRecs);
                }
            }
        } finally {
            br.close();
        }
        return result;
    }
    
    /**
     * Field 0 is a "YYYY-MM-DD HH:MM:SS" timestamp read at fixed offsets, and field 1 is the
     * access point ID. Each lane then follows as lane ID, occupancy, total vehicles, average speed
     * and numClasses length bins. Speed_Median is never read, so it stays 0. A malformed number or
     * a short line throws.
     */
    public SensysRec parse(String line) {
        String[] fields = StringTool.split(line, ',');
        int fieldID = 0;
        
        SensysRec result = new SensysRec();
        result.ymd_hms.year = Integer.parseInt(fields[fieldID].substring(0, 4));
        // Month is made zero-based for the calendar elements.
        result.ymd_hms.month = Integer.parseInt(fields[fieldID].substring(5, 7)) - 1;
        result.ymd_hms.day = Integer.parseInt(fields[fieldID].substring(8, 10));
        result.ymd_hms.hour = Integer.parseInt(fields[fieldID].substring(11, 13));
        result.ymd_hms.minute = Integer.parseInt(fields[fieldID].substring(14, 16));
        result.ymd_hms.second = Integer.parseInt(fields[fieldID].substring(17, 19));
        result.ymd_hms.reCompute();
        fieldID++;
        
        result.accessPointID = fields[fieldID++];

        // Each lane takes 4 + numClasses fields; with numClasses 4, two lanes make a line of 2 +
        // 16 = 18 fields. A seventeenth lane overflows the lanes array.
        while (fieldID < fields.length) {
            SensysLaneRec lane = result.addLane(fields[fieldID++]);
            lane.OccupancyPct = Double.parseDouble(fields[fieldID++]);
            lane.Total_Vehs = Integer.parseInt(fields[fieldID++]);
            lane.Speed_Avg = Double.parseDouble(fields[fieldID++]);
            for (int l = 0; l < numClasses; l++)
                lane.Length_Bins[l] = Integer.parseInt(fields[fieldID++]);
        }
        return result;
    }
    
    /**
     * Fields are timestamp, lane ID, speed, length and gap, read in that fixed order.
     */
    public SensysVehRec parseRMSVehicle(String line) {
        String[] fields = StringTool.split(line, ',');
        int fieldID = 0;
        
        SensysVehRec result = new SensysVehRec();
        result.ymd_hms.year = Integer.parseInt(fields[fieldID].substring(0, 4));
        result.ymd_hms.month = Integer.parseInt(fields[fieldID].substring(5, 7)) - 1;
        result.ymd_hms.day = Integer.parseInt(fields[fieldID].substring(8, 10));
        result.ymd_hms.hour = Integer.parseInt(fields[fieldID].substring(11, 13));
        result.ymd_hms.minute = Integer.parseInt(fields[fieldID].substring(14, 16));
        result.ymd_hms.second = Integer.parseInt(fields[fieldID].substring(17, 19));
        result.ymd_hms.reCompute();
        fieldID++;
        
        result.laneID = fields[fieldID++];
        result.speedKph = Double.parseDouble(fields[fieldID++]);
        result.lengthM = Double.parseDouble(fields[fieldID++]);
        result.gapM = Double.parseDouble(fields[fieldID++]);
        return result;
    }
}
