/*
 * Imports road segments from a delimited text file or a DBF file into either the current-year
 * segments table or the segment history table. The command resolves the file name and builds a
 * SegmentFieldIndex, either from a pipe-separated column map or from the text file's header line.
 * It checks that the required columns are present, then lets one of two format readers fill a
 * shared list of SectionAnnualStats. When the map has a year column, rows without a positive
 * segment ID are first given IDs looked up by client segment ID, and then all rows go to the
 * history table. Without a year column they go to the current table. The command returns found,
 * matched and inserted counts as slash-separated text.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;
import com.ixnovia.io.DelimitedRecordSet;
import com.ixnovia.io.StringTool;
import com.ixnovia.io.dbf.DBFReader;
import com.ixnovia.io.dbf.EnumDBFFieldTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Command that reads a segment file and inserts the parsed rows through an
 * UpdateAnnualSectionTable transaction, reporting counts back to the script environment.
 */
public class ImportSegments extends WellalinSystemCommand {

    public ImportSegments() {
    }

    /**
     * Registers the command name, help summaries, visibility and result printing used by the
     * command framework.
     */
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "importsegments";
        result.summaryInfo =
                "Import homogeneous traffic segments into the current year";
        result.contextInfo =
                "Use either a delimited text file or a dbf file";
        result.printResultOnCompletion =
                WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
        result.visibility =
                WellalinSystemCommand.CommandVisibility.needsupport;
        result.returnValue = "Found/Imported";
        result.since = 
                71;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        // Help text documents the four positional parameters read in doPerform and gives examples
        // for the current-table, history-table and header-driven cases.
        out.printCommandSyntax(getCommand(),
                "filename,delim,ismetric,colmap");
        out.printHelpParameter("filename", 
                WellalinSystemCommand.ParamRequiredStatus.always,
                "A file offset. This file is assumed to have 1 header line");
        out.printHelpParameter("delim", 
                WellalinSystemCommand.ParamRequiredStatus.notrequired,
                "The text file field delimiter. This defaults to ','");
        out.printHelpParameter("ismetric",
                WellalinSystemCommand.ParamRequiredStatus.notrequired,
                "Set to false if the distances are in miles. Defaults to true");
        out.printHelpParameter("colmap",
                WellalinSystemCommand.ParamRequiredStatus.notrequired,
                "A string of pipe-separated numbers indicating how to read the columns. The fields in the string represent the locations of: year, lrs_id, s_dfo_start, s_dfo_end, s_region, s_hwyid, s_rfc, s_sys, s_onsys, s_cseg_id. If the year field is present, the data will be imported into the history table, otherwise it will be imported into the current year table");
        out.printExample(super.getCommand(),
                "tsdl://mysegments.csv, ,false,lrs_id|s_dfo_start|s_dfo_end|s_cseg_id",
                "Import mysegments.csv into the current segments table with distances in miles",
                "The fields are: lrs_id, s_dfo_start, s_dfo_end and s_cseg_id");
        out.printExample(super.getCommand(),
                "tsdl://segment_history.csv, ,true,s_segmentid|year|lrs_id|s_cseg_id|aadt",
                "Import segment_history.csv into the segments history table with distances in km",
                "The fields are: s_segmentid, year, lrs_id, s_cseg_id and aadt");
        out.printExample(super.getCommand(),
                "tsdl://segments.csv, ,true",
                "Import segments.csv using the header line of the CSV file as the column map",
                null);
    }

    @Override
    protected String doPerform(PAUCommandStructure command, 
            ScriptExecutionEnvironment env, MonitorDisplay out, 
            WimnetProgressMeter meter)
            throws Exception {
        // Parameter 0 is the file, 1 the delimiter text, 2 the metric flag (true when absent) and
        // 3 the column map (null when absent, which makes text files use their header line).
        int[] result = execLoad(command.getParam(0),
                command.getParam(1),
                command.getParamAsBoolean(2,true),
                command.getParam(3, null), out, meter);
        // Joins the three counts from execLoad, for example 120 rows read, 40 IDs matched and 118
        // inserted gives "120/40/118".
        return result[0]+"/"+result[1]+"/"+result[2];

    }

    /**
     * A numeric parameter is taken as a character code, otherwise the first
     * character is used. Defaults to ','.
     */
    static char toChar(String param) {
        // Null or empty input falls back to a comma.
        if (param == null || param.length() == 0) {
            return ',';
        }
        // A single space is returned directly instead of going through the numeric parse.
        if (param.equals(" ")) {
            return ' ';
        }
        try {
            // A numeric string is a character code, so "9" gives a tab and "59" gives ';'. A
            // non-numeric string such as "|" falls to the catch and uses its first character.
            int c = Integer.parseInt(param);
            return (char) c;
        } catch (Exception e) {
            return param.charAt(0);
        }
    }

    /**
     * @param isMetric Whether the segments are expressed in metric or in miles
     * @return 0 number found, 1 number of segment IDs matched, 2 number updated
     */
    private int[] execLoad(String filename, String delimStr, boolean isMetric, 
            String columnMap, MonitorDisplay out, WimnetProgressMeter meter) 
            throws Exception {
        char delim = toChar(delimStr);
        File importFile = null;
        if ( filename.startsWith("tsdl://") ) {
            TrafficServerDirectoryOffset tsdl =
                    TrafficServerDirectoryOffset.createAsOffset(filename);
            importFile = tsdl.getAbsoluteFile();
        } else {
            importFile = new File(filename);
        }
        List<SectionAnnualStats> segments = new ArrayList<SectionAnnualStats>();
        // The loader fills segments and returns the parsed index, and only the index's year column
        // decides which table is written.
        SegmentFieldIndex index = load(importFile, delim, isMetric, 
                columnMap, segments);
        int numberOfUpdates = 0;
        UpdateAnnualSectionTable updateTxn = null;
        // Year present: IDs are matched by client segment ID and rows go to the all-years table.
        // No year: rows go to the current-year table.
        if ( index.hasYear() ) {
            // The count is of assignments, so a row whose client ID matches several returned
            // segments is counted once per match and ends with the last matched ID.
            numberOfUpdates = assignTrafficServerSegmentIDs_From_ClientSegmentIDs(
                    segments, meter);
            updateTxn = super.getService().getPs().getSectionPubComputer()
                    .getPsSegmentsAll().getInsertSegments();
        } else {
            updateTxn = super.getService().getPs().getSectionPubComputer()
                    .getPsSegmentsCurrent().getInsertSegments();
        }
        UpdateAnnualSectionTable.UpdateFromSectionsResult successes_fails = null;
        // The finally block closes the transaction whether or not the update throws.
        try {
            successes_fails = updateTxn.updateFromSections(segments, meter);
        } finally {
            updateTxn.close();
        }
        // When the result reports that every row failed, the representative exception is rethrown.
        // A partial failure is only printed, and the successes are still returned.
        if ( successes_fails.allFailed() ) {
            throw successes_fails.typicalFail;
        }
        if ( successes_fails.typicalFail != null ) {
            out.printError(successes_fails.typicalFail.getMessage());
        }
        // Element 0 is rows read, 1 is segment IDs assigned, 2 is rows the update reported as
        // successful.
        return new int[]{ segments.size(), numberOfUpdates, successes_fails.successes };
    }

    /**
     * @param importFile May be dbf or delim
     * @param delim Ignored if dbf
     * @param indexParams a string of pipe separated SegmentProperties. If null it will be read from a delim header line
     * @param segments receives the loaded segments
     */
    public SegmentFieldIndex load(File importFile, char delim, boolean ismetric, 
            String indexParams, List<SectionAnnualStats> segments) throws Exception {
        // A missing file is reported through throwException before any parsing.
        if (!importFile.exists()) {
            super.throwException("File does not exist", importFile.getName());
        }
        // DBF is chosen purely by a case-insensitive name ending, so "roads.DBF" is read as DBF
        // and every other name as delimited text.
        boolean isDBF = importFile.getName().toLowerCase().endsWith("dbf");
        // Only text files can supply their own column map. A DBF with no map leaves the index
        // empty, so lrs_id is missing and assertIndexIsComplete rejects it.
        if (indexParams == null && !isDBF) {
            indexParams = SegmentFileDelimFormat.readFirstLine(delim, importFile);
        }
        double distScale = 1;
        if (!ismetric) {
            // Distances are stored in kilometres, so mile values are scaled; for example 2.5 miles
            // becomes 4.02336 km.
            distScale = 1.609344; //miles to km 
        }
        SegmentFieldIndex index = new SegmentFieldIndex();
        // Column names must be SegmentPropertyEnum constants after lowercasing, otherwise valueOf
        // throws and the import stops here.
        index.parse(indexParams, '|');
        assertIndexIsComplete(index);
        if ( isDBF ) {
            SegmentFileDBFFormat fmt =
                    new SegmentFileDBFFormat(distScale);
            fmt.load(importFile, index, segments);
        } else {
            SegmentFileDelimFormat fmt = new SegmentFileDelimFormat(delim, distScale);
            fmt.load(importFile, index, segments);
        }
        return index;
    }

    /**
     * lrs_id is always required. With a year column only s_segmentid is also required, because
     * history rows are keyed by segment ID. Without one, both DFO ends are needed to place the
     * segment.
     */
    private void assertIndexIsComplete(SegmentFieldIndex index) throws Exception {
        if ( index.lrs_id1 < 0) {
            super.throwException("LRS ID (lrs_id) field not found");
        }
        if ( index.hasYear() ) {
            if ( index.s_segmentid < 0 ) {
                super.throwException("Segment ID (s_segmentid) field not found");
            }
        } else {                
            if ( index.s_dfo_start < 0) {
                super.throwException("DFO Start field not found");
            }
            if ( index.s_dfo_end < 0) {
                super.throwException("DFO End field not found");
            }
        }
    }

    /**
     * Reads segments from a DBF file, with map positions taken as DBF column positions.
     */
    public static class SegmentFileDBFFormat {
        private final double distScale;

        public SegmentFileDBFFormat(double distScale) {
            this.distScale = distScale;
        }

        /**
         * Convenience form that collects the loaded rows into a new list.
         */
        public List<SectionAnnualStats> load(File dbfFile,
                SegmentFieldIndex index) throws Exception {
            List<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
            load(dbfFile, index, result);
            return result;
        }

        public void load(File dbfFile, SegmentFieldIndex index,
                List<SectionAnnualStats> result) throws Exception {
            ShapeDataImportRecordSet drs = new ShapeDataImportRecordSet(dbfFile);
            try {
                // next returns 1 per record, -1 at the end and 0 when a record cannot be read, so
                // a read error also ends the loop with the rows gathered so far.
                while (drs.next() > 0) {
                    String lrs_id1 = drs.getString(index.lrs_id1);
                    // A null or blank LRS ID skips the row entirely in DBF files.
                    if (lrs_id1 == null) {
                        lrs_id1 = "";
                    } else {
                        lrs_id1 = lrs_id1.trim();
                    }
                    if (lrs_id1.length() > 0) {
                        String lrs_id2 =
                                index.lrs_id2 > -1 ? drs.getString(index.lrs_id2)
                                : null;
                        // A missing DFO column reads as 0.0. When both are missing, from and to
                        // are both 0 and the row still passes the to >= from check.
                        double from = index.s_dfo_start > -1 ? drs.getDouble(index.s_dfo_start)
                                : 0.0;
                        double to = index.s_dfo_end > -1 ? drs.getDouble(index.s_dfo_end)
                                : 0.0;
                        SectionAnnualStats rec =
                                new SectionAnnualStats(lrs_id1,
                                lrs_id2, distScale * from,
                                distScale * to);
                        // Applies every non-location property by column position. Positions of
                        // lrs_id, lrs_id2 and the DFO columns hold null in field, so they are not
                        // set twice.
                        int fieldID = 0;
                        for (fieldID = 0; fieldID < index.field.length;
                                fieldID++) {
                            if (index.field[fieldID] != null) {
                                index.field[fieldID].
                                        set(drs.getString(fieldID),
                                        rec);
                            }
                        }
                        // Rows whose end lies before their start are dropped. The check uses
                        // unscaled values, which gives the same answer because the scale is
                        // positive.
                        if ( to >= from ) {
                            result.add(rec);
                        }
                    }
                }
            } finally {
                drs.close();
            }
        }
    }

    /**
     * Reads segments from a delimited text file with one header line, trimming every value before
     * it is stored.
     */
    public static class SegmentFileDelimFormat {
        private final char delim;
        private final double distScale;

        public SegmentFileDelimFormat(char d, double distScale) {
            this.delim = d;
            this.distScale = distScale;
        }

        /**
         * Builds a column map from the header by swapping the delimiter for '|', so
         * "lrs_id,s_dfo_start,s_dfo_end" becomes "lrs_id|s_dfo_start|s_dfo_end".
         */
        public static String readFirstLine(char delim, File importFile) throws Exception {
            BufferedReader br = new BufferedReader(new FileReader(importFile));
            try {
                String header = br.readLine();
                return header.replace(delim, '|');
            } finally {
                br.close();
            }
        }

        /**
         * Convenience form that collects the loaded rows into a new list.
         */
        public List<SectionAnnualStats> load(File f, SegmentFieldIndex index) throws Exception {
            ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
            load(f, index, result);
            return result;
        }

        private void load(File f, SegmentFieldIndex index,
                List<SectionAnnualStats> result) throws Exception {
            com.ixnovia.io.DelimitedRecordSet drs = new DelimitedRecordSet();
            // Marks the first line as headings, matching the one-header-line rule stated in the
            // help text.
            drs.setColumnheadings(true);
            // A delimiter code of 0 leaves the record set's own default token in place.
            if (delim != 0) {
                drs.setToken(Character.toString(delim));
            }
            drs.load(f);
            int fieldID = 0;
            int lineNumber = 1;
            try {
                while (drs.next() > -1) {
                    try {
                        String lrs_id1 = drs.getString(index.lrs_id1);
                        // Unlike the DBF reader, a row with no LRS ID is kept. In the year path
                        // the ID matching step can later fill it from the stored segment.
                        if ( lrs_id1 != null ) { lrs_id1 = lrs_id1.trim(); }
                        String lrs_id2 = null;
                        if (index.lrs_id2 > -1) {
                            lrs_id2 = drs.getString(index.lrs_id2);
                            if ( lrs_id2 != null ) { lrs_id2 = lrs_id2.trim(); }
                        }
                        double from = index.s_dfo_start > -1 ? drs.getDouble(index.s_dfo_start) : 0.0;
                        double to = index.s_dfo_end > -1 ? drs.getDouble(index.s_dfo_end) : 0.0;
                        SectionAnnualStats rec = new SectionAnnualStats(lrs_id1,
                                lrs_id2, distScale * from,
                                distScale * to);
                        // Same per-column property pass as the DBF reader, but null values stay
                        // null and others are trimmed.
                        for (fieldID = 0; fieldID < index.field.length; fieldID++) {
                            if (index.field[fieldID] != null) {
                                String value = drs.getString(fieldID);
                                index.field[fieldID].set(
                                        value != null ? value.trim() : null,
                                        rec);
                            }
                        }
                        if ( to >= from ) {
                            result.add(rec);
                        }
                        lineNumber++;
                    } catch (Exception ex) {
                        throw new Exception("Error in line "+lineNumber, ex);
                    }
                }
            } finally {
                drs.close();
            }
        }
    }

    /**
     * Fills in server segment IDs for rows that carry only a client segment ID, by querying
     * current segments for those client IDs. It also copies LRS IDs into rows that lack them.
     */
    private int assignTrafficServerSegmentIDs_From_ClientSegmentIDs(
            List<SectionAnnualStats> inputSegments, WimnetProgressMeter meter)
            throws Exception {
        HashMap<String,List<SectionAnnualStats>> clientSegmentIDs = 
                new HashMap<String,List<SectionAnnualStats>>();
        for(SectionAnnualStats segment : inputSegments) {
            if (segment.getSegmentID() <= 0 && 
                    segment.hasClientSegmentID() )
            {
                // Only rows without a positive segment ID are looked up. Rows that share a
                // client segment ID are grouped, so each of them receives the matched ID.
                List<SectionAnnualStats> sameID =
                        clientSegmentIDs.get(segment.getClientSegmentID());
                if ( sameID == null ) {
                    sameID = new ArrayList<SectionAnnualStats>();
                    clientSegmentIDs.put(segment.getClientSegmentID(), sameID);
                }
                sameID.add(segment);
            }
        }
        // Nothing to match means no database query and a count of zero.
        if ( clientSegmentIDs.size() == 0 ) {
            return 0;
        }
        int result = 0;
        // The meter is first sized by the number of distinct client IDs, then reports how many
        // stored segments came back.
        meter.action("Matching segment IDs", clientSegmentIDs.size());
        List<SectionAnnualStats> outputSegments =
                super.getService().getPs().getSectionPubComputer()
                .getPsSegmentsCurrent().
                getCurrentSegmentsByClientSegmentIDs(clientSegmentIDs.keySet());
        meter.action("Matched segment IDs", outputSegments.size());
        for(SectionAnnualStats outputSeg : outputSegments) {
            // Returned segments without a client ID, or with one not in the request map, are
            // ignored.
            if ( outputSeg.getClientSegmentID() != null ) {
                List<SectionAnnualStats> inputSegs = clientSegmentIDs.get(
                        outputSeg.getClientSegmentID());
                if ( inputSegs != null ) {
                    for (SectionAnnualStats inputSeg : inputSegs) {
                        inputSeg.setSegmentID( outputSeg.getSegmentID() );
                        result++;

                        // Only missing LRS IDs are filled, so values read from the file take
                        // precedence over stored ones.
                        if ( inputSeg.getLRSID() == null ) {
                            inputSeg.setLRSID(outputSeg.getLRSID());
                        }
                        if ( inputSeg.getLRSID2() == null ) {
                            inputSeg.setLRSID2(outputSeg.getLRSID2());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps file column positions to segment properties. The four location properties are kept only
     * as positions, while year and s_segmentid are kept both as positions and in field. Every
     * position is -1 until found.
     */
    public static class SegmentFieldIndex {

        /**
         * Indexed by file column; a null entry means the column is a location column or is not
         * imported.
         */
        public SegmentPropertyEnum[] field;
        public int lrs_id1 = -1;
        public int lrs_id2 = -1;
        public int s_segmentid = -1;
        public int s_dfo_start = -1;
        public int s_dfo_end = -1;
        public int year = -1;

        public SegmentFieldIndex() {
        }

        /**
         * Returns the number of fields matched
         */
        public int parse(String line, char delim) {
            // Null or empty input returns 0 without resetting, so a fresh index keeps all
            // positions at -1 and field null.
            if (line == null) {
                return 0;
            }
            String[] fields = StringTool.split(line, delim);
            if (fields.length == 0) {
                return 0;
            }
            int result = 0;
            // Reset sizes field to the number of map entries, so readers must not look past that
            // many columns.
            reset(fields.length);
            int csvField = 0;
            for (csvField = 0; csvField < fields.length; csvField++) {
                if ( fields[csvField] != null ) {
                    String field = fields[csvField].trim();
                    // An entry that is blank after trimming is skipped but still occupies its
                    // column position. For example, "lrs_id||s_dfo_start" sets lrs_id1 to 0 and
                    // s_dfo_start to 2, and returns 2.
                    if (field.length() > 0) {
                        set(csvField,SegmentPropertyEnum.valueOf(field.
                                toLowerCase()));
                        result++;
                    }
                }
            }
            return result;
        }

        /**
         * If a property appears twice in the map, the later column position overwrites the earlier
         * one.
         */
        public void set(int csvField, SegmentPropertyEnum segField) {
            if ( segField == SegmentPropertyEnum.lrs_id ) {
                lrs_id1 = csvField;
            } else if ( segField == SegmentPropertyEnum.lrs_id2 ) {
                lrs_id2 = csvField;
            } else if ( segField == SegmentPropertyEnum.s_dfo_start ) {
                s_dfo_start = csvField;
            } else if ( segField == SegmentPropertyEnum.s_dfo_end ) {
                s_dfo_end = csvField;
            } else {
                // Requires reset or parse to have sized field first, and csvField must be below
                // that size.
                field[csvField] = segField;
                if (segField == SegmentPropertyEnum.year) {
                    year = csvField;
                } else if ( segField == SegmentPropertyEnum.s_segmentid ) {
                    s_segmentid = csvField;
                }
            }
        }


        public boolean hasYear() {
            return year > -1;
        }

        /**
         * Clears every position to -1 and allocates one empty property slot per column.
         */
        public void reset(int fields) {
            lrs_id1 = -1;
            lrs_id2 = -1;
            s_segmentid = -1;
            s_dfo_start = -1;
            s_dfo_end = -1;
            year = -1;
            field = new SegmentPropertyEnum[fields];
        }
    }

    /**
     * Wraps a DBFReader and converts values by each column's declared DBF type, which is read once
     * in the constructor.
     */
    static class ShapeDataImportRecordSet {

        private DBFReader dbfReader;
        /**
         * Current record from the last successful next call. Getters read from it and assume next
         * returned 1.
         */
        private Object[] nextRec;
        /**
         * Declared type per column, used by the numeric getters to pick a conversion.
         */
        private EnumDBFFieldTypes[] fieldTypes;

        public ShapeDataImportRecordSet(File dbfFile) throws Exception {
            dbfReader = new DBFReader(dbfFile);
            fieldTypes = new EnumDBFFieldTypes[dbfReader.getFieldCount()];
            for (int i = 0; i < dbfReader.getFieldCount(); i++) {
                fieldTypes[i] = dbfReader.getField(i).getDataType();
            }
        }

        /**
         * Null values give 0. Doubles are rounded with Math.rint, so 2.5 gives 2 and 3.5 gives 4.
         * Dates give 0, and M and STRING columns are parsed as integer text.
         */
        public int getInt(int fieldID) throws Exception {
            if (nextRec[fieldID] == null) {
                return 0;
            }
            switch (fieldTypes[fieldID]) {
                case BOOLEAN: {
                    Boolean b = (Boolean) nextRec[fieldID];
                    return b.booleanValue() ? 1 : 0;
                }
                case DATE: {
                    return 0;
                }
                case DOUBLE: {
                    return (int) Math.rint((Double) nextRec[fieldID]);
                }
                case INTEGER: {
                    Number n = (Number) nextRec[fieldID];
                    return n.intValue();
                }
                case M: {
                    return Integer.parseInt(nextRec[fieldID].toString());
                }
                case STRING: {
                    return Integer.parseInt(nextRec[fieldID].toString());
                }
            }
            return 0;
        }

        /**
         * Only BOOLEAN columns give true. Null values and any other type give false.
         */
        public boolean getBoolean(int fieldID) throws Exception {
            if (nextRec[fieldID] == null) {
                return false;
            }
            switch (fieldTypes[fieldID]) {
                case BOOLEAN: {
                    Boolean b = (Boolean) nextRec[fieldID];
                    return b.booleanValue();
                }
                default:
                    return false;
            }
        }

        /**
         * Values are converted with toString and trimmed; a null cell stays null.
         */
        public String getString(int fieldID) throws Exception {
            return nextRec[fieldID] != null
                    ? nextRec[fieldID].toString().trim() : null;
        }

        /**
         * Null values give 0.0, booleans give 1.0 or 0.0 and dates give 0.0. M and STRING columns
         * are parsed with Double.parseDouble, which throws on non-numeric text.
         */
        public double getDouble(int fieldID) throws Exception {
            if (nextRec[fieldID] == null) {
                return 0.0;
            }
            switch (fieldTypes[fieldID]) {
                case BOOLEAN: {
                    Boolean b = (Boolean) nextRec[fieldID];
                    return b.booleanValue() ? 1.0 : 0.0;
                }
                case DATE: {
                    return 0.0;
                }
                case DOUBLE: {
                    return (Double) nextRec[fieldID];
                }
                case INTEGER: {
                    Number n = (Number) nextRec[fieldID];
                    return n.doubleValue();
                }
                case M: {
                    return Double.parseDouble(nextRec[fieldID].toString());
                }
                case STRING: {
                    return Double.parseDouble(nextRec[fieldID].toString());
                }
            }
            return 0.0;
        }

        /**
         * @return 1 if a record was read, -1 if there are no more records, 0 on error
         */
        public int next() throws Exception {
            // Any reader exception is turned into a return of 0 instead of propagating.
            try {
                nextRec = dbfReader.nextRecord();
                return nextRec == null ? -1 : 1;
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * Errors while closing are swallowed, so closing in a finally block never hides the
         * original exception.
         */
        public void close() {
            try {
                dbfReader.close();
                dbfReader = null;
            } catch (Exception localException) {
            }
        }
    }
}
