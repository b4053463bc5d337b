/*
 * Decodes a text file of fixed-width vehicle lines into vehicle records. Station id and direction
 * come from the file name through M500ExcelDecoder's header class, and hour, day, month and year
 * from the first two of 24 header lines. doProduce parses each later line with fromISF, then adds
 * the lane, the header's year and a category from an Ixdalin4BinClassifier applied to the length,
 * and forwards the records bound by channel only. The first line that fails to parse ends the
 * reading, so nothing after it is decoded. getTabularMetaData reads the same two header lines to
 * build a station id, date and direction row.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.ixdalin.wimnet.Ixdalin4BinClassifier;

public class M500ISFDecoder extends TrafficFileDecoder {

    public M500ISFDecoder() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().dataTypes.hasSpeed=true;
        super.getInfo().dataTypes.setIVR(true, true);
        super.getInfo().dataTypes.hasTallies=false;
        
        super.getInfo().key="grm500i";
        super.getInfo().description="M500 ISF Decoder";
        super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
        super.getInfo().device="M500";
        super.getInfo().setFormatAsBinary();
        super.getInfo().canExtractTabularMetaData=true;
        super.getInfo().setChannel(1,1);
    }
    
    @Override
    public void doProduce(String fileName) throws Exception {
        ArrayList<M500ExcelVehicleRecord> recs=new ArrayList<>();
        
        File rawFile=new File(fileName);
        
        M500ExcelDecoder.M500FileDecoderHeader header=new M500ExcelDecoder.M500FileDecoderHeader(rawFile.getName());
        
        LineNumberReader reader=new LineNumberReader(new FileReader(rawFile));
        
        try {
            ArrayList<String> headerLines=new ArrayList<>();
            
            for(int i=0;i<24;i++) { // these are the header lines above the vehicle records
                headerLines.add(reader.readLine());
            }
            
            header.y_m_d_h.hour=Integer.parseInt(headerLines.get(0).substring(10, 12));
            header.y_m_d_h.day=Integer.parseInt(headerLines.get(0).substring(12, 14));
            header.y_m_d_h.month=Integer.parseInt(headerLines.get(0).substring(14))-1;
            header.y_m_d_h.year=Integer.parseInt(headerLines.get(1).substring(12));
            header.y_m_d_h.reCompute();
            
            Ixdalin4BinClassifier classifier=new Ixdalin4BinClassifier();
            
            // Every record gets the lane of the location found for the file name's compass
            // direction.
            int laneID=this.getLocation(header.c.code(), -1, null).getLaneAsInt();

            while(reader.ready()) {
                String line=reader.readLine();
                M500ExcelVehicleRecord rec=new M500ExcelVehicleRecord();
                try {
                    fromISF(line, rec);
                    
                    rec._laneID=laneID;
                    // Vehicle lines hold no year, so the header's year is copied in before
                    // reCompute.
                    rec.Date_Time.year=header.y_m_d_h.year;
                    rec.Date_Time.reCompute();
                    // The category is derived from the length alone.
                    rec.Category=classifier.getVehicleClass(rec.Length_M);
                    recs.add(rec);
                } catch(Exception ex) {
                    // A blank or short line throws here too, ending the loop.
                    break;                     
                }
            }                                
        } finally {
            reader.close();
        }
        
        super.goForwardVehicleRecordBuilder(recs, LocationBindingMethod.ChannelOnly);        
    }
    
    /**
     * For example "3C2A451230089503" gives 60 km/h, 4.2 m, 450 ms, 08:30:12, day 15 and month 3
     * stored as 2; the year is left for the caller.
     */
    public void fromISF(String value, M500ExcelVehicleRecord result) {
        // fixed-width record: speed (hex), length in decimetres (hex), hundredths,
        // second, minute, hour, then day and month with a flag bit in the high digit

        result.Speed_Kph=Integer.parseInt(value.substring(0, 2), 16);
        result.Length_M=(double)Integer.parseInt(value.substring(2, 4), 16)/10d;
        result.Date_Time.millisecond=Integer.parseInt(value.substring(4, 6))*10;
        result.Date_Time.second=Integer.parseInt(value.substring(6, 8));
        result.Date_Time.minute=Integer.parseInt(value.substring(8, 10));
        result.Date_Time.hour=Integer.parseInt(value.substring(10, 12));
        result.Date_Time.day=this.deCompressHighChar(value.charAt(12), value.charAt(13));
        result.Date_Time.month=this.deCompressHighChar(value.charAt(14), value.charAt(15))-1;
    }
    
    /**
     * The high character is read as hex and 8 is subtracted when it is above 7 before it forms the
     * tens digit, so ('9','5') and ('1','5') both give 15; the low character must be a decimal
     * digit.
     */
    private int deCompressHighChar(char highCharWithExtraBit, char low) {
        int lowPart=Integer.parseInt(Character.toString(low));
        
        int high=Integer.parseInt(Character.toString(highCharWithExtraBit), 16);
        
        if(high>7) {
            high-=8;
        }
        
        return (high*10)+lowPart;
    }                
    
    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
        M500ExcelDecoder.M500FileDecoderHeader header=new M500ExcelDecoder.M500FileDecoderHeader(session.getCurrentFile().getName());
        LineNumberReader reader=new LineNumberReader(new FileReader(session.getCurrentFile()));
        try {
            // The header date is read from the first two header lines, as doProduce reads it.
            String line=reader.readLine();
            header.y_m_d_h.hour=Integer.parseInt(line.substring(10, 12));
            header.y_m_d_h.day=Integer.parseInt(line.substring(12, 14));
            header.y_m_d_h.month=Integer.parseInt(line.substring(14))-1;
            header.y_m_d_h.year=Integer.parseInt(reader.readLine().substring(12));
            header.y_m_d_h.reCompute();
        } finally {
            reader.close();
        }
        // Same row layout as the spreadsheet decoder: station id, date, then the direction in
        // column 2.
        MetaDataFieldList result=new MetaDataFieldList(header.getStationID(), 1, 2);
        result.setDateField(header.getDate());
        result.setField(2, header.c.toString());
        return result;
    }
    
    @Override
    public String[] getTabularMetaDataHeader(String language) {
        return new String[] {"Station ID", "Date", "Dir"};
    }            
}
