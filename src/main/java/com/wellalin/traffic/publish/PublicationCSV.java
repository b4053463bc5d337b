/*
 * Writes publication records as CSV and reads them back, handing each rebuilt
 * PublishedAnnualRecord to a VehicleFilter. Writing a record gives an optional pipe-delimited line
 * that starts with "station", then one comma-delimited line for each station record's summary and
 * for each of its lane records. Reading reverses this: consecutive lines with the same station id
 * and year form one PublishedAnnualRecord, and runs of the same property within it form its
 * station records. Each constructor sets either the reader or the writer, so an instance is used
 * for one direction only.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.tagext.laf.StationLAFRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/** Handle reading and writing CSV of PublicationData. Station lines use a
 * pipe-delimiter, publication lines use a comma.*/
public class PublicationCSV
{
    /** NOTE: If not using StdOut, (inOrOut==false), you must call close()
     * at the end of the session.*/
    public PublicationCSV(File f, boolean inOrOut) throws Exception {
        // Only one of in and ps is set here, and the other stays null.
        if (inOrOut) {
            in = new BufferedReader(new FileReader(f));
        } else {
            ps = new PrintWriter(new FileOutputStream(f));
        }
        // The number formats are needed by format() on the write side.
        init();
    }
    
    /** Use the given writer for output. */
    public PublicationCSV(PrintWriter out)
    {
        ps = out;
        init();
    }
    
    
    /** Call close() at the end of the session.*/
    public PublicationCSV(OutputStream out) {
        // The stream is wrapped in a PrintWriter, so close() closes the stream through that
        // writer.
        this(new PrintWriter(out));
    }

    public PublicationCSV(InputStream in) {
        // Reads with the platform default charset; close() closes the given stream through this
        // reader.
        this.in = new BufferedReader(new InputStreamReader(in));
        init();
    }
    
    private void init() {
        df = new DecimalFormat[5];
        // Locale.ROOT keeps '.' as the decimal separator on every default locale, so a written
        // number never adds a comma, which is the field delimiter of publication lines.
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.ROOT);
        df[4] = new DecimalFormat("0.0000", sym);
        df[3] = new DecimalFormat("0.000", sym);
        df[2] = new DecimalFormat("0.00", sym);
        df[1] = new DecimalFormat("0.0", sym);
        df[0] = new DecimalFormat("0", sym);
    }
    
    /** If true, added direction and code columns.*/
    public boolean addDirAndLaneCodes = false;
    
    /** If true, print a station line before the records of each station.*/
    public boolean addStationRecords = true;

    /**
     * Opens the file for writing, prints every record without a header line, and closes it in
     * finally so the file is released even when printing throws.
     */
    public static void print(File f, PublishedAnnualRecordSet stationRecords) throws Exception
    {
        PublicationCSV csv = new PublicationCSV(f, false);
        try {
            csv.print(stationRecords);
        }
        finally {
            csv.close();
        }
    }
    
    /** Prints a single value as a lane record.*/
    public void print(String stationId, int year, String property, double value)
    {
        // Only station id, year, property and value are set, and the rest keep their defaults;
        // with a null position the direction and lane columns are blank.
        AnnualPublicationLaneRecord rec = new AnnualPublicationLaneRecord();
        rec.setStationId(stationId);
        rec.year = year;
        rec.property = property;
        rec.value = value;
        print(rec, null);
    }
    
    public void print(PublishedAnnualRecordSet stationRecords)
    {
        // Records are written in the set's iteration order.
        Iterator i = stationRecords.iterator();
        while (i.hasNext()) {
            PublishedAnnualRecord par = (PublishedAnnualRecord)i.next();
            print(par);
        }
    }

    public void print(PublishedAnnualRecord rec)
    {
        // Passes the record's station along with its station records.
        print(rec.getStation(), rec.toStationRecords());
    }

    /**
     * Nulls and Strings go through printString and are cleaned, while any other object, Numbers
     * included, is written by toString() as it is.
     */
    private void printField(char DELIM, Object o) {
        if (o == null) {
            printString(DELIM, null);
        }
        else if (o instanceof String){
            printString(DELIM, (String)o);
        }
        else if (o instanceof Number) {
            ps.print(o.toString());
            ps.print(DELIM);
        }
        else {
            ps.print(o.toString());
            ps.print(DELIM);
        }
    }
    
    /**
     * Delimiters and newlines become spaces, so a value can't split a field or a line. A null or
     * empty value is written as one space because StringTokenizer on reading treats adjacent
     * delimiters as one and would shift every later column. For example, a null jobkey is written
     * as " ,".
     */
    private void printString(char DELIM, String s) {
        if (s != null && s.length() != 0) {
            s = s.replace(DELIM, ' ').replace('\n', ' ');
        }
        else {
            s = " ";
        }
        ps.print(s);
        ps.print(DELIM);
    }
    
    /**
     * Writes the value unchanged, with no delimiter or newline replacement and no blank for null.
     */
    private void printStringNoCheck(char DELIM, String s) {
        ps.print(s);
        ps.print(DELIM);
    }

    private void printInt(char DELIM, int i) {
        ps.print(i);
        ps.print(DELIM);
    }

    private void printStation(TrafficMonitoringStation station)
    {
        // convertToStation reads fields in this same list order, so both sides must keep using
        // this list.
        StationFieldEnum[] fields = StationLAFRec.FieldNameEnum.asStationFieldEnums();
        // The leading "station" token lets convertToRec tell station lines from lane lines.
        printStringNoCheck(DELIM_STATION, STATION_REC);
        for (StationFieldEnum f : fields) {
            printField(DELIM_STATION, f.getValue(station));
        }
        ps.println();
        ps.flush();
    }
        
    private void print(TrafficMonitoringStation station, AnnualPublicationStationRecord[] stationRecords)
    {
        // The station line is written only when the station is known, the option is on and there
        // is at least one station record.
        if (station != null && addStationRecords && stationRecords.length > 0) {
            printStation(station);
        }
        for (int i=0; i < stationRecords.length; i++) {
            print(stationRecords[i], station);
        }
    }
    
    public void print(AnnualPublicationStationRecord rec, TrafficMonitoringStation station)
    {
        // The summary record goes first, with no logging position, so its direction and lane
        // columns are blank.
        print(rec.getSummaryRecord(), null);
        
        for (int i=0; i < rec.numberOfLanes(); i++) {
            // The lane's locid finds its logging position on the station; without a station the
            // position is null.
            LoggingPosition loc = station != null ? station.getPositionById(rec.getLaneRecord(i).locid) : null;
            print(rec.getLaneRecord(i), loc);
        }
    }
    
    private PrintWriter ps;
    private BufferedReader in;
    
    /**
     * Publication lines are split on the comma and station lines on the pipe.
     */
    private char DELIM_PUBS = ',';
    private char DELIM_STATION = '|';
    
    /**
     * The columns must match the order written by print(AnnualPublicationLaneRecord,
     * LoggingPosition). read() skips a first line that starts with "id".
     */
    public void printHeader()
    {
        if (addDirAndLaneCodes) {
            ps.println("id,stationid,year,property,locid,dircode,lanecode,accuracy," +
            "value,valuenormal,m01,m02,m03,m04,m05,m06,m07,m08,m09,m10,m11,m12,job,comment");
        }
        else{
            ps.println("id,stationid,year,property,locid,accuracy," +
            "value,valuenormal,m01,m02,m03,m04,m05,m06,m07,m08,m09,m10,m11,m12,job,comment");
        }
        ps.flush();
    }
        
    private void print(AnnualPublicationLaneRecord rec, LoggingPosition lp)
    {
        // A missing record, such as an absent summary record, writes no line.
        if (rec == null) {
            return;
        }
        // Every field is followed by a comma, so each line ends with a trailing delimiter.
        printInt(DELIM_PUBS, rec.id);
        printStringNoCheck(DELIM_PUBS, rec.getStationId());
        printInt(DELIM_PUBS, rec.year);
        printStringNoCheck(DELIM_PUBS, rec.property);
        printInt(DELIM_PUBS, rec.locid);
        
        if (addDirAndLaneCodes) {
            if (lp != null) {
                printInt(DELIM_PUBS, lp.getDirection(true));    //always print number value in CSV.
                printInt(DELIM_PUBS, lp.getLaneAsInt());    //always print number in CSV.
            }
            else {
                // Two blank fields keep the column count the same when the position is unknown.
                printString(DELIM_PUBS, null);
                printString(DELIM_PUBS, null);
            }
        }
        
        printInt(DELIM_PUBS, rec.accuracy);
        printStringNoCheck(DELIM_PUBS, format(rec.value));
        printStringNoCheck(DELIM_PUBS, format(rec.valuenormal));
        
        // The twelve month columns, job and comment are written only when a job key, a comment or
        // at least one monthly value is present. Otherwise the line ends after valuenormal, which
        // convertToLaneRec detects by running out of tokens. For example, accuracy 3, value 12.5
        // and valuenormal 0 end the line with "3,12.5000,0,".
        boolean printTheRest = false;
        if (rec.jobkey != null || rec.comment != null) {
            printTheRest = true;
        }
        else {
            for (int month=0; month < 12; month++) {
                if (rec.hasMonthlyValue(month)) {
                    printTheRest = true;
                    break;
                }
            }
        }
        
        if (printTheRest) {
            for (int month=0; month < 12; month++) {
                // Once the trailing columns are written, all twelve months are printed, including
                // months that hasMonthlyValue reports as empty.
                printStringNoCheck(DELIM_PUBS, format(rec.getMonthValue(month)));
            }
            // Job and comment go through printString, so a null value becomes a single space.
            printString(DELIM_PUBS, rec.jobkey);
			printString(DELIM_PUBS, rec.comment);
        }
        ps.println();
        ps.flush();
    }

    private DecimalFormat[] df;
    private String format(double value) {
        // NaN, 0 and -0.0 are all written as "0", so a NaN reads back as 0. Any other value gets
        // exactly four decimals, e.g. 2.5 gives "2.5000" and 1/3 gives "0.3333".
        if (Double.isNaN(value) || value == 0) {
            return "0";
        }
        else {
            return df[4].format(value);
        }
    }
    
    /**
     * Streams records to the filter as each group ends. A group is one station id and year; within
     * it, a new station record starts each time the property differs from the previous line. For
     * example, lines for (S1,2020,AADT), (S1,2020,AADT), (S1,2020,HV), (S2,2020,AADT) give S1's
     * record with two station records, AADT with two lines and HV with one. That record is passed
     * on when the S2 line is read, and S2's record is passed on at the end. A property that
     * reappears later in a group starts another station record.
     */
    public void read(VehicleFilter filter, boolean throwErrorOnConvert) throws Exception
    {
        String lastStatistic = "";
        
        PublishedAnnualRecord par = null;
        TrafficMonitoringStation currentStation = null;
        AnnualPublicationStationRecord currentStationRec = null;
        AnnualPublicationLaneRecord currentLaneRec = null;

        String line = null;

        // An empty input returns without calling consumeOther.
        line = in.readLine();
        if (line != null) {
            // If the input holds only the header, the check below returns.
            if (line.startsWith("id")) {      //skip header
                line = in.readLine();
            }
            if (line == null) {
                return;
            }
            
            // The first data line is not subject to the length filter used in the loop.
            Object obj = convertToRec(line, throwErrorOnConvert);
            if (obj instanceof TrafficMonitoringStation) {
                currentStation = (TrafficMonitoringStation)obj;    //must be the first record
                // A station line is always followed by its lane line, which is read right away.
                line = in.readLine();
                currentLaneRec = convertToLaneRec(line, throwErrorOnConvert);
            }
            else {
                currentLaneRec = (AnnualPublicationLaneRecord)obj;
            }
            currentStationRec = new AnnualPublicationStationRecord(currentLaneRec);
            par = new PublishedAnnualRecord(currentStationRec);
            // currentStation carries over, so a later group with no station line of its own gets
            // the last station read.
            par.setSite(currentStation);                              
            
            lastStatistic = currentLaneRec.property;
        }
        else {
            return;
        }
        
        while ((line = in.readLine()) != null) {
            // Lines of three characters or fewer, such as blank lines, are skipped.
            if (line.length() > 3) {
                Object obj = convertToRec(line, throwErrorOnConvert);
                if (obj instanceof TrafficMonitoringStation) {
                    currentStation = (TrafficMonitoringStation)obj;    //must be the first record
                    line = in.readLine();
                    currentLaneRec = convertToLaneRec(line, throwErrorOnConvert);
                }
                else {
                    currentLaneRec = (AnnualPublicationLaneRecord)obj;
                }
                
                // A station is attached only when a new group starts; a station line inside a
                // running group only updates currentStation.
                if(!par.matches(currentLaneRec.getStationId(), currentLaneRec.year)) {
                    //start a new published record
                    filter.consumeOther(par);
                    
                    currentStationRec = new AnnualPublicationStationRecord(currentLaneRec);
                    par = new PublishedAnnualRecord(currentStationRec);      
                    par.setSite(currentStation);
                }
                else if(!currentLaneRec.property.equals(lastStatistic)) {
                    //start a new PAR, but same set.
                    currentStationRec = new AnnualPublicationStationRecord(currentLaneRec);
                    par.add(currentStationRec);
                }
                else {
                    //same PAR
                    currentStationRec.addRecord(currentLaneRec);
                }
                
                lastStatistic = currentLaneRec.property;
            }
        }
        
        // The last group has no following line to close it, so it is passed on here.
        if(par != null) {
            filter.consumeOther(par);
        }
    }
    
    public PublishedAnnualRecordSet read(boolean throwErrorOnConvert) throws Exception
    {
        PublishedAnnualRecordSet result = new PublishedAnnualRecordSet();
        // The set is passed as the filter, so each finished group reaches its consumeOther.
        read(result, throwErrorOnConvert);
        return result;
    }
    
    private String STATION_REC = "station";
    
    private Object convertToRec(String line, boolean throwErrorOnConvert) throws Exception
    {
        if (line.startsWith(STATION_REC)) {
            return convertToStation(line, throwErrorOnConvert);
        }
        else {
            return convertToLaneRec(line, throwErrorOnConvert);
        }
    }
    
    /**
     * The first token is the record type and is skipped. Each later token is trimmed, so a blank
     * field written as " " arrives as an empty string. A field whose token is missing or whose
     * value fails to set is left unset, and the loop goes on.
     */
    private TrafficMonitoringStation convertToStation(String line, boolean throwErrorOnConvert) throws Exception
    {
        StringTokenizer st = new StringTokenizer(line, Character.toString(DELIM_STATION));
        st.nextToken();    //skip the record type
        TrafficMonitoringStation station = new TrafficMonitoringStation(0);
        StationFieldEnum[] fields = StationLAFRec.FieldNameEnum.asStationFieldEnums();
        
        for (StationFieldEnum f : fields) {
            try {
                f.setValue(station, st.nextToken().trim());
            }
            catch (Exception e) {
                //leave this field unset.
            }
        }
        
        return station;
    }

    private AnnualPublicationLaneRecord convertToLaneRec(String line, boolean throwErrorOnConvert) throws Exception
    {
        AnnualPublicationLaneRecord result = new AnnualPublicationLaneRecord();
        StringTokenizer st = new StringTokenizer(line, Character.toString(DELIM_PUBS));
        // A parse failure from here through accuracy is thrown whatever throwErrorOnConvert says,
        // because these lines sit outside the try.
        result.id = Integer.parseInt(st.nextToken());
        result.setStationId(removeQuotes(st.nextToken()));
        result.year = Integer.parseInt(st.nextToken());
        result.property = removeQuotes(st.nextToken());
        result.locid = Integer.parseInt(st.nextToken());
        // This must match the writer's setting, or every later column shifts. The two codes are
        // parsed and their values discarded.
        if (addDirAndLaneCodes) {
            Integer.parseInt(st.nextToken());    //dircode
            Integer.parseInt(st.nextToken());    //lanecode
        }
        result.accuracy = Integer.parseInt(st.nextToken());
        
        // From value onward, a failure either propagates or, when throwErrorOnConvert is false,
        // leaves the record with only the fields parsed so far.
        try {
            result.value = parse(st.nextToken());
            result.valuenormal = parse(st.nextToken());
            if (!st.hasMoreTokens()) {
                return result;    //written without its months, job and comment
            }
            for (int month=0; month < 12; month++) {
                try {
                    // A bad or missing month token only leaves that month unset; the remaining
                    // months are still read.
                    result.setMonthValue(month, parse(st.nextToken()));
                }
                catch (Exception e) {
                    //leave this month unset.
                }
            }
            result.jobkey = removeQuotes(st.nextToken());
            // The comment keeps its raw text, so a blank written as " " reads back as a single
            // space.
            result.comment = st.nextToken();
        }
        catch (Exception ex) {
            if (throwErrorOnConvert) {
                throw ex;
            }
        }
        return result;
    }
    
    private double parse(String value)
    {
        return Double.parseDouble(value);
    }
    
    private String removeQuotes(String value)
    {
        // Drops the first and last characters when the first is a quote, e.g. "\"S1\"" gives S1.
        // StringTokenizer never yields an empty token, so charAt(0) always has a character.
        if (value.charAt(0) == '"') {
            return value.substring(1, value.length()-1);
        }
        return value;
    }

    public void close() throws Exception
    {
        // Closes whichever of the writer and reader this instance opened.
        if (ps != null)
            ps.close();
        if (in != null)
            in.close();
    }
    
}
