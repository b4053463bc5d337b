/*
 * Builds an xlsx QC spreadsheet that shows, for each station of a site group, how many distinct
 * dates of each weekday in each month carry tallies, along with their vehicle totals. exec
 * resolves the site group and the optional volume time filter name, then getStationStructureList
 * streams one year of each station's tallies into a StationFilter receiver that fills a 7 by 12
 * grid of DayOfWeekPerMonthCell counters. The per-station grids are optionally sorted, and
 * convertToWorkbook writes a title, a summary and one block per station, which saveWorkBook then
 * writes to disk. The private sg and tfName_vol fields of the parameter object are set inside
 * exec, so callers only fill the public fields.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DaysOfWeekPerMonthExcelReport {
    
    /**
     * Supplies the user for localised month and weekday labels and receives one progress call per
     * station.
     */
    private final WimnetProgressMeter meter;
    private final WimnetServiceImpl service;

    public DaysOfWeekPerMonthExcelReport(WimnetProgressMeter meter, WimnetServiceImpl service){
        this.meter = meter;
        this.service = service;
    }
    
    private User getUser(){
        return meter.getUser();
    }
    private WimnetServiceImpl getService(){
        return this.service;
    }

    public static class DaysOfWeekPerMonthParams {
        public int year;
        /** Site group description. When null, the default permanent station group is used */
        public String sgDesc;
        /**
         * Filled by exec from sgDesc or the configured permanent group; callers do not set it.
         */
        private SiteGroup sg = null;
        /** Whether to apply the default volume time filter */
        public boolean usevoltf;
        /**
         * Stays null when usevoltf is false, so no per-station time filter is looked up and no
         * tally counts as time filtered.
         */
        private String tfName_vol = null;
        public File outputDir;
        public int sortBy; //1 = by completeData, 2 = by station ID
    }
    
    /**
     * Resolves inputs first, because the station data needs the site group and filter name, and
     * sorts before writing, because the workbook blocks follow list order; returns the file that
     * was written.
     */
    public File exec(DaysOfWeekPerMonthParams params) throws Exception {
        //Resolve the site group
        if (params.sgDesc == null) {
            //just retrieve appropriate site group using reportinfo
            String sgName = getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
            params.sg = getService().getPs().getPsSitegroup().getSiteGroup(sgName);
        } else {
            //Retrieve site group using passed description parameter
            params.sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(params.sgDesc);
        }
        // The year's rules supply both the start calendar of the one-year window and the month
        // that gets the year-break border.
        AnnualStationStatisticsYearHistory.AnnualProcessRules annualRules = getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(params.year);
        
        if (params.usevoltf) {
            params.tfName_vol = getService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
        }
        StationStructureList stationStructure = getStationStructureList(annualRules, params.sg, params.tfName_vol);
        
        // For year 2018 the file is qcfactoring_2018.xlsx inside outputDir, so a second run of the
        // same year into the same directory overwrites it.
        File xls = new File(params.outputDir,"qcfactoring_" + params.year + ".xlsx");
        
        //sort data
        switch (params.sortBy) {
            case 1:
                stationStructure.sortByCompleteData();
                break;
                
            case 2: stationStructure.sortByStationID(); break;
            default: break;
        }
        
        // Sorting has already happened, so block order in the sheet follows the chosen sort key.
        Workbook wb = convertToWorkbook(stationStructure, params.sg, params.year, annualRules.startMonthForSeasonalFactors, xls);
        saveWorkBook(wb, xls);
        
        return xls;
    }
    
    
    

    /**
     *Internal method encapsulating the retrieval and conversion of data from the database. Contains logic for running report.
     */
    private StationStructureList getStationStructureList(AnnualStationStatisticsYearHistory.AnnualProcessRules annualRules, SiteGroup sg, String tfName_vol) throws Exception {
        GregorianCalendar gc = annualRules.getStartCalendar(); 
        
        // dateTo is exactly one calendar year after dateFrom, so a window beginning mid-year runs
        // into the next calendar year.
        long dateFrom = gc.getTimeInMillis();
        gc.add(GregorianCalendar.YEAR, 1);
        long dateTo = gc.getTimeInMillis();
        
        StationList sl = new StationList();
        getService().getPs().getPsSite().getStations(
                PsSiteSearchKey.BY_STATIONGROUP,
                sg.getName(), false,
                true,
                -1,
                sl);
        
        // Primary regions are attached to the listed stations before their blocks, which print the
        // primary region name, are written.
        getService().getPs().getPsSitegroup().attachPrimaryRegions(sl); 
        
        this.meter.setProgressTarget(sl.size());
        // Passed before incrementing, so with 5 stations the meter receives 0 through 4.
        long progress = 0;
        
        StationStructureList stationStructure = new StationStructureList();
        
        for (TrafficMonitoringStation tms : sl) {
            // Looked up per station by its id at station level; it stays null when no filter name
            // was given.
            TimeFilter volTF = null;
            if (tfName_vol != null) {
                volTF = getService().getPs().getPsTimeFilters().getByNameAndObjectId(
                        tfName_vol,
                        Integer.toString(tms.getId()),
                        TimeFilterGroupLevel.STATION);
            }
            
            // Each station gets a fresh receiver and grid, so counts never carry over between
            // stations.
            StationFilter tallyReceiver = new StationFilter(annualRules.getYearStartingForSeasonalFactors(), annualRules.startMonthForSeasonalFactors, tms, volTF);
            
            PsVehicleTallies.PsExportTallies exporter = getService().getPs().getPsVehicleTallies().getProducer(tms.getLoggingPositions().toArray(), this.meter);

            // The exporter pushes each tally of the window into tallyReceiver.doFilter; once this
            // call returns, that station's grid is complete.
            exporter.getTallies(dateFrom, dateTo, true, "numvehs", true, tallyReceiver);
            stationStructure.add(tallyReceiver.getStationStructure());
            
            //report progress
            meter.progress(progress++);
        }
        
        return stationStructure;
    }
    
    
    /**
     * Layout: title in row 0, summary in rows 2 to 5, then one block per station starting at row
     * 6.
     */
    private Workbook convertToWorkbook(StationStructureList stationStructure, SiteGroup stationGroup, int reportYear, int startMonth, File rawFile) throws Exception{
        Workbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet("Station Details");
        
        /*Write title*/
        Row r0 = s.createRow(0);
        Cell title = r0.createCell(3);
        title.setCellValue("Representative Days of the Week per Month");
        XSSFCellStyle cs1 = (XSSFCellStyle) wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setFontHeightInPoints((short) 16);
        cs1.setFont(font);
        // The title gets its own bold 16-point style, separate from the shared Styles set.
        title.setCellStyle(cs1);
        
        /*Write summary data*/
        writeSummary(s, stationStructure, stationGroup, reportYear);
        // Styles are created once and shared by all blocks, because each createCellStyle call adds
        // another style to the workbook.
        Styles styles = new Styles(wb);
        
        /*Write station's data*/
        for (int idx = 0; idx < stationStructure.size(); idx ++){
            // Each block uses 10 rows (station, month header, 7 weekdays, zeros row) and the
            // stride of 11 leaves one blank row; the block for index 2 starts at 2 * 11 + 6 = 28.
            writeStationDays(s, stationStructure.get(idx), idx * 11 + 6, startMonth, styles);
        }
        
        return wb;
    }

    /**
     * Labels go in column 1 and values in column 2; Good is the number of stations whose whole 7
     * by 12 grid has filtered data.
     */
    private void writeSummary(Sheet s, StationStructureList stationStructure, SiteGroup stationGroup, int reportYear){
        //Station Group
        Row sg = s.createRow(2);
        sg.createCell(1).setCellValue("Station Group");
        sg.createCell(2).setCellValue(stationGroup.getDescription());
        
        //Report Year     
        Row reportinYear = s.createRow(3);
        reportinYear.createCell(1).setCellValue("Year");
        reportinYear.createCell(2).setCellValue(reportYear); 
        
        //Stations
        Row stations = s.createRow(4);
        stations.createCell(1).setCellValue("Stations");
        stations.createCell(2).setCellValue(stationStructure.size());
        
        //Good stations
        Row goodStations = s.createRow(5);
        goodStations.createCell(1).setCellValue("Good");
        goodStations.createCell(2).setCellValue(stationStructure.getGoodStations());
        
    }
    
    
    /**
     * Writes two tables side by side: columns 1 to 12 hold filtered day counts with a per-weekday
     * zeros count in column 13, and columns 16 to 27 hold the filtered volumes for the same cells.
     */
    private void writeStationDays(Sheet s, StationStructure struct, int startRow, int startMonth, Styles styles){
        Row rStationID = s.createRow(startRow);
        Cell stationIDLB = rStationID.createCell(0);
        stationIDLB.setCellStyle(styles.bold);
        stationIDLB.setCellValue("Station");
        rStationID.createCell(1).setCellValue(struct.station.getClientID());
        rStationID.createCell(2).setCellValue(struct.station.getPrimaryRegionName());
        rStationID.createCell(3).setCellValue(struct.station.getPostedRouteNumber());
        rStationID.createCell(4).setCellValue(struct.station.getRoad());
        rStationID.createCell(5).setCellValue(struct.station.getRoadClassAsInt());
        rStationID.createCell(6).setCellValue(struct.station.getDescription());
        rStationID.createCell(7).setCellValue(struct.station.getCity());
        rStationID.createCell(8).setCellValue(struct.station.getLRSId());
        
        
        Row r = s.createRow(startRow + 1);
        // write month names
        int col = 1;
        for (int month = 0; month < 12; month++) {
            Cell monthHeader1 = r.createCell(col + month);
            monthHeader1.setCellValue(LanguageLabel.getMessage(176 + month, getUser()));
            monthHeader1.setCellStyle(styles.headerMonth);
            
            // Offset 15 puts the volume table's month headers in columns 16 to 27, matching the
            // volume cells written below.
            Cell monthHeader2 = r.createCell(col + month + 15);
            monthHeader2.setCellValue(LanguageLabel.getMessage(176 + month, getUser()));
            monthHeader2.setCellStyle(styles.headerMonth);
            
        }

        Cell dayZeros = r.createCell(col + 12);
        dayZeros.setCellValue("Zeros");
        dayZeros.setCellStyle(styles.zerosDay);
        
        // Row index 0 is Sunday, because doFilter stores tallies at Calendar DAY_OF_WEEK minus 1
        // and Sunday is 1.
        for (int day = 0; day < struct.daysOfWeekPerMonth.length; day++) {
            Row daysInMonth = s.createRow(startRow + day + 2);
            Cell dayOfWeek = daysInMonth.createCell(0);
            dayOfWeek.setCellValue( LanguageLabel.getMessage(205+day,getUser()));
            dayOfWeek.setCellStyle(styles.headerDay);
            for (int month = 0; month < struct.daysOfWeekPerMonth[day].length; month++) {
                Cell c1 = daysInMonth.createCell(month + 1);
                // Shows the filtered count, so a date counts only if at least one of its tallies
                // passed the time filter.
                int daysWithData = struct.daysOfWeekPerMonth[day][month].daysWithDataFiltered;
                c1.setCellValue(daysWithData);             
                // The start-month column gets a thick left border marking the seasonal year break;
                // an empty cell there gets the combined red-and-border style, and other empty
                // cells are just red.
                if (daysWithData == 0 && month == startMonth) {
                    c1.setCellStyle(styles.yearBreakMissing);
                }
                else if (daysWithData == 0){
                    c1.setCellStyle(styles.missing);
                } else if (month == startMonth){
                    c1.setCellStyle(styles.yearBreak);
                }

                Cell c2 = daysInMonth.createCell(month + 1 + 15);
                // Volumes carry no highlight; only the day-count table is coloured.
                int volumes = struct.daysOfWeekPerMonth[day][month].totalVolumeFiltered;
                c2.setCellValue(volumes);
            }
            
            // Column 13 holds the number of months in which this weekday has no filtered data: red
            // when above zero, gold otherwise.
            Cell monthWithZero = daysInMonth.createCell(struct.daysOfWeekPerMonth[day].length + 1);
            int value = struct.getNumMonthsWithNoData(day);
            
            monthWithZero.setCellValue(struct.getNumMonthsWithNoData(day));
            if (value != 0) {
                monthWithZero.setCellStyle(styles.missing);
            }else {
                monthWithZero.setCellStyle(styles.zerosDay);
            } 
            
        }
        
        
        // The zeros row sits at startRow + 9 and counts, per month, how many weekdays have no
        // filtered data.
        Row monthsWithZero = s.createRow(startRow + struct.daysOfWeekPerMonth.length + 2);
        for (int month = 0; month < struct.daysOfWeekPerMonth[0].length; month++){
            Cell monthWithZero = monthsWithZero.createCell(month + 1);
            int value = struct.getNumDayOfWeekWithNoData(month);
            monthWithZero.setCellValue(value);
            if (value != 0) {
                monthWithZero.setCellStyle(styles.missing);
            }else {
                monthWithZero.setCellStyle(styles.zerosMonth);
            } 
            
        }

    }
    
    
    
    //Method receiving a workbook and writing it into the given file
    private void saveWorkBook(Workbook wb, File rawFile) throws IOException{
        // close runs in the finally block, so the stream is closed after a successful write and
        // when write throws.
        OutputStream os = new FileOutputStream(rawFile);
        try {
            wb.write(os);
        } finally {
            os.flush();
            os.close();
        }        
    }
    
    //Receiver to apply the filters
    
    private static class StationFilter extends VehicleFilter {
        private final StationStructure station;
        private TimeFilter volTF;
        
        protected StationFilter(int year,int month, TrafficMonitoringStation tms, TimeFilter volTF){ 
            this.volTF = volTF;
            this.station = new StationStructure(year, month, tms);
        }       
        
        
        @Override protected boolean doFilter(WimnetTally tal) throws Exception {
            // Sub-period tallies are skipped, so they add to no counts or volumes.
            if(tal.isSubPeriod())return true;
            
            //determine if tally is time filtered
            boolean isTimeFiltered = false;
            
            if (volTF != null) {
                // A tally counts as time filtered when the filter rejects its time; it still adds
                // to the unfiltered day count and total volume.
                isTimeFiltered = !volTF.doFilter(tal.getTime());
            }
            
            GregorianCalendar gc = TimeUtils.newCalendar(tal.getTime());
            // DAY_OF_WEEK 1 to 7 maps to rows 0 to 6 and MONTH 0 to 11 to columns; a Wednesday in
            // March lands in [3][2].
            DayOfWeekPerMonthCell dow = station.daysOfWeekPerMonth[gc.get(Calendar.DAY_OF_WEEK)-1][gc.get(Calendar.MONTH)];
            dow.addToDayWithData(gc.get(Calendar.DATE), isTimeFiltered, tal.getVehCount());
            
            return true;
        }
        protected StationStructure getStationStructure(){
            return this.station;
        }
    }
    
    //Structure to count non missing days
    static class DayOfWeekPerMonthCell {
        int daysWithDataUnfiltered;
        int daysWithDataFiltered;
        int totalVolume;
        int totalVolumeFiltered;
        //how many tallies were seen on each day of the month
        int[] tallies_seen_each_day_of_thismonth = new int[32];
        //how many tallies that passed the time filter were seen on each day of the month
        int[] filtered_tallies_seen_each_day_of_thismonth = new int[32];
        
        /**
         * Example: two tallies on the 5th, the first time filtered and the second not; the first
         * adds one unfiltered day and both volumes go to totalVolume, while the second adds the
         * one filtered day and its volume alone to totalVolumeFiltered.
         */
        public void addToDayWithData(int dayOfMonth, boolean isTimeFiltered, int vol) {
            // Only the first tally of a day counts the day, so several tallies on one date add one
            // day. The filtered day count follows the first tally of that day that passes the filter.
            if (tallies_seen_each_day_of_thismonth[dayOfMonth] == 0){
                daysWithDataUnfiltered += 1;
            }
            if (!isTimeFiltered && filtered_tallies_seen_each_day_of_thismonth[dayOfMonth] == 0) {
                daysWithDataFiltered += 1;
            }
            totalVolume += vol;
            if (!isTimeFiltered) {
                totalVolumeFiltered += vol;
                filtered_tallies_seen_each_day_of_thismonth[dayOfMonth]++;
            }
            
            tallies_seen_each_day_of_thismonth[dayOfMonth]++; //might be repeated
        }
        
        /**
         * Uses the filtered day count, so a cell whose tallies were all time filtered counts as
         * having no data.
         */
        boolean hasData(){
            return (this.daysWithDataFiltered>0);
        }
        
    }
    
    /**
     * One station with its 7 weekday by 12 month grid of counters.
     */
    private static class StationStructure {
        private final DayOfWeekPerMonthCell[][] daysOfWeekPerMonth;
        private final TrafficMonitoringStation station;
        public String getStationID(){
            return station.getClientID();
        }
        
        
        /**Initializes ALL elements of class using passed parameters*/
        protected StationStructure(int year,int month, TrafficMonitoringStation tms) {
            this.station = tms;
            this.daysOfWeekPerMonth = new DayOfWeekPerMonthCell[7][12]; // 7 days of week per 12 months
            
            /*Initialize matrix*/
            for (int d = 0; d < 7; d++) {
                for (int m = 0; m < 12; m++) {
                    daysOfWeekPerMonth[d][m] = new DayOfWeekPerMonthCell();
                } 
            }
        }
        
        /**
         *Returns number of months where no data was found, per day of week
         */
        protected int getNumMonthsWithNoData(int dayOfWeek) {
            // Ranges from 0 to 12; Mondays missing in January and February give 2.
            int result = 0;
            for (int month = 0; month < daysOfWeekPerMonth[dayOfWeek].length; month++) {
                if (!daysOfWeekPerMonth[dayOfWeek][month].hasData()) {
                    result++;
                }
            }
            return result;
        }
        /**
         *Returns number of days_of_week where no data was found, per month
         */
        protected int getNumDayOfWeekWithNoData(int month) {
            // Ranges from 0 to 7, one for each weekday with no filtered data in that month.
            int result = 0;
            for (int dow = 0; dow < daysOfWeekPerMonth.length; dow++) {
                if (!daysOfWeekPerMonth[dow][month].hasData()) {
                    result++;
                }
            }
            return result;
        }
        
        /**
         *Determines if station has data throughout the whole year 
         *@return true if all days_of_week x months cells have data. False otherwise
         */
        protected boolean hasCompleteData(){
            for(DayOfWeekPerMonthCell[] tPContainers: daysOfWeekPerMonth){
                for(DayOfWeekPerMonthCell container: tPContainers){
                    // Any single empty cell among the 84 makes the station incomplete.
                    if(container.daysWithDataFiltered == 0){
                        return false;
                    }
                }
            }
            return true;
        }
        
    }
    
    
    //sort by stationID
    static class _SortByStationID implements Comparator<StationStructure>{
        /**
         * Compares client IDs as strings, so "10" sorts before "9".
         */
        public int compare(StationStructure o1, StationStructure o2) {
            return o1.getStationID().compareTo(o2.getStationID());
        }
    } 
    
    //sort by completeData
    static class _SortByCompleteData implements Comparator<StationStructure>{
        /**
         * Returns -1 when only o2 is complete and 1 when only o1 is, so an ascending sort puts
         * incomplete stations first and complete ones last; each comparison rescans both grids.
         */
        public int compare(StationStructure o1, StationStructure o2){
            if (o1.hasCompleteData()==o2.hasCompleteData()){
                return 0;
            } else {
                if (o2.hasCompleteData()) {
                    return -1;
                } else if (o1.hasCompleteData()){
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
    
    
    
    /**
     * Holds the per-station grids in station-list order until one of the sort methods reorders
     * them.
     */
    private static class StationStructureList {
        private final ArrayList<StationStructure> structures;
        protected StationStructureList(){
            this.structures = new ArrayList<>();
        }
        
        protected int size(){
            return this.structures.size();
        }
        
        protected StationStructure get(int index){
            return this.structures.get(index);
        }
        
        protected boolean add(StationStructure e){
            return this.structures.add(e);
        }
        
        /** Number of stations with complete data */
        protected int getGoodStations(){
            int result = 0;
            for(StationStructure ss: this.structures){
                if(ss.hasCompleteData()){
                    result++;
                }
            }
            return result;
        }
        
        //sort by station id
        private void sortByStationID(){
            // Collections.sort is stable, so stations that compare equal keep their earlier
            // relative order.
            Collections.sort(this.structures,new _SortByStationID());
        }
        
        //sort by state of completeness
        private void sortByCompleteData(){
            Collections.sort(this.structures, new _SortByCompleteData());
        }
        
    }
    
    
    /**
     * Holds the eight shared cell styles used by the station blocks: bold headers, red for missing
     * data, gold for zero-count cells and thick left borders for the year break.
     */
    private static class Styles {
        protected final XSSFCellStyle headerMonth;
        protected final XSSFCellStyle headerDay;
        protected final CellStyle missing;
        protected final CellStyle zerosMonth;
        protected final CellStyle zerosDay;
        protected final CellStyle bold;
        protected final CellStyle yearBreak;
        protected final CellStyle yearBreakMissing;
        
        protected Styles(Workbook wb){
            /*Initialize set of cell styles to use*/
            this.headerMonth = (XSSFCellStyle) wb.createCellStyle();
            this.headerMonth.setBorderBottom(BorderStyle.MEDIUM);            
            Font headersMonthFont = wb.createFont();
            headersMonthFont.setBold(true);
            this.headerMonth.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex()); //opaque background
            this.headerMonth.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            this.headerMonth.setFont(headersMonthFont);
            
            this.headerDay = (XSSFCellStyle) wb.createCellStyle();
            this.headerDay.setBorderRight(BorderStyle.MEDIUM);
            Font headersFont = wb.createFont();
            headersFont.setBold(true);
            this.headerDay.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex()); //opaque background
            this.headerDay.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            this.headerDay.setFont(headersFont);
            
            this.missing = (XSSFCellStyle) wb.createCellStyle();
            this.missing.setFillForegroundColor(IndexedColors.RED.getIndex());
            // The fill colour only shows because the solid-foreground pattern is set; without a
            // pattern no fill is drawn.
            this.missing.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            
            this.zerosMonth = (XSSFCellStyle) wb.createCellStyle();
            this.zerosMonth.setFillForegroundColor(IndexedColors.GOLD.getIndex());
            this.zerosMonth.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            this.zerosMonth.setBorderTop(BorderStyle.MEDIUM);
            zerosMonth.setTopBorderColor(IndexedColors.BLACK.getIndex());
            
            this.zerosDay = (XSSFCellStyle) wb.createCellStyle();
            this.zerosDay.setFillForegroundColor(IndexedColors.GOLD.getIndex());
            this.zerosDay.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            zerosDay.setBorderLeft(BorderStyle.MEDIUM);
            zerosDay.setLeftBorderColor(IndexedColors.BLACK.getIndex());
            
            
            this.bold = (XSSFCellStyle) wb.createCellStyle();
            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            bold.setFont(boldFont);

            
            // Applied to start-month cells that have data; yearBreakMissing adds the red fill for
            // empty ones.
            this.yearBreak = (XSSFCellStyle) wb.createCellStyle();
            yearBreak.setBorderLeft(BorderStyle.THICK);
            
            this.yearBreakMissing = (XSSFCellStyle) wb.createCellStyle();
            yearBreakMissing.setBorderLeft(BorderStyle.THICK);
            yearBreakMissing.setFillForegroundColor(IndexedColors.RED.getIndex());
            yearBreakMissing.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            
        }
        
    }
    
}
