/*
 * Decodes a midblock count workbook into vehicle class counts per direction, per time interval and
 * per lane. decodeHeader scans tab names for the Site Plan and the NB, SB, EB and WB tabs. It then
 * reads the station ID, date and project number from the Site Plan, takes the number of vehicle
 * classes from the row-2 labels of one direction tab, and counts the lanes of each direction tab.
 * doProduceNormal next reads each active direction tab row by row, keying lane arrays by the
 * interval's time on the site date. DeltaSS_Data lists the distinct times and copies one lane's
 * counts into a VehicleTallyRec matched by channel ID, which setChannel assigns per lane.
 */
package com.wellalin.traffic.codecs.deltasoftwaresolutions;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// Decoder for Delta midblock spreadsheet reports: a "Site Plan" tab plus one tab per direction (NB, SB, EB, WB).
public class TMCExcelDeltaMidblockReportDecoder extends ExcelTrafficFileDecoder {

  /**
   * All count data lives in the header's direction tabs; these methods only read it.
   */
  public static class DeltaSS_Data implements SpreadsheetNormalTallyData {

        public final DeltaSS_SitePlanHeader header = new DeltaSS_SitePlanHeader();

        @Override
        public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
        }

        /**
         * Times from every active direction go into a set so a time shared by several tabs appears
         * once, and are then returned ascending.
         */
        public List<Long> getTimes() {
            HashSet<Long> times = new HashSet<>();

            for (DSS_DirTab dir : header.allDirs()) {

                for (Long t : dir.laneByTime.keySet()) {
                    times.add(t);
                }


            }


            List<Long> result = new ArrayList<>();
            result.addAll(times);
            Collections.sort(result);
            return result;
        }

        /**
         *
         * @param date
         * @param channelID
         * @return null if lane not available
         */
        private DSS_LaneData getLaneData(Long date, int channelID) {
            // Searches directions in North, East, South, West order and returns the first lane at
            // that time whose channel ID matches; channel IDs stay 0 until setChannel assigns
            // them, so a duplicated ID resolves to the earliest direction.
            DSS_LaneData result = null;
            for (DSS_DirTab dir : header.allDirs()) {
               
                DSS_LaneData[] laneData = dir.laneByTime.get(date);
                if (laneData != null) {
                    for (DSS_LaneData lane : laneData) {
                        if (lane.channelID == channelID) {
                            result = lane;
                            return result;
                        }
                    }



                }
                
                
                
            }

            return result;
        }

        /**
         * Returns false and leaves the tally untouched when no lane matches; otherwise resets the
         * motorized total and rebuilds it from the lane's class counts.
         */
        public boolean addDataToTally(Long date, VehicleTallyRec tally) {

            DSS_LaneData laneData = getLaneData(date, tally.channelID);
            if  (laneData==null){
                return false;
            }
            
            tally.trafficmonitoring.totalMotorized = 0;
            for (int vc=0; vc< laneData.classData.length; vc++) {
                    // Class index vc maps to vehicle type vc+1; for example, counts 4, 0, 7 set
                    // types 1 to 3 and a total of 11.
                    tally.countsVehType.set(vc+1, laneData.classData[vc]);
                    tally.trafficmonitoring.totalMotorized +=  laneData.classData[vc];
            }
            
            return true;
        }
        

        
        
    }

    
    /**
     * Opens the file as a workbook and runs the full decode; the cast matches the DeltaSS_Data
     * that doProduceNormal builds.
     */
    public DeltaSS_Data load(File rawFile) throws Exception {


        Spreadsheet ss = Spreadsheet.create(rawFile, true);

        return (DeltaSS_Data) doProduceNormal(ss);
    }

    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
        DeltaSS_SitePlanHeader result = new DeltaSS_SitePlanHeader();

        decodeHeader(spreadSheet, result);


        return result;
    }

    
    /**
     * Returns false before reading any cells when there is no Site Plan or no direction tab, which
     * also keeps getAnyDirTab from returning null below.
     */
    private boolean decodeHeader(Spreadsheet spreadSheet, DeltaSS_SitePlanHeader result) {

        for (int i=0; i <spreadSheet.getNumberOfSheets(); i++) {
            WorkSheet ws = spreadSheet.getSheet(i);
            result.addTab(ws.getSheetName(), i);

        }

        if (!result.hasData()) {


            return false;
        }

       
        {
            WorkSheet sitePlan = spreadSheet.getSheet(result.SitePlanTab);

            result.stationID = sitePlan.asString('B', 12);

            {
                Date siteDate = sitePlan.asDate(1, 13);
                result.date = siteDate.getTime();
            }

            result.ProjectNumber = sitePlan.asString('B', 9);

            // Class labels come from the first active tab found in North, South, East, West order,
            // and the class count read from it is used for every direction.
            DSS_DirTab dirTab = result.getAnyDirTab();
            

            // Counts Begin row #4
            WorkSheet ws = spreadSheet.getSheet(dirTab.index);

            // Walks row 2 from column 1, passing each label to addClassLabel and stopping at the
            // first label of two characters or fewer, such as a blank cell; numberOfClasses ends
            // as the highest class number seen.
            for (int col = 1; col < 2000; col++) {
                String label = ws.asString(col, 2).trim();
                result.addClassLabel(label);
                if (label.length() > 2) {
                    continue;
                } else {
                    break;
                }
            }



            // Lane counts divide by numberOfClasses, so this step must follow the label scan.
            for (DSS_DirTab tab : result.allDirs()) {
                tab.lanes = countLanes(spreadSheet.getSheet(tab.index), result.numberOfClasses);
                
               

            }


        }


        return true;
    }

    /**
     * Counts label columns from column 1 up to the first short label and divides by the classes
     * per lane; for example, labels in columns 1 to 12 with 6 classes stop at column 13, giving
     * (13-1)/6 = 2 lanes. Returns 0 if no short label appears before column 2000.
     */
    private int countLanes(WorkSheet ws, int numberOfClasses) {

        for (int col = 1; col < 2000; col++) {
            String label = ws.asString(col, 2).trim();
            if (label.length() > 2) {
                continue;
            } else {
                return (col -1) / numberOfClasses;
            }
        }
        return 0;
    }

    
    
    /**
     * Decodes the header afresh from the workbook, so only the station ID reaches the metadata
     * list.
     */
    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
        TMCExcelDeltaMidblockReportDecoder.DeltaSS_SitePlanHeader header = (DeltaSS_SitePlanHeader) decodeHeader(spreadSheet);
 
        MetaDataFieldList result;
        result = header.toMetaData();
        return result;
    }
    

    


    
    
    @Override
    public String[] getTabularMetaDataHeader() {
        TMCExcelDeltaMidblockReportDecoder.DeltaSS_SitePlanHeader header  =  new TMCExcelDeltaMidblockReportDecoder.DeltaSS_SitePlanHeader();
        return header.getTabularMetaDataHeader();
     
    }
    
    
 

    /**
     * Any exception while parsing the bytes or reading cells is reported as false rather than
     * thrown.
     */
    public boolean canInterpret(byte[] data) {
        try {
            Spreadsheet ss = Spreadsheet.create(data);
            
            TMCExcelDeltaMidblockReportDecoder.DeltaSS_SitePlanHeader header = (DeltaSS_SitePlanHeader) decodeHeader(ss);
           return header.hasData();
            
        } catch (Exception ex) {
            return false;
        }
    }
    
    
    
     /**
      * Decodes into the result's own header so that the direction tabs filled with counts are the
      * same objects that getTimes and getLaneData later search.
      */
     @Override
    public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception {
      
           DeltaSS_Data result = new DeltaSS_Data();
        decodeHeader(spreadSheet, result.header);

        for (DSS_DirTab tab : result.header.allDirs()) {
            WorkSheet ws = spreadSheet.getSheet(tab.index);

            loadDirSheet(ws, result.header , tab);
        }       
        return result;
    }
  
    
    private void loadDirSheet(WorkSheet ws, DeltaSS_SitePlanHeader header , DSS_DirTab tab) {

     
        // 0 based

        for (int row = 3; ; row++) {
            
            // Reads rows until column A is blank; the time cell is taken as HHMM text, so "0715"
            // becomes 07:15 on the site date.
            String timeStr = ws.asString('A', row).trim();
            if  (timeStr.length() <=0) {
                break;
            }
            
            // Each row starts from the Site Plan date, and only the hour and minute are then
            // replaced from the text.
            GregorianCalendar dateTime = RawFmtUtils.newGregorianCalendar(header.date);
            dateTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
            dateTime.set(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));


            // A repeated time in this tab reuses the existing lane array, so non-blank cells in
            // the later row overwrite earlier counts.
            DSS_LaneData[] classData = tab.laneByTime.get(dateTime.getTimeInMillis());
            if  (classData==null) {
                    
                    classData= new DSS_LaneData[tab.lanes];
                    
                    for (int i=0; i< tab.lanes; i++) {
                        // Lane IDs are 1-based, and each lane starts with a zeroed counter per
                        // class.
                        classData[i] = new DSS_LaneData(i+1, header.numberOfClasses);
                    }
                    
                    tab.laneByTime.put(dateTime.getTimeInMillis(), classData );
                    
            }
            
            
            
            for (int laneID = 0; laneID < tab.lanes; laneID++) {
                for (int vc=0; vc < header.numberOfClasses; vc++) {
                    // After the time column come all classes of lane 1, then all classes of lane
                    // 2; for example, with 6 classes, lane index 1 and class index 2 sit in column
                    // 1+6+2 = 9.
                    int col = 1 +(laneID *header.numberOfClasses) + vc;
            
                    Integer count = ws.asInteger(col, row);
                    // A blank cell keeps the existing count, which is 0 in a newly created lane
                    // array.
                    if (count != null) {
                          classData[laneID].classData[vc] = count;
                    }
                }
            }
            

            
            
        }


    
    }

        /**
         * index stays -1 until addTab finds the matching tab; lanes is set by countLanes and sizes
         * every lane array created for this tab.
         */
        public static class DSS_DirTab {

        public int index = -1;
        public final ChannelDirEnum dir;
        public int lanes;

        DSS_DirTab(ChannelDirEnum direction) {
            dir = direction;
        }

        public boolean isActive() {
            return index > -1;

        }

        final Map<Long, DSS_LaneData[]> laneByTime = new HashMap<>();
        
        /**
         * Sets the channel only on lane arrays already loaded; arrays created later keep channel
         * 0, so call this after the sheet is read.
         */
        public void setChannel(int laneIndex, int channelID) {

            for (DSS_LaneData[] laneArray : laneByTime.values()) {
                laneArray[laneIndex].channelID = channelID;
            }


        }
    }

    
        
    /**
     * classData[i] holds the count for vehicle class i+1, for one lane in one time interval.
     */
    public static class DSS_LaneData {
        
        public int channelID;
        
        public final int laneID; // 1 based

        public final int[] classData;

        
        private DSS_LaneData(int laneNumber, int numClasses) {
            laneID = laneNumber;
            classData = new int[numClasses];
        }
   
    }

     
    /**
     * Tab indexes start at -1 and are set by addTab; numberOfClasses only grows, as addClassLabel
     * meets higher class numbers.
     */
    public static class DeltaSS_SitePlanHeader implements SpreadsheetHeader {

        public String ProjectNumber = null;
        private long date;
        private String stationID;

        public final DSS_DirTab NorthTab = new DSS_DirTab(ChannelDirEnum.n);
        public final DSS_DirTab EastTab = new DSS_DirTab(ChannelDirEnum.e);
        public final DSS_DirTab SouthTab = new DSS_DirTab(ChannelDirEnum.s);
        public final DSS_DirTab WestTab = new DSS_DirTab(ChannelDirEnum.w);
               
        private int SitePlanTab = -1;
        
        public int numberOfClasses;
        
        
        
        @Override
        public String getStationID() {
           return stationID;
        }

      
        /**
         * Labels shorter than three characters are ignored. The class number is the text after the
         * first space if there is one, else the text from index 1 when the second character is
         * '1', else the text from index 2; so "Class 5" gives 5, "C12" gives 12 and "FH3" gives 3.
         * A non-numeric remainder throws NumberFormatException.
         */
        public void addClassLabel(String value) {

            if (value==null){
                return;
            }
            
            value = value.trim();
            
            if (value.length() < 3) {
                return;
            }
            
            int vc =0;
            
            int pos = value.indexOf(' ');
            if ( pos > -1) {
                vc = Integer.parseInt(value.substring(pos + 1).trim());
            } else if (value.charAt(1)=='1') {
                vc = Integer.parseInt(value.substring(1));
            } else {
            vc = Integer.parseInt(value.substring(2));
            }
            if  (vc > numberOfClasses) {
                numberOfClasses=vc;
            }

            
        }

        

        /**
         * Returns active tabs in North, East, South, West order, which differs from the order
         * getAnyDirTab checks.
         */
        public List<DSS_DirTab> allDirs() {
            ArrayList<DSS_DirTab> result = new ArrayList<>();

            if (NorthTab.isActive()) {
                result.add(NorthTab);

            }
            if (EastTab.isActive()) {
                result.add(EastTab);

            }
            if (SouthTab.isActive()) {
                result.add(SouthTab);

            }
            if (WestTab.isActive()) {
                result.add(WestTab);

            }

            return result;
        }
        

        public boolean hasData() {
            return hasSitePlan()
                    && (getAnyDirTab() != null);
        }


        public String[] getTabularMetaDataHeader() {
               return new String[]{
            };
        }
        

        public MetaDataFieldList toMetaData() {
              MetaDataFieldList result;

                          result = new MetaDataFieldList(stationID, -1, 0);

            return result;
        }

        public boolean hasSitePlan() {
            return SitePlanTab > -1;

        }
        
       

        @Override
        public boolean isMetricOrUSC() {
            return true;
        }

        @Override
        public long getDate() {
            return date;
        }

        /**
         * Tab names match ignoring case; a later tab with the same name overwrites the earlier
         * index, and other names are ignored.
         */
        private void addTab(String tabName, int index) {
            if (tabName.equalsIgnoreCase("Site Plan")) {
                SitePlanTab = index;
             
            } else        if (tabName.equalsIgnoreCase("NB")) {
                NorthTab.index = index;
             
            } else        if (tabName.equalsIgnoreCase("SB")) {
                SouthTab.index = index;
            }  else if  (tabName.equalsIgnoreCase("EB")) {
                EastTab.index = index;
            } else  if  (tabName.equalsIgnoreCase("WB")) {
                   WestTab.index = index;
            } 
            
            
        }

        /**
         * Checks North, South, East, West in turn and returns null when none of these tabs was
         * found.
         */
        public DSS_DirTab getAnyDirTab() {

            if (NorthTab.isActive()) {
                return NorthTab;

            }
            if (SouthTab.isActive()) {
                return SouthTab;

            }
            if (EastTab.isActive()) {
                return EastTab;

            }
            if (WestTab.isActive()) {
                return WestTab;

            }
            return null;
        }

    
    }
    
 
}
