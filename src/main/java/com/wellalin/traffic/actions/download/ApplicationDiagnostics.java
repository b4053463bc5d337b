package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.DiagnosticsExporter;
import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

/*
                   A P P L I C A T I O N   D I A G N O S T I C S
*/
public class ApplicationDiagnostics extends DownloadableItem {

    /**
     * Served as a zip named "trafficserver_diagnostics". The third argument is the same
     * delete-after-download flag that DG2002TrafficInputs passes.
     */
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "trafficserver_diagnostics", true);
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        File file = createTempFile(downloadInfo);
        // The exporter fills the temp file for the requesting user and reports progress through
        // the meter.
        DiagnosticsExporter de = new DiagnosticsExporter(getService(),
                meter);
        de.export(file, super.getRequest().getUser());
        return file;
    }
    
}
