/*
 * Routes each vehicle it filters into per-class statistics, both per time period and as a day-wide
 * summary per class, and records the earliest and latest vehicle times seen. doFilter works out
 * the hour of day, picks the class report for that period and the summary report, and adds the
 * vehicle to both. Class numbers outside 1..13 go to the last report, which is the error class.
 * Axle and group totals are read only from the summaries.
 */
package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.common.SpeedLimiter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class StandardVehicleReport extends VehicleFilter {
    private static double MASS_BIN = 1.0;
    private static double MASS_OVERLOAD_BIN = 1.0;
    private static double SPEED_BIN = 1.0;
    public static final int periods = 24;
    /**
     * Each period's list holds 13 class reports, where class n sits at index n-1.
     */
    private final ArrayList m_Periods[];
    
    private StandardVehicleClassReport summaryReports[] = new StandardVehicleClassReport[13];
    
    private CulwayLegalLoadCalculator legal;
    /**
     * A single calendar is reused for every call to doFilter.
     */
    private GregorianCalendar c = TimeUtils.newCalendar();
    
    /**
     * These sentinels are returned unchanged until the first vehicle is filtered.
     */
    private long firstTime = Long.MAX_VALUE;
    private long lastTime = Long.MIN_VALUE;
    private SpeedLimiter speedLimit;
    
    
    public StandardVehicleReport(CulwayLegalLoadCalculator llc, SpeedLimiter sl) {
        m_Periods = new ArrayList[periods];
        legal = llc;
        speedLimit = sl;
        for (int p = 0; p < periods; p++) {
            m_Periods[p] = new ArrayList();
            for (int vclass = 0; vclass < numberOfClasses(); vclass++) {
                m_Periods[p].add(new StandardVehicleClassReport(MASS_BIN, MASS_OVERLOAD_BIN, SPEED_BIN, legal, sl));
            }
        }
        
        for (int vclass = 0; vclass < numberOfClasses(); vclass++) {
            summaryReports[vclass] = new StandardVehicleClassReport(MASS_BIN, MASS_OVERLOAD_BIN, SPEED_BIN, legal, sl);
        }
    }
    
    public CulwayLegalLoadCalculator getCulwayLegalLoadCalculator() {
        return legal;
    }
    
    public SpeedLimiter getSpeedLimiter() {
        return speedLimit;
    }
    
    @Override
    public boolean doFilter(Vehicle v) throws Exception {
        
        if (v.getTime() < firstTime) firstTime = v.getTime();
        if (v.getTime() > lastTime) lastTime = v.getTime();
        
        c.setTimeInMillis(v.getTime());
        
        int hour = c.get(Calendar.HOUR_OF_DAY);
        
        // convert hours to periods
        int period = (hour*periods)/24;
        
        // The hour, not the period, is passed down as the class report's hourly index; the two
        // match while periods is 24.
        getPeriodClassReport(v.getVehicleClass(), period).addVehicle(v, hour);
        getClassReport(v.getVehicleClass()).addVehicle(v, hour);
        return true;
    }
    
    
    
    public StandardVehicleClassReport getClassReport(int vehclass) {
        // Out-of-range classes such as 0 or 20 land in summaryReports[12], the same report as
        // class 13.
        if (vehclass > numberOfClasses() || vehclass < 1) return summaryReports[numberOfClasses()-1];
        return summaryReports[vehclass-1];
    }
    
    public StandardVehicleClassReport getPeriodClassReport(int vehclass, int period) {
        // classes outside 1..numberOfClasses() go to the error class
        if (vehclass > numberOfClasses() || vehclass < 1) return getErrorClassReport(period);
        return (StandardVehicleClassReport)m_Periods[period].get(vehclass-1);
    }
    
    public StandardVehicleClassReport getErrorClassReport(int period) {
        return (StandardVehicleClassReport)m_Periods[period].get(ERROR_BIN-1);
    }

    /**
     * Initialized before the constructor body runs, so numberOfClasses() already returns 13 inside
     * the constructor.
     */
    private int ERROR_BIN = 13;
    
    public int numberOfClasses() {
        // the last class is the error class
        return ERROR_BIN;
    }
    
    public long getFirstTime() {
        return firstTime;
    }
    
    
    public void setFirstTime(long value) {
        firstTime = value;
    }
    
    
    public long getLastTime() {
        return lastTime;
    }
    
    public void setLastTime(long value) {
        lastTime = value;
    }
    
    // totals taken from the contained class reports
    public long numberOfGroups() {
        // Only the summaries are summed, because the per-period reports hold the same vehicles
        // again.
        long result = 0;
        for (int vclass=0; vclass<numberOfClasses(); vclass++) {
            result += summaryReports[vclass].numberOfGroups();
        }
        return result;
    }
    
    public long numberOfAxles() {
        long result = 0;
        for (int vclass=0; vclass<numberOfClasses(); vclass++) {
            result += summaryReports[vclass].numberOfAxles();
        }
        return result;
    }
}
