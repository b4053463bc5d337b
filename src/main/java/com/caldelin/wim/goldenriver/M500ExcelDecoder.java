/*
 * Decodes a spreadsheet report of single vehicles seen in one direction into vehicle records.
 * M500FileDecoderHeader takes station id and direction from the underscore-separated file name,
 * and M500ISFDecoder reuses it; decodeHeader adds the date from the first vehicle row.
 * doProduceVehicles resolves the lane for that direction, then reads rows from row 4 until a blank
 * or "Stop" cell, filling one M500ExcelVehicleRecord per row through M500ExcelDecoderVehicleData,
 * which stamps each with the lane and later converts them to vehicles.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.List;

public class M500ExcelDecoder extends ExcelTrafficFileDecoder {

        /**
         * Declares speed and IVR data without tallies, spreadsheet format, one channel.
         */
        public M500ExcelDecoder() {
                super.getInfo().dataTypes.setClassVolumeStandardProperties();
                super.getInfo().dataTypes.hasSpeed=true;
                super.getInfo().dataTypes.hasTallies=false;
                super.getInfo().dataTypes.setIVR(true, true);
                super.getInfo().key="grm500x";
                super.getInfo().description="M500 Excel Report";
                super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
                super.getInfo().device="M500";
                super.getInfo().setFormatAsSpreadsheet();
                super.getInfo().canExtractTabularMetaData=true;
                super.getInfo().setChannel(1,1);
        }
        
        @Override
        public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception{
                M500FileDecoderHeader header=new M500FileDecoderHeader(spreadSheet.rawFile.getName());
                // The header date is the day and hour of the first vehicle record (row 4); a sheet
                // without one leaves it unset.
                WorkSheet ws=spreadSheet.getSheet(0);
                // Column 1 is read as d/m/y and only the hour before the first colon in column 2
                // is kept, e.g. "14:32:05" gives hour 14; a date without exactly three parts
                // leaves the whole date unset.
                String[] date=StringTool.split(ws.asString(1, 4), '/');
                if(date.length==3) {
                        header.y_m_d_h.year=Integer.parseInt(date[2]);
                        header.y_m_d_h.month=Integer.parseInt(date[1])-1;
                        header.y_m_d_h.day=Integer.parseInt(date[0]);
                        header.y_m_d_h.hour=Integer.parseInt(StringTool.split(ws.asString(2, 4), ':')[0]);
                        header.y_m_d_h.reCompute();
                }
                return header;
        }        
                
        @Override
        public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
                // The header is re-read from the sheet for the date; the row holds station id,
                // date, and the compass direction in column 2.
                M500FileDecoderHeader header=(M500FileDecoderHeader)decodeHeader(spreadSheet);
                MetaDataFieldList result=new MetaDataFieldList(header.getStationID(), 1, 2);
                result.setDateField(header.getDate());
                result.setField(2, header.c.toString());
                return result;
        }        

    @Override
    public String[] getTabularMetaDataHeader() {
        return new String[] {"Station ID", "Date", "Dir"};
    }        
        
        
        @Override
        public SpreadsheetNormalVehicleData doProduceVehicles(Spreadsheet spreadSheet) throws Exception {
                // Built from the file name only, for its direction; the sheet date is not read
                // here.
                M500FileDecoderHeader header=new M500FileDecoderHeader(spreadSheet.rawFile.getName());
                
                M500ExcelDecoderVehicleData result=new M500ExcelDecoderVehicleData();
                // Every record gets the lane of position 0 in the site's monitored direction
                // matching the file name's compass code.
                result.laneID=getSite().getMonitoredPositions().getDirection(header.c.code(), true).getPosition(0).getLaneAsInt();

                WorkSheet ws=spreadSheet.getSheet(0);

                int row=4; // vehicle records start at row 4
                boolean keepReading=true;
                // The loop ends only at the break below, when the first cell marks the end of the
                // table.
                while(keepReading) {
                        String col1=ws.asString(0, row);
                        // A missing, empty or "Stop..." first cell ends the table; any other row
                        // must parse fully, or the whole decode throws.
                        if(col1==null || col1.length()==0 || col1.startsWith("Stop")) {
                                break;
                        } else {
                                M500ExcelVehicleRecord rec=result.add();
                                rec.No_Stat=Integer.parseInt(col1);
                                String[] date=StringTool.split(ws.asString(1, row), '/');
                                String[] time=StringTool.split(ws.asString(2, row), ':');

                                rec.Date_Time.year=Integer.parseInt(date[2]);
                                rec.Date_Time.month=Integer.parseInt(date[1])-1;
                                rec.Date_Time.day=Integer.parseInt(date[0]);
                                rec.Date_Time.hour=Integer.parseInt(time[0]);
                                rec.Date_Time.minute=Integer.parseInt(time[1]);
                                rec.Date_Time.second=Integer.parseInt(time[2]);
                                // Column 3 holds hundredths of a second, so 37 becomes 370 ms.
                                rec.Date_Time.millisecond=Integer.parseInt(ws.asString(3, row))*10;
                                rec.Date_Time.reCompute();

                                rec.Speed_Kph=Integer.parseInt(ws.asString(4, row));
                                rec.Length_M=Double.parseDouble(ws.asString(5, row));
                                rec.Direction=ws.asString(6, row).charAt(0);
                                rec.Category=Integer.parseInt(ws.asString(7, row));
                                rec.Class=Integer.parseInt(ws.asString(8, row));
                                rec.Total=Integer.parseInt(ws.asString(9, row));
                        }
                        row++;
                }
                return result;
        }
        
        /**
         * Record list for one sheet; add() stamps each new record with laneID, so laneID must be
         * set before the first add, as doProduceVehicles does.
         */
        public class M500ExcelDecoderVehicleData implements SpreadsheetNormalVehicleData {
                private int laneID;
                
                private final ArrayList<M500ExcelVehicleRecord> recs=new ArrayList<>();
                
                public M500ExcelVehicleRecord add() {
                        M500ExcelVehicleRecord result=new M500ExcelVehicleRecord();
                        result._laneID=this.laneID;
                        recs.add(result);
                        return result;
                }
                
                @Override
                public void toVehicleRecords(List<Vehicle> list) throws Exception {
                        for(M500ExcelVehicleRecord rec: recs) {
                                Vehicle v=rec.toVehicle();
                                list.add(v);
                        }
                }
        }                        
        
        /**
         * The file name split on underscores gives the station id in field 0 and the direction
         * from the second character of field 2, e.g. "ST7_a_DN_b" gives "ST7" and "N"; a name with
         * fewer than three fields throws.
         */
        public static class M500FileDecoderHeader implements SpreadsheetHeader {
                public String[] fields;
                public final Compass c;
                public final TimeUtils.DateTimeElements y_m_d_h=new TimeUtils.DateTimeElements();
                
                public M500FileDecoderHeader(String fileName) {
                        fields=StringTool.split(fileName, '_');
                        c=Compass.fromString(fields[2].substring(1, 2));
                }
        
                @Override
                public String getStationID() {
                        return this.fields[0];
                }

                @Override
                public boolean isMetricOrUSC() {
                        return true;
                }
                
                /**
                 * Meaningful only after a decoder has filled y_m_d_h and called reCompute.
                 */
                @Override
                public long getDate() {
                        return this.y_m_d_h.getTimeInMillis();
                }
        }
}
