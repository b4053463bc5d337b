/*
 * Collects one record per station and start hour. The list is either prefilled with empty records
 * for every station-hour, or grown on demand by addTally and addPublication. Both of those look up
 * a record by station id and start hour and append a new one when none matches. Records are read
 * and written one text line each through the shared HurricaneIO instance, and index-based getters
 * read fields of the record at that position.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.hurricane.HurricaneIO;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

// hourly per-station records for the hurricane evacuation report
public class HurricaneEvacuationReportResult extends ReportResult {
    /**
     * Records stay in insertion order, and that order gives the index used by every getter.
     */
    private ArrayList<HurricaneEvacuationReportResultRecord> result = new ArrayList<HurricaneEvacuationReportResultRecord>();
    private HurricaneIO hio = new HurricaneIO();

    public HurricaneEvacuationReportResult() {
    }

    // create an empty record for every station and hour
    public HurricaneEvacuationReportResult(StationList sites, long startHour, long endHour) {
        // Integer division drops a partial final hour, so a 150-minute span yields 2 hourly
        // records per station. An end before the start gives a negative count and no records.
        long numHours = (endHour - startHour) / TimeUtils.MSEC_IN_HOUR;
        for (int s = 0; s < sites.size(); s++) {
            TrafficMonitoringStation spn = sites.get(s);
            for (int h = 0; h < numHours; h++) {
                HurricaneEvacuationReportResultRecord rec = new HurricaneEvacuationReportResultRecord();
                rec.set(spn, startHour + h * TimeUtils.MSEC_IN_HOUR);
                result.add(rec);
            }
        }
    }

    @Override
    public void readStream(InputStream in) throws Exception {
        // Parsed records are appended after any existing ones rather than replacing them. The
        // reader uses the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line = br.readLine();

        while (line != null) {
            HurricaneEvacuationReportResultRecord record = new HurricaneEvacuationReportResultRecord();
            hio.fromString(line, record, true, null, null);
            result.add(record);
            line = br.readLine();
        }
    }

    @Override
    public void writeStream(OutputStream os, String EOL) throws Exception {
        // The writer is flushed but not closed, so the caller's stream stays open.
        PrintWriter pw = new PrintWriter(os);

        for (int i = 0; i < this.size(); i++) {
            HurricaneEvacuationReportResultRecord record = this.getRecord(i);

            String line = hio.fmtTXTRecord(record.getSiteID(), record.getStationID(), record.getLoggerId(),
                    record.startHour,
                    record.speeds, record.volumes, record.historical, record.directions, record.locids, true, null, null);
            pw.print(line);
            pw.print(EOL);
        }
        pw.flush();
    }

    public int size() {
        return result.size();
    }

    public double[] getSpeeds(int index) {
        return getRecord(index).speeds;
    }

    public int[] getVolumes(int index) {
        return getRecord(index).volumes;
    }

    public double[] getHistorical(int index) {
        return getRecord(index).historical;
    }

    public long getStartTime(int index) {
        return getRecord(index).startHour;
    }

    public long getEndTime(int index) {
        return getRecord(index).getEndHour();
    }

    public int getSiteID(int index) {
        return getRecord(index).getSiteID();
    }

    public String getSiteOwnerId(int index) {
        String res = getRecord(index).getStationID();
        // A missing station id is reported as "UNKNOWN".
        if (res == null) res = "UNKNOWN";
        return res;
    }

    public String getLoggerId(int index) {
        String res = getRecord(index).getLoggerId();
        // Falls back to the owner id, and through it to "UNKNOWN".
        if (res == null)
            res = getSiteOwnerId(index);
        return res;
    }

    public int[] getDirections(int index) {
        return getRecord(index).directions;
    }

    public int[] getLocIds(int index) {
        return getRecord(index).locids;
    }

    /**
     * The directions array is used only when a new record is created. The record chooses the lane
     * slot from locid and direction.
     */
    public void addTally(int siteID, String stationId, String loggersiteid, int locid, long startHour, int vehicles,
                         double averageSpeed, int[] directions, int direction) {
        HurricaneEvacuationReportResultRecord record = getRecord(stationId, startHour);
        if (record == null) {
            record = new HurricaneEvacuationReportResultRecord();
            record.set(siteID, stationId, loggersiteid, directions, startHour);
            result.add(record);
        }
        record.addTally(locid, vehicles, averageSpeed, direction);
    }

    /**
     * The volume is added to the record's historical total at index direction, so direction must
     * be 0 or 1.
     */
    public void addPublication(int siteID, String stationId, String loggersiteid, long startHour, int[] directions, int direction,
                               double volume) {
        HurricaneEvacuationReportResultRecord record = getRecord(stationId, startHour);
        if (record == null) {
            record = new HurricaneEvacuationReportResultRecord();
            record.set(siteID, stationId, loggersiteid, directions, startHour);
            result.add(record);
        }
        record.addPublication(direction, volume);
    }

    public HurricaneEvacuationReportResultRecord getRecord(int index) {
        return result.get(index);
    }

    /**
     * Linear scan that returns the first record whose station id matches ignoring case and whose
     * start hour matches exactly. Each add therefore costs time proportional to the record count.
     */
    private HurricaneEvacuationReportResultRecord getRecord(String stationId, long startHour) {
        for (int i = 0; i < size(); i++) {
            HurricaneEvacuationReportResultRecord record = getRecord(i);
            if (record.equals(stationId, startHour)) return record;
        }
        return null;
    }
}
