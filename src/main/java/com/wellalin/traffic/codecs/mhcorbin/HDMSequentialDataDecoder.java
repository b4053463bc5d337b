/*
 * Reads a comma-separated HDM sequential text file into records and hands them to the inherited
 * forward vehicle builder. The constructor describes the format on the shared info object: text
 * format, temperature but no weight or class. doProduce calls load, which reads the first line as
 * a header and then applies a fixed nine-column order to each later line through the
 * HDMSequentialDataField setters. Any line that throws while being parsed is left out. Each record
 * later turns itself into a vehicle.
 */
package com.wellalin.traffic.codecs.mhcorbin;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HDMSequentialDataDecoder extends TrafficFileDecoder
{
    public HDMSequentialDataDecoder()
    {
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().dataTypes.hasTemperature = true;
        super.getInfo().dataTypes.hasClass = false;
        super.getInfo().dataTypes.bytesPerVBVRecord = 55;  

        super.getInfo().key = "hdm_sequential";  
        super.getInfo().description = "HDM Sequential File";
        super.getInfo().setVendor( EquipmentVendor.MHCorbin);
        super.getInfo().device = "Highway Data Manager";
        super.getInfo().setFormatAsText (true);
        super.getInfo().setChannel(1,1);
        super.getInfo().canExtractTabularMetaData = false;
    }
    
    @Override
    public void doProduce(String rawFile) throws Exception 
    {
        List<HDMSequentialDataRec> recs = load(new File(rawFile));
        // Each record acts as a VehicleRecordBuilder whose toVehicle sets channel 1, so binding by
        // channel alone places every vehicle on that channel.
        goForwardVehicleRecordBuilder(recs,LocationBindingMethod.ChannelOnly);
    }
    
    public List<HDMSequentialDataRec> load (File f) throws IOException
    {
        ArrayList<HDMSequentialDataRec> result = new ArrayList();
        BufferedReader csv = new BufferedReader(new FileReader(f));
        try
        {
            // The first line is consumed as the header, but only its position matters, because
            // parseHeaderFields returns the same column order whatever the header holds.
            List<HDMSequentialDataField> headerFields = parseHeaderFields(csv.readLine());
            
            for (String line = csv.readLine(); line != null; line = csv.readLine())
            {
                // Lines of zero or one character, such as blank lines, are skipped without
                // parsing.
                if (line.length() > 1)
                {
                    try
                    {
                        // A line with fewer than nine fields, a non-numeric value or an unparsable
                        // date throws here, and the catch below drops that line.
                        HDMSequentialDataRec rec = parse(line,headerFields);
                        result.add(rec);
                    }
                    catch (Exception ex)
                    {}
                }
            }
        }
        finally
        {
            // Closing in finally releases the reader even when reading the header throws.
            csv.close();
        }
  
        return result;
    }
    
    /**
     * Returns a fixed order, so column i of every data line goes to element i: date-time, advice
     * code, speed, length, stop time, road temperature, OCC factor, gap, headway.
     */
    private List<HDMSequentialDataField> parseHeaderFields(String headerLine)
    {
        String[] tokens = StringTool.split(headerLine, ',');
        ArrayList<HDMSequentialDataField> result = new ArrayList();
        
        result.add(HDMSequentialDataField.DateTime);
        result.add(HDMSequentialDataField.AdviceCode);
        result.add(HDMSequentialDataField.Speed);
        result.add(HDMSequentialDataField.Length);
        result.add(HDMSequentialDataField.StopTime);
        result.add(HDMSequentialDataField.RoadTemperature);
        result.add(HDMSequentialDataField.OCCFactor);
        result.add(HDMSequentialDataField.Gap);
        result.add(HDMSequentialDataField.Headway);
        
        return result;
    }
    
    /**
     * Splits the line and hands the i-th value to the i-th field's setter. Columns beyond the
     * field list are ignored, and fewer columns cause an ArrayIndexOutOfBoundsException.
     */
    private HDMSequentialDataRec parse(String line, List<HDMSequentialDataField> headerFields) throws Exception
    {
        String[] fieldValues = StringTool.split(line, ',');
        HDMSequentialDataRec result = new HDMSequentialDataRec();
        
        for (int i = 0; i < headerFields.size(); i++)
            headerFields.get(i).set(fieldValues[i], result);
        
        return result;    
    }
    
    /**
     * Each constant overrides set to parse one string into one record field, so column handling
     * lives with the field it fills.
     */
    public enum HDMSequentialDataField
    {
        DateTime
        {
            private SimpleDateFormat sdf1 =  TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
            private SimpleDateFormat sdf2 =  TimeUtils.simpleDateFormat("M/d/yyyy HH:mm");
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                // The date pattern is picked by the slash. A value with a slash after its first
                // character uses M/d/yyyy HH:mm, which has minute resolution. Any other value uses
                // yyyy-MM-dd HH:mm:ss. Either way the result is epoch milliseconds.
                if (value.indexOf('/') > 0)
                    result.DateTime = sdf2.parse(value).getTime();
                else
                    result.DateTime = sdf1.parse(value).getTime();                
            }
        },
        AdviceCode
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.AdviceCode = Integer.parseInt(value);
            }          
        },
        Speed
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.SpeedMph = Integer.parseInt(value);
            }          
        },
        Length
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.LengthFt = Integer.parseInt(value);
            }          
        },
        StopTime
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.StopTime = Integer.parseInt(value);
            }          
        },
        RoadTemperature
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.RoadTemperature = Integer.parseInt(value);
            }          
        },
        OCCFactor
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                // Parsed as a double and then cast, which truncates toward zero: "12.9" becomes 12
                // and "-0.5" becomes 0.
                result.OCCFactor = (int)Double.parseDouble(value);
            }          
        },
        Gap
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.Gap = Integer.parseInt(value);
            }          
        },
        Headway
        {
            @Override
            public void set(String value, HDMSequentialDataRec result) throws Exception
            {
                result.Headway = Integer.parseInt(value);
            }          
        }
        ;
        
        public abstract void set(String value,HDMSequentialDataRec result) throws Exception;
    }
}
