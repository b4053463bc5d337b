/*
 * Reads midblock count workbooks. A sheet counts as data when the label "B DOUBLES or LARGER"
 * appears in column 4 of row 2 or row 3, and the row holding it sets where the data rows begin.
 * load walks each such sheet row by row, stopping at the first row without a time or after 120
 * rows, and copies the per-leg, per-class counts into time records held by the sheet. canConvert
 * accepts a workbook when at least one sheet matched.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.RawFmtUtils;

public class HRTrafficMidblockReportDecoder extends ExcelTrafficFileDecoder {
    
    /**
     * Any exception while decoding, for example a missing cell or a cast failure, makes the answer
     * false.
     */
    public static boolean canConvert(Spreadsheet spreadSheet){
        HRTrafficMidblockReportDecoder decoder = new HRTrafficMidblockReportDecoder();
        try{
            HRTrafficHeader header = (HRTrafficHeader) decoder.decodeHeader(spreadSheet);
            return header.numberOfSheets()>0;
        }catch(Exception ex){
            return false;
        }                
    }
    
    
   @Override
    public ExcelTrafficFileDecoder.SpreadsheetHeader decodeHeader(Spreadsheet ss) throws Exception{
        final String LOOK_FOR = "B DOUBLES or LARGER";
        String label = null;
        // With no raw file the station ID stays null.
        HRTrafficHeader header = new HRTrafficHeader( (ss.rawFile != null) ? (ss.rawFile.getName()) : null );
        for(int s=0;s<ss.getNumberOfSheets();s++){
            WorkSheet ws = ss.getSheet(s);
            label = ws.asString(4, 2);
            // The label in row 2 means data starts at row 3; the label in row 3 means data starts
            // at row 4, one row below the label in both cases.
            if (label.equalsIgnoreCase(LOOK_FOR) ){
                HRTrafficSheetData d = new HRTrafficSheetData(ws,3);
                header.add(d);                
            }else{
                label = ws.asString(4, 3);
                if (label.equalsIgnoreCase(LOOK_FOR) ){
                    HRTrafficSheetData d = new HRTrafficSheetData(ws,4);
                    header.add(d);
                }
            }
        }//for each sheet
        return header;
   }

   
   
    @Override
    public String[] getTabularMetaDataHeader() {
        return new String[]{"Site Code","Start Date","Study Name","Start Time","Type","Classification"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
        HRTrafficHeader header = (HRTrafficHeader) decodeHeader(spreadSheet);
        MetaDataFieldList result = new MetaDataFieldList(header.getStationID(),1,5);
        result.setDateField(header.getDate());
        return result;        
    }

    
    @Override
    public ExcelTrafficFileDecoder.SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception {
        return load(spreadSheet);
    }
    
   public  HRTrafficNormalTallyData load(Spreadsheet spreadSheet) throws Exception {
        HRTrafficHeader header = (HRTrafficHeader) decodeHeader(spreadSheet);
        HRTrafficNormalTallyData result = new HRTrafficNormalTallyData(header);
        for (HRTrafficSheetData sheet : header){//for each sheet with data
            // 120 is a hard cap; 15-minute rows over a full day need 96. The loop stops at the
            // first row whose time cell gives no number.
            for (int r=0; r<120; r++){//Each sheet May contain pre-filled empty space
               RawFmtUtils.HM time = sheet.getTimeStr(r); 
               if (time==null){
                   break;
               }
               // The record is added to the sheet first and then filled in place, so its counts
               // stay zero if a count cell throws.
               HRTrafficSheetDataTimeRecord rec = sheet.addTime(time);
               for(int legID=0;legID<sheet.numberOfLegs();legID++){
                    for(int vc=0;vc<sheet.numberOfClasses();vc++){
                        // The same row is read for every leg, each leg from its own class columns.
                        rec.setClassCount(legID, vc, sheet.getClassCount(legID, r, vc));
                    }
               }//for each leg
            }//For each time period            
        }//for each sheet with data
        return result;
    }
    
}//decoder
