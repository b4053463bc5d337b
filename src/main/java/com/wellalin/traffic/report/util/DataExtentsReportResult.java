/*
 * Builds a per-station, per-day table of data coverage for a reporting period, and reads and
 * writes it as comma-separated text. set() fixes the start time and the number of days, which
 * sizes every station's day arrays. put() then turns a map from dates to hour counts and an
 * optional list of time-filter rules into one record per station ID. Coverage is worked out from
 * the capped daily hours, per station and as a mean over stations. writeStream() and readStream()
 * save and reload the whole table as a header line followed by one line per station.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.StationGroupCommentStatus;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DataExtentsReportResult extends ReportResult implements Iterable<DataExtentsReportResult.DataExtentsReportResultRec> {
    
    /**
     * Report will show coverage numbers either in hours or percentages?
     */
    private boolean reportHoursOrPct = true;
    
    /**
     * Records keyed by station ID; a second put with the same ID replaces the earlier record.
     */
    private final Map<String, DataExtentsReportResult.DataExtentsReportResultRec> data = new HashMap<>();
    
    /**
     * Start and end of the report period in epoch milliseconds; day indexes are counted from from.
     */
    private long from, to;
    /**
     * Length of every per-day array. put() and create() depend on it, so set() must run before
     * records are added.
     */
    private int totalDays = 1;
    
    public TrafficMonitoringStation.DataStorageType dataType;

    /**
     * One day of one station's record; dayID is its position in the record's days array.
     */
    public static class DayOfData {
        private final DataExtentsReportResult.DataExtentsReportResultRec parent;
        public final int dayID; //days since the start of the report
        public int hours;
        public int vehicles;
        public int trucks;
        public String timeFilterDesc;

        private DayOfData(DataExtentsReportResult.DataExtentsReportResultRec p, int dID) {
            this.parent = p;
            this.dayID = dID;
        }
        
        /**
         * Adds only the positive entries, so negative values do not reduce the total.
         */
        public void setVehicles(int[] vols) {
            this.vehicles = 0;
            for (int v : vols) {
                if (v > 0) this.vehicles += v;
            }
        }
        
        public boolean hasTimeFilter() {
            return this.timeFilterDesc != null;
        }   
        
        public double pctcv() {
            // Share of trucks among vehicles, for example 30 / 200 = 0.15; a day with no vehicles
            // gives 0 instead of dividing by zero.
            return vehicles > 0 ? (double) trucks / vehicles : 0;
        }
        
        public long getDate() {
            // Adds dayID calendar days to the report start rather than dayID * 24 hours of
            // milliseconds, so days that change length still fall on the same local time.
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(this.parent.result.from);
            gc.add(Calendar.DAY_OF_MONTH, dayID);
            return gc.getTimeInMillis();
        }

    }

    public static class DataExtentsReportResultRec {
        public final double[] latLng = new double[2];
        /**
         * STATION_ID here might not equal actual station's ID - it's just a way to try to find all data records per station in Report result.
         */
        public final String STATION_ID;
        public DayOfData[] days;
        public int siteId;
        private final DataExtentsReportResult result;
        public String loggerID;
        public int monitype;
        public String stationComment;
        private StationGroupCommentStatus status;
        public String region;
        public String road;
        public String route;
        
        private DataExtentsReportResultRec(String stationID,
                                          Number[] _hoursPerDay, int[] _vehiclesPerDay, int[] _trucksPerDay, String[] _timeFilterDescPerDay,
                                          DataExtentsReportResult result) {
            this.STATION_ID = stationID;//might be the ID, but not necessary
            this.result = result;

            // The day count follows the vehicle array; the hour and truck arrays must be at least
            // this long.
            this.days = new DataExtentsReportResult.DayOfData[_vehiclesPerDay.length];
            for(int i=0;i != _vehiclesPerDay.length;++i) {
                
                this.days[i] = new DayOfData(this, i);
                this.days[i].vehicles = _vehiclesPerDay[i];
                this.days[i].trucks = _trucksPerDay[i];
                // Days missing from the source map arrive as null and count as zero hours.
                this.days[i].hours = _hoursPerDay[i] != null ? _hoursPerDay[i].intValue() : 0;
                // The time-filter array may be absent or shorter; such an exception is swallowed
                // and the day is left with no filter description.
                try {
                    this.days[i].timeFilterDesc = _timeFilterDescPerDay[i];
                }catch(Exception e) {}
            }
        }
        
        public StationGroupCommentStatus getStationComment() {
            // Built once from stationComment on first access; later changes to stationComment do
            // not update the cached status.
            if (status == null) {
                status = new StationGroupCommentStatus(stationComment);
            }
            
            return status;
        }
        
        public int symbolID = 0;
        
        public String getRouteOrRoad() {
            // A null or blank route falls back to the road.
            return this.route == null || this.route.trim().length() == 0 ? this.road : this.route;
        }
        
        public double getCoverage() {
            // With no days in the period, coverage is zero instead of a division by zero.
            if (result.totalDays == 0) return 0;

            // Each day is capped at 24 in hour mode or 100 in percentage mode, so a day cannot
            // count for more than full coverage.
            double denominator = result.reportHoursOrPct() ? 24 : 100;

            double total = 0;
            for (int i=0;i < days.length; ++i) {
                if (days[i].hours > denominator) {
                    total += denominator;
                } else {
                    total += days[i].hours;
                }
            }
            // Example in hour mode with 3 days and hours 24, 30 and 12: the capped total is 24 +
            // 24 + 12 = 60, and 60 / (3 * 24) = 0.83.
            return total / (result.totalDays * denominator);
        }
        
        public DayOfData getLastCountedDay() {
            // Scans backwards so the latest day with any hours is returned first.
            for(int i=days.length-1;i>=0;--i) {
                if (days[i].hours > 0) {
                    return days[i];
                }
            }
            
            return null;//no days counted
        }
        
        public TrafficMonitoringStation toStation() {
            // Copies only the site fields; the logger ID, symbol ID and comment stay in the
            // record.
            TrafficMonitoringStation result = new TrafficMonitoringStation(0);
            result.setId(siteId);
            result.setClientID(STATION_ID);
            result.setLatLng(latLng[0], latLng[1]);
            result.setRoad(road);
            result.setPostedRouteNumber(route);
            result.setMethodOfTrafficVolumeClassCounting(monitype, false);
            result.setDefaultPrimaryRegion(region);
            return result;
        }
    }

    public DataExtentsReportResult(){}
    
    public DataExtentsReportResult(TrafficMonitoringStation.DataStorageType dataType, boolean hourOrPct, long from, long to) throws Exception {
        this.dataType = dataType;
        this.reportHoursOrPct = hourOrPct;
        this.set(from, to);
    }
    
    public boolean reportHoursOrPct() {
        return reportHoursOrPct;
    }
    
    public void set(long fromD, long toD) throws Exception {
        this.from = fromD;
        this.to = toD;
        // The period length in days decides how long every day array is; more than 366 days is
        // rejected through timeSeriesTooLarge.
        totalDays = TimeUtils.daysDifference(from, to);
        if (totalDays > 366) ThrowWimnetException.timeSeriesTooLarge(totalDays);
    }
   
    public int getTotalDays() {
        return totalDays;
    }
    
    public int getNumberOfStations() {
        return data.size();
    }
    
    public double getOverallCoverage() {
        // The plain mean of station coverages, each station weighing the same; with no stations it
        // returns 0.
        if (data.size() == 0) return 0;
        
        double totalCoverage = 0;
        for (DataExtentsReportResult.DataExtentsReportResultRec rec : data.values()) {
            totalCoverage += rec.getCoverage();
        }
        
        return totalCoverage / data.size();
    }

    public Iterator<String> getStationIds(final Comparator<String> comparator) {
        // Copies the keys into a list so that sorting does not touch the map, and the returned
        // iterator is over that copy.
        List<String> stationIds = new ArrayList<>();
        for (Iterator<String> i = data.keySet().iterator(); i.hasNext();) stationIds.add(i.next());
        
        if (comparator != null) Collections.sort(stationIds, comparator);
        else Collections.sort(stationIds);
        
        return stationIds.iterator();
    }
 
    public DataExtentsReportResult.DataExtentsReportResultRec getResult(String stationID) {
        return data.get(stationID);
    }

    public DayOfData getLastCountedDay(String stationID) {
        DataExtentsReportResult.DataExtentsReportResultRec rec = data.get(stationID);
        if (rec == null) return null;
        return rec.getLastCountedDay();
    }

    public void put(TrafficMonitoringStation spn, final Map<Date,? extends Number> dates_and_countOfTallies, final TimeFilter timeFilter) throws Exception {
        // The station's client ID becomes the map key, so stations sharing a client ID overwrite
        // each other.
        put(spn.getClientID(), spn.getLoggerSiteId(), spn.getId(), spn.getMethodOfTrafficVolumeCounting(), spn.getSymbolID(), spn.getPrimaryRegionName(), spn.getRoad(), spn.getPostedRouteNumber(), spn.getCommentForGroupEntry(), spn.getLatLng(), dates_and_countOfTallies, timeFilter);
    }
    
    private DataExtentsReportResultRec create(String stationID, String loggerID, int siteId, int monitype, int symbolID, String region, String road, String route, String stationComment, double[] latLng, Number[] hours, int[] vehicles, int[] trucks, String[] timeFilterDesc) throws Exception {
        // A record must have exactly one hour entry per day of the period.
        if (hours.length != totalDays) throw new  Exception();
        
        DataExtentsReportResultRec v = new DataExtentsReportResultRec(stationID, hours, vehicles, trucks, timeFilterDesc, this);
        
        v.siteId = siteId;
        v.monitype = monitype;
        v.loggerID = loggerID;
        v.symbolID = symbolID;
        v.region = region;
        v.road = road;
        v.route = route;
        v.stationComment = stationComment;        
        
        v.latLng[0] = latLng[0];
        v.latLng[1] = latLng[1];
        
        return v;
    }
    
    private void put(final String stationId, String loggerID, int siteId, int monitype, int symbolID, String region, String road, String route, String stationComment, double[] latLng,
                     final Map<Date,? extends Number> dates_and_countOfTallies, final TimeFilter timeFilter) throws Exception {
        Number[] hours = new Number[totalDays];
        int[] vehicles = new int[totalDays];
        int[] trucks = new int[totalDays];
        String[] timeFilterDesc = new String[totalDays];

        for(Date d:dates_and_countOfTallies.keySet()){
            // A date before the start gives a negative index and one past the end gives an index
            // too large; both throw and are swallowed, so such dates are dropped.
            int dayId = TimeUtils.daysDifference(this.from, d.getTime());
            try {
                hours[dayId] = dates_and_countOfTallies.get(d);
            }catch(Exception e) {
            }
        }
        
        // Each rule is placed on the day it starts; rules outside the period are skipped, and a
        // later rule on the same day replaces an earlier description.
        if (timeFilter != null) for (int i=0;i != timeFilter.size();++i) {
            try {
                int dayId = TimeUtils.daysDifference(this.from, timeFilter.get(i).getStarting());
                if (dayId < 0 || dayId >= timeFilterDesc.length) {
                    continue;                    
                }
                                
                int interpretedFilter = interpretFilter(timeFilter.get(i));
                // Only rules that interpretFilter marks with -1 are shown. If the description is
                // null, the day stays without a description and hasTimeFilter() is false.
                if (interpretedFilter == -1) {
                    timeFilterDesc[dayId] = timeFilter.get(i).getDescription();
                }
            } catch(Exception e) {}
        }
        
        DataExtentsReportResultRec v = create(stationId, loggerID, siteId, monitype, symbolID, region, road, route, stationComment, latLng, hours, vehicles, trucks, timeFilterDesc);
        data.put(stationId, v);
    }
    
    /**
     * 
     * @param rule
     * @return -1 is time filter should be indicated, 1 or greater if time filter should be ignored.
     */
    private int interpretFilter(TimeFilterRule rule) {
        // A rule whose description contains "warn" is ignored; any other rule, including one with
        // no description, is shown.
        if (rule.getDescription() == null || rule.getDescription().contains("warn") == false) return -1;
        
        return 1;
    }
    
    @Override
    public void readStream(InputStream in) throws Exception {
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
        String header = lnr.readLine();
        // Header fields in order: a label that is skipped, from, to, totalDays, data type,
        // hours-or-percent flag and station count.
        StringTokenizer st = new StringTokenizer(header, ",");
        st.nextToken();
        this.from = Long.parseLong(st.nextToken());
        this.to = Long.parseLong(st.nextToken());
        // totalDays must be read here, before the station lines, because createFromString sizes
        // its day arrays by it.
        this.totalDays = Integer.parseInt(st.nextToken());
        this.dataType = TrafficMonitoringStation.DataStorageType.valueOf(st.nextToken());
        this.reportHoursOrPct = Boolean.parseBoolean(st.nextToken());
        int numberOfSites = Integer.parseInt(st.nextToken());
        
        // Reads exactly as many lines as the header states; a line that fails to parse is skipped
        // without stopping the rest.
        for(int s1=0;s1<numberOfSites;s1++){
            try {
                String line = lnr.readLine();
                DataExtentsReportResultRec v = createFromString(line);
                data.put(v.STATION_ID, v);
            }catch(Exception e) {
                continue;
            }
        }

        lnr = null;
    }

    @Override
    public void writeStream(OutputStream os, String EOL) throws Exception {
        PrintStream ps = new PrintStream(os);
        ps.print("Dataextents");ps.print(',');
        ps.print(this.from);ps.print(',');
        ps.print(this.to);ps.print(',');
        ps.print(this.totalDays);ps.print(',');
        ps.print(this.dataType.getId());ps.print(',');
        ps.print(this.reportHoursOrPct);ps.print(',');
        ps.print(this.data.size());
        ps.println();
        ps.flush();
        // Stations are written in the map's iteration order, not sorted; each line is flushed as
        // it is written.
        for(Iterator<Map.Entry<String, DataExtentsReportResultRec>> it = data.entrySet().iterator();it.hasNext();) {
            Map.Entry<String, DataExtentsReportResultRec> entry = it.next();
            DataExtentsReportResultRec rec = entry.getValue();
            ps.println(toString(rec));
            ps.flush();
        }
    }
    
    private String toString(DataExtentsReportResultRec rec) {
        StringBuilder result = new StringBuilder();
        result.append(rec.STATION_ID);result.append(',');
        // StringTokenizer merges adjacent commas and does not return empty fields, so a null or
        // empty value written as nothing would shift every later field when read back. tidy writes
        // a single space instead, and removes commas and line breaks so that the value stays one
        // token on one line.
        result.append(tidy(rec.loggerID));result.append(',');//this tidy is important!!!
        result.append(rec.siteId);result.append(',');
        result.append(rec.monitype);result.append(',');
        result.append(rec.symbolID);result.append(',');
        result.append(tidy(rec.region));result.append(',');//this tidy is important!!!
        result.append(tidy(rec.road));result.append(',');//this tidy is important!!!
        result.append(tidy(rec.route));result.append(',');//this tidy is important!!!

        result.append(rec.latLng[0]);result.append(',');
        result.append(rec.latLng[1]);result.append(',');

        result.append(tidy(rec.stationComment));result.append(',');//this tidy is important!!!
        // The day count written here is read back and ignored; the reader uses the header's
        // totalDays.
        result.append(rec.days.length);
        for(int i=0;i<rec.days.length;i++){
            result.append(',');result.append(rec.days[i].hours);
            result.append(',');result.append(rec.days[i].vehicles);
            result.append(',');result.append(rec.days[i].trucks);
            result.append(',');result.append(tidy(rec.days[i].timeFilterDesc));//this tidy is important!!!
        }
        return result.toString();
    }
    
    private DataExtentsReportResult.DataExtentsReportResultRec createFromString(String line) throws Exception {
        StringTokenizer st = new StringTokenizer(line, ",");
        String stationId = nullify(st.nextToken());
        String loggerID = nullify(st.nextToken());
int siteId = Integer.parseInt(st.nextToken());
        int monitype = Integer.parseInt(st.nextToken());
        // The fifth field is written from symbolID, and it is passed to create in the symbolID
        // position.
        int PATRStatus = Integer.parseInt(st.nextToken());
        String region = nullify(st.nextToken());
        
        String road = nullify(st.nextToken());
        String route = nullify(st.nextToken());
        
        double[] latLng = new double[2];
        latLng[0] = Double.parseDouble(st.nextToken());
        latLng[1] = Double.parseDouble(st.nextToken());

        String stationComment = nullify(st.nextToken());

        Integer.parseInt(st.nextToken());

        Number[] hours = new Number[totalDays];
        int[] vehicles = new int[totalDays];
        int[] trucks = new int[totalDays];
        String[] timeFilterDescPerDay = new String[totalDays];
        String _hours, _vehicles, _trucks, _tf;
        // Each day takes four tokens in the order hours, vehicles, trucks, filter description. A
        // value that does not parse leaves that day at null hours, zero counts or no description.
        for(int d=0;d<totalDays;d++){
            _hours = st.nextToken();
            _vehicles = st.nextToken();
            _trucks = st.nextToken();
            _tf = st.nextToken();
            try {hours[d] = Double.parseDouble(_hours);}catch(Exception e) {}
            try {vehicles[d] = (int) Double.parseDouble(_vehicles);}catch(Exception e) {}
            try {trucks[d] = (int) Double.parseDouble(_trucks);}catch(Exception e) {}
            try {timeFilterDescPerDay[d] = nullify(_tf);}catch(Exception e) {}
        }

        return create(stationId, loggerID,siteId, monitype, PATRStatus, region, road, route, stationComment, latLng, hours, vehicles, trucks, timeFilterDescPerDay);
    }
    
    private String nullify(String value) {
        if (value == null) return null;
        // Reverses tidy: the single space written for a null or empty value trims to empty and
        // becomes null again.
        value = value.trim();
        
        return value.length() == 0 ? null : value;
    }
    
    /**
     * Removes commas from string and substitutes it with white spaces, or returns a single white space if the argument is null or zero-length.
     * @param value
     * @return 
     */
    private String tidy(String value) {
        return value == null || value.length() == 0 ? " " : value.replace(',', ' ').replace('\n', ' ').replace('\r', ' ');
    }
        
    @Override
    public Iterator<DataExtentsReportResultRec> iterator() {
        // Iterates the records in map order; removing through this iterator removes the record
        // from the result.
        return this.data.values().iterator();
    }
    
    
}
