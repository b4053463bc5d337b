/*
 * Splits a stream of vehicles and tallies by calendar month. Each record goes to the one month
 * filter chosen from its timestamp, and also to an annual filter. Errors and other objects go to
 * all thirteen filters. Subclasses must supply the annual filter and all twelve month filters
 * through setAnnual and setMonth before doInit runs. doInit then initializes each of them with
 * this filter's site and process properties.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.GregorianCalendar;

public class VehicleReportFilterMonth extends VehicleFilter {
    /**
     * Reused for every record to find its month, so the month follows this calendar's time zone.
     */
    private GregorianCalendar gc = TimeUtils.newCalendar();
    private VehicleFilter[] months = new VehicleFilter[12];
    private VehicleFilter annual;


    @Override
    public void doInit() throws Exception {
        this.annual.init(this.getSite(), this.getProcessProperties() );
        for(int i = 0; i < 12; i++){
            this.getMonth(i).init(this.getSite(), this.getProcessProperties() );
        }
    }

    @Override
    public boolean doFilter(Vehicle veh) throws Exception {
        gc.setTimeInMillis(veh.getTime());
        // GregorianCalendar.MONTH is zero-based, with January as 0, which matches the indexes of
        // the months array.
        int month = gc.get(GregorianCalendar.MONTH);
        this.getMonth(month).consume(veh);
        this.annual.consume(veh);
        return true;
    }

    @Override
    public boolean doFilter(WimnetTally tally) throws Exception {
        gc.setTimeInMillis(tally.getTime());
        int month = gc.get(GregorianCalendar.MONTH);
        this.getMonth(month).consume(tally);
        this.annual.consume(tally);
        return true;
    }

    @Override
    public boolean doFilter(Throwable obj) throws Exception {
        this.annual.consume(obj);
        for(int i = 0; i < 12; i++){
            this.getMonth(i).consume(obj);
        }
        return true;
    }

    @Override
    public boolean doFilterOther(Object obj) throws Exception {
        this.annual.consumeOther(obj);
        for(int i = 0; i < 12; i++){
            this.getMonth(i).consumeOther(obj);
        }
        return true;
    }

    public VehicleFilter getMonth(int month) {
        return months[month];
    }

    protected void setMonth(int month, VehicleFilter value) {
        this.months[month] = value;
    }

    protected void setAnnual(VehicleFilter value){
        this.annual = value;
    }

    public VehicleFilter getAnnual() {
        return this.annual;
    }
} // VehicleReportFilterMonth
