package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

/*
                            A R C H I V E   D O W N L O A D
*/
/*
    Compress a specified archive directory into a zip file
*/

public class ArchiveDownload extends DownloadableItem {

    /**
     * The "_archiveentry" parameter names the archive directory and also the downloaded file.
     */
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String archive = getRequest().getParameter("_archiveentry");
        return new DownloadableItemInfo(MimeInfo.MIME_ZIP, archive, true);
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, 
            WimnetProgressMeter meter) throws Exception {
        String archiveName = getRequest().getParameter("_archiveentry");
        File archiveDir = getService().getArchiveManager().getArchiveDirectory(archiveName);
        // The zip is written to the configured temp directory as "<entry>.zip", so entry "site12"
        // gives "site12.zip".
        File zipFileName = new File(getService().getConfiguration().getTempDir(), archiveName+".zip");
        super.zipDir(archiveDir.getAbsolutePath(), zipFileName.getAbsolutePath(), true);
        return zipFileName;
    }
    
}
