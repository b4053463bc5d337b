/*
 * Decodes a comma-separated per-vehicle text file. The first line names the columns, and each
 * later line becomes one M720VehicleRecord. The header turns each column name into an enum
 * constant whose update method parses that column into the record, in column order. Records are
 * collected in a list and forwarded together after the reader is closed. The header's file-name
 * date takes its year from the first vehicle when it has none, and getTabularMetaData parses a
 * file name on its own to report the station ID and date.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class M720TextDecoder extends TrafficFileDecoder {

    public M720TextDecoder() {
        // Weight is switched off twice: once through the standard WIM properties and once directly
        // on hasWeight.
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "grm720c";
        super.getInfo().description = "M720 Per-vehicle";
        super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
        super.getInfo().device = "M700";
        super.getInfo().setFormatAsText(true);
        // Declares channels 0 to 15 for this format.
        super.getInfo().setChannel(0,15);
        super.getInfo().canExtractTabularMetaData = true;
    }

    @Override
    public void doProduce(String address) throws Exception {
        final ArrayList<VehicleRecordBuilder> vehs = new ArrayList<>();

        LineNumberReader reader = new LineNumberReader(new FileReader(address));
        try {
            final M720VehicleHeader header = new M720VehicleHeader();
            // The header is read outside the per-line try, so an unknown column name makes valueOf
            // throw and ends the whole file, not just one line.
            readHeader(reader.readLine(), header);
            // Reads until ready() reports no buffered input. Each line is parsed against the same
            // header.
            while (reader.ready()) {
                try {
                    // A line that throws is passed to forward and skipped, so one bad line does
                    // not stop the rest of the file.
                    VehicleRecordBuilder next = this.Next(reader.readLine(), header);
                    vehs.add(next);
                }catch (Exception ex) {super.forward(ex);}
            }
        } finally {
            reader.close();
        }
        // Runs only after the finally block has closed the reader, so records are bound to
        // locations by channel alone.
        super.goForwardVehicleRecordBuilder(vehs, LocationBindingMethod.ChannelOnly);
    }

    private void readHeader(String line, M720VehicleHeader result) throws Exception {
        final String[] s = StringTool.split(line, ',');
        for (int i = 0; i < s.length; i++) {
            // Spaces become underscores so that a column such as "Chassis Height Code" matches the
            // constant Chassis_Height_Code. Column order fixes the index each field reads from.
            result.addField(M720VehicleHeaderField.valueOf( s[i].replace(' ', '_') ));}
    }

    private M720VehicleRecord Next(final String line, final M720VehicleHeader header) throws Exception {
        final M720VehicleRecord result = new M720VehicleRecord();
        final String s[] = StringTool.split(line, ',');
        // Columns are matched by position: header field i reads split value i.
        for (int i = 0; i < header.countFields; i++) {
            try{
                // Any failure here is swallowed, including a line with fewer values than the
                // header. That field keeps its default, 0 for numbers.
                header.fields[i].update(s[i], result);
            }catch(Exception ex) {}
        }
        // Once a year has been stored, this test fails for later records, so only the first
        // vehicle with a non-zero year sets it. A record whose own year is 0 changes nothing.
        if (header.fileName.DateTime.year == 0) {header.setFirstVehicleYear( result.DateTime.year );}
        return result;
    }

    @Override
    public String[] getTabularMetaDataHeader(String locale) {
        return new String[] {"ID", "Date"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
        M720Filename fileName = new M720Filename();
        // Station ID and date come only from the file name; the file body is not read.
        fileName.set(session.getCurrentFile());
        fileName.DateTime.reCompute();
        MetaDataFieldList result = new MetaDataFieldList(fileName.stationID, 1,1);
        result.setDateField( fileName.DateTime.getTimeInMillis() );
        return result;
    }

    public class M720VehicleHeader implements TrafficFileHeader {
        /**
         * Holds at most 20 columns. addField throws ArrayIndexOutOfBoundsException on the 21st.
         */
        public final M720VehicleHeaderField fields[] = new M720VehicleHeaderField[20];
        public int countFields = 0;

        public void addField(M720VehicleHeaderField field) {fields[countFields++] = field;}

        public final M720Filename fileName = new M720Filename();

        /**
         * Stores the year and then calls reCompute, so getDate reflects the new year.
         */
        private void setFirstVehicleYear(int year) {
            fileName.DateTime.year = year;
            fileName.DateTime.reCompute();
        }

        @Override public String getStationID() {return fileName.stationID;}

        @Override public boolean isMetricOrUSC() {return true;}

        public long getDate() throws Exception {return fileName.DateTime.getTimeInMillis();}

        /**
         * The format carries no position, so null is returned.
         */
        public double[] getLatLng() throws Exception {return null;}
    }

    enum M720VehicleHeaderField {
        Date {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {
                // Expects YYYYMMDD. The month is stored zero-based, so "07" becomes 6, and the day
                // is everything after the sixth character.
                result.DateTime.year = Integer.parseInt(value.substring(0, 4));
                result.DateTime.month = Integer.parseInt(value.substring(4, 6)) - 1;
                result.DateTime.day = Integer.parseInt(value.substring(6));
            }},

        Time {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {
                // Expects HHMMSS, one separator character at index 6, then hundredths. For example
                // "123045.67" gives 12:30:45 and 67*10 = 670 ms.
                result.DateTime.hour =Integer.parseInt(value.substring(0, 2));
                result.DateTime.minute =Integer.parseInt(value.substring(2, 4));
                result.DateTime.second =Integer.parseInt(value.substring(4,6));
                result.DateTime. millisecond = Integer.parseInt(value.substring(7))*10;
                // This is the only column that calls reCompute, after the time parts are set. The
                // Date column does not call it.
                result.DateTime.reCompute();
            }},

        Lane {
            // Lane values are zero-based in the file and one-based in the record, so 0 becomes
            // channel 1.
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.Lane = Integer.parseInt(value) + 1;}},

        Speed {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.SpeedKph = Double.parseDouble(value);}},

        Length {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.LengthM = Double.parseDouble(value);}},

        Headway {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.Headway = Double.parseDouble(value);}},

        Gap {
            // Unlike the other columns, a value that does not parse is ignored here and Gap stays
            // at its previous value.
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {try{result.Gap = Double.parseDouble(value);}catch(Exception ex){}}},

        Direction {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.Direction = Integer.parseInt(value);}},

        Class {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.VClass = Integer.parseInt(value);}},

        Chassis_Height_Code {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.Chassis_Height_Code = Integer.parseInt(value);}},

        Occupancy {
            @Override protected void update(String value, M720VehicleRecord result) throws Exception {result.Occupancy = Integer.parseInt(value);}};

        protected abstract void update(String value, M720VehicleRecord result) throws Exception;
    }


    public class M720VehicleRecord implements VehicleRecordBuilder {
        public final TimeUtils.DateTimeElements DateTime = new TimeUtils.DateTimeElements();
        public int Lane;
        public double SpeedKph;
        public double LengthM;
        public double Headway, Gap;
        public int Direction, VClass, Chassis_Height_Code, Occupancy ;

    @Override
        public Vehicle toVehicle() throws Exception {
            // Only time, lane as channel, length, speed, class and chassis are copied. Headway,
            // Gap, Direction and Occupancy stay on the record.
            final VehicleSummary result = new VehicleSummary();
            result.setTime( this.DateTime.getTimeInMillis() );
            result.setChannel( this.Lane );
            result.setLength(this.LengthM );
            result.setSpeed( this.SpeedKph );
            result.setVehicleClass( this.VClass );
            result.setChassis( this.Chassis_Height_Code );
            return result;
        }
    }

    public class M720Filename {
         public String stationID, formatID;
         public final TimeUtils.DateTimeElements DateTime = new TimeUtils.DateTimeElements();

        /**
         * The year is not taken from the name. It comes from setFirstVehicleYear or stays at its
         * default.
         */
        public void set(File file) {
            final String name = file.getName();
            int pos1 = name.indexOf('_');
            int pos2 = name.indexOf('.', pos1);
            // Takes fixed positions: characters 0-1 become the station ID, the text between the
            // first '_' and the next '.' becomes the format ID, and characters 2-3, 4-5 and 6-7
            // become hour, zero-based month and day.
            this.stationID = name.substring(0, 2);
            this.formatID = name.substring(pos1+1, pos2);
            this.DateTime.hour = Integer.parseInt( name.substring(2, 4));
            this.DateTime.month = Integer.parseInt( name.substring(4,6) ) - 1;
            this.DateTime.day = Integer.parseInt( name.substring(6, 8) );
        }
    }

}
