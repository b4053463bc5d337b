/*
 * Declares a SiteWriter with the id "tmgscardnmt2013" and message ID 2174. It produces plain-text
 * output and reports that it requires station locations.
 */
package com.caldelin.wim.fhwa;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.formats.operators.usa.TMG2016NonMotorizedStationRecord;

import java.io.PrintStream;

public class TMG2013NonMotorizedSiteFormatter extends SiteWriter {

    @Override
    public final String getId() {
        return "tmgscardnmt2013";
    }

    @Override
    public final int getMessageID() {
        return 2174;
    }

    public String toString(TMG2016NonMotorizedStationRecord rec) throws Exception {

        StringBuilder result = new StringBuilder();

        return result.toString();
    }

    @Override
    public void write(PrintStream pw, TrafficMonitoringStation station, User user) throws Exception {}

    @Override
    public MimeInfo getMimetype() {
        return MimeInfo.MIME_TXT;
    }

    @Override
    public boolean requiresLocations() {
        return true;
    }

}
