/*
 * Holds everything decoded from one set of HiTrac bin files: the INF header, vehicle, AQM and
 * error records, and the status of each hourly file. Callers fill the public lists and counters
 * directly. toAQMHourlyTallyRecordList groups the AQM records by their hour. It builds one
 * HourlyTallyRecord per distinct hour, with a per-hour record count taken from
 * getAQMRecordsPerHour.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HiTracBinFileData {
    
    public final HiTracBinInfFile inf = new HiTracBinInfFile();
    public final List<HiTracVehicleRecord> vehicles = new ArrayList();
    public final List<HiTrac_AQM> aqm = new ArrayList();  
    public final List<HiTracErrorRecord> errors = new ArrayList();    
    public int countValidHourFiles;
    /**
     * One slot per hour of the day; a slot stays null until an exception is stored there.
     */
    public Exception[] hourlyFilesWithErrors = new Exception[24];
    public int invalidRecords = 0;

    
    /**
     * Only the counter changes; the record passed in is not kept.
     */
    public void addInvalidRecord(HiTracVehicleRecord veh){
        invalidRecords++;
    }

    /**
     * Returns the result of List.add, which for an ArrayList is always true.
     */
    public boolean addError(Exception e, int vehId){
       return errors.add(new HiTracErrorRecord(e, vehId));
    }
    
    /**
     * The hour argument is not read; all AQM records are grouped. Tallies appear in first-seen
     * hour order. For example, records for hours 5, 5 and 6 give two tallies, and the first holds
     * the NO2 and PM10 sums of both hour-5 records.
     */
    public ArrayList<HourlyTallyRecord> toAQMHourlyTallyRecordList(int hour) {
         HashMap<Integer, HourlyTallyRecord> map = new HashMap();
         ArrayList<HourlyTallyRecord> result = new ArrayList();
         HourlyTallyRecord htr;
         // Computed once before the loop, so every new tally gets the same count.
         int recPerHour = getAQMRecordsPerHour();
         for(HiTrac_AQM aqmRec : aqm){ 
             if(map.containsKey(aqmRec.getHour())){
                 htr = map.get(aqmRec.getHour());
             } else {
                htr = new HourlyTallyRecord(0,1,1,recPerHour);
                map.put(aqmRec.getHour(), htr);                 
                result.add(htr);
             }
             htr.getCriteriaPollutant().NO2 = htr.getCriteriaPollutant().NO2 + aqmRec.getNO2();
             htr.getCriteriaPollutant().PM10 = htr.getCriteriaPollutant().PM10 + aqmRec.getPm10();
         }
         
         return result;
    }
    /**
     * Counts AQM records per hour, sums the counts of keys 1..size-2, divides by the number of
     * hours and subtracts 2. With an empty list it returns 0.
     */
    private int getAQMRecordsPerHour(){
        int result = 0;
        HashMap<Integer, Integer> map = new HashMap();
        for(HiTrac_AQM aqmRec : aqm){
           if(map.containsKey(aqmRec.getHour())){
              map.put(aqmRec.getHour(), map.get(aqmRec.getHour()).intValue()+1);
           }else {
               map.put(aqmRec.getHour(),1);               
           }
        }
        // Looks up keys by index; a missing hour counts as zero.
        for(int idx=1; idx<map.size()-1; idx++){
            result+= map.getOrDefault(idx, 0).intValue();
        }
        if(map.isEmpty()){
            return 0;
        }
        
        result = result/map.size() - 2; 
        
        return result;
    }
}
