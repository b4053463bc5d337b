/*
 * Holds one decoded statistical file: its header, 24 hourly count records, the vehicles read from
 * matching MEM files and those files' headers; WhichLanesHaveData sums each lane over the day to
 * find the populated lanes.
 */
package com.caldelin.wim.ecm;

import java.util.ArrayList;
import java.util.List;

public class ECMStatisticalFileRec {

    
    public ECMStatFileHeader header = null;

    public final ECMStatisticalFile.HourlyStatRecord[] hourlyData = new ECMStatisticalFile.HourlyStatRecord[24];

    public final List<ECMRecord> vehicles = new ArrayList<ECMRecord>();

    public List<ECMBinHeader> memHeader = new ArrayList<ECMBinHeader>();
    
    public void addMemHeader(ECMBinHeader mh){
        memHeader.add(mh);
    }
    
    public boolean metricOrUSC(){
        // Uses the first MEM header loaded and falls back to true when no MEM file was read.
        return this.memHeader.size() > 0?this.memHeader.get(0).metricOrUSC():true;
    }

    public void updateCountOfStatusRecords() {
        for (ECMRecord veh : vehicles) {
            // veh.HO selects the hour, so it must lie between 0 and 23; vehicles with a zero or
            // negative VAL are not counted.
            if (veh.VAL > 0) {
                hourlyData[veh.HO].addStatusErrors(veh.VAL);
            }
        }
    }
    
    public List<FileIndexBuilder.ECM_MEM_INDEXRec> getMemFiles(FileIndexBuilder.ECMINDEX index){
        // Asks for MEM files covering one day from the header date.
        return index.getMemsForDays(header.getDate(), 1);
    }

    public WhichLanesHaveData tryToGuessWhichLanesHaveData() {
        return new WhichLanesHaveData(this.hourlyData, this.header);
    }

    public static class WhichLanesHaveData {
        
        /**
         * Needs all 24 hourly records to be present. Totals of 0, 5, 0, 3 for lanes 0 to 3 give
         * min 1 and max 3, with lane 2 left false.
         */
        private WhichLanesHaveData(ECMStatisticalFile.HourlyStatRecord[] hourlyStatData, ECMStatFileHeader header) {
            for (int hour = 0; hour < 24; hour++) {
                for (int ln = 0; ln < 8; ln++) {
                    totalsPerLane[ln] += hourlyStatData[hour].getTallyCount(ln);
                }
            }
            
            for (int i = 0; i < totalsPerLane.length; i++) {
                if (totalsPerLane[i] > 0) {
                    laneHasData[i] = true;
                    if (minLaneWithData == -1) {
                        minLaneWithData = i;
                    }
                    maxLaneWithData = i;
                }
            }
        }

        public final int[] totalsPerLane = new int[8];
        
        public int minLaneWithData = -1;
        
        public int maxLaneWithData = -1;
        
        public final boolean[] laneHasData = new boolean[8];

        public boolean hasAnyData() {
            return this.minLaneWithData > -1;
        }

    }
    
}
