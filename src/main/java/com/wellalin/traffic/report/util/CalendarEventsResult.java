/*
 * Keeps one CalendarEventsResultRecord per site, keyed by the site's client ID. Records come
 * either from a station through addRecord, or from a stored string through convertRecord.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Iterator;

public class CalendarEventsResult extends MapReportResult
{

    public Iterator getSiteIds()
    {
      return super.getKeys();
    }

    /**
     * Returns the record for whichever key the iterator yields first. With no keys, next() throws
     * NoSuchElementException.
     */
    public CalendarEventsResultRecord getFirst()
    {
      Iterator it=super.getKeys();
      String sid=it.next().toString();
      return (CalendarEventsResultRecord)get(sid);
    }


    public CalendarEventsResultRecord getRecord(String siteid)
    {
        Object result=super.get(siteid);
        return (CalendarEventsResultRecord)result;
    }

    public CalendarEventsResultRecord addRecord(TrafficMonitoringStation site)
    {
        CalendarEventsResultRecord result=new CalendarEventsResultRecord(site);
        // The key is the client ID, which is the value getRecord expects as siteid.
        super.put(site.getClientID(), result);
        return result;
    }

    @Override
    protected Object convertRecord(String siteid, String record) throws Exception
    {
        CalendarEventsResultRecord result=new CalendarEventsResultRecord();
        result.fromString(record);
        // The map key is applied after parsing, so it overrides the client ID token read from the
        // string.
        result.clientId=siteid;
        return result;
    }

}
