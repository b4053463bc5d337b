/*
 * One station-hour of counts held in eight lane slots. Slots 0 to 3 start the first destination
 * direction and slots 4 to 7 start the second. Each slot keeps a location id, with -1 meaning
 * free, a vehicle count, and a running mean speed. historical keeps two per-direction totals. set
 * must run before any add, because it allocates the arrays and marks every slot free.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.text.DecimalFormat;

public class HurricaneEvacuationReportResultRecord {

    public int[] locids; //pos[8]
    public double[] speeds; //speed[8]
    public int[] volumes; //volume[8]
    public double[] historical; //hist[2]
    public int[] directions;
    public long startHour;
    private int siteID;
    private String stationId;
    private String loggerSiteId;

    public long getEndHour() {
        return startHour + TimeUtils.MSEC_IN_HOUR;
    }

    //a record holds two directions with 4 lanes each
    public void set(TrafficMonitoringStation spn, long time) {
        set(spn.getId(), spn.getClientID(), spn.getLoggerSiteId(), spn.getLoggingPositions().destinationDirections(), time);
    }

    public void set(int siteID, String stationID, String loggerId, int[] directions, long time) {
        this.siteID = siteID;
        stationId = stationID;
        // A null logger id falls back to the station id.
        if (loggerId != null) loggerSiteId = loggerId;
        else loggerSiteId = stationID;
        startHour = time;
        locids = new int[8];
        for (int i = 0; i < 8; i++) locids[i] = -1;
        speeds = new double[8];
        volumes = new int[8];
        historical = new double[2];
        this.directions = directions;
    }

    /**
     * Scans all eight slots without regard to direction, adding to the slot that holds locid or
     * else taking the first free one. The mean updates incrementally: a slot at 60 with 2 vehicles
     * plus a vehicle at 90 gives (120+90)/3 = 70. If every slot holds a different id, the vehicle
     * is not counted.
     */
    public void addVehicle(int locid, double speed) {
        for (int i = 0; i < locids.length; i++) {
            if (locids[i] == locid) {
                speeds[i] = (speeds[i] * volumes[i] + speed) / (volumes[i] + 1);
                volumes[i]++;
                return;
            }
            if (locids[i] == -1) {
                volumes[i]++;
                speeds[i] += speed;
                locids[i] = locid;
                return;
            }
        }
    }

    public void addTally(int locid, int vehicles, double averageSpeed, int direction) {
        int i = 0;
        // Only a direction equal to directions[1] starts the search at slot 4. Any other value
        // starts at slot 0, so more than four first-direction lanes continue into slots 4 to 7.
        if (direction == directions[1]) i = 4;
        for (; !(locids[i] == -1 || locids[i] == locid); i++) ;
        // Merges as a vehicle-weighted mean: 10 vehicles at 50 plus 30 at 70 gives (2100+500)/40 =
        // 65. A free slot, or a combined count of zero, overwrites the slot instead.
        if (locids[i] == locid && volumes[i] + vehicles > 0) {
            speeds[i] = (averageSpeed * vehicles + speeds[i] * volumes[i]) /
                    (volumes[i] + vehicles);
            volumes[i] += vehicles;
        } else {
            volumes[i] = vehicles;
            speeds[i] = averageSpeed;
            locids[i] = locid;
        }
    }

    public void addPublication(int direction, double volume) {
        // direction is used directly as the index into the two-element historical array.
        historical[direction] += volume;
    }

    public boolean equals(String stationId, long startHour) {
        // The station id comparison ignores case, and start hours must match to the millisecond.
        return this.stationId.equalsIgnoreCase(stationId) && this.startHour == startHour;
    }

    public int getSiteID() {
        return siteID;
    }

    public String getStationID() {
        return stationId;
    }

    public void setStationId(String x) {
        this.stationId = x;
    }

    public String getLoggerId() {
        return loggerSiteId;
    }

    public void setLoggerId(String x) {
        this.loggerSiteId = x;
    }

    public int getVolumeByDir(int dir) {
        int result = 0;
        int startId = dir == 0 ? 0 : 4;
        for (int i = startId; i < startId + 4; i++) result += volumes[i];
        return result;
    }

    /**
     * Averages only lanes with a nonzero speed, so speeds 60, 0, 80, 0 give 70. Four zero speeds
     * give 0.
     */
    public double getSpeedByDir(int dir) {
        double sumSpeed = 0;
        int countLanes = 0;
        int startId = dir == 0 ? 0 : 4;
        for (int i = startId; i < startId + 4; i++) {
            sumSpeed += speeds[i];
            if (speeds[i] != 0) countLanes++;
        }
        return countLanes > 0 ? sumSpeed / countLanes : 0;
    }

    public String toString(int dir, DecimalFormat df) {
        // The label is the direction value at directions[dir], followed by the total volume and
        // mean speed for that direction.
        return directions[dir] + ": " + getVolumeByDir(dir) + " " + df.format(getSpeedByDir(dir));
    }
}
