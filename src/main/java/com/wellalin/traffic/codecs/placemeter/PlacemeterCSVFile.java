/*
 * Holds one parsed Placemeter CSV file: a header listing each column's role in order plus the
 * location columns found, and the records read from the data rows. The field enum lets the decoder
 * fill named columns on a record by position.
 */
package com.wellalin.traffic.codecs.placemeter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PlacemeterCSVFile{
    
    public final PlacemeterCSVFileHeader header =new PlacemeterCSVFileHeader();
    public final ArrayList<PlacemeterCSVRecord> body =new ArrayList<PlacemeterCSVRecord>();

    public long[] getFirstLastTime(){
        // The body must be non-empty and in time order: the span runs from the first record's
        // start to the last record's end.
        return new long[]{body.get(0).Time_period_start,body.get(body.size()-1).Time_period_end};
    }
    
    /**
    * @return the number of minutes in each record
    */
    public int periodMinutes(){
        // Assumes every record has the same period; only the first one is checked.
        return body.get(0).periodMinutes();
    }    
    
    enum PlacemeterCSVField{
        Location{
            // Does nothing because location counts are written by the decoder itself, not through
            // this setter.
            public void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception{}
        },
        Time_zone{
            public void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception{
                result.Time_zone =value;
            }
        },
        Time_zone_offset{
            public void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception{
                result.Time_zone_offset =value;
            }
        },
        Time_period_start{
            public void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception{
                // Parsed with the decoder's shared format into epoch milliseconds.
                result.Time_period_start =sdf.parse(value).getTime();
            }
        },
        Time_period_end{
            public void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception{
                result.Time_period_end =sdf.parse(value).getTime();
            }
        },;

        public abstract void set(String value, PlacemeterCSVRecord result,SimpleDateFormat sdf) throws Exception;
            
    }

    public class PlacemeterCSVFileHeader{
        public final List<PlacemeterCSVField> fields =new ArrayList<PlacemeterCSVField>();
        public final PlacemeterMeasurementPoint measurementPoint =new PlacemeterMeasurementPoint();
    }
}
