package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.ParameterNotFoundException;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.ShiftTimesByFileId;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.GregorianCalendar;

/**
 * Search the repository for all raw data files for a specific date range
 * and site ID and shift all the time stamps by a specified number of hours.
 * @jsp-param ownersiteid mandatory
 * @jsp-param _yearfrom mandatory
 * @jsp-param _yearto mandatory
 * @jsp-param _monthfrom mandatory
 * @jsp-param _monthto mandatory
 * @jsp-param _dayfrom mandatory
 * @jsp-param _dayto mandatory
 * @jsp-param hours mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _ShiftTimesByDate extends WIMNetAction
{
    /**
     * doProcess.
     *
     * @param application a {@link bias.app.Application} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public String doProcess(
            Application application,
            BIASServletRequestWrapper request,
            WimnetProgressMeter meter) throws Exception
    {
        // Every parameter is read and asserted before ShiftTimesByFileId runs, so a missing or
        // non-numeric value fails the request before any time stamp changes.
        final User user = request.getUser();
        final int hours = request.assertInt("hours");
        final String stationID = request.assertString("ownersiteid");
        final GregorianCalendar dateFrom = toGC(request,"_yearfrom","_monthfrom","_dayfrom");
        final GregorianCalendar dateTo = toGC(request,"_yearto","_monthto","_dayto");

        ShiftTimesByFileId action = new ShiftTimesByFileId();
        // The calendars are handed over as java.util.Date bounds, and progress is reported through
        // this request's meter.
        action.doPerform(user, stationID, dateFrom.getTime(), dateTo.getTime(), hours, meter);

        return "ok";
    }


    /**
     * Builds one range bound from three mandatory integer parameters named by the caller. The
     * trailing 0 is always passed as the last field, so both bounds use the same value for it. A
     * missing parameter throws ParameterNotFoundException.
     */
    private GregorianCalendar toGC(BIASServletRequestWrapper request, String year, String month, String date) throws ParameterNotFoundException
    {
        return RawFmtUtils.newGregorianCalendar(request.assertInt(year),request.assertInt(month),request.assertInt(date),0);
    }

}
