/*
 * Serves the whole estimation profile list as a download in the format named by the request
 * parameter format, which defaults to wimnetxml. getInfo chooses the MIME type and file name.
 * getFile parses format again, creates a temp file with the matching extension, fills it, and
 * returns it. The gcf format needs a nonzero year parameter, and both methods check for it.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfileIO;
import com.wellalin.traffic.common.EstimationProfileList;

import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.io.PrintWriter;

public class EstimationProfilesDownload extends DownloadableItem{


    enum TYPE {
        wimnetxml, wimnetcsv, gcf
    }

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String dataType = getRequest().getParameter("format", TYPE.wimnetxml.name());
        // valueOf matches names exactly and throws IllegalArgumentException for anything else. For
        // example, format=XML or format=xml fails, while format=wimnetxml works.
        TYPE type = TYPE.valueOf(dataType);

        switch(type){
            case wimnetxml:
                return new DownloadableItemInfo(MimeInfo.MIME_XML, "estprofiles", true);
            case wimnetcsv:
                return new DownloadableItemInfo(MimeInfo.MIME_CSV, "estprofiles", true);
            case gcf:
                // A missing year falls back to 0, which is then rejected, so gcf never goes ahead
                // without an explicit year.
                int year = getRequest().getParameter("year", 0);
                if (year==0)
                    throw new Exception("Year not specified");
                // output file name following the timeless traffic factors naming
                RawTrafficDataFilename rtdfn = RawTrafficDataFilename.createTimeless("factors", WKTimelessFileID.trafficfactors);
                return new DownloadableItemInfo(MimeInfo.MIME_TXT, rtdfn.toString(), true);
        }

        return new DownloadableItemInfo(MimeInfo.MIME_XML, "estprofiles", true);
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        String dataType = getRequest().getParameter("format", TYPE.wimnetxml.name());
        TYPE type = TYPE.valueOf(dataType);
        File f = createTempFile(downloadInfo);

        // The full list is loaded before the switch, whichever format was requested, even though
        // the gcf branch writes its output without using it.
        EstimationProfileList content = this.getService().getPs().getPsTrafficFactors().getAll();

        switch(type) {
            case wimnetxml:
                EstimationProfileIO parser = new EstimationProfileIO();
                parser.format(content, f.getAbsolutePath());
                break;
            case gcf:
                String acf = getRequest().getParameter("acf");
                // rfc defaults to 0, and acf and sdf are passed on exactly as read, so
                // printTrafficFactors receives whatever the request held for them.
                int rfc = getRequest().getParameter("rfc", 0);
                String sdf = getRequest().getParameter("sdf");
                int year = getRequest().getParameter("year", 0);
                if (year==0)
                    throw new Exception("Year not specified");

                PrintWriter out = new PrintWriter(f);
                try{
                    this.getService().getDownloadWidget().printTrafficFactors(year, sdf, acf, rfc, out);
                } finally {
                    // Closing in finally makes sure the factors are flushed to the temp file and
                    // the handle is released, even if printing fails.
                    out.close();
                }
        }
        return f;
    }
}
