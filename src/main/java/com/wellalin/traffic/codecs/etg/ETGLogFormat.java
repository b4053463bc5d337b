/*
 * Reads a comma-separated text log of vehicle passes into vehicle summaries. load takes the first
 * line as a header and maps each column name to a SensorLogRecField constant. Each later line is
 * then parsed by handing each column's integer to that constant's set method, which writes it into
 * one slot of a SensorLogRec. doProduce passes the finished list to the base class with
 * channel-only location binding, where each record's toVehicle yields a VehicleSummary.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ETGLogFormat extends TrafficFileDecoder {

    public ETGLogFormat() {
        // Registers the decoder as a text format without weight data, under key etg_txtlog, on
        // channels 1 to 8.
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "etg_txtlog";
        super.getInfo().description = "ETG Sensor Log File";
        super.getInfo().setVendor(EquipmentVendor.ETG);
        super.getInfo().device = "LVD";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public void doProduce(String original) throws Exception {
        File address = new File(original);

        List<SensorLogRec> vehicles = load(address);
        super.goForwardVehicleRecordBuilder(vehicles, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
    }
    
    public List<SensorLogRec> load(File f) throws IOException {
        List<SensorLogRec> result = new ArrayList<>();
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            // The header must be the first line. Every line after it, up to end of file, is taken
            // as a record, and blank lines are not skipped.
            line = br.readLine();
            List<SensorLogRecField> header = convertHeader(line);
            line = br.readLine();
            while (line != null) {
                SensorLogRec logRec = convertRec(line, header);
                result.add(logRec);

                line = br.readLine();
            }
        } finally {
            br.close();
        }
        return result;
    }
    
    private List<SensorLogRecField> convertHeader(String line) {
        List<SensorLogRecField> result = new ArrayList<>();
        String[] fields = StringTool.split(line, ',');
        for (String field : fields) {
            try {
                // Names are upper-cased but not trimmed, so "Speed" maps to SPEED, while " speed"
                // or "Lane5_status" falls back to UNKNOWN. Adding UNKNOWN keeps every later column
                // at its position. If a name appears twice, the rightmost column's value wins in
                // convertRec.
                result.add(SensorLogRecField.valueOf(field.toUpperCase()));
            } catch (Exception ex) {
                result.add(SensorLogRecField.UNKNOWN);
            }
        }
        return result;
    }
    
    private SensorLogRec convertRec(String line, List<SensorLogRecField> header) {
        SensorLogRec result = new SensorLogRec();
        String[] fields = StringTool.split(line, ',');
        // The loop runs over the header size, so extra trailing fields on a line are ignored.
        // Every field, including those in UNKNOWN columns, goes through parseInt before set is
        // called. A non-numeric field throws NumberFormatException, and a line shorter than the
        // header throws ArrayIndexOutOfBoundsException; either one ends the whole load.
        for (int i = 0; i < header.size(); i++) {
            header.get(i).set(Integer.parseInt(fields[i]), result);
        }

        return result;
    }
    
    /**
     * Holds one parsed log line; columns missing from the header leave their fields at zero.
     */
    static class SensorLogRec implements VehicleRecordBuilder {

        public final int[] YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS = new int[7];

        public GregorianCalendar getTime() {
            // The logged month is passed minus one, in line with GregorianCalendar's zero-based
            // months, so a logged 3 arrives as 2. The last slot supplies milliseconds from the MS
            // column.
            return TimeUtils.newCalendar(YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[0], YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[1] - 1,
                    YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[2], YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[3], YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[4],
                    YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[5], YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[6]);
        }

        public int DIRECTION, LANE, SPEED, LENGTH;

        public int GAP;

        /**
         * There are eight slots, but only the first four are filled, by the LANE1_STATUS to
         * LANE4_STATUS columns.
         */
        public final int[] LANEX_STATUS = new int[8];

        public final int[] S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND = new int[6];

        @Override
        public Vehicle toVehicle() throws Exception {
            VehicleSummary result = new VehicleSummary();
            result.setTime(getTime().getTimeInMillis());
            // LANE feeds both the lane and the channel of the summary.
            result.setLane(LANE);
            result.setChannel(LANE);
            result.setSpeed(SPEED);
            // Length is divided by 10: 453 becomes 45.3.
            result.setLength(LENGTH / 10.0);
            return result;
        }
    }
    
    /**
     * These are the column names recognised in the header. A constant's name must equal the
     * upper-cased header text, so renaming a constant changes which columns are read.
     */
    public enum SensorLogRecField {

        /**
         * Stands for unrecognised columns; the value is still parsed, then dropped.
         */
        UNKNOWN {
            @Override
            public void set(int field, SensorLogRec result) {
            }
        },
        YEAR {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[0] = field;
            }
        },
        MONTH {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[1] = field;
            }
        },
        DAY {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[2] = field;
            }
        },
        HOUR {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[3] = field;
            }
        },
        MINUTE {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[4] = field;
            }
        },
        SECOND {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[5] = field;
            }
        },
        MS {
            @Override
            public void set(int field, SensorLogRec result) {
                result.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_MS[6] = field;
            }
        },
        DIRECTION {
            @Override
            public void set(int field, SensorLogRec result) {
                result.DIRECTION = field;
            }
        },
        LANE {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LANE = field;
            }
        },
        SPEED {
            @Override
            public void set(int field, SensorLogRec result) {
                result.SPEED = field;
            }
        },
        LENGTH {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LENGTH = field;
            }
        },
        GAP {
            @Override
            public void set(int field, SensorLogRec result) {
                result.GAP = field;
            }
        },
        LANE1_STATUS {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LANEX_STATUS[0] = field;
            }
        },
        LANE2_STATUS {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LANEX_STATUS[1] = field;
            }
        },
        LANE3_STATUS {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LANEX_STATUS[2] = field;
            }
        },
        LANE4_STATUS {
            @Override
            public void set(int field, SensorLogRec result) {
                result.LANEX_STATUS[3] = field;
            }
        },
        S_YEAR {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[0] = field;
            }
        },
        S_MONTH {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[1] = field;
            }
        },
        S_DAY {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[2] = field;
            }
        },
        S_HOUR {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[3] = field;
            }
        },
        S_MINUTE {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[4] = field;
            }
        },
        S_SECOND {
            @Override
            public void set(int field, SensorLogRec result) {
                result.S_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND[5] = field;
            }
        };

        /**
         * Stores one parsed integer into this column's slot of the record; it is called once per
         * column per line, in header order.
         */
        public abstract void set(int field, SensorLogRec result);
    }
}
