/*
 * Turns a Placemeter CSV export into hourly volume tallies. load reads the header line to learn
 * which columns hold times and which hold location counts, then parses each later line by position
 * against that header. doProduce groups the resulting records by hour into HourlyTallyRecord
 * objects and passes them on with channel-only location binding. One date format instance is
 * shared by every row parse of a decoder.
 */
package com.wellalin.traffic.codecs.placemeter;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PlacemeterCSVDecoder extends TrafficFileDecoder{
    public PlacemeterCSVDecoder(){
        super();
        // Volume only: the data carries neither weights nor vehicle classes.
        getInfo().dataTypes.setClassVolumeStandardProperties();
        getInfo().dataTypes.hasWeight = false;
        getInfo().dataTypes.hasClass = false;
        getInfo().key = "placemeter_csv1";
        getInfo().description = "CSV File";
        getInfo().setVendor(EquipmentVendor.Placemeter);
        getInfo().device = "Placemeter Portal";
        getInfo().setFormatAsText(true);
        getInfo().setChannel(1,8);
        getInfo().canExtractTabularMetaData = false;
    }

    @Override
    public void doProduce(String rawFile) throws Exception{
        // Rows are added into hours, one channel per location column in header order; a period
        // under an hour also fills its subperiod.
        List<HourlyTallyRecord> tallies =new ArrayList<HourlyTallyRecord>();
        HourlyTallyRecord hour =null;
        for(PlacemeterCSVRecord rec:load(new File(rawFile),true).body){
            long hourStart =TimeUtils.resetHour(TimeUtils.newCalendar(rec.Time_period_start));
            // Only the previous record's hour is compared, so records must arrive in time order;
            // an hour that reappears after a gap gets a second tally.
            if(hour ==null ||hour.getTime() !=hourStart){
                // The tally is sized from the first record of its hour: one slot per location
                // column and that record's period length.
                hour =new HourlyTallyRecord(hourStart,1,rec.counts.length,rec.periodMinutes());
                tallies.add(hour);
            }
            // Minutes from the hour start divided by the period length; e.g. 15-minute records
            // starting at 10:45 give 45/15 = 3.
            int subPeriod =(int)((rec.Time_period_start-hourStart)/TimeUtils.MSEC_IN_MINUTE)/rec.periodMinutes();
            for(int loc =0;loc<rec.counts.length;loc++){
                HourlyTallyRecord.HourlyChannelTally hct =hour.getHourlyChannelTally(loc+1);
                hct.getHourlySummary().addVehCount(rec.counts[loc].all);
                if(hct.numberOfSubPeriods()>0) hct.getSubperiod(subPeriod).addVehCount(rec.counts[loc].all);
            }
        }
        super.goForward(tallies,LocationBindingMethod.ChannelOnly);
    }

    public PlacemeterCSVFile load(File input, boolean readBody)throws Exception{
        PlacemeterCSVFile result =new PlacemeterCSVFile();
        BufferedReader reader =new BufferedReader(new FileReader(input));
        try{
            // The first line must be the column header; each later line is a data row matched to
            // it by position.
            String line =reader.readLine();
            setHeader(result.header,line);
            for(line =reader.readLine();line !=null;line =reader.readLine()){
                PlacemeterCSVRecord rec =toRecord(result.header,line);
                // A null record marks a row with an "NA" count and is dropped.
                if(rec !=null) result.body.add(rec);
            }
        } finally{
            reader.close();
        }
        return result;
    }

    private void setHeader(PlacemeterCSVFile.PlacemeterCSVFileHeader result, String line){
        String[] fields =StringTool.split(line,',');
        for(String f:fields){
            try{
                // Spaces become underscores before matching, so "Time period start" maps to
                // Time_period_start.
                result.fields.add(PlacemeterCSVFile.PlacemeterCSVField.valueOf(f.replace(' ','_')));
            } catch(Exception ex){
                // Any name matching no field constant is a location column; its raw name becomes a
                // metric, and the metric count later sizes each record's counts array.
                result.fields.add(PlacemeterCSVFile.PlacemeterCSVField.Location);
                parseMeasurementPoint(f,result.measurementPoint);
            }
        }
    }

    private void parseMeasurementPoint(String field, PlacemeterMeasurementPoint result){
        result.addMetric(field);
    }

    private final SimpleDateFormat sdf =TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Header field i handles column i. Location columns fill counts in header order. An "NA" in
     * any location column voids the whole row; other non-numeric counts make parseInt throw and
     * abort the load.
     */
    private PlacemeterCSVRecord toRecord(PlacemeterCSVFile.PlacemeterCSVFileHeader header, String line) throws Exception{
        PlacemeterCSVRecord result =new PlacemeterCSVRecord(header.measurementPoint.metrics());
        String[] fields =StringTool.split(line,',');
        int locsUsed =0;
        for(int i =0;i<fields.length;i++){
            PlacemeterCSVFile.PlacemeterCSVField field =header.fields.get(i);
            if(field !=PlacemeterCSVFile.PlacemeterCSVField.Location)
                field.set(fields[i],result,sdf);
            else{
                if(fields[i].equals("NA"))return null;//invalid record
                result.counts[locsUsed].all =Integer.parseInt(fields[i]);
                locsUsed++;
            }
        }
        return result;
    }

}
