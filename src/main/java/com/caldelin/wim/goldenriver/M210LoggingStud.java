/*
 * Decodes a comma-separated text file of timed vehicle counts for one lane into hourly tally
 * records. loadData reads a fixed header into an M210LoggingStudHeader and, when given a list,
 * parses every remaining line into an M210Count. doProduce matches the header's heading and lane
 * to a monitored position, turns the counts into tallies carrying its location id and forwards
 * them. The site id rewrite picked by the 'F' switch is held in fixStationID and applied while the
 * header is read, so configSet has to run before a header is loaded for it to take effect.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class M210LoggingStud extends TrafficFileDecoder {

    /**
     * Describes volume-only text data on one channel and adds an enumerated 'F' switch offering
     * each FixupID constant, with none as default.
     */
    public M210LoggingStud() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().dataTypes.hasClass = false;
        super.getInfo().dataTypes.hasSpeed = false;

        super.getInfo().key = "grm210";
        super.getInfo().description = "M210 Logging Stud";
        super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
        super.getInfo().device = "M210";
        super.getInfo().setFormatAsText(true);
        super.getInfo().canExtractTabularMetaData=true;
        super.getInfo().setChannel(1, 1);

        DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsEnumerated('F',
                FixupID.values(), FixupID.none.toString());
        super.getInfo().addDecoderSwitch(s);
        
        super.addFuzzyDirectionMatchingSwitch();
    }
    private FixupID fixStationID = FixupID.none;

    /**
     * Each constant rewrites a raw site id: none returns it unchanged through the default fix,
     * while rmsnsw overrides fix with the steps below.
     */
    public enum FixupID {
        none, rmsnsw {

            @Override
            public String fix(String SiteID) {
                int pointIndex = SiteID.indexOf('.');
                // With the point at index 3 the first character is dropped, e.g. "A12.5" becomes
                // "12.5" with the point now at 2.
                if (pointIndex == 3) {
                    SiteID = SiteID.substring(1);
                    pointIndex = 2;
                }

                if (SiteID.charAt(0) == '#') {
                    SiteID = SiteID.substring(1);
                }

                // A leading 'Z' not followed by 'e' becomes '0', e.g. "Z5" becomes "05".
                if (SiteID.charAt(0) == 'Z' && SiteID.charAt(1) != 'e') {
                    SiteID = "0" + SiteID.substring(1);
                }

                // Ids without a point end here, so the zero-padding below touches dotted ids only.
                if (pointIndex == -1) {
                    return SiteID;
                }

                // One character before the point gets a leading zero, e.g. "1.5" becomes "01.5",
                // which the next step lengthens again because it is still shorter than six
                // characters.
                if (pointIndex == 1) {
                    SiteID = "0" + SiteID;
                    pointIndex++;
                }

                // Pads the part before the point to three digits, e.g. "01.5" becomes "010.5".
                // The zero goes before the point, or after the third character if the point is later.
                if (SiteID.length() < 6) {
                    // Continuing the "A12.5" example, "12.5" gives insertAt = min(3, 2) = 2 and
                    // becomes "120.5".
                    int insertAt = Math.min(3, SiteID.indexOf('.'));
                    SiteID = SiteID.substring(0, insertAt) + "0" + SiteID.substring(insertAt);
                }
                return SiteID;
            }
        };

        public String fix(String SiteID) {
            return SiteID;
        }
    }

    /**
     * Looks up the 'F' switch (default none), lower-cased to match the constant names; any
     * exception is caught and ignored, leaving fixStationID unchanged.
     */
    @Override
    protected void configSet(DecoderConfigurationData data) throws Exception {
        try {
            fixStationID = FixupID.valueOf(data.getEnumeratedSwitch('F', FixupID.none.name()).toLowerCase());
        } catch (Exception ex) {

        }
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        File f = new File(rawFile);
        ArrayList<M210Count> body = new ArrayList<>();
        M210LoggingStudHeader header = loadData(f, body);

        // With no parsable count lines the body is empty and get(0) throws, failing the decode.
        M210Count firstRec = body.get(0);

        LoggingPosition lp = super.getSite().getMonitoredPositions().getPosition(header._heading.code(), header.Lane);
        // When no position matches and fuzzy direction matching is on, the other main compass
        // point is tried with the same lane.
        if (lp == null && standardSwitches.useFuzzyDirectionMatching) {
            int otherDir = Compass.getOtherMainCompassPoint(header._heading.code());
            lp = super.getSite().getMonitoredPositions().getPosition(otherDir, header.Lane);
        }
        if (lp == null) {
            throwCannotGetLocation(f, new Exception(header._heading + ":" + header.Lane));
        }
        int locId = lp.getId();

        // A first record not starting at 00:00 is left out, e.g. a file whose first count is
        // stamped 09:15 yields tallies from its second record on.
        int startAtIndex = firstRec.startsAtMidnight() ? 0 : 1;
        ArrayList<HourlyTallyRecord> tallies = new ArrayList<>();
        for (int i = startAtIndex; i < body.size(); i++) {
            tallies.add(body.get(i).toTally(locId));
        }

        super.goForward(tallies, LocationBindingMethod.LocID);
    }

    /**
     * Reads while the reader reports input ready; a line that throws during parsing, such as one
     * with no comma or a non-numeric count, is dropped and its half-filled record never added.
     */
    private void readBody(LineNumberReader lnr, List<M210Count> result) throws Exception {
        while (lnr.ready()) {
            try {
                M210Count rec = new M210Count();
                parseTimeCount(lnr.readLine(), rec);
                result.add(rec);
            } catch (Exception ex) {
                // lines that cannot be parsed are skipped
            }
        }
    }

    /**
     * Text before the first comma is the timestamp and only the first value after it is the count,
     * e.g. "<time>,42,7" gives 42; a line without a comma throws in substring.
     */
    private void parseTimeCount(String line, M210Count result) {
        int pos1 = line.indexOf(',');
        String time = line.substring(0, pos1);
        String[] counts = StringTool.split(line.substring(pos1 + 1), ',');
        parseTime(time, result.startDate);
        result.setCount(Integer.parseInt(counts[0]));
    }

    /**
     * Expects "d/m/y h:m" with optional seconds and an AM/PM suffix after a second space; the
     * month is stored zero-based, e.g. 3 becomes 2, and reCompute runs last.
     */
    private void parseTime(String line, TimeUtils.DateTimeElements result) {
        int pos1 = line.indexOf(' ');
        int[] dmy = StringTool.splitInt(line.substring(0, pos1), "/");
        result.day = dmy[0];
        result.month = dmy[1] - 1;
        result.year = dmy[2];

        int pos2 = line.indexOf(' ', pos1 + 1);
        int[] time = null;
        TimeUtils.AM_PM am_pm = TimeUtils.AM_PM.NONE;

        if (pos2 > -1) {
            time = StringTool.splitInt(line.substring(pos1 + 1, pos2), ":");
            am_pm = TimeUtils.AM_PM.fromString(line.substring(pos2 + 1));
        } else {
            time = StringTool.splitInt(line.substring(pos1 + 1), ":");
        }

        result.minute = time[1];
        // Both "h:m" and "h:m:s" go through the AM/PM conversion; seconds are set only when present.
        if (time.length > 2) {
            result.second = time[2];
        }
        am_pm.setHour(time[0], result);
        result.reCompute();
    }

    /**
     * Consumes exactly seven lines in order: site, location, heading, lane, serial number and two
     * ignored lines, so the body reader starts at the first count line; the site passes through
     * fixStationID.
     */
    private void readHeader(LineNumberReader lnr, M210LoggingStudHeader result) throws Exception {
        String[] nv = toNameValue(lnr.readLine());
        result.Site = fixStationID.fix(nv[1]);
        demangleLocation(lnr.readLine(), result);
        nv = toNameValue(lnr.readLine());
        result.setHeading(nv[1]);
        nv = toNameValue(lnr.readLine());
        // A lane line without a comma yields a null value, so Lane keeps 0; the serial number
        // below works the same way.
        if (nv[1] != null) {
            result.Lane = Integer.parseInt(nv[1]);
        }
        nv = toNameValue(lnr.readLine());
        if (nv[1] != null) {
            result.Serial_Number = Integer.parseInt(nv[1]);
        }
        // skip the two remaining header lines
        lnr.readLine();
        lnr.readLine();
    }

    /**
     * Keeps the whole location and, when a comma (else a point) appears after the first character,
     * splits it into trimmed road and suburb, e.g. "High St, Northside" gives "High St" and
     * "Northside".
     */
    private void demangleLocation(String line, M210LoggingStudHeader result) {
        String[] nv = toNameValue(line);
        result.Location = nv[1];

        //split road from suburb.
        if (nv[1] == null) {
            return;
        }

        int pos = nv[1].indexOf(',');
        if (pos == -1) {
            pos = nv[1].indexOf('.'); // a point may separate road and suburb instead of a comma
        }
        if (pos > 0) {
            result._road = nv[1].substring(0, pos).trim();
            result._suburb = nv[1].substring(pos + 1).trim();
        }
    }

    /**
     * Splits at the first comma after position 0; a trailing comma is cut and the value trimmed,
     * e.g. "Lane,2 ," gives ["Lane", "2"]. With no comma, or one at position 0, the value is null.
     */
    private String[] toNameValue(String line) {
        String[] result = new String[2];
        int pos = line.indexOf(',');
        if (pos > 0) {
            result[0] = line.substring(0, pos);
            result[1] = line.substring(pos + 1);
            if (result[1].endsWith(",")) {
                result[1] = result[1].substring(0, result[1].length() - 1).trim();
            }
        } else {
            result[0] = line;
        }
        return result;
    }

    /**
     * A null body reads only the header, as createStation and getStationId do; the reader is
     * closed in finally even when parsing throws.
     */
    public M210LoggingStudHeader loadData(File f, List<M210Count> body) throws Exception {
        LineNumberReader lnr = new LineNumberReader(new FileReader(f));
        try {
            M210LoggingStudHeader result = new M210LoggingStudHeader();
            result._fileName = f.getName();
            readHeader(lnr, result);
            if (body != null) {
                readBody(lnr, body);
            }
            return result;
        } finally {
            lnr.close();
        }
    }

    @Override
    public TrafficMonitoringStation createStation(File f) throws Exception {
        M210LoggingStudHeader result = loadData(f, null);

        return result.toStation();
    }

    @Override
    public String getStationId(File f) throws Exception {
        M210LoggingStudHeader result = loadData(f, null);
        return result.Site;
    }

    @Override
    public long getDate(File f) throws Exception {
        M210Filename filename = new M210Filename(f.getName());
        return filename.date.getTimeInMillis();
    }

    /**
     * Parses names shaped "<serial>_<yyyymmdd>...": the digits before the first underscore are the
     * serial and the next eight give year, month and day, e.g. month "03" is stored as 2.
     */
    private class M210Filename {

        public final int serialNumber;
        public final TimeUtils.DateTimeElements date = new TimeUtils.DateTimeElements();

        private M210Filename(String name) {
            int pos = name.indexOf('_');
            serialNumber = Integer.parseInt(name.substring(0, pos));
            pos++;
            date.year = Integer.parseInt(name.substring(pos, pos + 4));
            date.month = Integer.parseInt(name.substring(pos + 4, pos + 6)) - 1;
            date.day = Integer.parseInt(name.substring(pos + 6, pos + 8));
            
            date.reCompute();
        }
    }

    /**
     * The order matches the field indexes filled in getTabularMetaData: station id first, then 1
     * serial, 2 heading, 3 lane, 4 location, 5 road, 6 suburb.
     */
    @Override
    public String[] getTabularMetaDataHeader(String language) {
        return new String[]{"Station ID", "Serial", "Heading", "Lane", "Location", "Road", "Suburb"};
    }

    @Override
    public final MetaDataFieldList getTabularMetaData(final TabularMetaDataSession session) throws Exception {
        M210LoggingStudHeader header = new M210LoggingStudHeader();
        LineNumberReader lnr = new LineNumberReader(new FileReader(session.getCurrentFile()));
        try {
            header._fileName = session.getCurrentFile().getName();
            readHeader(lnr, header);
        } finally {
            lnr.close();
        }

        MetaDataFieldList result = new MetaDataFieldList(header.Site, 0, 6);

        // Columns 4 and 5 are registered as the description and road key fields, which the
        // key-based set calls below then fill with the location and road.
        result.getKeyFields().set(MetaDataKeyFieldEnum.description, 4);
        result.getKeyFields().set(MetaDataKeyFieldEnum.road, 5);

        result.setField(1, header.Serial_Number);
        result.setField(2, header.Heading);
        result.setField(3, header.Lane);

        result.set(MetaDataKeyFieldEnum.description, header.Location);
        result.set(MetaDataKeyFieldEnum.road, header._road);
        result.setField(6, header._suburb);
        return result;
    }

    /**
     * Parsed header; Heading keeps the raw text and _heading its compass value, both set together
     * by setHeading.
     */
    public class M210LoggingStudHeader implements TrafficFileHeader, Comparable<M210LoggingStudHeader> {

        public String Site;
        public String Location;
        public String _road;
        public String _suburb;
        public String Heading;
        public Compass _heading;
        public String _fileName;
        public int Lane;
        public int Serial_Number;

        private void setHeading(String value) {
            Heading = value;
            _heading = Compass.fromString(Heading);
        }

        @Override
        public String getStationID() {
            return Site;
        }

        @Override
        public boolean isMetricOrUSC() {
            return true;
        }

        /**
         * Builds a one-position station that stores vehicle tallies, with the site as client id,
         * the suburb as city, and position 0 taking heading, lane and location.
         */
        public TrafficMonitoringStation toStation() {
            TrafficMonitoringStation result = new TrafficMonitoringStation(1);
            result.setClientID(Site);
            result.setRoad(_road);
            result.setCity(_suburb);
            result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
            result.setVolClassWIM(true, true, false, false);
            result.getPosition(0).setDirection(_heading);
            result.getPosition(0).setLane(Lane);
            result.getPosition(0).setDescription(Location);
            return result;
        }

        @Override
        public int compareTo(M210LoggingStudHeader o) {
            int result = this.Site.compareTo(o.Site);
            if (result == 0) {
                result = this._heading.compareTo(o._heading);
                if (result == 0) {
                    return this.Lane - o.Lane;
                }
            }
            return result;
        }
    }

    public class M210Count {

        public final TimeUtils.DateTimeElements startDate = new TimeUtils.DateTimeElements();

        public boolean startsAtMidnight() {
            return this.startDate.hour == 0 && this.startDate.minute == 0;
        }

        private int count = 0;

        public void setCount(int value) {
            count = value;
        }

        public HourlyTallyRecord toTally(int locId) {
            // The tally is stamped with the start time and holds the count and location id in
            // channel 1's summary.
            HourlyTallyRecord result = new HourlyTallyRecord(startDate.getTimeInMillis(), 1, 1);
            HourlyTallyRecord.HourlyChannelTally hct = result.getHourlyChannelTally(1);
            hct.getHourlySummary().setVehCount(count);
            hct.setLocId(locId);
            return result;
        }
    }
}
