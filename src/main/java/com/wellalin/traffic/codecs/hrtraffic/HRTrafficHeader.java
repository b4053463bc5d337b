/*
 * Collects the worksheets that carry count data, in the order they are added, together with a
 * station ID parsed from the file name. Leg count, class count and class names are answered from
 * the first sheet alone, so those calls throw when no sheet was added. getDate avoids that by
 * returning 0 for an empty header, and iteration visits the sheets in add order.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HRTrafficHeader implements ExcelTrafficFileDecoder.SpreadsheetHeader,Iterable<HRTrafficSheetData>{
   private final String fileName;
   public final StationIDPlusDir  stationID;
   
   /**
    * A null file name leaves the station ID and direction null.
    */
   HRTrafficHeader(String fileName){
       this.fileName = fileName;
       stationID = StationIDPlusDir.parseStationID(fileName);
   }
   
   private final List<HRTrafficSheetData> sheetsWithData = new ArrayList<HRTrafficSheetData>();
   protected void add(HRTrafficSheetData s){
       sheetsWithData.add(s);
   }
   /**
    * Throws IndexOutOfBoundsException when no sheet was added.
    */
   public HRTrafficSheetData getFirstSheet(){
       return sheetsWithData.get(0);
   }
   
   @Override
   public String getStationID() {
       return stationID.stationID;
   }

    @Override
    public boolean isMetricOrUSC() {
        return true;  
    }

    public int numberOfLegs() {
        return getFirstSheet().numberOfLegs();
    }

    public int numberOfClasses() {
        return getFirstSheet().numberOfClasses();
    }

    public String[] getClassNames() {
        return getFirstSheet().getClassNames();
    }

    /**
     * Guarded so a header with no data sheets reports 0 rather than throwing.
     */
    @Override
    public long getDate() {
       if (sheetsWithData.size() == 0){
           return 0;
       }else
       return getFirstSheet().getTime();
    }

    public int numberOfSheets() {
       return sheetsWithData.size();
    }

    public HRTrafficSheetData getSheet(int i) {
       return sheetsWithData.get(i);
    }

    @Override
    public Iterator<HRTrafficSheetData> iterator() {
        return sheetsWithData.iterator();
    }
    

}
