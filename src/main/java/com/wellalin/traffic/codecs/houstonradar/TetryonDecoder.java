package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;

public class TetryonDecoder extends TrafficFileDecoder {

    
    /**
     * Registers the decoder: text format, no weight data, and setChannel called with 1 and 16.
     */
    public TetryonDecoder(){
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "hr_tetryonrdcsv";
        super.getInfo().description = "Tetryon Raw Data CSV";
        super.getInfo().setVendor(EquipmentVendor.HoustonRadar);
        super.getInfo().device = "Tetryon";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 16);
    }
    
    @Override
    public void doProduce(String rawFile) throws Exception {
        // Each record goes on as a vehicle on the channel its lane and direction make.
        for (TetryonCSVFile.TetryonCSVRecord rec : load( new File(rawFile)).body){
            Vehicle veh = new Vehicle();
            veh.setId(rec.ID);
            // The timestamp comes from the record's date and time strings, parsed on this call.
            veh.setTime(rec.getTime().getTimeInMillis());
            veh.setSpeed(rec.SpeedKph);
            // Centimetres to metres, e.g. 450 becomes 4.5.
            veh.setLength(rec.LengthCm / 100.0);
            veh.setChannel(rec.LaneDirection.getChannelID());
            goForward(veh);
        }
    }
    
    
    /**
     * The source file is recorded before parsing, so the result carries it even if no lines are
     * read.
     */
    public TetryonCSVFile load(File textFile) throws Exception{
        TetryonLineReceiver receiver = new TetryonLineReceiver();
        receiver.result.source = textFile;
        CopyUtils.parseStrings(textFile, receiver);
        return receiver.result;
    }
    
   static class TetryonLineReceiver implements CopyUtils.OnReadLine{
       final TetryonCSVFile result = new TetryonCSVFile();
            @Override
            public boolean receive(int lineNumber, String line) {
                // Line numbers are taken as one-based here.
                if (lineNumber==1){
                    line1 = line;
                }else
                if (lineNumber==2){
                    line2 = line;
                    decodeHeader(line1,line2,result.header);
                }                
                else{
                    TetryonCSVFile.TetryonCSVRecord bodyRec = new TetryonCSVFile.TetryonCSVRecord();
                        // Lines of zero or one character, such as a trailing blank line, are
                        // dropped; the record object made for them is discarded.
                        if (line.length()>1){
                        decodeBody(line,bodyRec);// lines 1 and 2 are the header
                        result.body.add(bodyRec);
                    }
                }
                return true;
            }

         private String line1;
         private String line2;
          
        /**
         * The first line is split on commas: field 0 is the description, with its first and last
         * characters removed when it starts with a quote; fields 1 and 2 are the from and to
         * dates, split on '/'.
         */
        private void decodeHeader(String firstLine, String secondLine, TetryonCSVFile.TetryonCSVHeader result){
             String[] fields = RawFmtUtils.split(firstLine, ',');
             
             if (fields[0].length() > 1 && fields[0].charAt(0) == '"')
                result.Description = fields[0].substring(1, fields[0].length()-1);
             else
                result.Description = fields[0]; 
              
             result.fromDate = RawFmtUtils.split(fields[1], '/');
             result.toDate = RawFmtUtils.split(fields[2], '/');             
        }
         
        private void decodeBody(String line,TetryonCSVFile.TetryonCSVRecord result){
             String[] fields = RawFmtUtils.split(line, ',');
             // Field 0 is a timestamp whose first character is skipped: characters 1 to 10 are the
             // month/day/year date and characters 12 to 19 the hour:minute:second time, a layout
             // like "MM/DD/YYYY HH:MM:SS". Shorter fields throw.
             result.Date_MDY = RawFmtUtils.split(fields[0].substring(1,11), '/');
             result.Time_HMS = RawFmtUtils.split(fields[0].substring(12,20), ':');
             result.ID = Long.parseLong(fields[1]);
             result.LocationNo = Integer.parseInt(fields[2]);
             result.IntervalNo = Integer.parseInt(fields[3]);
             result.SpeedKph = Integer.parseInt(fields[4]);
             result.LengthCm = Integer.parseInt(fields[5]);
             result.LaneDirection.Lane = Integer.parseInt(fields[6]);
             // A direction code outside 0 to 2 throws ArrayIndexOutOfBoundsException.
             result.LaneDirection.Direction = TetryonCSVFile.DirectionEnum.values()[Integer.parseInt(fields[7])]; // 0-undefined, 1-left, 2-right
             result.Start = Long.parseLong(fields[8]);
             result.DirectionStr = fields[9];
        }
        
    }
   
}
