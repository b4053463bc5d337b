/*
 * Returns the GC relay log file of the data source named by datasource_name, offered for download
 * as text under that name plus _gcrelay.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;

import java.io.File;

public class DatasourceGCRelayLogDownload extends DownloadableItem {

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String dsName = super.getRequest().getParameter("datasource_name");
        return new DownloadableItemInfo(MimeInfo.MIME_TXT, dsName+"_gcrelay",
            MimeInfo.MIME_TXT.getExtension(), true, false, true );
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, 
            WimnetProgressMeter wpm) throws Exception {
        String dsName = super.getRequest().getParameter("datasource_name");
        DataSource ds = getService().getDataloader().getDataSource(dsName);
        // The data source's own log file is returned directly, and no copy is made here.
        return ds.getGCRelayLogFile();
    }
}
