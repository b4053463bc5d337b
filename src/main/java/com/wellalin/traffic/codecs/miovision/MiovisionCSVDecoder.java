/*
 * Decodes Miovision study CSV exports into turning-movement or per-channel count data. loadLines
 * splits a file into leading header lines and then into blocks separated by blank lines. An empty
 * line ending the header selects turning-movement class blocks, while a line containing "Channel:"
 * selects channel blocks. loadFile converts the header into a MiovisionFileHeader and each block
 * into a shared MiovisionCSVFileData. doProduce, createStation and getTabularMetaData each reparse
 * the whole file through loadFile, whereas getStationId reads only the header.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.NoVehicleClassification;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.processor.TurningMovementData;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.ChannelData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MiovisionCSVDecoder extends TrafficFileDecoder {

    /**
     * Registers the format description: key "mio_csv", text input, channel setting (1, 64), and
     * support for tabular metadata extraction.
     */
    public MiovisionCSVDecoder() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "mio_csv";
        super.getInfo().description = "Miovision Study CSV";
        super.getInfo().setVendor(EquipmentVendor.Miovision);
        super.getInfo().device = "Miovision";
        super.getInfo().setFormatAsText(true); 
        super.getInfo().setChannel(1, 64);
        super.getInfo().canExtractTabularMetaData = true;
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        MiovisionCSVFileData data = loadFile(new File(rawFile));
        VehicleClassifier vc = getClassifier();
        // Tallies are forwarded only when loadFile produced a tmd. In this class tmd is built only
        // while converting class blocks, through rebuildTMD.
        if (data.tmd != null) {
            super.goForward(data.tmd.toTallies(getSite(), vc), LocationBindingMethod.ChannelOnly);
        }
    }

    /**
     * Holds the raw text of one file grouped by section: header lines, turning-movement class
     * blocks, crossing blocks split off from them by loadFile, and channel blocks.
     */
    public static class LinesInFile {

        public final List<String> headers = new ArrayList();
        public final List<ClassBlockStrings> tmdClassBlocks = new ArrayList();
        public final List<ClassBlockStrings> tmdCrossingBlocks = new ArrayList();
        public final List<ClassBlockStrings> channelBlocks = new ArrayList();
        
        /**
         * Grows the list with empty four-header blocks until index id exists, so loadLines can
         * address block n directly. For example, with one block stored and id 2, two blocks are
         * appended and the last one is returned.
         */
        public ClassBlockStrings getClassBlockStrings(int id) {
            if (id > tmdClassBlocks.size() - 1) {
                while (id > tmdClassBlocks.size() - 1) {
                    tmdClassBlocks.add(new ClassBlockStrings(4));
                }
            }
            return tmdClassBlocks.get(id);
        }
        /**
         * Same growth rule as getClassBlockStrings, but channel blocks take three header lines:
         * channel, direction and class labels.
         */
        public ClassBlockStrings getChannelBlockStrings(int id) {
            if (id > channelBlocks.size() - 1) {
                while (id > channelBlocks.size() - 1) {
                    channelBlocks.add(new ClassBlockStrings(3));
                }
            }
            return channelBlocks.get(id);
        }
    }

    /**
     * Keeps the first numHeaders lines added as raw header text and splits every later line on
     * commas into a count row.
     */
    public static class ClassBlockStrings {

        final List<String> headerLines = new ArrayList();
        final List<String[]> countLines = new ArrayList();

        private final int numHeaders;

        private ClassBlockStrings(int headerLines) {
            numHeaders = headerLines;
        }

        public void add(String value) {
            if (headerLines.size() < numHeaders) {
                headerLines.add(value);
            } else {
                String[] fields = StringTool.split(value, ',');
                if (fields.length > 0) {
                    countLines.add(fields);
                }
            }
        }

        /**
         * Column count of the first count row. A block with no count rows throws here, from
         * get(0).
         */
        public int fieldsInBlock() {
            return countLines.get(0).length;
        }

        /**
         * loadLines uses this total to advance to a new block only after the current block has
         * received a line.
         */
        public int size() {
            return headerLines.size() + countLines.size();
        }

    }

    @Override
    protected VehicleClassifier getClassifier() throws Exception {
        return new NoVehicleClassification();
    }

    /**
     * Class blocks take precedence: channel blocks are converted only when no class block was
     * found, and a file with neither is reported through throwFatalError.
     */
    public MiovisionCSVFileData loadFile(File rawFile) throws Exception {
        MiovisionCSVFileData result = new MiovisionCSVFileData();
        LinesInFile lines = loadLines(rawFile, true);
        if (lines.tmdClassBlocks.size() > 0) {
            // The first block sets the expected width, and any narrower block is moved to the
            // crossing list. The decrement re-checks the same index after removal, so for widths
            // 20, 20, 8, 8 both narrow blocks move.
            int numberOfFields = lines.tmdClassBlocks.get(0).fieldsInBlock();
            for (int i = 0; i < lines.tmdClassBlocks.size(); i++) {
                if (lines.tmdClassBlocks.get(i).fieldsInBlock() < numberOfFields) {
                    lines.tmdCrossingBlocks.add(lines.tmdClassBlocks.remove(i));
                    i--;
                }
            }
            convertHeader(lines.headers, result.header);
            for (ClassBlockStrings classBlock : lines.tmdClassBlocks) {
                convertTMDBody(classBlock, true, result);
            }
            for (ClassBlockStrings classBlock : lines.tmdCrossingBlocks) {
                convertTMDBody(classBlock, false, result);
            }
        } else if (lines.channelBlocks.size() > 0) {
            convertHeader(lines.headers, result.header);
            for (ClassBlockStrings channelBlock : lines.channelBlocks) {
                convertChannelBlockBody(channelBlock, result);
            }
        } else {
            throwFatalError(0, rawFile, "No channel or intersection data blocks found");
        }
        return result;
    }
    enum EndOfHeaderType {
        NoEndOfHeader,
        ChannelBlock,
        ClassBlock
    }
    
    /**
     * An empty line ends the header and marks class-block layout. A line containing "Channel:"
     * ends it with channel layout, and that line itself becomes the first header line of the first
     * channel block.
     */
    private EndOfHeaderType endOfHeaderType(String line) {
        if (line.length() == 0) {
            return EndOfHeaderType.ClassBlock;
        }
        if (line.contains("Channel:")) {
            return EndOfHeaderType.ChannelBlock;
        }
        return EndOfHeaderType.NoEndOfHeader;
    }

    private LinesInFile loadLines(File rawFile, boolean readBody) throws Exception {
        LinesInFile lines = new LinesInFile();
        BufferedReader reader = new BufferedReader(new FileReader(rawFile));
        EndOfHeaderType eoht = null;
        try { 
            // Only this first line is trimmed before its null check. Later lines are checked for
            // end of file first and trimmed afterwards.
            String line = reader.readLine().trim();
            while ((eoht = endOfHeaderType(line))== EndOfHeaderType.NoEndOfHeader) {
                lines.headers.add(line);
                line = reader.readLine();
                if (line == null) {
                    return lines;
                }
                line = line.trim();
            }
            // loadHeader passes false to stop after the header without reading any block.
            if (readBody == false) {
                return lines;
            }
            int block = 0;
            // Skips the blank line that ended a class-layout header so it does not count as a
            // block separator. A "Channel:" line is kept because it is block content.
            if (line.length() == 0) {
                line = reader.readLine();
            }
            // Blank lines advance the block index only after the current block has content, so
            // runs of blank lines do not produce separate stored blocks.
            while (line != null) {
                line = line.trim();
                ClassBlockStrings cbs = null;
                if (eoht== EndOfHeaderType.ClassBlock) {
                    cbs = lines.getClassBlockStrings(block);
                } else {
                    cbs = lines.getChannelBlockStrings(block);
                }
                if (line.length() == 0) {
                    if (cbs.size() > 0) {
                        block++;
                    }
                } else {
                    cbs.add(line);
                }
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private MiovisionFileHeader loadHeader(File rawFile) throws Exception {
        LinesInFile lines = loadLines(rawFile, false);
        MiovisionFileHeader result = new MiovisionFileHeader();
        convertHeader(lines.headers, result);
        return result;
    }

    /**
     * Reads header lines by fixed position: study name, start date as MM/dd/yyyy, start time, site
     * code, then four comments. At least eight header lines are therefore required.
     */
    private void convertHeader(List<String> reader, MiovisionFileHeader result) throws Exception {
        int i = 0;
        result.Study_Name = getSecondValueFromHeader(reader.get(i++));
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MM/dd/yyyy");
        String Start_Date = getSecondValueFromHeader(reader.get(i++));
        result.Start_Date = sdf.parse(Start_Date).getTime();
        String Start_Time = getSecondValueFromHeader(reader.get(i++));
        parseHourMin(Start_Time, result.Start_Time);
        result.Site_Code = getSecondValueFromHeader(reader.get(i++));
        
        for (int c = 0; c < 4; c++) {
            result.Comment[c] = getSecondValueFromHeader(reader.get(i++));
        }
    }

    /**
     * Returns the second CSV field of a header line. When quotes are present, the value starts at
     * the third quote, after a trailing comma is dropped. For "Study Name","Main St", the quotes
     * fall at 0, 11 and 13, giving "Main St" and then Main St. Unquoted lines take the text
     * between the first and second commas, so Site Code,1234, gives 1234.
     */
    private String getSecondValueFromHeader(String line) {
        int QuotePos1 = line.indexOf('"');
        if (QuotePos1 > -1) {
            int QuotePos2 = line.indexOf('"', QuotePos1 + 1);
            int QuotePos3 = line.indexOf('"', QuotePos2 + 1);
            if (line.charAt(line.length()-1)==',') {
                line=line.substring(0, line.length()-1);
            }
            return removeQuotes(line.substring(QuotePos3));
        }
        int CommaPos1 = line.indexOf(',');
        int EndOfSecondField = line.indexOf(',', CommaPos1 + 1);
        if (EndOfSecondField > -1) {
            return line.substring(CommaPos1 + 1, EndOfSecondField);
        }
        return line.substring(CommaPos1 + 1);
    }

    /**
     * Strips the first and last character when the value starts with a quote, and maps null to an
     * empty string.
     */
    private String removeQuotes(String value) {
        if (value == null) {
            return "";
        }
        if (value.charAt(0) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Accepts "H:MM" or "H:MM suffix". With a suffix, TimeUtils.AM_PM sets the hour in dte from
     * the parsed hour. The results are written into H_M[0] for the hour and H_M[1] for the minute,
     * so "7:15" yields 7 and 15.
     */
    private void parseHourMin(String time, int[] H_M) throws Exception {
        int pos1 = time.indexOf(':');
        if (pos1 < 0) {
            throw new Exception("Cannot parse time: " + time);
        }
        TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
        dte.hour = Integer.parseInt(time.substring(0, pos1));
        int pos2 = time.indexOf(' ', pos1);
        if (pos2 > -1) {
            dte.minute = Integer.parseInt(time.substring(pos1 + 1, pos2));
            TimeUtils.AM_PM am_pm = TimeUtils.AM_PM.fromString(time.substring(pos2 + 1).trim());
            am_pm.setHour(dte.hour, dte);
        } else {
            dte.minute = Integer.parseInt(time.substring(pos1 + 1));
        }
        H_M[0] = dte.hour;
        H_M[1] = dte.minute;
    }

    /**
     * Derives the interval length from the first two count rows, so rows at 7:00 and 7:15 give
     * minsDiff 15. A block needs at least two count rows.
     */
    private void convertChannelBlockBody(ClassBlockStrings lines,
            MiovisionCSVFileData result) throws Exception {
        String channelDesc = getSecondValueFromHeader(lines.headerLines.get(0));
        String direction = getSecondValueFromHeader(lines.headerLines.get(1));
        ChannelData cd = result.getChannel(channelDesc, direction);
        int[] H_M_1 = new int[2];
        parseHourMin(removeQuotes(lines.countLines.get(0)[0]), H_M_1);
        int[] H_M_2 = new int[2];
        parseHourMin(removeQuotes(lines.countLines.get(1)[0]), H_M_2);
        int minsDiff = H_M_2[0] * 60 + H_M_2[1] - (H_M_1[0] * 60 + H_M_1[1]);
        String[] lineClasses = StringTool.split(lines.headerLines.get(2), ',');
        // Drops the leading time column and a final null field, so only class columns become
        // labels.
        String[] classLabels = new String[lineClasses.length - 1 - ((lineClasses[lineClasses.length - 1] == null) ? 1 : 0)];
        for (int clsid = 0; clsid < classLabels.length; clsid++) {
            classLabels[clsid] = removeQuotes(lineClasses[clsid + 1]);
        }
        result.setChannelBlockTallies(minsDiff, classLabels);
        int lastHour = -1;
        int days = 0;
        for (String[] d : lines.countLines) {
            int[] H_M = new int[2];
            parseHourMin(removeQuotes(d[0]), H_M);

            // A row whose hour is smaller than the previous row's hour starts a new day. For
            // example, 23:45 followed by 0:00 moves days from 0 to 1.
            if (H_M[0] < lastHour) {
                days++;
            }
            lastHour = H_M[0];
            // Applies the same trimming rule as the labels: the time column and a final null field
            // are excluded from the counts.
            int[] classCounts = new int[d.length - 1 - ((d[d.length - 1] == null) ? 1 : 0)];
            for (int clsid = 0; clsid < classCounts.length; clsid++) {
                classCounts[clsid] = Integer.parseInt(removeQuotes(d[clsid + 1]));
            }
            result.setChannelBlockCount(days, H_M[0], H_M[1], cd.getChannelID(), classCounts);
        }
    }

    /**
     * Header parsing first skips rows beginning with six commas or with "*", then reads four rows
     * in order. These are the class name (text before the first comma), approach names, approach
     * labels, and turn or crossing names.
     */
    private void convertTMDBody(ClassBlockStrings lines,
            boolean turnOrCrossing, MiovisionCSVFileData result) throws Exception {

        int l = 0;
        String classBlockName = lines.headerLines.get(l++);
        while (classBlockName.startsWith(",,,,,,")) {
            classBlockName = lines.headerLines.get(l++);
        }
        while (classBlockName.startsWith("*")) {
            classBlockName = lines.headerLines.get(l++);
        }
        int CommaPos1 = classBlockName.indexOf(',');
        if (CommaPos1 > -1) {
            classBlockName = classBlockName.substring(0, CommaPos1);
        } else {
            classBlockName = removeQuotes(classBlockName);
        }

        String[] approachNames = StringTool.split(lines.headerLines.get(l++), ',');
        String[] approachLabels = StringTool.split(lines.headerLines.get(l++), ',');
        String[] timePlusTurnInfo = StringTool.split(lines.headerLines.get(l++), ',');
        int countedTImelines = 0;
        MiovisionCSVClassificationEnum classBockEnum = MiovisionCSVClassificationEnum.fromName(classBlockName);
        MiovisionCSVFileData.MiovisionClassBlockData classBockApproachData = result.get(classBockEnum);
        // Column 1 always opens an approach. A later column opens a new approach only where its
        // approach-name cell is non-null; otherwise its movement joins the most recent approach.
        // Movement indices are column minus one, matching the field indices used in
        // convertTMTimeLineToTMD.
        MiovisionCSVFileData.MiovisionApproachData mad = classBockApproachData.addApproach(removeQuotes(approachNames[1]));
        mad.approachLabel = removeQuotes(approachLabels[1]);
        if (turnOrCrossing) {
            mad.addTurn(removeQuotes(timePlusTurnInfo[1]), 0);
        } else {
            mad.addCrossing(removeQuotes(timePlusTurnInfo[1]), 0);
        }
        for (int i = 2; i < approachNames.length; i++) {
            if (approachNames[i] != null) {
                mad = classBockApproachData.addApproach(removeQuotes(approachNames[i]));
                mad.approachLabel = (removeQuotes(approachLabels[i]));
            }
            if (timePlusTurnInfo[i] != null) {
                if (turnOrCrossing) {
                    mad.addTurn(removeQuotes(timePlusTurnInfo[i]), i - 1);
                } else {
                    mad.addCrossing(removeQuotes(timePlusTurnInfo[i]), i - 1);
                }
            }
        }
        // The TMD is built once, after the first converted block has registered its approaches.
        // Later blocks add counts into that same structure.
        if (result.tmd == null) {
            result.rebuildTMD();
        }

        l = 0;
        String[] timeLineFields = lines.countLines.get(l++);
        while (l < lines.countLines.size()) {

            // "Movement Present" rows are passed to parseMovementPresent, rows with four or fewer
            // fields are skipped, and a row that fails to convert is reported with its row index
            // and the block's first header line.
            if (timeLineFields[0].startsWith("Movement Present")) {
                parseMovementPresent(timeLineFields);
            } else if (timeLineFields.length > 4) {
                try {
                    convertTMTimeLineToTMD(result.tmd, classBockApproachData, turnOrCrossing, timeLineFields);
                    countedTImelines++;
                } catch (Exception ex) {
                    throwFatalError(l, null, ex,lines.headerLines.size()>0?lines.headerLines.get(0):null);
                }
            }
            timeLineFields = lines.countLines.get(l++);
        }

    }

    // "Movement Present" lines are currently ignored.
    private void parseMovementPresent(String[] fields) {
    }

    /**
     * Each non-null cell after the time column goes to movement index fieldID - 1, either as a
     * turning count or as a crossing count. Hours above 23 are rejected first.
     */
    private void convertTMTimeLineToTMD(TurningMovementData result,
            MiovisionCSVFileData.MiovisionClassBlockData classBockApproachData,
            boolean turnOrCrossing, String[] fields) throws Exception {
        int timeH_M[] = new int[2];
        parseHourMin(removeQuotes(fields[0]), timeH_M);
        if (timeH_M[0]>23) {
            throwFatalError(0, null, "Hour is greater than 24");
        }
        if (turnOrCrossing) {
            for (int fieldID = 1; fieldID < fields.length; fieldID++) {
                if (fields[fieldID] != null) {
                    classBockApproachData.addTMCount(timeH_M, fieldID - 1,
                            Integer.parseInt(removeQuotes(fields[fieldID])), result);
                }
            }
        } else {
            for (int fieldID = 1; fieldID < fields.length; fieldID++) {
                if (fields[fieldID] != null) {
                    classBockApproachData.addCrossingCount(timeH_M, fieldID - 1,
                            Integer.parseInt(removeQuotes(fields[fieldID])), result);
                }
            }
        }
    }

    @Override
    public int isRecognized(File file) {
        return -1;
    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
        // Column order is 0 Site Code through 6 Other 2. getTabularMetaData fills indices 1, 2, 4,
        // 5 and 6, while the station ID and date are passed separately.
        return new String[]{"Site Code", "Survey ID", "Study Name", "Start Date", "Classes", "Other 1", "Other 2"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
        // A file name that cannot be parsed is tolerated. The survey ID then comes from the
        // header's Project field, and no date field is set.
        MiovisionCSVFilename fileName = null;
        try {
            fileName = new MiovisionCSVFilename(session.getCurrentFile().getName());
        } catch (Exception ex) {
        }
        MiovisionCSVFileData file = loadFile(session.getCurrentFile());

        MetaDataFieldList result = new MetaDataFieldList(file.header.getStationID(), 3, 6);
        if (fileName != null) {
            result.setField(1, fileName.surveyID);
            result.setDateField(fileName.getDate());
        } else {
            result.setField(1, file.header.Project);
        }
        result.setField(2, file.header.Study_Name);
        result.setField(4, file.getVehicleClassNames());
        result.setField(5, file.header.Comment[0]);
        result.setField(6, file.header.Comment[1]);
        return result;
    }

    @Override
    public String getStationId(File file) throws Exception {
        MiovisionFileHeader header = loadHeader(file);
        return header.getStationID();
    }

    @Override
    public long getDate(File file) throws Exception {
        // The date is taken only from the file name, so a name MiovisionCSVFilename cannot parse
        // makes this throw.
        MiovisionCSVFilename fileName = new MiovisionCSVFilename(file.getName());
        return fileName.getDate();
    }

    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
        MiovisionCSVFileData mvd = loadFile(file);
        return createStation(mvd);
    }
    
    /**
     * Requires mvd.tmd to be non-null. Volume-only data gets "noclassifier" and false in the third
     * setVolClassWIM flag; otherwise it gets "mioclassifier2" and true.
     */
    public TrafficMonitoringStation createStation(MiovisionCSVFileData mvd) throws Exception {
        TrafficMonitoringStation station = mvd.tmd.toStation();
        station.setClientID(mvd.header.getStationID());
        station.setDescription(mvd.header.Study_Name);
        station.setCheckMass(false);
        if (mvd.isVolumeOnly()) {
            station.setVehicleClassifier("noclassifier");            
            station.setVolClassWIM(false, true, false, false);
        } else {
            station.setVehicleClassifier("mioclassifier2");            
            station.setVolClassWIM(false, true, true, false);
        }
        return station;
    }

}
