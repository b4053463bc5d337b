/*
 * Turns an ECO Counter text export into hourly class-and-volume tallies. load reads the delimited
 * file: column 0 holds a date-time, and each further heading names a direction, a second token and
 * an optional class, giving one EcoDataColumn per heading. Every data row becomes an EcoCounterRec
 * with one count per column. toTrafficServerTallies then walks those rows in file order and folds
 * the counts of classified columns into HourlyTallyRecord channels and sub-periods. doProduce runs
 * load, then the grouping, then hands the list on bound by direction and lane purpose.
 */
package com.caldelin.wim.ecocounter;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.DelimitedRecordSet;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EcoCounterDecoder extends TrafficFileDecoder {

    public EcoCounterDecoder() {
        // Sets the class-volume data types, key, vendor, device text and text format before any
        // file is handled, and turns off tabular metadata extraction.
        super.getInfo().dataTypes.setClassVolumeStandardProperties();

        super.getInfo().key = "ecoc_a";
        super.getInfo().description = "ECO Counter";
        super.getInfo().setVendor(EquipmentVendor.EcoCounter);
        super.getInfo().device = "Various Eco Counter";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
        super.getInfo().canExtractTabularMetaData = false;
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        // Reading, grouping and forwarding run in this order, so an exception from load stops the
        // file before anything is forwarded.
        EcoCounterDataFile data = load(new File(rawFile));
        List<HourlyTallyRecord> tallies = toTrafficServerTallies(data);
        super.goForward(tallies, LocationBindingMethod.DirAndPurpose);
    }

    /**
     * Groups rows into hours: a new hourly record is started by a row whose minute is 0, or by the
     * first row, whose hour is then taken from that row's own hour.
     */
    private List<HourlyTallyRecord> toTrafficServerTallies(EcoCounterDataFile data) {
        // Only classified columns become channels, so every HourlyTallyRecord is sized by the
        // number of headings that carried a class token.
        int channelsWithClassData = data.getChannelsWithClasses();
        ArrayList<HourlyTallyRecord> result = new ArrayList<>();
        HourlyTallyRecord.HourlyChannelTally hct;
        HourlyTallyRecord currentHour = null;
        for (EcoCounterRec rec : data.records) {
            if (rec.isStartOfHour() || currentHour == null) {
                // Rolls the row time back to the top of its hour, e.g. a first row at minute 45
                // gives its time minus 45 × 60000 ms.
                long hourStart = rec.dateTime.getTimeInMillis() - rec.dateTime.minute * 60_000L;
                currentHour = new HourlyTallyRecord(hourStart, 1, channelsWithClassData, data.subPeriodMins);
                result.add(currentHour);
            }
            // Fixed class-tally count written onto every summary and sub-period.
            int numberOfClassTallies = 2;
            // actualChannelID walks every column to index rec.counts, while channelId advances
            // only on classified columns; with headings [unclassed, PED, OTH], counts[1] goes to
            // channel 1 and counts[2] to channel 2.
            int actualChannelID = 0;
            int channelId = 1;
            for (EcoDataColumn col : data.dataColumns) {
                if (col.isClassified()) {
                    hct = currentHour.getHourlyChannelTally(channelId++);
                    // Direction and lane purpose are set again on every row from the same column,
                    // so a channel always carries its column's values.
                    hct.setDirection(col.direction.code(), -1, col.lanePurpose);
                    int additionalCount = rec.counts[actualChannelID];
                    // Class ID is ordinal + 1 (PED 1, BIK 2, OTH 3); the same count lands in the
                    // hourly summary and in sub-period minute / subPeriodMins, e.g. minute 45 with
                    // 15-minute periods gives sub-period 3.
                    hct.getHourlySummary().addVehClassCount(col.ecoClass.getID(), additionalCount);
                    hct.getSubperiod(rec.getSubPeriod()).addVehClassCount(col.ecoClass.getID(), additionalCount);
                    hct.getHourlySummary().setNumberOfClassTallies(numberOfClassTallies);
                    hct.getSubperiod(rec.getSubPeriod()).setNumberOfClassTallies(numberOfClassTallies);

                    // Only OTH is flagged motorized, so pedestrian and bicycle counts raise class
                    // tallies but not the vehicle count.
                    if (col.ecoClass.hasMotorized) {
                        hct.getHourlySummary().addVehCount(additionalCount);
                        hct.getSubperiod(rec.getSubPeriod()).addVehCount(additionalCount);
                    }
                }
                actualChannelID++;
            }
        }
        return result;
    }

    public EcoCounterDataFile load(File f) throws Exception {
        EcoCounterDataFile result = new EcoCounterDataFile();
        DelimitedRecordSet drs = new DelimitedRecordSet();
        drs.setColumnheadings(true);
        drs.load(f);
        String[] headings = drs.getColHeadingNames();

        // Heading 0 is the date-time column and is skipped; each other heading is split on spaces
        // into direction, the token kept as godOnlyKnows and an optional class name, so it needs
        // at least two tokens or headerItems[1] throws.
        for (int i = 1; i < headings.length; i++) {
            String[] headerItems = StringTool.split(headings[i], ' ');
            EcoDataColumn col = result.newColumn(i, Compass.fromString(headerItems[0]));
            col.godOnlyKnows = headerItems[1];
            if (headerItems.length > 2) {
                // valueOf throws IllegalArgumentException for any third token other than PED, BIK
                // or OTH; columns without a third token are read but never tallied.
                col.ecoClass = EcoCountClassification.valueOf(headerItems[2]);
            }
        }
        try {
            main_loop:
            while (true) {
                // -1: end of data, 0: read error, 1: data row
                switch (drs.next()) {
                    case 0:
                        throw drs.getLastError();
                    case 1:
                        // newRec sizes counts to the columns already parsed, so headings must be
                        // read before the first row.
                        EcoCounterRec rec = result.newRec();
                        toDate(drs.getString(0), rec.dateTime);
                        int r = 0;
                        for (EcoDataColumn col : result.dataColumns) {
                            // Counts are stored by column position while the value comes from the
                            // file column in columnID, which is one more than that position.
                            rec.counts[r++] = drs.getInt(col.columnID);
                        }
                        break;
                    case -1:
                        break main_loop;

                }
            }
        } finally {
            // Runs on normal end of data and on a rethrown read error alike.
            drs.close();
        }
        return result;
    }

    /**
     * Expects "month/day/year hour:minute"; the month is stored minus one (month 3 is stored as
     * 2), the year as written, and reCompute runs only once every field is set.
     */
    private void toDate(String data, TimeUtils.DateTimeElements result) {
        String[] dateTime = StringTool.split(data, ' ');
        int[] mdy = StringTool.splitInt(dateTime[0], "/");
        int[] hm = StringTool.splitInt(dateTime[1], ":");
        result.year = mdy[2];
        result.month = mdy[0] - 1;
        result.day = mdy[1];
        result.hour = hm[0];
        result.minute = hm[1];
        result.reCompute();
    }

    public class EcoCounterDataFile {

        public String stationID;
        /**
         * Each new record copies this value, so changing it affects only records created
         * afterwards.
         */
        public int subPeriodMins = 15;
        public Collection<EcoDataColumn> dataColumns;

        public EcoDataColumn newColumn(int col, Compass dir) {
            EcoDataColumn result = new EcoDataColumn(col, dir);
            dataColumns.add(result);
            return result;
        }

        public EcoCounterDataFile() {
            dataColumns = new ArrayList<>();
        }

        /**
         * This and getLastTimePeriod read the first and last parsed rows and throw
         * IndexOutOfBoundsException when no data row was read.
         */
        public long getStartDateTime() {
            return records.get(0).dateTime.getTimeInMillis();
        }

        public long getLastTimePeriod() {
            return records.get(records.size() - 1).dateTime.getTimeInMillis();
        }

        public final List<EcoCounterRec> records = new ArrayList<>();

        public EcoCounterRec newRec() {
            EcoCounterRec result = new EcoCounterRec(dataColumns.size(), subPeriodMins);
            records.add(result);
            return result;
        }

        public int getChannelsWithClasses() {
            int result = 0;
            for (EcoDataColumn col : dataColumns) {
                if (col.isClassified()) {
                    result++;
                }
            }
            return result;
        }

        /**
         * Sums counts of motorized classified columns over all records; col keeps the column
         * position so it indexes counts the same way the tally grouping does.
         */
        public int countMotorized() {
            int result = 0;
            int col = 0;
            for (EcoDataColumn c : dataColumns) {
                for (EcoCounterRec rec : records) {
                    if (c.isClassified()) {
                        if (c.ecoClass.hasMotorized) {
                            result += rec.counts[col];
                        }
                    }
                }
                col++;
            }

            return result;
        }

    }

    public class EcoCounterRec {

        public final TimeUtils.DateTimeElements dateTime;
        public final int[] counts;
        private final int subPeriodMins;

        private EcoCounterRec(int fields, int mins) {
            counts = new int[fields];
            dateTime = new TimeUtils.DateTimeElements();
            subPeriodMins = mins;
        }

        /**
         * Minute 0 starts a new hourly record during grouping.
         */
        public boolean isStartOfHour() {
            return dateTime.minute == 0;
        }

        public int getSubPeriod() {
            return dateTime.minute / subPeriodMins;
        }
    }

    public class EcoDataColumn {

        public final int columnID;
        public final Compass direction;

        private EcoDataColumn(int col, Compass d) {
            columnID = col;
            direction = d;
        }

        /**
         * Every column defaults to mainlane; load never changes it.
         */
        public LanePurpose lanePurpose = LanePurpose.mainlane;
        public String godOnlyKnows;
        public EcoCountClassification ecoClass;

        public boolean isClassified() {
            if (ecoClass == null) {
                return false;
            }
            return true;
        }

    }

    public enum EcoCountClassification {
        PED(false), BIK(false), OTH(true);
        /**
         * Decides whether a class's counts also feed vehicle volume.
         */
        public final boolean hasMotorized;
        private EcoCountClassification(boolean motorized) {
            hasMotorized = motorized;
        }

        public int getID() {
            return 1 + ordinal();
        }
    }

}
