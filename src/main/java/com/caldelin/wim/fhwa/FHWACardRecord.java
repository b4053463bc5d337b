/*
 * Base for the card records: holds station fields (state, functional class, station id, direction,
 * lane) and a calendar for the record time, plus fixed-width helpers for writing and reading
 * integer fields. setTime and setDateTime each update the calendar and the inherited millisecond
 * time together, so the calendar getters agree with the parent. Those getters need one of the two
 * calls first, as gctime starts null. Subclasses supply the card letter, and toStationRecord
 * copies identity fields into a new StationRecord.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetObject;

import solvedex.traffic.formats.operators.usa.TMG2016CountRestrictionCodes;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class FHWACardRecord extends WimnetObject {

    protected GregorianCalendar gctime;

    public FHWACardRecord() {

    }

    public FHWACardRecord(int locid) {
        setLocId(locid);
    }

    @Override
    public final void setTime(long value) {
        // Keeps the calendar and the inherited millisecond time in step; the method is final so a
        // subclass cannot update only one of them.
        this.gctime = TimeUtils.newCalendar(value);
        super.setTime(gctime.getTimeInMillis());
    }

    public void setDate(int fourDigitYear, int month, int day, int hour) {
        setDateTime(fourDigitYear, month, day, hour, 0, 0, 0);
    }
    public void setDateTime(int fourDigitYear, int monthJanEq1, int day, int hour,
                            int min, int sec, int msec) {
        // Month and day must be at least 1; the month is then shifted to Calendar's 0-based form,
        // so 3 becomes 2.
        if (monthJanEq1 < 1 || day < 1) throw new RuntimeException();
        gctime = TimeUtils.newCalendar(fourDigitYear, monthJanEq1-1, day, hour, min, sec, msec);
        super.setTime(gctime.getTimeInMillis());
    }

    private int statecode;
    public void setStateCode(int value) {
        statecode = value;
    }

    public int getStateCode() {
        return statecode;
    }

    private int functionalclass;

    public void setFunctionalClass(int value) {
        functionalclass = value;
    }

    public int getFunctionalClass() {
        return functionalclass;
    }

    private String stationid;

    public final void setStationId(String value) {
        stationid = value;
    }


    public abstract char getCard();

    public final String getStationId() {
        return stationid;
    }

    private int direction;
    public void setDirection(int value) {
        direction = value;
    }

    public int getDirection() {
        return direction;
    }

    private int lane = -1;

    public void setLane(int value) {
        lane = value;
    }

    public int getLane() {
        return lane;
    }

    /**
     * Lane 0 means all lanes combined; the default of -1 does not.
     */
    public boolean lanesAreCombined() {
        return this.lane == 0;
    }

    /**
     * Subtracts 1900 below 2000 and 2000 from then on, giving the last two digits for years 1900
     * through 2099.
     */
    public int get2DYear() {
        int y = get4DYear();
        if (y < 2000) {
            return y - 1900;
        }
        return y - 2000;
    }

    public int get4DYear() {
        return gctime.get(Calendar.YEAR);
    }

    public int getDayOfWeek() {
        return gctime.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Calendar months run from 0, so one is added to make January 1.
     */
    public int getMonth() {
        return gctime.get(Calendar.MONTH) + 1;
    }

    public int getDate() {
        return gctime.get(Calendar.DATE);
    }

    public int getHour() {
        return gctime.get(Calendar.HOUR_OF_DAY);
    }

    public char getDataTimeInterval() {
        return ' ';
    }

    public TMG2016CountRestrictionCodes getRestrictions2013() {
        return TMG2016CountRestrictionCodes.ok;
    }

    //////////////////////////////
    // additional time getters
    ////////////////////////////

    public int getMinute() {
        return gctime.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return gctime.get(Calendar.SECOND);
    }

    public int getMillisecond() {
        return gctime.get(Calendar.MILLISECOND);
    }

    ////////////////////////////////////
    // static methods
    ///////////////////////////////////
    public static void formatInt(int value, int size, char pad, StringBuilder result) {
        String temp = Integer.toString(value);
        if (temp.length() > size) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < size; i++) {
                s.append(pad);
            }
            temp = s.toString();
        } else {
            for (int i = 0; i < size - temp.length(); i++) {
                result.append(pad);
            }
        }
        result.append(temp);
    }

    public static int getInteger(String value, int begin, int end) {
        return getInteger(value, begin, end, 0);
    }
    /**
     * Reads the characters from begin up to end with blanks turned into zeros, so a field of three
     * blanks reads as 0 rather than the default; a short line or non-digit text returns
     * defaultValue.
     */
    public static int getInteger(String value, int begin, int end, int defaultValue) {
        try {
            return Integer.parseInt(value.substring(begin, end).replace(' ', '0'));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public StationRecord toStationRecord() {
        StationRecord result = new StationRecord(true);
        result.setStationID(this.stationid);
        result.setFIPSStateCode(this.statecode);
        result.setDirection_of_Travel_Code(this.direction);
        result.setLane_of_Travel(this.lane);
        return result;
    }

}
