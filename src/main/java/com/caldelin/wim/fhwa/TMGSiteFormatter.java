package com.caldelin.wim.fhwa;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.laf.TMGStationCardHTMLTable;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class read input files and converts them to a stream of StationRecords, which are 
 * TMG's internal representations of location and data collection configuration
 * for traffic monitoring stations with the memory of multiple lanes and/or multiple data collection configurations.
 * 
 * <br/>
 * Input: static file format as described by the Traffic Monitoring Guide
 * <br/>
 * Output: {@link StationList} which stores an internal representation of a station without a memory
 */
public class TMGSiteFormatter extends SiteWriter implements SiteReader, CoordinateReader {

    private int defaultYearOfData = 0;
    private int stateCode = 0;
    /**
     * true = TMAS 2013 code
     * false = TMAS 2001 code
     */
    private boolean use2013Or2001 = true;
    
    public TMGSiteFormatter() {
        // Until setDefaults is called, records are stamped with the current year.
        defaultYearOfData = TimeUtils.currentYear();
    }

    @Override
    public String getId() {
        return "tmgscard";
    }

    @Override
    public int getMessageID() {
        return 746;
    }
    
    /**
     * Return mime type information for TMG (txt or html)
     * @return 
     */
    @Override
    public MimeInfo getMimetype() {
        // The MIME type follows the output mode, which depends only on whether table is set.
        return _writeAs().isText ? FormatOptions.txt.mimeInfo : FormatOptions.html.mimeInfo;
    }
    
    public static enum FormatOptions implements NameDescriptionInterface {
        txt(MimeInfo.MIME_TXT),
        html(MimeInfo.MIME_HTML);
        
        public final MimeInfo mimeInfo;
        
        FormatOptions(MimeInfo mi) {
            mimeInfo = mi;
        }
        
        @Override
        public String getId() {
            return this.name();
        }
        
        @Override
        public String getDescription() {
            return mimeInfo.getDescription();
        }
        
        public String getExt() {
            return mimeInfo.getExtension();
        }
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public StationWriterParameters getParameters(User user) {
        StationWriterParameters result = new StationWriterParameters(2);
        result.addEnum(0, "Format", FormatOptions.txt, FormatOptions.values());
        result.addBoolean(1, "Use TMG 2013 Functional Class Codes", use2013Or2001);
        return result;
    }
    
    @Override
    public final String getExtension() {
        // The file extension follows the output mode in the same way as the MIME type.
        return _writeAs().isText ? FormatOptions.txt.getExt() : FormatOptions.html.getExt();
    }
    
    /**
     * Since this formatter is for station location, coordinate information is needed; so returns "true".
     * @return 
     */
    @Override
    public boolean requiresLocations() {
        return true;
    }
    public void setField7_use2013Or2001(boolean value) {
        use2013Or2001 = value;
    }
    /**
     * Opens the specified file and passes to an implementation of readStationRecords(Buffered Reader)
     * @param fileName
     * @see #readStationRecords(File)
     * @return
     * @throws IOException 
     */
    public StationList read(String fileName) throws IOException {
        // The reader is closed even when parsing throws.
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            return read(br);
        } finally {
            br.close();
        }
    }

    @Override
    public StationList read(File file, String[] userParams) throws IOException {
        return read(file.getAbsolutePath());
    }

    @Override
    public List<StationCoordinates> getCoordinates(File file, CoordinateReaderParams params) throws Exception {
        // Coordinates are taken from the stations that were read; params.addIfZero decides how
        // stations with zero coordinates are treated.
        return read(file.getAbsolutePath()).toCoordinates(params.addIfZero);
    }

    /**
     * Converts each TMGStation Record ("type 1") to a StationList
     * @param br
     * @return
     * @throws IOException if there is a problem reading the BufferedReader
     * @see #readStationRecords(File)
     * @see #readStationRecords(BufferedReader)
     */
    public StationList read(BufferedReader br) throws IOException {
        List<StationRecord> stationRecs = readStationRecords(br);
        return convertStationRecToStation(stationRecs);
    }
    @Override
    public void setParameters(String[] params) {
        int stateID = 0;
        try {
            // If the configured state cannot be read, the state code stays 0; the failure is
            // ignored so the formatter can still be set up.
            stateID = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getStateAsInt();
        } catch (Exception e) {
        }
        setDefaults(TimeUtils.currentYear(), stateID);
        // Output format is chosen by whether table is set: HTML only when the first parameter
        // equals "html", otherwise text. Calling this again resets the table, so rows from an
        // earlier run are discarded.
        table = null;
        // params must have at least one element; a null first entry means text output.
        if (params[0] != null && params[0].equals(TMGSiteFormatter.FormatOptions.html.getId())) {
            table = new TMGStationCardHTMLTable();
        }
        // The functional class setting changes only when a second parameter is given; otherwise
        // the earlier value is kept, which defaults to the 2013 codes.
        if (params.length > 1 && params[1] != null) {
            setField7_use2013Or2001(Boolean.parseBoolean(params[1]));
        }
    }
    public void setDefaults(int year, int stateCode) {
        defaultYearOfData = year;
        this.stateCode = stateCode;
    }
    /**
     * Groups the specified List of station records by station by call {@link TMGSiteNavigator#addStationOrCreateSite(StationRecord) }
     * and outputs to a {@link StationList} 
     * @param stationRecs
     * @return
     */
    public StationList convertStationRecToStation(List<StationRecord> stationRecs) {

        // sort for easy grouping
        Collections.sort(stationRecs, new StationIDComparator());
        TMGSiteNavigator currentRec = null;
        StationList result = new StationList();
        
        for (int i = 0; i < stationRecs.size(); i++) {
            try {
                StationRecord nextRec = stationRecs.get(i);
                // Records arrive sorted by station code, so every record of one station is
                // adjacent; when the navigator returns a new instance, a new site has started and
                // is added to the list exactly once, while records of the same site are merged
                // into the current navigator.
                TMGSiteNavigator tmgsn = currentRec == null ? new TMGSiteNavigator(nextRec) : currentRec.addStationOrCreateSite(nextRec);
                if (tmgsn != currentRec) {
                    tmgsn.getSite().setClientID(tmgsn.get2001StationID());
                    TrafficMonitoringStation station = tmgsn.getSite();
                    result.add(station);
                    currentRec = tmgsn;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reads the specified file and while passing to an implementation of readStationRecords(Buffered Reader)
     * 
     * @param f
     * @see #readStationRecords(BufferedReader) 
     * @return
     * @throws IOException 
     */
    public final List<StationRecord> readStationRecords(File f) throws IOException {
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        try {
            return readStationRecords(br);
        } finally {
            br.close();
        }
    }
    /**
     * Converts each line of the specified BufferedReader to a StationRecord (Type 1)
     * Calls {@link #convert(java.lang.String) } method for conversion.
     * @param br
     * @return
     * @throws IOException 
     */
    protected final List<StationRecord> readStationRecords(BufferedReader br) throws IOException {
        List<StationRecord> result = new ArrayList<StationRecord>();
        // Reading stops as soon as ready() reports no buffered input, not only at end of file; a
        // line that is null, empty or not a station record throws or fails the type check and is
        // skipped without stopping the loop.
        while (br.ready()) {
            String newline = br.readLine();
            try {
                // Only lines whose first character is the station record type are converted; any
                // other record type in the same file is ignored.
                if (newline.charAt(0) == TMGRecordType.RECORD_STATION.ID) {
                    result.add(convert(newline));
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Returns a {@link StationRecord} from the specified string
     * 
     * @param data
     * @return
     * @throws Exception if the string cannot be converted to a StationRecord
     */
    protected StationRecord convert(String data) throws Exception {
        StationRecord result = new StationRecord(true);
        result.setFromString(data);
        return result;
    }

    protected StationRecord createRecord(TMGSiteNavigator site, int stationindex, int yearOfLastData) {

        int yearOfLastData2Digits;
        // Two-digit year: 2015 gives 15, 1998 gives 98. The value is not range-checked, so 2100
        // gives 100 and 0 gives -1900.
        if (yearOfLastData > 1999) {
            yearOfLastData2Digits = yearOfLastData - 2000;
        } else {
            yearOfLastData2Digits = yearOfLastData - 1900;
        }
        StationRecord result = new StationRecord(true);
        try {
            // If the client ID or position cannot be read, the record is still built, with its
            // traffic-server IDs left unset.
            result.trafficServerStationID = site.getSite().getClientID();
            result.trafficServerLocID = site.getSite().getPosition(stationindex).getId();
        } catch (Exception e) {
        }
        // lanes for direction indicated [0]
        int[] lanesInDirection = site.getNumberOfLanesInDirection(stationindex);

        // Field 1: FIPS State Code

        copy2001(result, StationRecordFieldEnum.FIPS_State_Code, site);
        // Field 2: TMG Station ID
        
        copy2001(result, StationRecordFieldEnum.TMG_Station_ID, site);
        
        // Field 3: Direction of Travel Code
        copy2001(result, StationRecordFieldEnum.Direction_of_Travel_Code, Integer.toString(site.getDirectionOfTravelTo(stationindex)));
        
        // Field 4: Lane Of Travel
        copy2001(result, StationRecordFieldEnum.Lane_of_Travel, Integer.toString(site.getLaneOfTravel(stationindex)));

        // Field 5: Year of Data
        copy2001(result, StationRecordFieldEnum.Year_of_Data, Integer.toString(yearOfLastData2Digits));

        // Field 6: Functional Classification Code  , Use2001/Use2013 TMAS Code
        if (use2013Or2001) {
            // This writes the TMAS 2013 code directly into the field's 2001 position and length,
            // so it bypasses transform and relies on the 2013 code fitting that width.
            kludgeField7As2013Value(result, site);
        } else {
            copy2001(result, StationRecordFieldEnum.Functional_Classification_Code, site);
        }

        // Field 7: Number of Lanes in Direction Indicated
        copy2001(result, StationRecordFieldEnum.Number_of_Lanes_in_Direction_Indicated, Integer.toString(lanesInDirection[0]));

        // Fields 8-10 are for traffic volume
        // Field 8: Sample Type for Traffic Volume
        copy2001(result, StationRecordFieldEnum.Sample_Type_for_TMAS, site);
        // Field 9: Number of Lanes Monitored for Traffic Volume
        copy2001(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Traffic_Volume, Integer.toString(lanesInDirection[0]));

        // Field 10: Method of Traffic Volume Counting
        copy2001(result, StationRecordFieldEnum.Method_of_Traffic_Volume_Counting, site);

        // Field 11: Sample Type for Vehicle Classification
        copy2001(result, StationRecordFieldEnum.Sample_Type_for_Vehicle_Classification, site);
        // Field 12: Number of Lanes Monitored for Vehicle Class
        copy2001(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Vehicle_Class, Integer.toString(lanesInDirection[1]));

        // Field 13: Method of Vehicle Classification
        copy2001(result, StationRecordFieldEnum.Method_of_Vehicle_Classification, site);

        // Field 14: Algorithm for Vehicle Classification
        copy2001(result, StationRecordFieldEnum.Algorithm_for_Vehicle_Classification, site);

        // Field 15: Classification System for Vehicle Classification
        copy2001(result, StationRecordFieldEnum.Classification_System_for_Vehicle_Classification, site);

        // Fields 16-19 are for Truck Weight
        // Field 16: Sample Type for Truck Weight
        copy2001(result, StationRecordFieldEnum.Sample_Type_for_Truck_Weight, site);
        // Field 17: Number of Lanes Monitored for Truck Weight
        copy2001(result, StationRecordFieldEnum.Number_of_Lanes_Monitored_for_Truck_Weight, Integer.toString(lanesInDirection[2]));
        // Field 18: Method of Truck Weighing
        copy2001(result, StationRecordFieldEnum.Method_of_Truck_Weighing, site);
        // Field 19: Calibration Of Weighing System
        copy2001(result, StationRecordFieldEnum.Calibration_of_Weighing_System, site);

        // Field 20: Method of Data Retrieval
        copy2001(result, StationRecordFieldEnum.Method_of_Data_Retrieval, site);

        // Field 21: Type of Sensor
        copy2001(result, StationRecordFieldEnum.Type_of_Sensor, site);

        // Fields 22: Second Type of Sensor
        copy2001(result, StationRecordFieldEnum.Second_Type_of_Sensor, site);

        // Field 23: Primary Purpose
        copy2001(result, StationRecordFieldEnum.Primary_Purpose, site);

        

        // Field 24: LRS Identification
        copy2001(result, StationRecordFieldEnum.LRS_Identification, site);

        // Field 25: LRS Location Point
        // This will only work correctly if the 2001 Value has not been transformed to another value
        String encLocPoint = encodeLocationPoint(StationRecordFieldEnum.LRS_Location_Point.get2001Value(site));
        // The location point is written in meters: 12.345 km gives 12345. The meters value is read
        // from the site's 2001 value, so this holds only if that value is still in kilometers.
        copy2001(result, StationRecordFieldEnum.LRS_Location_Point, encLocPoint);

        // Fields 26-27: Latitude/Longitude
        result.setLatLng(site.getLatLng());

        // ensure site has the latest
        site.setLatLng(result.getLatLng());

        // Field 28: LTPP Site Identification
        copy2001(result, StationRecordFieldEnum.LTPP_Site_Identification, site);
        // Field 29: Previous Station ID
        copy2001(result, StationRecordFieldEnum.Previous_Station_ID, site);
        // Field 30: Year Station Established
        copy2001(result, StationRecordFieldEnum.Year_Station_Established, site);
        // Field 31: Year Station Discontinued
        copy2001(result, StationRecordFieldEnum.Year_Station_Discontinued, site);
        // Field 32: FIPS County Code
        copy2001(result, StationRecordFieldEnum.FIPS_County_Code, site);
        // Field 33: HPMS Sample Type
        copy2001(result, StationRecordFieldEnum.HPMS_Sample_Type, site);
        // Field 34: HPMS Sample Identifier
        copy2001(result, StationRecordFieldEnum.HPMS_Sample_Identifier, site);
        // Field 35: National Highway System
        copy2001(result, StationRecordFieldEnum.National_Highway_System, site);
        // Field 36: Posted Route Signing
        copy2001(result, StationRecordFieldEnum.Posted_Route_Signing, site);
        // Field 37: Posted Signed Route Number
        copy2001(result, StationRecordFieldEnum.Posted_Signed_Route_Number, site);
        // Field 38: Concurrent Route Signing
        copy2001(result, StationRecordFieldEnum.Concurrent_Route_Signing, site);
        // Field 39: Concurrent Signed Route Number
        copy2001(result, StationRecordFieldEnum.Concurrent_Signed_Route_Number, site);
        // Field 40: Station Location
        copy2001(result, StationRecordFieldEnum.Station_Location, site);

        return result;
    }
    /**
     * 
     * convert kilometers to meters
     * @param kmString "dd.ddd" format
     * @return
     */
    protected String encodeLocationPoint(String kmString) {
        try {
            // The product is truncated toward zero, so 1.2349 km gives 1234; an unparsable or null
            // string gives an empty field instead of an error.
            int value = (int) (1000d * Double.parseDouble(kmString));
            return Integer.toString(value);
        } catch (Exception ex) {
        }
        return "";
    }
    /**
     * convert kilometers to thousandths of a mile
     * @param kmString "dd.ddd" format
     * @return
     */
    protected String encodeLocationPoint2013(String kmString) {
        try {
            // 1 mile is 1.609344 km, so 10 km gives 10000 / 1.609344 = 6213.7, truncated to 6213
            // thousandths of a mile; on bad input the field is empty.
            int value = (int) (1000d * Double.parseDouble(kmString) / 1.609344d);
            return Integer.toString(value);
        } catch (Exception ex) {
        }
        return "";
    }
    protected StationRecord[] toStationRecords(TMGSiteNavigator site) {
        // Each position of the site becomes one record, and every record is stamped with the
        // default year of data, not with a year taken from the site.
        StationRecord[] result = new StationRecord[site.getNumberOfStations()];
        for (int i = 0; i < site.getNumberOfStations(); i++) {
            result[i] = createRecord(site, i, defaultYearOfData);
        }
        return result;
    }

    /**
     * Write a list of stations to the specified file
     */
    public void write(File stationCardFile, List<TMGSiteNavigator> listOfTmgStations, User user) throws Exception {
        // The file is opened, overwriting any existing content, and is always closed, even if
        // writing a station fails.
        PrintStream ps = new PrintStream(new FileOutputStream(stationCardFile));
        try {

            for (TMGSiteNavigator tmg : listOfTmgStations) {
                write(ps, tmg, _writeAs().isText, user);
            }
        } finally {
            ps.close();
        }
    }
    
    protected TMGStationCardHTMLTable table = null;
    
    /**
     * Output is text unless an html table has been set.
     * 
     * @return 
     */
    private TMGOutputType _writeAs() {
        return table == null ? TMGOutputType.txt : TMGOutputType.html;
    }
    
    enum TMGOutputType {
        txt(true),
        html(false);
        public final boolean isText;
        
        TMGOutputType(boolean textOrHtml) {
            isText = textOrHtml;
        }
    }

    /**
     * does nothing  
     * @param pw
     * @param group
     * @param user
     * @throws Exception 
     */
    @Override
    protected void writeHeader(PrintStream pw, SiteGroup group, User user) throws Exception {}

    @Override
    protected void writeFooter(OutputStream out, User user) throws Exception {
        // In HTML mode, rows are only collected while writing stations and are rendered once here
        // at the end; text output has already been printed and flushed record by record.
        if ( ! _writeAs().isText)
            HTMLRenderer.render(new PrintWriter(out), table.getResult());
    }
    
    
    @Override
    public void write(PrintStream pw, TrafficMonitoringStation site, User user) {
        write(pw, new TMGSiteNavigator(site), _writeAs().isText, user);
    }

    /**
     * Post-condition: output stream is flushed (text output)
     * @param pw
     * @param tmgS
     * @param user
     * @param textOrHtml  true if text
     */
    private void write(PrintStream pw, TMGSiteNavigator tmgS, boolean textOrHtml, User user) {
        if (textOrHtml) {
            StationRecord[] recs = toStationRecords(tmgS);
            String[] data = new String[recs.length];
            for (int i = 0; i < recs.length; i++) {
                data[i] = recs[i].toString();
            }
            for (int s = 0; s < data.length; s++) {
                pw.print(data[s]);
                // Each record ends with CRLF no matter which platform runs this, and the stream is
                // flushed after every record.
                pw.print("\r\n");
                pw.flush();
            }
        } else {
            StationRecord[] stations = toStationRecords(tmgS);
            addToHTML(stations);
        }
    }
    
    /**
     * Groups a list of {@link StationRecord} by stationID + directionID to List<StationRecord[]>
     * 
     * @param superList
     * @return
     */
    protected List<StationRecord[]> toStationsRecs(List<StationRecord> superList) {

        ArrayList<StationRecord[]> result = new ArrayList<StationRecord[]>();
        ArrayList<StationRecord> currentStation = new ArrayList<StationRecord>();
        String currStationID = "";
        for (StationRecord fromSuperList : superList) {
            // A change in the station ID starts a new group, so input must already be sorted by
            // that ID or one station is split into several groups. The first record always starts
            // a group because the current ID begins empty.
            if (!fromSuperList.toStationID(true).equals(currStationID)) {
                if (currentStation.size() > 0) {
                    StationRecord[] csr = new StationRecord[currentStation.size()];
                    currentStation.toArray(csr);
                    result.add(csr);
                    currentStation.clear();
                }
                currStationID = fromSuperList.toStationID(true);
            }
            currentStation.add(fromSuperList);
        }

        // The last group is never closed inside the loop, so it is added here; an empty input
        // gives an empty list.
        if (currentStation.size() > 0) {
            StationRecord[] csr = new StationRecord[currentStation.size()];
            currentStation.toArray(csr);
            result.add(csr);
        }
        return result;
    }

    static class StationIDComparator implements Comparator<StationRecord> {

        @Override
        public int compare(StationRecord o1, StationRecord o2) {
            return o1.getStationCode().compareTo(o2.getStationCode());
        }
    }

    static class StationArrayIDComparator implements Comparator<StationRecord[]> {

        @Override
        public int compare(StationRecord[] o1, StationRecord[] o2) {
            // Groups are compared by their first record only, so every array must be non-empty.
            return o1[0].getStationCode().compareTo(o2[0].getStationCode());
        }
    }
    
    /**
     * 
     * 
     * @return always true 
     */
    protected boolean is2001_Or_2013() {
        return true;
    }

    protected void addToHTML(StationRecord[] stationLanes ) {
        
        List<String[]> rows = new ArrayList<String[]>();
        String[] laneRow = null;
        for (int s = 0; s < stationLanes.length; s++) {
            StationRecord laneRec = stationLanes[s];
            List<String[]> nameValuesForEachPropertyInLane = new ArrayList<String[]>();
            laneRec.to2ElementArray(nameValuesForEachPropertyInLane);

            // Column names come from the first lane only; every lane is assumed to produce the
            // same number of properties in the same order, or the row lookup below fails or values
            // shift under the wrong names.
            if (s == 0) {
                // initialize column names
                for (int l = 0; l < nameValuesForEachPropertyInLane.size(); l++) {
                    // One row per property: column 0 is the name and column 1 + s holds lane s, so
                    // three lanes give rows of four cells.
                    laneRow = new String[1 + stationLanes.length];
                    laneRow[0] = nameValuesForEachPropertyInLane.get(l)[0];
                    rows.add(laneRow);
                }
            }
            // fill in this lane's values
            for (int l = 0; l < nameValuesForEachPropertyInLane.size(); l++) {
                String[] nameValue = nameValuesForEachPropertyInLane.get(l);
                laneRow = rows.get(l);
                laneRow[1 + s] = nameValue[1];
            }
        }
        // An empty station adds nothing. When there is at least one row, table must be set, which
        // is the case whenever HTML output was chosen.
        if (rows.size() > 0) {
             table.addRows(rows);
        }
    }
    
    private void copy2001(StationRecord result, StationRecordFieldEnum field, TMGSiteNavigator site) {
        copy2001(result, field, field.get2001Value(site));
    }
    private void copy2001(StationRecord result, StationRecordFieldEnum field, String fieldData) {
        result.set2001(transform(field, fieldData), field);
    }
    protected String transform(StationRecordFieldEnum field, String fieldData) {
        switch (field.getOptionType()) {
            case enumCharCode:
                try {
                    // Enum character codes stored as decimal numbers of two or more digits are
                    // turned into the character with that code, so "65" becomes "A"; a
                    // one-character value is taken as the code itself, and a non-numeric value is
                    // kept as it is.
                    if (fieldData.length() > 1) {
                        int value = Integer.parseInt(fieldData);
                        fieldData = Character.toString((char) value);
                    }
                    // The break sits inside the try, so a parse failure falls through to the catch
                    // and the original string is returned unchanged.
                    break;
                } catch (Exception e) {}
        }
        return fieldData;
    }
    /**
     * converts TMAS 2001 code to 2013 code
     * 
     * @param result
     * @param site 
     */
    private void kludgeField7As2013Value(StationRecord result, TMGSiteNavigator site) {
        int fromPos = StationRecordFieldEnum.Functional_Classification_Code.startPos2001;
        int len = StationRecordFieldEnum.Functional_Classification_Code.length2001;
        result.set(HPMSRoadFunctionalClass.getTMASID(site.getFunctionalClassification()), fromPos, len, false);
    }
}
