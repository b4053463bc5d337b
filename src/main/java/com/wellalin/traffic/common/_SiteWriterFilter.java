/*
 * Streams stations to a file through a SiteWriter: the constructor opens the file and writes the
 * header, each doFilter writes one station, and doClose writes the footer and closes the stream,
 * so doClose must come last. Stations with zero latitude can be skipped. Progress goes to the
 * meter after every 100 stations written.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * provide means to filter stations and forward the stations
 * for writing
 */
class _SiteWriterFilter extends SiteWriter.StationAndPublicationFilter {

    private PrintStream out;
    private SiteWriter writer;
    private bias.security.User user;
    private SiteGroup stationGroup;
    private WimnetProgressMeter meter;
    private int counter;
    private boolean includeStationsWithNoGPS;

    public _SiteWriterFilter(File f, boolean includeStationsWithNoGPS, SiteWriter w, SiteGroup group, bias.security.User u, WimnetProgressMeter meter) throws Exception {
        this.meter = meter;
        writer = w;
        user = u;
        stationGroup = group;
        this.includeStationsWithNoGPS=includeStationsWithNoGPS;
        out = new PrintStream(new FileOutputStream(f));
        writer.writeHeader(out, stationGroup, user);
    }

    @Override
    public final boolean doFilter(TrafficMonitoringStation station) throws Exception {
        if(!includeStationsWithNoGPS){
            double[] latlng=station.getLatLng();
            // Only latitude is checked, so a station at zero latitude is skipped whatever its
            // longitude.
            if(latlng[0]==0){
                //vast majority of empty locations has zero latitude
                return false;
            }
        }
        writer.write(out, station, user);
        counter++;
        // Only written stations are counted, so the meter sees 100, 200 and so on.
        if (counter % 100 == 0 && meter != null) {
            meter.progress(counter);
        }
        return true;
    }

    @Override
    public boolean doFilterOther(Object v) throws Exception {
        // The filter result is ignored; true is returned even when the station was skipped.
        doFilter((TrafficMonitoringStation) v);
        return true;
    }

    @Override
    public void doClose() throws Exception {
        writer.writeFooter(out, user);
        out.close();
     }
}
