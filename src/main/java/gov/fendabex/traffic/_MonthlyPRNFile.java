/*
 * Produces a monthly text file of vehicle counts per channel for one station. doReportCombined
 * snaps the request to a whole calendar month, resolves the station's primary region for the park
 * code, builds the result with the month's size, then has the base report feed tallies through
 * doFilter into the data block. The result's month fields must be set before doInit, and doInit
 * must run before any tally arrives, since it creates the data block and the channel map.
 * writeStream then encodes the filled block as text.
 */
package gov.fendabex.traffic;

import com.caldelin.wim.peek.PEEKMonthlyFileDataBlock;
import com.caldelin.wim.peek.PEEKMonthlyTextEncoder;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class _MonthlyPRNFile extends Report {

    @Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("monthlyprn", "1.1", null,
                false, false, true, false, true, true,
                false, true, false, false, false, false, true,
                -1, -1);
        return result;
    }

    @Override
    protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
        // The request window is overwritten to run from fromTime to exactly one calendar month
        // later, so any requested end time is ignored.
        GregorianCalendar fromTime = TimeUtils.newCalendar(request.getFromTime());
        TimeUtils.resetMonth(fromTime);
        GregorianCalendar toTime = TimeUtils.newCalendar(fromTime.getTimeInMillis());
        toTime.add(Calendar.MONTH, 1);
        request.setFromTime(fromTime.getTimeInMillis());
        request.setToTime(toTime.getTimeInMillis());
        // use traffic monitoring station's primary region to override park ID
        RegionalHierarchy.RegionDefinition reg = null;
        // Without a station group reg stays null and the park code falls back to the client ID.
        SiteGroup sg = this.getService().getPs().getPsSitegroup().getRegionStationGroup(request.getSite().getId());
        if(sg != null) {
            request.getSite().setDefaultPrimaryRegion(sg.getName(), sg.getDescription());
            reg = super.getService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(sg.getDescription());
        }
        PRNReportResult result = new PRNReportResult();
        // Days in that month, e.g. 29 for February of a leap year; MONTH is 0-based, hence the + 1
        // below.
        result.daysInMonth = fromTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        result.month = fromTime.get(Calendar.MONTH) + 1;
        result.year = fromTime.get(Calendar.YEAR);
        // Must precede fetching tallies, because doFilter writes into the block created here.
        result.doInit(request.getSite(), reg);
        super.getTalliesFromLocations(request, locids, result, false, true);
        return result;
    }
    
    // +++++++++++++++++++++
    
    public static class PRNReportResult extends ReportResult {
        private PEEKMonthlyFileDataBlock data;
        
        private SwitchChannelIDs switchChannels;
        public int daysInMonth;
        public int month;
        public int year;

        @Override
        public void doInit() {
            TrafficMonitoringStation station = super.getSite();
            doInit(station, null);
        }
        
        private void doInit(TrafficMonitoringStation station, RegionalHierarchy.RegionDefinition reg) {
            // establish mapping between channel numbers and position ids
            this.switchChannels = new SwitchChannelIDs(station.getLoggingPositions()); 
            // construct data block
            this.data = new PEEKMonthlyFileDataBlock(daysInMonth, month, year);
            // drop station information into file header
            data.header.stationID = station.getClientID();
            data.header.description = station.getDescription();
            data.header.parkID = NationalParkRegionalHierarchy.get4DigitAlphaCode(station, reg);
            // assign number of channels
            data.setNumChannels(station.getLoggingPositions().size());
            // drop lane positioning information into header
            for(LoggingPosition lp : station.getLoggingPositions()) {
                int ch = switchChannels.getChannelID(lp.getId());
                data.setDir(ch, lp.getDirection());
            }
        }
        
        @Override
        public void writeStream(OutputStream os, String EOL) throws Exception {
            PEEKMonthlyTextEncoder encoder = new PEEKMonthlyTextEncoder();
            // Writes to os directly when it is already a PrintStream, otherwise wraps it.
            encoder.write(data, (os instanceof PrintStream) ? ((PrintStream)os) : new PrintStream(os));
        }

        @Override
        public void readStream(InputStream in) throws Exception {
        }  // no readable output provided by this report
        
        @Override
        protected boolean doFilter(WimnetTally rec) throws Exception {
            // add the vehicle counts to correct channel and time slot
            data.addCount(rec.getTime(), switchChannels.getChannelID(rec.getLocId()), rec.getVehCount());
            // Returning true keeps the record.
            return true;
        }
    }

    // +++++++++++++++++++++
    
    private static class SwitchChannelIDs {
        /**
         * Maps position IDs to 0-based channel numbers in list order, e.g. positions 12, 7, 30
         * become channels 0, 1, 2.
         */
        private final HashMap<Integer, Integer> locToChannel = new HashMap<Integer, Integer>();
        /**
         * Indexed by each position's own channel number, so a value of 16 or more, or negative,
         * throws ArrayIndexOutOfBoundsException.
         */
        private int orderInPRN[] = new int[16];
        private int countChannelIDs = 0;
        
        private SwitchChannelIDs(LoggingPositionList list) {
            for(LoggingPosition lp : list) {
                locToChannel.put(lp.getId(), countChannelIDs);
                orderInPRN[lp.getChannel()] = countChannelIDs;
                countChannelIDs++;
            }
        }
        
        public int getChannelID(int locId) {
            return locToChannel.get(locId);
        }
    }
}
