/*
 * Writes a fixed-width site list: a column header, then one line per station. Each line has the
 * client ID in 13 columns, the road and region name in 20, and the same fixed flag text for every
 * station.
 */
package com.caldelin.wim.mikros;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintStream;

public class DownloadList extends SiteWriter {

    public final String getId() {
        return "mikrosdl";
    }

    public final int getMessageID() {
        return 1061;
    }

    public MimeInfo getMimetype() {
        return MimeInfo.MIME_TXT;
    }

    public final String getExtension() {
        return "dl";
    }

    public boolean requiresLocations() {
        return false;
    }

    protected void writeHeader(PrintStream pw, SiteGroup group, User user) throws Exception {
        pw.println("Identifier   Site Name            Dial Action  Done Mon");
        pw.flush();
    }

    public void write(PrintStream pw, TrafficMonitoringStation spn, User user ) throws Exception {

        pad( spn.getClientID(), 13, pw );
        // Road and region are joined with a comma and a space before being fitted to 20 columns.
        pad( spn.getRoad() + ", " + spn.getPrimaryRegionName(), 20, pw );
        pw.println( " Yes  LastExt No   No" );
        pw.flush();

    }

    /**
     * Longer values are cut to length and shorter ones are padded at the end with spaces, so
     * pad("AB", 5) prints AB followed by three spaces.
     */
    private void pad(String value, int length, PrintStream pw) {
        if ( value.length() >= length ) {
            pw.print(value.substring(0, length ));
            return;
        }
        pw.print( value );
        for( int d = 0; d < length - value.length(); d++) {
            pw.print( ' ' );
        }

    }


}
