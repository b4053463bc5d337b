/*
 * Reads the sensor's text files. Each file has a header of name=value lines and '#' comment lines
 * holding name: value pairs, then blank-line-separated blocks of whitespace-separated data lines,
 * one per lane. load parses the header, groups lines into blocks and turns each line into an
 * HD125Record. It folds the blocks into HourlyTallyRecord objects: a block that starts a new hour
 * creates a tally, and any other block adds into the current tally. A SpeedComputer shared across
 * blocks keeps volume-weighted speeds per lane and writes them into an hour when the next hour
 * starts or input ends. Metadata and station creation read only the header and first block.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SpeedMonitor;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Decodes Wavetronix HD 125 records
 *
 */
public class HD125TextDecoder extends TrafficFileDecoder {
    /**
     * Marks header comment lines; readHeader also uses a second one to find the header's end.
     */
    final private static char COMMENT_CHAR = '#';

    /**
     * Creates decoder
     */
    public HD125TextDecoder() {
        super.getInfo().device = "WX SS 125";
        super.getInfo().setVendor(EquipmentVendor.WaveTronix);
        super.getInfo().key = "wxss125";
        super.getInfo().setFormatAsText(true);
        super.getInfo().hasGPS = false;
        super.getInfo().hasCommentCodes = true;
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().description = "SmartSensor HD 125 TXT";
        // The comment coding is created once here and returned by getCommentCodes.
        cd = new HDCommentCodes();
    }

    /**
     * Comment coding: free text, interpreted as warnings
     */
    private class HDCommentCodes implements FileCommentCoding {
        @Override
        public int numberOfEnums() {
            return 0;
        }

        /**
         * There are no enumerated code sets, so any ID gets null.
         */
        @Override
        public NameDescriptionInterface[] getEnumSet(int enumSetID) {
            return null;
        }

        /**
         * Each comment becomes one warning-level interpretation that keeps its whole text.
         */
        @Override
        public CommentInterpretation interpret(String comment) {
            return new CommentInterpretation(comment, EnumQCErrorLevel.warning);
        }

        @Override
        public boolean hasFreeText() {
            return true;
        }

    }

    /**
     * Loaded HD 125 data
     */
    public class HD125Data {
        public final HD125HeaderRec header = new HD125HeaderRec();
        public final List<HourlyTallyRecord> hours = new ArrayList<HourlyTallyRecord>();
        /**
         * MAX_VALUE means nothing seen yet; the maximums start at zero.
         */
        public int MinChannelID = Integer.MAX_VALUE, MaxChannelID;
        public int MinClassID = Integer.MAX_VALUE, MaxClassID;

        /**
         * True once any added hour had a lane with a non-empty class-count array.
         */
        public boolean hasClasses() {
            return MinClassID != Integer.MAX_VALUE;
        }

        /* Adds hour statistics */
        protected void addHour(HourlyTallyRecord htr) {
            if (htr.getMinChannel() < MinChannelID)
                MinChannelID = htr.getMinChannel();
            if (htr.getMaxChannel() > MaxChannelID)
                MaxChannelID = htr.getMaxChannel();
            // Audit available classes
            Iterator<HourlyTallyRecord.HourlyChannelTally> it = htr.getHourlyChannelTallies();
            while (it.hasNext()) {
                HourlyTallyRecord.HourlyChannelTally hct = it.next();
                int[] counts = hct.getHourlySummary().getRawClassCounts();
                if (counts.length > 0) {
                    // Class IDs are treated as 1-based, so the maximum is the length of the
                    // longest raw class-count array seen.
                    MinClassID = 1;
                    if (counts.length > MaxClassID)
                        MaxClassID = counts.length;
                }
            }

            // Hours are appended in file order.
            hours.add(htr);
        }
    }

    /**
     * Loads WX model HD 125 file
     *
     * @param rawFile
     * @return
     * @throws Exception
     */
    public HD125Data load(File rawFile) throws Exception {
        HD125Data result = new HD125Data();
        BufferedReader br = new BufferedReader(new FileReader(rawFile));
        ArrayList<List<String>> blocks = new ArrayList<List<String>>();
        List<String> blockLines = new ArrayList<String>();
        try {
            // read head
            readHeader(br, result.header);
            // read lines
            while (br.ready()) {
                // Lines are trimmed, so whitespace-only lines count as blank and end a block.
                String line = br.readLine().trim();
                TypeOfLineRecord typeOfRecord = getTypeOfTrafficRecord(line);
                if (typeOfRecord == TypeOfLineRecord.trafficDataBlock)
                    blockLines.add(line);
                else if (typeOfRecord == TypeOfLineRecord.trafficDataBlockDelimiter) {
                    // The size check keeps consecutive blank lines from producing empty blocks.
                    if (blockLines.size() > 0) {
                        blocks.add(blockLines);
                        blockLines = new ArrayList<String>();
                    }
                }
            }
        } finally {
            br.close();
        }
        // See if have leftover lines
        if (blockLines.size() > 0) {
            blocks.add(blockLines);
        }

        // Convert blocks to hours
        HourlyTallyRecord currentHour = null;
        SpeedComputer currentSpeedComputer = null;
        for (List<String> lines : blocks) {
            List<HD125Record> block = convertBlock(lines);
            // A block whose lines all failed to parse is skipped entirely.
            if (block.size() > 0) {
                // Sized by the first non-empty block's lane count; addKPH ignores lanes beyond
                // that size.
                if (currentSpeedComputer == null)
                    currentSpeedComputer = new SpeedComputer(block.size());

                // A block that starts a new hour completes the previous one, whose volume-weighted
                // average speeds are written before the new block's speeds are added.
                if (block.get(0).isNewHour())
                    updateAverageKph(currentSpeedComputer, currentHour);
                // Returns a tally only when one was created; a block merged into the current hour
                // yields null, so that hour is not added twice.
                HourlyTallyRecord newHour = convertBlockToTally(block, currentSpeedComputer, currentHour);
                if (newHour != null) {
                    // Save completed hour
                    result.addHour(newHour);
                    currentHour = newHour;
                }
            }
        }
        // Writes the last hour's averages; the computer is still null only when no block parsed.
        if (currentSpeedComputer != null)
            updateAverageKph(currentSpeedComputer, currentHour);

        return result;
    }

    /* Writes the hour's volume-weighted average speeds; an hour with more lanes than the first
       block is left without */
    private static void updateAverageKph(SpeedComputer computer, HourlyTallyRecord hour) {
        // Any exception, such as a lane index past the computer's arrays, is swallowed, and the
        // hour keeps whatever averages were written before it.
        try {
            computer.updateAverageKph(hour);
        } catch (Exception e) {
        }
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        // The whole file is loaded before anything is forwarded; the header NOTES feed the comment
        // codes and the hours bind by channel only.
        HD125Data data = load(new File(rawFile));
        super.updateCommentCode(data.header.NOTES);
        super.goForward(data.hours, LocationBindingMethod.ChannelOnly);
    }

    private HDCommentCodes cd;

    @Override
    public FileCommentCoding getCommentCodes() {
        return cd;
    }

    /**
     * Tabular metadata column names
     *
     * @param language
     * @return
     */
    @Override
    public String[] getTabularMetaDataHeader(String language) {
        // Positions match the setField indices in getTabularMetaData: 2 is Serial, 4 is Lanes and
        // 13 is FPAA.
        return new String[]{
                "Station ID", "Date",
                "Serial", "Location", "Lanes", "Orien", "Notes", "Timestamp", "Format", "File Vn",
                "Firm DSP", "Firm Algo", "FPGA", "FPAA"
        };
    }

    /**
     * Reads HD tabular metadata
     *
     * @param session
     * @return
     * @throws Exception
     */
    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)
            throws Exception {
        HD125HeaderRec header = new HD125HeaderRec();
        ArrayList<String> lines = new ArrayList<String>();

        BufferedReader br = new BufferedReader(new FileReader(session.getCurrentFile()));
        try {
            readHeader(br, header);
            // Only the first data block is read; its line count becomes the Lanes column.
            readOneBlock(br, lines);
        } finally {
            br.close();
        }

        MetaDataFieldList result = new MetaDataFieldList(header.DESCRIPTION, 1, 13);
        // Column 2, labelled Serial, is registered as the serial-number key field.
        result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo, 2);
        // getDate parses DATE with the pattern "MMMM dd, yyyy"; any exception it throws propagates
        // out of this method.
        result.setDateField(header.getDate());

        result.set(MetaDataKeyFieldEnum.serialNo, header.SERIALNUMBER);
        result.setField(3, header.LOCATION);
        result.setField(4, lines.size());
        result.setField(5, header.ORIENTATION);
        result.setField(6, header.NOTES);
        result.setField(7, header.TIMESTAMP);
        result.setField(8, header.FORMAT);
        result.setField(9, header.FileVersion);
        result.setField(10, header.firmware.DSP);
        result.setField(11, header.firmware.Algo);
        result.setField(12, header.firmware.FPGA);
        result.setField(13, header.firmware.FPAA);

        return result;
    }

    /**
     * Creates station. Only the first block is read. Note that this function
     * can only fill out limited amount of info
     *
     * @param file Wavetronix HD125 file
     * @return new station object
     * @throws Exception
     */
    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
        ArrayList<String> lines = new ArrayList<String>();
        HD125Data data = new HD125Data();

        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            readHeader(br, data.header);
            // Reads only the header and the first data block.
            readOneBlock(br, lines);
        } finally {
            br.close();
        }
        // No station is made when no data line follows the header.
        if (lines.size() == 0)
            return null;
        // Lines that fail to parse are dropped, so the station gets one channel per parsed line.
        List<HD125Record> block = convertBlock(lines);
        TrafficMonitoringStation result = new TrafficMonitoringStation(block.size());
        // setup
        result.setVolClassWIM(true, true, true, false);
        result.setClientID(data.header.DESCRIPTION);
        result.setRoad(data.header.LOCATION);
        result.setDescription(data.header.NOTES);
        // measure speed limit with SpeedMonitor using 85tile HD speeds
        SpeedMonitor mon = SpeedMonitor.createSimple();
        for (int i = 0; i < block.size(); i++) {
            Vehicle veh = new Vehicle();
            veh.setSpeed(block.get(i).Speed_85_MPH * 1.609344);
            mon.doFilter(veh);
        }

        // The estimate is converted back to mph; e.g. 104.607 km/h becomes 65 mph.
        result.setSpeedLimit(mon.estimateLimit(false) / 1.609344);

        return result;
    }

    /**
     * Reads the lines of the first data block
     *
     * @param br
     * @param lines where to add the lines
     */
    private void readOneBlock(BufferedReader br, List<String> lines
    ) throws IOException {
        // Nothing is added when the reader has no more input.
        if (!br.ready())
            return;
        String line = br.readLine().trim();
        while (getTypeOfTrafficRecord(line) == TypeOfLineRecord.trafficDataBlock) {
            lines.add(line);
            // Only the first line is trimmed; the tokenizer later skips leading spaces, so
            // untrimmed lines still split the same way.
            line = br.readLine();
            if (line == null)
                return;
        }
    }

    /**
     * @param file
     * @return station id
     * @throws Exception
     */
    @Override
    public String getStationId(File file) throws Exception {
        HD125HeaderRec header = new HD125HeaderRec();
        // Reads only the header, not any data.
        readHeader(file, header);
        return header.DESCRIPTION;
    }

    /**
     * Type of a text line in text file
     */
    private enum TypeOfLineRecord {
        /**
         * readHeader uses the first three states; getTypeOfTrafficRecord returns only the last
         * two.
         */
        beforeComments, commentsWithHeaderData, endOfComments, trafficDataBlock, trafficDataBlockDelimiter;
    }

    /**
     * Parses record type
     *
     * @param line
     * @return
     */
    private TypeOfLineRecord getTypeOfTrafficRecord(String line) {
        // Any non-blank line is data, including one starting with '#'; convertBlock later drops
        // lines that fail to parse.
        if (line.trim().length() == 0)
            return TypeOfLineRecord.trafficDataBlockDelimiter;
        return TypeOfLineRecord.trafficDataBlock;
    }

    private HourlyTallyRecord convertBlockToTally(List<HD125Record> block,
                                                  SpeedComputer avgSpeedComputer, HourlyTallyRecord currentHour) throws Exception {
        HourlyTallyRecord result = null;

        // Add to current hour
        if ((currentHour != null) && !block.get(0).isNewHour()) {
            result = currentHour;
            for (int i = 0; i < block.size(); i++) {
                HD125Record rec = block.get(i);
                HourlyTallyRecord.HourlyChannelTally hct = result.getHourlyChannelTally(i + 1);
                // A lane with no tally in the current hour is skipped.
                if (hct != null) {
                    hct.getHourlySummary().addVehCount(rec.VOLUME);
                    hct.getHourlySummary().addVehClassCounts(rec.ClassCount, 1);
                    WimnetTally wt = hct.getSubperiod(rec.getSubPeriod());
                    wt.addVehCount(rec.VOLUME);
                    wt.addVehClassCounts(rec.ClassCount, 1);
                    // Each sub-period stores its own interval's speed in km/h, while occupancy is
                    // copied unchanged.
                    wt.setAvgSpeed(rec.Speed_MPH * 1.609344);
                    wt.setAvgOccupancyPct(rec.Occupancy_Pct);
                    avgSpeedComputer.addKPH(i, rec.Speed_MPH * 1.609344, rec.VOLUME);
                }
            }
            // The merged hour is already in the result, so null tells load not to add it again.
            return null;
        }

        HD125Record firstRec = block.get(0);
        // A new hour gets one channel per line of the block and the block's interval length in
        // minutes.
        result = new HourlyTallyRecord(firstRec.getStartHour(), 1,
                block.size(), firstRec.intervalMin());

        for (int i = 0; i < block.size(); i++) {
            HD125Record rec = block.get(i);
            HourlyTallyRecord.HourlyChannelTally hct = result.getHourlyChannelTally(i + 1);
            hct.getHourlySummary().addVehCount(rec.VOLUME);
            // The summary is set here rather than added to, since the tally is new.
            hct.getHourlySummary().setVehClassCounts(rec.ClassCount, 1);
            int period = rec.getSubPeriod();
            // Hourly intervals have no sub-periods; shorter ones also fill the sub-period.
            if (hct.numberOfSubPeriods() > 0) {
                WimnetTally wt = hct.getSubperiod(period);
                wt.addVehCount(rec.VOLUME);
                wt.addVehClassCounts(rec.ClassCount, 1);
                wt.setAvgSpeed(rec.Speed_MPH * 1.609344);
                wt.setAvgOccupancyPct(rec.Occupancy_Pct);
            }
            // Accumulates volume times speed; e.g. 100 vehicles at 60 km/h and 50 at 90 km/h later
            // average to 10,500 / 150 = 70 km/h.
            avgSpeedComputer.addKPH(i, rec.Speed_MPH * 1.609344, rec.VOLUME);
        }

        return result;
    }

    private List<HD125Record> convertBlock(List<String> lines) throws Exception {
        ArrayList<HD125Record> result = new ArrayList<HD125Record>();
        for (String line : lines) {
            // A line that throws is dropped silently, so every later line in the block moves down
            // one lane position.
            try {
            HD125Record rec = convertLineToHD125Record(line);
            result.add(rec);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reads header of a Wavetronix HD 125 file
     *
     * @param file   HD 125 file
     * @param result where to read
     * @throws Exception
     */
    public void readHeader(File file, HD125HeaderRec result) throws Exception {
        // Opens its own reader and closes it even when parsing fails.
        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            readHeader(br, result);
        } finally {
            br.close();
        }
    }


    /**
     * This function reads header. The header starts from the very first line with
     * name=value pairs, followed by comment lines holding name: value pairs. The
     * header ends at a comment line whose second character is a comment sign.
     *
     * @param br     HD 125 file reader
     * @param result where to read
     * @throws Exception
     */
    public void readHeader(BufferedReader br, HD125HeaderRec result)
            throws Exception {
        // The state moves from beforeComments to commentsWithHeaderData to endOfComments.
        String line = null;
        TypeOfLineRecord currentRecordType = TypeOfLineRecord.beforeComments;
        while (currentRecordType != TypeOfLineRecord.endOfComments) {
            // If the input ends before the closing comment line, line becomes null and the length
            // call throws.
            line = br.readLine();
            // Empty lines are skipped in every state.
            if (line.length() > 0) {
                switch (currentRecordType) {
                    case beforeComments:
                        // The first '#' line only switches state; it is not parsed for a pair.
                        if (line.charAt(0) == COMMENT_CHAR) {
                            currentRecordType = TypeOfLineRecord.commentsWithHeaderData;
                        } else {
                            addHeaderVersionInfo(line, result);
                        }
                        break;
                    case commentsWithHeaderData:
                        // Only '#' lines followed by a long run of spaces carry name: value pairs.
                        if (line
                                .startsWith("#                        ")) {
                            addHeaderCommentLine(line, result);
                        } else {
                            // Other comment lines are ignored unless their second character is
                            // also '#', which ends the header.
                            if (line.charAt(1) == COMMENT_CHAR)
                                currentRecordType = TypeOfLineRecord.endOfComments;
                        }
                        break;
                }
            }
        }
    }

    /* Adds version info lines to header */
    private void addHeaderVersionInfo(String line, HD125HeaderRec result) {
        if (line.startsWith("FileVersion=")) {
            // 12 is the length of "FileVersion=".
            result.FileVersion = line.substring(12);
        } else if (line.startsWith("FirmwareVersion=")) {
            // 16 is the length of "FirmwareVersion="; e.g. "FirmwareVersion=DSP:A, Algo:B" sets
            // DSP to "A" and Algo to "B". Unknown names and Debug are not stored.
            String[] parts = StringTool.split(line.substring(16), ',');
            for (String s : parts) {
                int pos = s.indexOf(':');
                if (pos > -1) {
                    String name = s.substring(0, pos).trim();
                    String value = s.substring(pos + 1).trim();
                    if (name.equals("DSP"))
                        result.firmware.DSP = value;
                    else if (name.equals("Algo"))
                        result.firmware.Algo = value;
                    else if (name.equals("FPGA"))
                        result.firmware.FPGA = value;
                    else if (name.equals("FPAA"))
                        result.firmware.FPAA = value;
                }
            }
        }
    }

    /* Adds leading header comment */
    private void addHeaderCommentLine(String line, HD125HeaderRec result) {
        // Only the first colon splits the line, so a value such as TIMESTAMP may itself contain
        // colons.
        int pos = line.indexOf(':');
        if (pos > -1) {
            String name = line.substring(1, pos).trim();
            // The name runs from after '#' to the colon; the value drops the line's last three
            // characters before trimming. Unknown names are ignored.
            String value = line.substring(pos + 1, line.length() - 3).trim();
            if (name.equals("DATE"))
                result.setDATE(value);
            else if (name.equals("SERIAL NUMBER"))
                result.SERIALNUMBER = value;
            else if (name.equals("DESCRIPTION"))
                result.DESCRIPTION = value;
            else if (name.equals("LOCATION"))
                result.LOCATION = value;
            else if (name.equals("ORIENTATION"))
                result.ORIENTATION = value;
            else if (name.equals("NOTES"))
                result.NOTES = value;
            else if (name.equals("TIMESTAMP"))
                result.TIMESTAMP = value;
            else if (name.equals("FORMAT"))
                result.FORMAT = value;
        }
    }

    private String[] parse(String line) {
        ArrayList<String> fields = new ArrayList<String>();
        // Runs of spaces produce no empty fields; tabs are not delimiters.
        StringTokenizer st = new StringTokenizer(line, " ");
        while (st.hasMoreElements())
            fields.add(st.nextToken());
        String[] result = new String[fields.size()];
        fields.toArray(result);
        return result;
    }

    /**
     * Converts line to HD125 record
     *
     * @param line
     * @return
     */
    private HD125Record convertLineToHD125Record(String line) {
        // Expected order: name, volume, occupancy, speed, 85th-percentile speed, eight class
        // counts, headway, gap, date, time, interval, then fifteen speed bins.
        String[] fields = parse(line);

        // convert
        HD125Record result = new HD125Record();
        int pos = 0;
        result.NAME = fields[pos++];
        result.VOLUME = Integer.parseInt(fields[pos++]);
        result.Occupancy_Pct = Double.parseDouble(fields[pos++]);
        result.Speed_MPH = Double.parseDouble(fields[pos++]);
        result.Speed_85_MPH = Double.parseDouble(fields[pos++]);
        for (int cl = 0; cl < result.ClassCount.length; cl++) {
            try {
                // A non-numeric or missing class count stays zero, and pos still advances so later
                // columns stay aligned.
                result.ClassCount[cl] = Integer.parseInt(fields[pos]);
            } catch (Exception e) {
            } ;
            pos++;
        }

        // A failure on any field outside the class-count and speed-bin loops throws, and
        // convertBlock then drops the whole line.
        result.HEADWAY = Double.parseDouble(fields[pos++]);
        result.GAP = Double.parseDouble(fields[pos++]);
        String[] ymd = StringTool.split(fields[pos++], '-');
        result.SENSOR_TIME.year = Integer.parseInt(ymd[0]);
        // The month is stored zero-based, so a file month of 3 becomes 2.
        result.SENSOR_TIME.month = Integer.parseInt(ymd[1]) - 1;
        result.SENSOR_TIME.day = Integer.parseInt(ymd[2]);
        String[] hms = StringTool.split(fields[pos++], ':');
        result.SENSOR_TIME.hour = Integer.parseInt(hms[0]);
        result.SENSOR_TIME.minute = Integer.parseInt(hms[1]);
        result.SENSOR_TIME.second = Integer.parseInt(hms[2]);
        int minutes = Integer.parseInt(fields[pos++]);
        // The interval must be set before computeTimes, which uses it for the hour and sub-period
        // values.
        result.setIntervalSec(minutes);
        result.computeTimes();
        for (int cl = 0; cl < result.Speed_Bins_MPH.length; cl++) {
            try {
                // Missing trailing speed bins leave zeros instead of rejecting the line.
                result.Speed_Bins_MPH[cl] = Integer.parseInt(fields[pos]);
            } catch (Exception e) {
            } ;
            pos++;
        }
        return result;
    }

    /* Computes average speed */
    private static class SpeedComputer {
        /**
         * Indexed by lane position within a block: sums of volume times km/h and the vehicle
         * totals.
         */
        private double[] sumSpeedsKph;
        private double[] vehicles;

        public SpeedComputer(int size) {
            sumSpeedsKph = new double[size];
            vehicles = new double[size];
        }

        public void addKPH(int index, double avgSpeedKph, int numVehs) {
            // Lanes beyond the size set at construction are ignored.
            if (index < sumSpeedsKph.length) {
                sumSpeedsKph[index] += numVehs * avgSpeedKph;
                vehicles[index] += (double) numVehs;
            }
        }

        /* Resets */
        private void clear() {
            for (int i = 0; i < vehicles.length; i++) {
                sumSpeedsKph[i] = 0.0;
                vehicles[i] = 0.0;
            }
        }

        public double getAverageKph(int index) {
            // A lane with no vehicles reports 0.0 instead of dividing by zero.
            if (vehicles[index] == 0.0)
                return 0.0;
            return sumSpeedsKph[index] / vehicles[index];
        }

        public void updateAverageKph(HourlyTallyRecord htr) {
            if (htr == null)
                return;
            for (int i = 0; i < htr.numberOfChannels(); i++) {
                // Index i feeds channel i+1, matching how convertBlockToTally numbers lanes.
                htr.getHourlyChannelTally(i + 1).getHourlySummary().setAvgSpeed(getAverageKph(i));
            }

            // Clearing after each write makes the next hour start from zero.
            clear();
        }
    }
}
