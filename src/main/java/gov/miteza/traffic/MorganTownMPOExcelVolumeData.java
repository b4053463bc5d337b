/*
 * Decodes Excel workbooks of traffic counts, in either an hourly-plus-quarter-hour volume layout
 * or a quarter-hour per-class layout, into tally records, header data, a tabular metadata row and
 * a two-direction station. Every public entry point goes through loadData, which reads only the
 * first sheet, picks the layout from the text in column A of row 4 and fills an
 * MPOTrafficSpreadsheetData with one MPODailyHours per day. When switch H is on, loadData then
 * overwrites the station ID and direction with values decoded from the file name. The P switch
 * prefix is applied only where metadata rows and stations are built, not inside loadData.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MorganTownMPOExcelVolumeData extends ExcelTrafficFileDecoder {
    
    /**
     * Shared parser for the day-name, month-name, day and year text that heads each day of a
     * volume sheet; MPODailyHours.getDate uses it whenever no exact date was set.
     */
    static final public SimpleDateFormat sdf = TimeUtils.simpleDateFormat("EEEE MMMM dd, yyyy");
    
    public MorganTownMPOExcelVolumeData() {
        super.getInfo().key         = "wvdotmgtnxls";
        super.getInfo().description = "Morgantown MPO Excel Volume by Hour";
        super.getInfo().setVendor(EquipmentVendor.MITEZA);
        super.getInfo().device      = "N/A";
        super.getInfo().setFormatAsSpreadsheet();
        super.getInfo().hasGPS      = false;
        super.getInfo().setChannel(1, 1);
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().hasCommentCodes = true;
        
        // Enumerated switch with no preset choices; toPrefixedStationID reads its value each time
        // it runs.
        DecoderConfigurationSwitch prefixSwitch = DecoderConfigurationSwitch.createAsEnumerated('P', new String[]{}, null);
        prefixSwitch.heading = "Add prefix to station ID";
        prefixSwitch.description = "If set, the value will be prepended to the station ID";
        super.getInfo().addDecoderSwitch(prefixSwitch);

        // Defaults to true, so file names override the sheet's station ID and direction unless the
        // user turns this off.
        DecoderConfigurationSwitch useHeaderInFilenameOrSheet = DecoderConfigurationSwitch.createAsBoolean("H", true);
        useHeaderInFilenameOrSheet.heading = "Use station references in the filename or first sheet";
        useHeaderInFilenameOrSheet.description = "If true, station ID and direction are read from the file name.  " +
        		"If false, they are taken from the first row in the sheet";
        super.getInfo().addDecoderSwitch(useHeaderInFilenameOrSheet);
    }
    
    /**
     * Builds the client-facing ID as prefix, then zeros padding the ID to three characters, then
     * the ID. For example, prefix "MG" with ID "7" gives "MG007", and with "1234" gives "MG1234"
     * (no padding, no truncation).
     */
    private String toPrefixedStationID( String stationID ) {
        String prefix = super.getDecoderConfigurationData().getEnumeratedSwitch('P', null);
        
        // A null ID becomes empty, so with prefix "MG" the result is "MG000".
        if ( stationID == null ) {
            stationID = "";
        }
        
        // Without a prefix, the ID passes through unchanged and is not padded.
        if ( prefix == null ) {
            return stationID;
        }
        
        StringBuilder result = new StringBuilder(prefix);
        
        for ( int i=stationID.length(); i < 3; i++ ) {
            result.append('0');
        }
        
        result.append(stationID);
        
        return result.toString();
    }
    
    @Override
    public SpreadsheetNormalTallyData doProduceNormal( Spreadsheet spreadSheet) throws Exception {
        // Only this path asks the volume layout for quarter-hour rows, because
        // toHourlyTallyRecords always writes four 15-minute subperiods.
        boolean use15MinSummaries = true;
        MPOTrafficSpreadsheetData data = loadData(spreadSheet, use15MinSummaries);
        Compass c = data.getCompass();
        // toHourlyTallyRecords calls code() on the compass for every record, so a file without a
        // usable direction is stopped here with a fatal error instead.
        if ( c == null ) {
            throwFatalError(1L, spreadSheet.rawFile, "No direction found");
        }
        // Remarks go into the comment code; MorgantownFileCommentCoding treats any such text as a
        // warning.
        if ( data.hasRemarks() ) {
            super.updateCommentCode(data.remarks);
        }
        return data;
    }

    private MorgantownFileCommentCoding commentCodes = new MorgantownFileCommentCoding();
    
    @Override
    public FileCommentCoding getCommentCodes() {
        return commentCodes;
    }

    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
        // Header decoding skips quarter-hour rows of volume sheets; class sheets still fill
        // quarter-hour arrays, because read15MinClassSheet does not look at the flag.
        MPOTrafficSpreadsheetData data = loadData(spreadSheet, false);
        return data;
    }
    
    public MPOTrafficSpreadsheetData loadData(Spreadsheet workbook,  boolean add15MinVols ) throws Exception {
        int sheet = 0;
        // Only the first sheet is read; any other sheets in the workbook are ignored.
        WorkSheet spreadSheet = workbook.getSheet(sheet);
        MPOTrafficSpreadsheetData result = null;
        // isVolumeOrClass returns true for the volume layout, despite its name.
        if ( isVolumeOrClass(spreadSheet)) {
            result = read15MinVolSheet(spreadSheet, add15MinVols);
        } else {
            result = read15MinClassSheet(spreadSheet, add15MinVols);
        }
        boolean useHeaderInFilenameOrSheet = super.getDecoderConfigurationData().getSimpleBooleanSwitch('H', true);
        if ( useHeaderInFilenameOrSheet ) {
            ExcelFilenameConvention filenameConvention = new ExcelFilenameConvention();
            // A name not starting with "SITE " decodes to false and the sheet values stay. A
            // "SITE" name whose ID part is not an integer throws out of decode and ends the whole
            // load.
            boolean canDecodeFilename = filenameConvention.decode(workbook.rawFile.getName());
            if ( canDecodeFilename ) {
                // Direction is replaced only when the name carries a suffix such as "NB", but the
                // station ID is replaced whenever the name decodes. So "Site 12.xlsx" keeps the
                // sheet's direction and takes ID 12.
                if ( filenameConvention.direction != null ) {
                    result.direction = filenameConvention.direction.toString();
                }
                result.stationID = Integer.toString(filenameConvention.siteID);
            }
        }
        return result;
    }

    private boolean isVolumeOrClass( WorkSheet spreadSheet ) {
        // A "Time" header in this cell marks the per-class layout; any other content, including
        // empty, is taken as the volume layout.
        String timeCell = spreadSheet.asString('A', 4);
        if (timeCell != null && timeCell.equalsIgnoreCase("Time")) {
            return false;   // 15 min class
        } else {
            return true;    // 15 min volume
        }
    }

    @Override
    public String[] getTabularMetaDataHeader() {
        // Nine columns. SITE comes from the constructor argument below and the other eight from
        // setField indexes 1 to 8, in order.
        return new String[]{"SITE", "Description", "Dir", "Date", "Start Hr", "Hours", "Volume", "Trucks", "Remarks"};
    }

    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet file) throws Exception {
        MPOTrafficSpreadsheetData data = loadData(file, false);
        // The station ID passes through getStationID (drops a leading "SITE") and then gets the P
        // prefix, matching createStation.
        MetaDataFieldList result = new MetaDataFieldList(toPrefixedStationID(data.getStationID()), 3, 8);
        result.setField(1,data.description);
        result.setField(2, data.getDirection());
        result.setField(3, data.getFirstDate());
        result.setField(4, data.getFirstHour());
        result.setField(5, data.numberOfHours());
        result.setField(6, data.totalVolume());
        // Trucks are classes 4 through 13 inclusive. A volume-layout file has no class data, so
        // this is 0 there.
        result.setField(7, data.totalClassVolume(4, 13));
        
        if ( data.hasRemarks() ) {
            result.setField(8, data.remarks);
        }
        MataDataLaneInfo laneInfo = new MataDataLaneInfo();
        laneInfo.lanePurpose = LanePurpose.mainlane.getIndex();
        // getCompass returns null for an unreadable direction, and the call on it then throws; the
        // catch leaves toDir at its default so the row is still produced.
        try {
            laneInfo.toDir = data.getCompass().code();
        } catch ( Exception expected ) {
            
        }
        result.addLaneInfo(laneInfo);
        return result;
    }
    
    /**
     * Row 1 holds station ID in column A, description in B and direction in the first non-empty
     * cell from D to I; row 2 column A holds remarks. These are read before the layout-specific
     * day blocks.
     */
    private void loadStationInfo( WorkSheet spreadSheet, MPOTrafficSpreadsheetData result ) {
        result.stationID = spreadSheet.asString('A', 1);
        result.remarks = spreadSheet.asString('A', 2);
        result.description = spreadSheet.asString('B', 1);
        result.direction = spreadSheet.asString('D', 1);
        if ( result.direction.length() == 0 ) {
            result.direction = spreadSheet.asString('E', 1);
        }
        if ( result.direction.length() == 0 ) {
            result.direction = spreadSheet.asString('F', 1);
        }
        if ( result.direction.length() == 0 ) {
            result.direction = spreadSheet.asString('G', 1);
        }
        if ( result.direction.length() == 0 ) {
            result.direction = spreadSheet.asString('H', 1);
        }
        if ( result.direction.length() == 0 ) {
            result.direction = spreadSheet.asString('I', 1);
        }
    }

    /**
     * Each day block is a date row, one row that is skipped, the 24 hourly totals, then four
     * quarter-hour rows. For example, a date at row 3 puts hourly totals at row 5, quarter rows at
     * 6 to 9, and the next search starts at row 10.
     */
    private MPOTrafficSpreadsheetData read15MinVolSheet(WorkSheet spreadSheet, boolean add15MinVols) {
        MPOTrafficSpreadsheetData result = new MPOTrafficSpreadsheetData();
        loadStationInfo(spreadSheet, result);        
        int row = 3;
        // At most ten days are read; further blocks are ignored.
        for ( int day=0; day < 10; day++ ) {
            row = jumpToNextVolDay(spreadSheet, row);
            if ( row == -1 ) {
                break;
            }
            String date = spreadSheet.asString('A', row);
            MPODailyHours hours = new MPODailyHours();
            result.days.add(hours);
            hours.dateStr = date;
            row += 2;
            // Reading starts at column 1, leaving column A for labels; the arrays are sized for 24
            // hours.
            spreadSheet.readRowAsArray(1, row,  hours.volumes);
            row++;
            if ( add15MinVols ) {
                for ( int fm=0; fm < 4; fm++ ) {
                    spreadSheet.readRowAsArray(1, row,  hours.fifteenMinVols[fm]);
                    row++;
                }
            } else {
                // The quarter-hour rows are skipped rather than read, so the next day's search
                // still starts at the same place.
                row += 4;
            }            
            
        }
        return result;
    }
    
    /**
     * Reads day of week, day of month, month name and year from consecutive cells, then parses
     * "year/month/day" with pattern "yyyy/MMM/d", so the month cell must hold a month name or
     * abbreviation. The day-of-week value is read but not used.
     */
    private GregorianCalendar readClassDate( WorkSheet spreadSheet, int row) throws Exception {
        Object[] values = new Object[4];
        int col = 0;
        if ( spreadSheet.asString(col, row).length() == 0 ) {
            col++;  // sometime there's a leading blank cell
        }
        values[0] = spreadSheet.asString(col++, row);   // day of week
        values[1] = spreadSheet.asInteger(col++, row);  // day of month
        values[2] = spreadSheet.asString(col++, row);   // month
        values[3] = spreadSheet.asInteger(col++, row);  // year
        String theDateStr = values[3] + "/" + values[2] + "/" + values[1];
        Date result = TimeUtils.simpleDateFormat("yyyy/MMM/d").parse(theDateStr);
        return TimeUtils.newCalendar(result.getTime());
    }

    private MPOTrafficSpreadsheetData read15MinClassSheet( WorkSheet spreadSheet, boolean add15MinVols ) throws Exception {
        MPOTrafficSpreadsheetData result = new MPOTrafficSpreadsheetData();
        loadStationInfo(spreadSheet, result);
        // Column indexes are 0 based as well; column A is 0 in readClassDate and vehicle class n
        // sits in column n + 1.
        int row = 3;  // 0 based
        GregorianCalendar date = null;
        for ( int day=0; day < 10; day++ ) {
            row = jumpToNextClassDay(spreadSheet, row);
            if ( row == -1 ) {
                break;
            }
            // Only the first day's date is read from the sheet, from the row above its "Time"
            // header. Each later block is dated one calendar day after the previous one, so the
            // blocks must be consecutive days.
            if ( date == null ) {
                date = readClassDate(spreadSheet, row - 1);
            } else {
                date.add(Calendar.DATE, 1);
            }
            MPODailyHours hours = new MPODailyHours();
            // getTime returns a new Date, so advancing the calendar for the next day does not
            // alter dates already stored.
            hours.exactDate = date.getTime();
            result.days.add(hours);
            for(;;) {
                row++;
                String time = null;
                try {
                    // The loop ends at the first row in column A that does not read as an integer,
                    // such as a blank or a total row. The next header search starts from that row.
                    time = Integer.toString(spreadSheet.asInt('A',row));
                } catch ( Exception ex ) {
                    break;  // assume it means no more time records
                }
                int hour  = 0;
                int min15 = 0;
                // Times are HHMM numbers without leading zeros. For example, 45 is hour 0 minute
                // 45, and 1345 splits into hour 13 and minute 45, which is quarter index 3 in
                // addClass.
                if ( time.length() < 3 ) {
                    min15 = Integer.parseInt(time);
                } else {
                    hour = Integer.parseInt(time.substring(0,time.length() - 2));
                    min15 = Integer.parseInt(time.substring(time.length() - 2));
                }
                
                // Thirteen classes, read from columns 2 through 14.
                for ( int vehClass = 1; vehClass < 14; vehClass++ ) {   // 1 based
                    int classVolume = spreadSheet.asInteger(vehClass + 1, row);
                    hours.addClass(hour, min15, vehClass, classVolume);
                }
            }           
        }
        return result;
    }

    /**
     * Scans five rows, from row to row + 4, and returns the first whose column A is not empty, or
     * -1 if all five are empty. This ends the day loop.
     */
    private int jumpToNextVolDay(WorkSheet spreadSheet,  int row) {
        int count = 0;
        
        String date = null;
        
        for ( ; ; ) {
            date = spreadSheet.asString('A',row + count);
            if ( date.length() > 0 ) {
                return row + count;
            }
            if ( count >= 4 ) {
                break;
            }
            count++;
        }
        return -1;
    }
    
    /**
     * Same five-row window as jumpToNextVolDay, but it looks for a "Time" header, compared
     * case-insensitively.
     */
    private int jumpToNextClassDay(WorkSheet spreadSheet,  int row) {
        int count = 0;
        
        String timeCell = null;
        
        for ( ; ; ) {
            timeCell = spreadSheet.asString('A',row + count);
            if (timeCell != null && timeCell.equalsIgnoreCase("Time")) {
                return row + count;
            }
            if ( count >= 4 ) {
                break;
            }
            count++;
        }
        return -1;
    }

    @Override
    public TrafficMonitoringStation createStation( Spreadsheet spreadSheet) throws Exception {
        // The station is built from sheet and filename data, then the P prefix is applied to its
        // client ID, the same as in the metadata row.
        TrafficMonitoringStation station = loadData(spreadSheet, false).toStation();
        station.setClientID(toPrefixedStationID(station.getClientID()));
        return station;
    }
    
    /**
     * Parses names shaped like "SITE <id>[ <dir>][ CLASS| 1 WAY]". A fresh instance is made for
     * each load, so its fields never carry over from an earlier file.
     */
    public class ExcelFilenameConvention {
        public int siteID;
        public Compass  direction;
        public boolean  hasClass;
        public boolean  isOneWay;
        
        public boolean decode(String fileName ) throws Exception
        {
            // Drops the extension from the last dot before upper-casing checks, so "Site 12 NB.xlsx"
            // leaves "SITE 12 NB"; a name without a dot loses its last four characters.
            int dot = fileName.lastIndexOf('.');
            fileName = fileName.toUpperCase().substring(0, dot > -1 ? dot : fileName.length() - 4);
            if ( ! fileName.startsWith("SITE ") ) {
                return false;
            }
            fileName = fileName.substring(5);
            // Only one of the two suffixes is removed, so a name ending in both " 1 WAY CLASS"
            // keeps " 1 WAY" in the text that is parsed next.
            if ( fileName.endsWith(" CLASS") ) {
                fileName = fileName.substring(0, fileName.length() - 6);
                hasClass = true;
            } else if ( fileName.endsWith(" 1 WAY") ) {
                fileName = fileName.substring(0, fileName.length() - 6);
                isOneWay = true;
            }
            // A final 'B' marks a two-letter direction such as "NB". The site ID is then the text
            // before the first space; otherwise the whole remainder must be the integer ID.
            if ( fileName.charAt(fileName.length() - 1) == 'B' ) {
                direction = Compass.fromString(fileName.substring(fileName.length() - 2));
                int pos = fileName.indexOf(' ');
                siteID = Integer.parseInt(fileName.substring(0, pos));
            } else {
                siteID = Integer.parseInt(fileName);
            }
            return true;
        }
    }

    public class MPOTrafficSpreadsheetData implements SpreadsheetHeader, SpreadsheetNormalTallyData {
        public String stationID;
        public String remarks;
        public String description;
        public String direction;
    
        @Override
        public String getStationID() {
            // Drops a leading "SITE" of any case and trims, so "Site 12" yields "12". Filename
            // decoding already stores bare digits.
            if ( stationID.toUpperCase().startsWith("SITE")) {
                return stationID.substring(4).trim();
            }
            return stationID;
        }        
        
        @Override
        public boolean isMetricOrUSC() {
            return false;
        }

        public boolean hasRemarks() {
            return remarks != null && remarks.length() > 0;
        }
    
        public String getDirection() {
            // Removes a trailing "BOUND" of any case, so "Northbound" becomes "North" before it is
            // handed to Compass.fromString.
            if ( direction.toUpperCase().endsWith("BOUND") ) {
                return direction.substring(0, direction.length() - 5);
            }
            return direction;
        }
    
        public Compass getCompass() {
            try {
                return Compass.fromString(getDirection());
            } catch ( Exception ex ) {
                return null;
            }
        }
    
        public ArrayList<MPODailyHours> days = new ArrayList<MPODailyHours>();
    
        /**
         * Counts filled hourly cells across all days, not the span between first and last.
         */
        public int  numberOfHours() {
            int result = 0;
            for ( MPODailyHours hrs : days ) {
                for ( int hr=0; hr < 24; hr++ ) {
                    if ( hrs.volumes[hr] != null ) {
                        result++;
                    }
                }
            }
            return result;
        }
    
        public int totalVolume() {
            int result = 0;
            for ( MPODailyHours hrs : days ) {
                result += hrs.totalVolume();
            }
            return result;
        }
    
        public int totalClassVolume(int fromVehClass, int toVehClass) {
            int result = 0;
            for ( MPODailyHours hrs : days ) {
                result += hrs.totalClassVolume(fromVehClass, toVehClass);
            }
            return result;
        }
    
        @Override
        public long getDate() {
            try {
                return getFirstDate().getTime();
            } catch ( Exception ex ) {
                return 0L;
            }
        }
    
        public Date getFirstDate() throws Exception {
            if ( days.size() > 0 ) {
                return days.get(0).getDate();
            } else {
                return null;
            }
        }
    
        /**
         * Looks only at the first day. Its getFirstHour also gives 0 when no hour is filled, so
         * that case cannot be told apart from a count starting at midnight.
         */
        public int getFirstHour() {
            if ( days.size() > 0 ) {
                return days.get(0).getFirstHour();
            } else {
                return 0;
            }
        }
    
        public TrafficMonitoringStation toStation() throws Exception {
            // Two positions: the first faces the parsed direction and the second its opposite.
            // Both stay without a direction when the text does not parse.
            TrafficMonitoringStation result = new TrafficMonitoringStation(2);
            result.setClientID(getStationID());
            result.setDescription(description);
            result.setMethodOfTrafficVolumeClassCounting(2, false);
            Compass c = getCompass();
            if ( c != null ) {
                result.getPosition(0).setDirection(c);
                result.getPosition(1).setDirection(c.getOppositeDirectionCompass());
            }
            return result;
        }

        @Override
        public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
            // The public form always writes 15-minute subperiods, which is why doProduceNormal
            // loads quarter-hour data.
            toHourlyTallyRecords(list, true);
        }
        
        private void toHourlyTallyRecords( List<HourlyTallyRecord> list, boolean use15MinSummaries) throws Exception {
            Compass c = getCompass();
            for ( MPODailyHours day : days ) {
                for ( int hr=0; hr < 24; hr++ ) {
                    // Each record is stamped at the day's date plus hr whole hours, so getDate
                    // must give the start of the day.
                    long time = day.getDate().getTime() + (TimeUtils.MSEC_IN_HOUR * (long)hr);
                    // Hours with no total get no record at all rather than a zero record.
                    if ( day.volumes[hr] != null ) {
                        HourlyTallyRecord rec = new HourlyTallyRecord(time, 1, 1, (use15MinSummaries ? 15 : 60));
                        rec.getHourlyChannelTally(1).setDirection(c.code(), -1,LanePurpose.mainlane);
                        rec.getHourlyChannelTally(1).getHourlySummary().setVehCount(day.volumes[hr]);
                        if ( day.hasClass ) {
                            rec.getHourlyChannelTally(1).getHourlySummary().setVehClassCounts(day.getHourlyClass(hr), 1);
                        }
                        if ( use15MinSummaries ) {
                            for ( int fm = 0; fm < 4; fm++ ) {
                                rec.getHourlyChannelTally(1).getSubperiod(fm).setVehCount(day.fifteenMinVols[fm][hr]);
                            }
                        }
                        list.add(rec);
                    }
                }
            }
        }
    }

    /**
     * Holds one day of counts. The arrays are indexed [quarter][hour] and [quarter][hour][class -
     * 1], with null meaning no data was read for that slot.
     */
    public class MPODailyHours {
        public  String dateStr;
        public  Date          exactDate;  // when set, used instead of parsing dateStr
        public  Integer[] volumes = new Integer[24];
        public  Integer[][] fifteenMinVols = new Integer[4][24];
        private boolean hasClass = false;
        public  Integer[][][] fifteenMinClass  = new Integer[4][24][13];
        
        /**
         * Sums the four quarters for each of the 13 classes, counting missing cells as 0.
         */
        public int[] getHourlyClass( int hour) {
            int[] result = new int[13];
            
            for ( int fm=0; fm < 4; fm++ ) {
                for ( int vc=0; vc < 13; vc++ ) {
                    if ( fifteenMinClass[fm][hour][vc] != null ) {
                        result[vc] += fifteenMinClass[fm][hour][vc];
                    }
                }
            }
            return result;
        }
                
        /**
         * The quarter index is min15 / 15, so minutes 0, 15, 30 and 45 map to 0 through 3. The
         * hour and quarter totals accumulate, but the class cell is overwritten; a repeated class
         * row for the same slot therefore adds to the totals twice while the class cell keeps only
         * the last value.
         */
        public void addClass( int hour, int min15, int vehClass, int classVolume ) {
            hasClass = true;
            if ( this.volumes[hour] == null ) {
                this.volumes[hour] = 0;
            }
            if ( fifteenMinClass[min15/15][hour][vehClass-1] == null ) {
                fifteenMinClass[min15/15][hour][vehClass-1] = 0;
            }
            if ( fifteenMinVols[min15/15][hour] == null ) {
                fifteenMinVols[min15/15][hour] = 0;
            }
            this.volumes[hour] += classVolume;
            fifteenMinClass[min15/15][hour][vehClass-1] = classVolume;
            fifteenMinVols[min15 / 15][hour] += classVolume;
        }

        /**
         * Class-layout days carry an exact date. Volume-layout days parse their header text,
         * keeping only what comes before any '=' and trimming it.
         */
        public Date getDate() throws Exception {
            if ( exactDate != null ) {
                return exactDate;
            }
            int pos =  dateStr.indexOf('=');
            String d = pos > -1 ? dateStr.substring(0, pos).trim() : dateStr;
            return sdf.parse(d);
        }
    
        public int getFirstHour() {
            for ( int h=0; h < 24; h++ ) {
                if ( volumes[h] != null ) {
                    return h;
                }
            }
            return 0;
        }
    
        public int totalVolume() {
            int result = 0;
            for ( int h=0; h < 24; h++ ) {
                if ( volumes[h] != null ) {
                    result += volumes[h];
                }
            }
            return result;
        }
    
        /**
         * The class range is 1 based and inclusive, so (4, 13) sums indexes 3 through 12. Days
         * without class data return 0.
         */
        public int totalClassVolume(int fromVehClass, int toVehClass) {
            if ( ! hasClass ) {
                return 0;
            }
            int result = 0;
            for ( int h=0; h < 24; h++ ) {
                for ( int fm = 0; fm < 4; fm++ ) {
                    for ( int vc=fromVehClass; vc < toVehClass + 1; vc++ ) {
                        if ( fifteenMinClass[fm][h][vc - 1] != null ) {
                            result += fifteenMinClass[fm][h][vc - 1];
                        }
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Every comment is accepted as free text with no enumerated codes and is reported at warning
     * level.
     */
    public class MorgantownFileCommentCoding implements FileCommentCoding {

        @Override
        public boolean hasFreeText() {
            return true;
        }

        @Override
        public int numberOfEnums() {
            return 0;
        }

        @Override
        public NameDescriptionInterface[] getEnumSet(int enumSetID) {
            return null;
        }

        @Override
        public CommentInterpretation interpret(String comment) {
            return new CommentInterpretation(comment, EnumQCErrorLevel.warning);
        }
        
    }
}
