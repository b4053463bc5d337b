/*
 * Wraps one worksheet of counts. Construction scans row 1 for leg labels and row 2 for class
 * labels from column 1 rightward, recording where each leg's class columns start. The decoder then
 * reads each row's time from column A and its counts by leg and class, and stores the time records
 * created through addTime. The sheet date comes from the sheet name in day-month-year form.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HRTrafficSheetData  implements Iterable<HRTrafficSheetDataTimeRecord>, TimedObject{
    final WorkSheet worksheet;
    private final int first_data_row;
    private final List<String> vclassLabels = new ArrayList<String>();
    private final List<HRTrafficSheetDataTimeRecord> times = new ArrayList<HRTrafficSheetDataTimeRecord>();
    private final List<String> legLabels = new ArrayList<String>();
    private final List<Integer> legStartCols = new ArrayList<Integer>();
    protected TimedObject parent;
    
    
    HRTrafficSheetData(WorkSheet ws, int first_data_row){
        this.worksheet = ws;
        this.first_data_row = first_data_row;
        initLabels();
    }
    /**
     * Scans columns while row 1 or row 2 holds a non-null value. A leg label starts a new leg at
     * that column and resets the class index to 0; otherwise the index advances. A "TOTAL" label
     * steps the index back so it is not stored. Example: legs in columns 1 and 4, each with two
     * classes then TOTAL, give leg starts 1 and 4 and two classes. Labels are overwritten per leg,
     * so the last leg's labels remain, and the 30-slot array caps the class index.
     */
    protected void initLabels(){
        final String TOTAL = "TOTAL";
        String[] vclasses = new String[30];
        int vcID= -1;
        int c = 1;
        String dirlabel = Nullifier.nullify(worksheet.asString(c,1));
        if (dirlabel == null){ // return empty
            return;
        }
        String vcLabel = Nullifier.nullify(worksheet.asString(c,2));
        while ((vcLabel != null) || (dirlabel != null)){
            if (dirlabel !=null){
                legLabels.add(dirlabel); // Each direction may span several columns, but only with row label
                legStartCols.add(c);
                vcID = 0;
            }else{
                vcID++;
            }
            if (TOTAL.equalsIgnoreCase(vcLabel)){
                vcID--;
            }else{
              vclasses[vcID]  = vcLabel;
            }
            
            c++;
            dirlabel = Nullifier.nullify(worksheet.asString(c,1));
            vcLabel  = Nullifier.nullify(worksheet.asString(c,2));
        }
        
        for(int vc=0;vc<vcID+1;vc++){
            vclassLabels.add(vclasses[vc]);
        }
        
    }
    
   
    
    /**
     * Slot 0 is left null and class names start at index 1, so the length is the class count plus
     * one.
     */
    public String[] getClassNames(){
        String[] result = new String[1 + vclassLabels.size()];
        for(int i=0;i<vclassLabels.size();i++){
            result[1+i] = vclassLabels.get(i);
        }
        return result;
    }
    public int numberOfClasses(){
        return vclassLabels.size();
    }
    
    public int numberOfLegs(){
        return legLabels.size();
    }
    public String getLegLabel(int id){
        return legLabels.get(id);
    }
    
    /**
     * A sheet name that does not parse as dd-MM-yyyy gives 0.
     */
    @Override
    public long getTime() {
        try{
            return RawFmtUtils.simpleDateFormat("dd-MM-yyyy").parse(worksheet.getSheetName()).getTime();
        }catch(Exception ex){
            return 0L;
        } 

        
        
    }
    public HRTrafficSheetDataTimeRecord addTime(RawFmtUtils.HM time){
        HRTrafficSheetDataTimeRecord rec = new HRTrafficSheetDataTimeRecord(this,time,numberOfLegs(),numberOfClasses(),TD);
        times.add(rec);
        return rec;
    }
    /**
     * Every time record on this sheet is built with 15-minute periods.
     */
    private  TallyDurationEnum TD = TallyDurationEnum.m15;
    public RawFmtUtils.HM getTimeStr(int row_zero_based) {
      double time = worksheet.asDouble('A', row_zero_based + first_data_row,-1.0); // col A holds the time as a fraction of a day
      if (time == -1.0){
          return null;
      }else{
        // The day fraction becomes rounded minutes, e.g. 0.5 gives 720, which is 12:00.
        int minutes = (int)Math.rint(time*24.0*60.0);
        return RawFmtUtils.DOWHourMin.createFromMinutes(minutes) ;
      }
    }

    /**
     * Reads the leg's start column plus the class index, parses the text as a double and truncates
     * it, so "12.0" gives 12; non-numeric text throws.
     */
    public int getClassCount(int legID,int row_zero_based,int vc) {
        int col_zero = legStartCols.get(legID) + vc; // from the leg's first class column.
        int row_time_one = row_zero_based + first_data_row;
        String v = worksheet.asString(col_zero, row_time_one);
        return Double.valueOf(v).intValue();
    }
    @Override
    public Iterator<HRTrafficSheetDataTimeRecord> iterator() {
        return times.iterator();
    }
    

    
}
