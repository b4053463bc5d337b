/*
 * Reads a workbook, scans its tab names to find a "Site Plan" sheet, and reads the station ID,
 * date and project number from fixed cells of that sheet into a DeltaSS_SitePlanHeader. The header
 * then feeds two things: the metadata list, which carries the station ID only, and canInterpret,
 * which builds a workbook from raw bytes and reports whether the header's hasData test passes.
 * load opens a file as a workbook and hands it to doProduceNormal. ClassSystem pairs each vehicle
 * class with a numeric ID and a sheet name.
 */
package com.wellalin.traffic.codecs.deltasoftwaresolutions;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;
import java.util.Date;
import java.util.List;

// Decoder for Delta intersection (TMC) spreadsheet reports; tally data is not produced yet.
public class TMCExcelDeltaIntersectionReportDecoder extends ExcelTrafficFileDecoder {

    /**
     * Opens the file as a workbook and casts whatever doProduceNormal returns to DeltaSS_TMC_Data.
     */
    public DeltaSS_TMC_Data load(File rawFile) throws Exception {


        Spreadsheet ss = Spreadsheet.create(rawFile, true);

        return (DeltaSS_TMC_Data) doProduceNormal(ss);
    }
    
    /**
     * The header is returned even when decoding stops early, so callers should check hasData
     * before relying on stationID or date.
     */
    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
        DeltaSS_SitePlanHeader result = new DeltaSS_SitePlanHeader();

        decodeHeader(spreadSheet, result);


        return result;
    }
    
    
    /**
     * Tab names are registered first because SitePlanTab is only known after the scan; returns
     * false with station ID and date left unset when hasData fails, otherwise fills them and
     * returns true.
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
          
            // Column B row 12 holds the station ID and column B row 9 the project number.
            result.stationID = sitePlan.asString('B', 12);
            {
                Date siteDate = sitePlan.asDate(1, 13);
                // Stored as milliseconds since the epoch, as given by Date.getTime.
                result.date = siteDate.getTime();
            }

            result.ProjectNumber = sitePlan.asString('B', 9);
            
        }


        return true;
    }
    
    
    
    /**
     * Decodes the header afresh from the workbook and converts it, so only the station ID reaches
     * the metadata list.
     */
    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
        TMCExcelDeltaIntersectionReportDecoder.DeltaSS_SitePlanHeader header = (DeltaSS_SitePlanHeader) decodeHeader(spreadSheet);
 
        MetaDataFieldList result;
        result = header.toMetaData();
        return result;
    }
    

    /**
     * A fresh header is enough because the column names do not depend on file content.
     */
    @Override
    public String[] getTabularMetaDataHeader() {
        TMCExcelDeltaIntersectionReportDecoder.DeltaSS_SitePlanHeader header  =  new TMCExcelDeltaIntersectionReportDecoder.DeltaSS_SitePlanHeader();
        return header.getTabularMetaDataHeader();
     
    }
    
    
    
    
    

    /**
     * Any exception while parsing the bytes or reading cells is reported as false rather than
     * thrown.
     */
    public boolean canInterpret(byte[] data) {
        try {
            Spreadsheet ss = Spreadsheet.create(data);
            
            TMCExcelDeltaIntersectionReportDecoder.DeltaSS_SitePlanHeader header = (DeltaSS_SitePlanHeader) decodeHeader(ss);
           return header.hasData();
            
        } catch (Exception ex) {
            return false;
        }
    }
    
    
    
     @Override
    public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception {
        return null;
    }
    
      
      
  public static class DeltaSS_TMC_Data implements SpreadsheetNormalTallyData  {
        public DeltaSS_SitePlanHeader header = new TMCExcelDeltaIntersectionReportDecoder.DeltaSS_SitePlanHeader();
     
        @Override
        public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
        }
        
  }

    
  
    
    /**
     * Classes are numbered 1 to 6; sheetName defaults to the constant's name, and only the two
     * truck classes override it with a spaced name.
     */
    public static enum ClassSystem {
      

        Motorcycles(1) {},
       
       
        Lights(2),
       
        SingleUnitTrucks(3) {
            @Override
            public String sheetName() {
                return "Single Unit Trucks";
            }
        },
        ArticulatedTrucks(4) {
            @Override
            public String sheetName() {
                return "Articulated Trucks";
            }
        },
        Buses(5),
        Bicycles(6);

        private int classID;
        private ClassSystem(int id) {
        classID = id;
        }

        public int getID() {
            return classID;
        }
    

        public String sheetName() {
            return name();
        }

        
    }
    

    /**
     * SitePlanTab stays -1 until addTab sees a tab named "Site Plan", ignoring case, and
     * hasSitePlan tests that sentinel.
     */
    public static class DeltaSS_SitePlanHeader  implements SpreadsheetHeader {

        public String ProjectNumber = null;
        private long date;
        private String stationID;

        private int SitePlanTab = -1;
        
        
        
        @Override
        public String getStationID() {
           return stationID;
        }

      

        public boolean hasData() {
            return hasSitePlan()
                    && (getAnyClassTab() != null);
        }


        public String[] getTabularMetaDataHeader() {
               return new String[]{
            };
        }
        

        /**
         * Builds the metadata entry from the station ID with the fixed arguments -1 and 0.
         */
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

        private void addTab(String tabName, int index) {
            if (tabName.equalsIgnoreCase("Site Plan")) {
                SitePlanTab = index;
            }
        }

        private Object getAnyClassTab() {
          return   null;
        }

        public int numberOfClasses() {
          return 0;
        }
    }
    
}
