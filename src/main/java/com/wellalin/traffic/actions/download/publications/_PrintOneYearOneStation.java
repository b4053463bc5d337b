/*
 * Writes one year's published record for each station it is fed, as XML when format is 0 or CSV
 * when it is 1. The constructor opens the XML root tag or prints the CSV header. doFilter fetches
 * and writes each station's record. doClose writes the closing root tag and flushes, so it must
 * run after the last station for the XML to be complete. Any other format value writes nothing.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublicationIO;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.io.XMLWriter;

import java.io.PrintWriter;

/**
 * Prints annual stats of one year for each station passed in
 */
public class _PrintOneYearOneStation extends VehicleFilter
{
    private final int year;

    private final int format;

    private int counted;

    private final PsPublications psPubs;

    private PublicationCSV csv;

    private XMLWriter xmlWriter;

    private final PublicationIO io = new PublicationIO();



    public _PrintOneYearOneStation(int year, int format, PrintWriter out, PsPublications psPubs)
    {
        this.year = year;
        this.format = format;
        this.psPubs = psPubs;

        switch(format)
        {
            case 0:
                xmlWriter = new XMLWriter(out);
                xmlWriter.writeOpenTag("annualstatistics");
                break;

            case 1:
                csv = new PublicationCSV(out);
                csv.addDirAndLaneCodes = true;
                csv.addStationRecords = false;
                csv.printHeader();
        }
    }



    @Override
	public boolean doFilterOther(Object obj) throws Exception
    {
        // The cast is unconditional, so only stations may be passed in.
        return doFilter((TrafficMonitoringStation) obj);
    }



    public boolean doFilter(TrafficMonitoringStation station) throws Exception
    {
        PublishedAnnualRecord par = psPubs.getRecord(station.getClientID(), year);

        switch(format)
        {
            case 0:
                io.printAnnualXML_New(par, xmlWriter);
                break;

            case 1:
                // Only CSV rows get the station attached; XML prints the record as fetched.
                par.setSite(station);
                csv.print(par);
        }

        counted++;

        // Always returns false after writing.
        return false;
    }



    @Override
	public void doClose() throws Exception
    {
        if(format == 0)
        {
            xmlWriter.writeCloseTag("annualstatistics");
            xmlWriter.flush();
        }
    }
}
