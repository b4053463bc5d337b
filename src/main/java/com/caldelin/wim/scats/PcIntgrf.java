/*
 * Reads a text site file for the "scats" reader id: each line is parsed into a record, grouped by
 * intersection number, and each group becomes one station.
 */
package com.caldelin.wim.scats;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PcIntgrf implements com.wellalin.traffic.common.SiteReader {
    
    public final String getId() {
        return "scats";
    }

    public final int getMessageID() {
        return 1015;
    }

    public final com.wellalin.traffic.actions.download.MimeInfo getMimetype() {
        return com.wellalin.traffic.actions.download.MimeInfo.MIME_UNKNOWN;
    }

    public final String getExtension() {
        return "dat";
    }

    public com.wellalin.traffic.common.StationList read(String fileName) throws Exception {
        return read(new File(fileName), null);
    }

    /**
     * userParams is not used; both readers are closed even when reading throws.
     */
    public com.wellalin.traffic.common.StationList read(java.io.File file, String[] userParams) throws Exception {
        java.io.FileReader fileReader = new java.io.FileReader(file);

        try {
            java.io.LineNumberReader reader = new java.io.LineNumberReader(fileReader);

            try {
                return readAll(reader);

            } finally {
                reader.close();
            }
        } finally {
            fileReader.close();
        }
    }

    public com.wellalin.traffic.common.StationList readAll(java.io.LineNumberReader reader) throws Exception {

        HashMap<String, IntersectionSiteRec> sites = new HashMap<String, IntersectionSiteRec>();

        // Reads for as long as the reader reports it is ready, one line per pass.
        while (reader.ready()) {
            String line = reader.readLine();

            try {
                // Any exception while parsing or storing a line skips only that line.
                ScatsPcIntgrfRecord rec = ScatsPcIntgrfRecord.parse(line);

                // Groups are keyed by the decimal string of the intersection number, so records
                // for one intersection can arrive on any lines.
                IntersectionSiteRec currentRec = sites.get(Integer.toString(rec.intersectionNumber));

                if (currentRec == null) {
                    currentRec = new IntersectionSiteRec(rec.intersectionNumber);
                    sites.put(Integer.toString(rec.intersectionNumber), currentRec);
                }

                currentRec.addInformation(rec);
            } catch (Exception ex) {
                // Ignore invalid line.   
            }
        }

        com.wellalin.traffic.common.StationList result = new com.wellalin.traffic.common.StationList();

        // HashMap iteration order, so the station order in the result is not fixed.
        Iterator<Map.Entry<String, IntersectionSiteRec>> it = sites.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, IntersectionSiteRec> e = it.next();
            IntersectionSiteRec siteRec = e.getValue();
            result.add(siteRec.toSite());
        }
        return result;
    }

}
