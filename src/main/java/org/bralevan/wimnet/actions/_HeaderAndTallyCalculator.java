/*
 * Tracks which hours of a month a station has data for and turns runs of those hours into header
 * blocks for a comment file. As a filter it sees two streams. Each tally marks its hour slot as
 * covered, has its time moved one hour later, and yields three derived tallies that are forwarded.
 * Each vehicle only pushes the latest time seen in its hour. writeCommentFile is called after both
 * streams end and writes one header per run of consecutive covered hours.
 */
package org.bralevan.wimnet.actions;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.DayCommentFile;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.bralevan.wimnet.HeaderBlock;
import org.bralevan.wimnet.Record21;
import org.bralevan.wimnet.Record30;
import org.bralevan.wimnet.Record70;

class _HeaderAndTallyCalculator extends VehicleFilter {

    public _HeaderAndTallyCalculator(TrafficMonitoringStation site, int year, int month) {
        this.station = site;
        // Slots are indexed as (day-1)*24 + hour, so a 30-day month has 720 slots and the 3rd day
        // at 14:00 is slot 62.
        gc = TimeUtils.newCalendar(year, month, 1);
        days = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
        hourSlotStart = new long[24 * days];
        hourSlotEnd = new long[24 * days];
    }
    private long[] hourSlotStart;
    private long[] hourSlotEnd;
    private TrafficMonitoringStation station;
    private GregorianCalendar gc;
    private int days; // number of days in the month
    private boolean hasData = false;

    @Override
    protected boolean doFilter(WimnetTally value) throws Exception {
        hasData = true;
        value.setTime(value.getTime() + TimeUtils.MSEC_IN_HOUR);
        // tally time becomes the end of its hour slot
        gc.setTimeInMillis(value.getTime() - TimeUtils.MSEC_IN_HOUR);
        // The index comes from the time before the shift, which is the hour the tally started in.
        int index = ((gc.get(Calendar.DAY_OF_MONTH) - 1) * 24) + gc.get(Calendar.HOUR_OF_DAY);
        hourSlotStart[index] = value.getTime() - TimeUtils.MSEC_IN_HOUR;
        // Keeps the latest end seen, so an end already pushed later by a vehicle is not pulled
        // back.
        if (value.getTime() > hourSlotEnd[index]) {
            hourSlotEnd[index] = value.getTime();
        }

        Record21 rec21 = new Record21();
        rec21.fromTally(value);
        WimnetTally tly21 = new WimnetTally();
        tly21.setLocId(value.getLocId());
        // Offsets of 21, 30 and 70 ms keep the three derived tallies at distinct times, in the
        // order of their record numbers.
        tly21.setTime(value.getTime() + 21);
        rec21.addToTally(tly21, 10, 60);

        Record30 rec30 = new Record30();
        rec30.fromTally(value);
        WimnetTally tly30 = new WimnetTally();
        tly30.setLocId(value.getLocId());
        tly30.setTime(value.getTime() + 30);
        rec30.addToTally(tly30);

        Record70 rec70 = new Record70();
        rec70.fromTally(value);
        WimnetTally tly70 = new WimnetTally();
        tly70.setLocId(value.getLocId());
        tly70.setTime(value.getTime() + 70);
        rec70.addToTally(tly70);

        super.forward(tly21);
        super.forward(tly30);
        super.forward(tly70);

        // Returns false after forwarding the derived tallies itself, while the Vehicle filter
        // below returns true.
        return false;
    }

    @Override
    protected boolean doFilter(Vehicle value) throws Exception {
        hasData = true;
        gc.setTimeInMillis(value.getTime());
        int index = ((gc.get(Calendar.DAY_OF_MONTH) - 1) * 24) + gc.get(Calendar.HOUR_OF_DAY);
        // Vehicles never set hourSlotStart, so an hour with vehicles but no tally still counts as
        // empty in writeCommentFile.
        if (value.getTime() > hourSlotEnd[index]) {
            hourSlotEnd[index] = value.getTime();
        }
        return true;
    }

    protected void writeCommentFile(DayCommentFile file, TrafficMonitoringStation spn) throws Exception {
        List<HeaderBlock> headers = new ArrayList<HeaderBlock>();
        long startspan = 0;
        long endspan = 0;
        // For example, slots 10 to 12 filled and slot 13 empty give one header running from slot
        // 10's start to slot 12's end, or to slot 12's start if it has no end.
        for (int i = 0; i <= hourSlotStart.length; i++) {
            // Zero marks an empty slot, and the position past the last slot also ends a run so a
            // run that reaches the last slot is written.
            if (i == hourSlotStart.length || hourSlotStart[i] == 0) {
                if (startspan != 0) {
                    HeaderBlock header = new HeaderBlock(true);
                    // Records 50 and 51 are dropped from every header before the site fields and
                    // the period are filled in.
                    header.removeRecord(50);
                    header.removeRecord(51);
                    header.updateFromSite(spn);
                    header.D3_start = startspan;
                    header.D3_end = endspan;
                    headers.add(header);
                    startspan = 0;
                    endspan = 0;
                }
            } else {
                if (startspan == 0) {
                    startspan = hourSlotStart[i];
                    if (hourSlotEnd[i] != 0) {
                        endspan = hourSlotEnd[i];
                    } else {
                        endspan = hourSlotStart[i];
                    }
                } else {
                    if (hourSlotEnd[i] != 0) {
                        endspan = hourSlotEnd[i];
                    } else {
                        endspan = hourSlotStart[i];
                    }
                }
            }
        }
        for (int i = 0; i < headers.size(); i++) {
            HeaderBlock hr = headers.get(i);
            file.write(hr.toComment());
        }
    }

    /**
     * Set by either filter; nothing here resets it to false.
     */
    public boolean hasData() {
        return hasData;
    }

}
