/*
 * Accumulates axle-load (ESAL) totals and vehicle counts for a weekly profile, split by whether
 * each vehicle was overloaded. The base class holds a three-dimensional table of four sheets, with
 * rows for hour slots and seven columns for days. add() turns each timestamp into a weekday column
 * and an hour-slot row, then adds to the right sheet. The getters read those cells back and sum
 * them over hours, over days or over the whole week.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;

public class DamageOverloadReportResult extends ThreeDimArrayReportResult {

    /**
     * Number of equal slots the 24-hour day is split into; it sets the row count and the upper
     * bound of every hour-slot loop below.
     */
    private int hourIncs;
    /**
     * A single Calendar reused by every add() call, so that a new one is not built for each
     * sample.
     */
    private Calendar cal;
    
    /**
     * Leaves cal null and hourIncs at 0; add() creates the calendar on demand, and
     * checkDimensionsFromResult sets hourIncs when data is loaded.
     */
    public DamageOverloadReportResult() {
    }
    
    /**
     * 
     * @param hourIncs Number of hour increments per day (1 to 24).
     */
    public DamageOverloadReportResult(int hourIncs) throws Exception {
        this.hourIncs = hourIncs;
        cal = TimeUtils.newCalendar();
        super.init();
    }
    
    public void add(long time, double esal, boolean isOverloaded) throws Exception {
        if (cal == null) cal = TimeUtils.newCalendar();
        cal.setTimeInMillis(time);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives
        // column 0 to 6 with Sunday first.
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // The integer division already rounds down. With hourIncs = 4 and hour 13: 13 * 4 / 24 =
        // 52 / 24 = 2, the third six-hour slot. With hourIncs = 24 the slot equals the hour.
        int hourInc = (int) Math.floor((cal.get(Calendar.HOUR_OF_DAY) * hourIncs) / 24);

        // Sheet layout: 0 holds the ESAL of vehicles that were not overloaded, 1 the ESAL of
        // overloaded ones, 2 and 3 the matching vehicle counts, each incremented by one per
        // sample.
        if (isOverloaded == false) {
            //not overloaded
            super.add(0, hourInc, dow, esal);
            super.add(2, hourInc, dow, 1d);
        } else {
            //overloaded only
            super.add(1, hourInc, dow, esal);
            super.add(3, hourInc, dow, 1d);
        }
    }
    
    @Override
    public int getRows() {
        return hourIncs;
    }

    @Override
    public int getCols() {
        return 7;
    }

    @Override
    public int getSheets() {
        return 4;
    }

    @Override
    protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart, double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception {
        // Takes the hour-slot count from the loaded table's row count, so the loops and getRows()
        // match the data just read.
        hourIncs = rows;
        
        if (sheets != 4) throwInvalidDimensions("total values", sheets);
        if (rows > 24 || rows < 1) throwInvalidDimensions("hours", rows);
        if (cols != 7) throwInvalidDimensions("days", cols);
    }

    /* * * * * * * * * * * * * * * * * * LOW-LEVEL DATA ACCESS METHODS (PUBLIC)  * * * * * * * * * * * * * * * * */
    
    public double getESAL(int day, int hourInc) {
        // Total ESAL for one cell, the overloaded sheet plus the non-overloaded sheet.
        return getESAL_Loaded(day, hourInc, true) + getESAL_Loaded(day, hourInc, false);
    }
    
    public double getESAL_Loaded(int day, int hourInc, boolean overloaded) {
        return overloaded ? super.getValue(1, hourInc, day) : super.getValue(0, hourInc, day);
    }
    
    public double getESAL_LoadedInDay(int day, boolean overloaded) {
        double result = 0;
        
        for (int hourInc = 0; hourInc < hourIncs; hourInc++) {
            result += getESAL_Loaded(day, hourInc, overloaded);
        }
        
        return result;
    }
    
    public double getESAL_LoadedInHour(int hourInc, boolean overloaded) {
        double result = 0;
        
        for (int day = 0; day < 7; day++) {
            result += getESAL_Loaded(day, hourInc, overloaded);
        }
        
        return result;
    }
    
    public double getESAL_Overload() {
        double result = 0;        
        
        for (int day = 0; day < 7; day++) {
            result += getESAL_LoadedInDay(day, true);
        }
        
        return result;
    }
    
    public int getVehicles(int day, int hourInc) {
        return getVehicles_Loaded(day, hourInc, true) + getVehicles_Loaded(day, hourInc, false);
    }
    
    public int getVehicles_Loaded(int day, int hourInc, boolean overloaded) {
        // The count sheets store doubles that add() increments by 1, so the cast back to int loses
        // nothing for whole counts.
        return overloaded ? (int) super.getValue(3, hourInc, day) : (int) super.getValue(2, hourInc, day);
    }
    
    public int getVehicles_InDay(int day) {
        int result = 0;
        
        for (int hourInc = 0; hourInc < hourIncs; hourInc++) {
            result += getVehicles(day, hourInc);
        }
        
        return result;
    }
    
    public int getVehicles_LoadedInDay(int day, boolean overloaded) {
        int result = 0;
        
        for (int hourInc = 0; hourInc < hourIncs; hourInc++) {
            result += getVehicles_Loaded(day, hourInc, overloaded);
        }
        
        return result;
    }
    
    public int getVehicles_InHour(int hourInc) {
        int result = 0;
        
        for (int day = 0; day < 7; day++) {
            result += getVehicles(day, hourInc);
        }
        
        return result;
    }
    
    public int getVehicles_LoadedInHour(int hourInc, boolean overloaded) {
        int result = 0;
        
        for (int day = 0; day < 7; day++) {
            result += getVehicles_Loaded(day, hourInc, overloaded);
        }
        
        return result;
    }
    
    public int getVehicles(boolean overloaded) {
        int result = 0;
        
        for (int day = 0; day < 7; day++) {
            result += getVehicles_LoadedInDay(day, overloaded);
        }
        
        return result;
    }
    
    /**
     * Sums both count sheets over every slot of all seven days, giving the number of vehicles in
     * the whole week.
     */
    public int getVehicles() {
        int result = 0;
        
        for (int day = 0; day < 7; day++) {
            result += getVehicles_InDay(day);
        }
        
        return result;
    }
}
