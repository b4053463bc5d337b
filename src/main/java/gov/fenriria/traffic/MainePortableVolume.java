/*
 * Decodes a spreadsheet of hourly traffic volumes into hourly tally records and passes them to the
 * inherited goForward step with channel-only binding. doProduce opens the file, load picks a
 * reader by sheet count, and each reader walks rows from index 5 to the first missing row, merging
 * a date cell and a time cell into one timestamp and taking the count from the third column.
 * getStationId derives the station from fixed positions in the file name.
 */
package gov.fenriria.traffic;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.FileDecoderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class MainePortableVolume extends TrafficFileDecoder {
    
    public MainePortableVolume() {
        // Sets the descriptive metadata the framework reads for this decoder, including the
        // spreadsheet format and the channel setting (1,1).
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "fenriria_volume_xls";
        super.getInfo().description = "FenriRia Protable Vol";
        super.getInfo().setVendor(EquipmentVendor.FenriRia); 
        super.getInfo().device = "FenriRia";
        super.getInfo().setFormatAsSpreadsheet();
        super.getInfo().canExtractTabularMetaData = false;
        super.getInfo().hasCommentCodes = false;
        super.getInfo().setChannel(1,1);
    }
    
    @Override
    public void doProduce(String rawFile) throws Exception {
        File rawTrafficDataFile  = new File(rawFile);            
        Workbook wb = null;        
        InputStream inp = new FileInputStream(rawTrafficDataFile);
        try {
            wb = WorkbookFactory.create(inp);
            ArrayList <HourlyTallyRecord> tallies = load (wb);
            super.goForward(tallies, LocationBindingMethod.ChannelOnly);
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException raised while reading is rethrown as a
            // FileDecoderException naming the file, with 0 as the position; the stream is closed
            // in finally either way.
            throw new FileDecoderException(rawTrafficDataFile,0, iae.getMessage());
        } finally {
            inp.close();
        }
     }      
     
        
    private ArrayList <HourlyTallyRecord> load (Workbook wb) throws ParseException {
        // A workbook with exactly one sheet is read as one direction; any other count goes to the
        // directional reader, which reads sheets 1 and 2 and so needs at least three sheets.
        if (wb.getNumberOfSheets() == 1)
            return loadOneDirection(wb);
        return loadDirectional(wb);
    }
    
    
    
    private ArrayList <HourlyTallyRecord> loadOneDirection (Workbook wb) throws ParseException {
        ArrayList <HourlyTallyRecord> result = new ArrayList <HourlyTallyRecord>();        
        
        
        // Row index 5 is zero-based, so reading starts on the sixth row; the loop ends at the
        // first row that does not exist, so a gap in the sheet ends the data early.
        int rowIdx = 5;
        
        Row r = wb.getSheetAt(0).getRow(rowIdx);
        
        while (r != null) {
        
            GregorianCalendar gcDate = TimeUtils.newCalendar(r.getCell(0).getDateCellValue().getTime());
            GregorianCalendar gcTime = TimeUtils.newCalendar(r.getCell(1).getDateCellValue().getTime());
            
            // Copies the clock fields from the time cell onto the date cell, e.g. a date cell at
            // midnight and a time cell at 14:00 give that day at 14:00:00; milliseconds keep the
            // date cell's value.
            gcDate.set(Calendar.HOUR_OF_DAY, gcTime.get(Calendar.HOUR_OF_DAY)    );
            gcDate.set(Calendar.MINUTE, gcTime.get(Calendar.MINUTE)             );
            gcDate.set(Calendar.SECOND,gcTime.get(Calendar.SECOND)              );
            
            HourlyTallyRecord t = new HourlyTallyRecord(gcDate.getTimeInMillis(), (byte)1, (byte)1);
            // The count is cast to int, dropping any fraction; only channel 1 of the record is
            // filled.
            t.getHourlyChannelTally((byte)1).getHourlySummary().setVehCount((int) r.getCell(2).getNumericCellValue());
            
            result.add(t);
            
            rowIdx++;
            
            r = wb.getSheetAt(0).getRow(rowIdx);
        }
               
        return result;
    }
    
    
    private ArrayList <HourlyTallyRecord> loadDirectional (Workbook wb) {
        ArrayList <HourlyTallyRecord> result = new ArrayList <HourlyTallyRecord>();  
        
        int rowIdx = 5;
        
        Row rNE = wb.getSheetAt(1).getRow(rowIdx);
        Row rSW =  wb.getSheetAt(2).getRow(rowIdx);
        
        // Stops when either sheet runs out, so extra rows in the longer sheet are dropped; the
        // timestamp comes from sheet 1 only.
        while (rNE != null && rSW != null) {
            
            GregorianCalendar gcDate = TimeUtils.newCalendar(rNE.getCell(0).getDateCellValue().getTime());
            GregorianCalendar gcTime = TimeUtils.newCalendar(rNE.getCell(1).getDateCellValue().getTime());
            
            gcDate.set(Calendar.HOUR_OF_DAY, gcTime.get(Calendar.HOUR_OF_DAY)    );
            gcDate.set(Calendar.MINUTE, gcTime.get(Calendar.MINUTE)             );
            gcDate.set(Calendar.SECOND,gcTime.get(Calendar.SECOND)              );
            
            HourlyTallyRecord t = new HourlyTallyRecord(gcDate.getTimeInMillis(), (byte)1,(byte) 2);
            t.getHourlyChannelTally((byte)1).getHourlySummary().setVehCount((int) rNE.getCell(2).getNumericCellValue());
            t.getHourlyChannelTally((byte)2).getHourlySummary().setVehCount((int) rSW.getCell(2).getNumericCellValue());
            
            result.add(t);
            
            rowIdx++;
            
            rNE = wb.getSheetAt(1).getRow(rowIdx);
            rSW = wb.getSheetAt(2).getRow(rowIdx);
        }
               
        return result;
        
    }
    
    @Override
    public String getStationId(File f) {
        String fileName = f.getName();
        StringBuilder sb = new StringBuilder();
        // Joins file name characters 2–3 and 7–11, e.g. xx12abc34567.xls gives 1234567; a name
        // shorter than 12 characters throws StringIndexOutOfBoundsException.
        sb.append(fileName.substring(2, 4));
        sb.append(fileName.substring(7, 12)); 
        return sb.toString();
    }

   
    
}
