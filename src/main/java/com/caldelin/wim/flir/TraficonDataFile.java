/*
 * Holds one Traficon CSV file as flat rows and as integratedRecs, where each run of consecutive
 * rows with the same timestamp becomes one record holding a zone per lane and class counts per
 * zone. toTallies folds those records into hourly tallies, so computeIntegratedDataRecsFromCSV
 * must have run after the last row was added.
 */
package com.caldelin.wim.flir;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TraficonDataFile {
    public class TrafficonCSVHeader {
        public SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm:ss");
        public char DELIM;
    }

    public final TrafficonCSVHeader header = new TrafficonCSVHeader();
    public final TraficonDataFilename fileName = new TraficonDataFilename();

    public String getStationID() {
        return fileName.stationID;
    }

    private final List<TraficonCSVRec> csvRecs = new ArrayList<>();

    public void addCSV(TraficonCSVRec csv) {
        csvRecs.add(csv);
    }

    public final List<TraficonIntegratedDataRec> integratedRecs = new ArrayList<>();


    protected void computeIntegratedDataRecsFromCSV() {
        integratedRecs.clear();
        TraficonIntegratedDataRec currentRec = new TraficonIntegratedDataRec();
        // Only adjacent rows merge, so rows must arrive ordered by time; a timestamp that
        // reappears after another starts a second record.
        for (TraficonCSVRec csv : csvRecs)  //by time:
        {
            if (currentRec.Utc != csv.Time) {
                currentRec = new TraficonIntegratedDataRec();
                currentRec.Utc = csv.Time;
                integratedRecs.add(currentRec);
            }
            // A later row for the same lane and time overwrites the zone-level values, while each
            // class keeps its own ClassRec.
            TraficonIntegratedDataRec.ZoneRec zone = currentRec.getZone(csv.Lane);
            zone.Confidence = csv.Confidence;
            zone.Density = csv.Concentration;
            zone.HeadWay = csv.HeadWay;
            zone.HeadWaySq = 0;
            zone.Length = 0;
            zone.Occupancy = csv.Occupancy;
            TraficonIntegratedDataRec.ClassRec cr = zone.getClassRec(csv.VehClass);
            cr.NumVeh = csv.vehicles;
            cr.GapTime = csv.Gap;
            cr.Speed = csv.Speed;
        }
    }

    public List<HourlyTallyRecord> toTallies() {
        ArrayList<HourlyTallyRecord> result = new ArrayList<>();
        HourlyTallyRecord currentTally = null;
        int currentHour = -1;
        for (TraficonIntegratedDataRec rec : integratedRecs) {
            GregorianCalendar gcRec = TimeUtils.newCalendar(rec.Utc);
            TimeUtils.resetHour(gcRec);

            // A new tally starts whenever the hour of day differs from the previous record's,
            // after TimeUtils.resetHour has adjusted the calendar.
            if (gcRec.get(Calendar.HOUR_OF_DAY) != currentHour) {
                // The tally's zone range is taken from the first record of that hour.
                currentTally = new HourlyTallyRecord(gcRec.getTimeInMillis(), rec.MinMaxZones[0], rec.MinMaxZones[1]);
                result.add(currentTally);
                currentHour = gcRec.get(Calendar.HOUR_OF_DAY);
            }
            for (TraficonIntegratedDataRec.ZoneRec zone : rec.zones.values()) {
                // Each zone's class counts are added to the channel matching its zone id, which is
                // the CSV lane.
                zone.setClassData(currentTally.getHourlyChannelTally(zone.ZoneId).getHourlySummary());
            }
        }
        return result;
    }
}
