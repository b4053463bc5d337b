/*
 * Serves one stored file of a station, chosen by the siteid and _filename parameters. getInfo
 * builds the download details from the stored file's properties and takes the need for a user from
 * the station-content protection option. getFile copies the file's contents into a temp file.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ImageObjectInfo;

import java.io.File;

/**
 * download an image
 */
public class SiteImageDownload extends DownloadableItem {

    /** constructor
     */
    public SiteImageDownload() {
        super();
    }

    /** return info for this download
     */
    protected DownloadableItemInfo getInfo() throws Exception {
        int site_id = getRequest().assertInt("siteid");
        String file_name = getRequest().assertString("_filename");
        // Properties are looked up with the same id and name that getFile later uses to fetch the
        // contents.
        ImageObjectInfo info = getService().getPs().getPsSite().getFiles().getFileProperties(site_id, file_name);
        DownloadableItemInfo result = info.getDownloadableItemInfo(true, false);
        result.setRequiresUser(getService().getConfiguration().getProgramOptions().getDownloadIsProtected(Configuration_ProgramOptions.DownloadProtection.stationcontentisprotected));
        return result;
    }

    /** return the file to be downloaded
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        int site_id = getRequest().assertInt("siteid");
        String file_name = getRequest().assertString("_filename");
        File f = createTempFile(downloadInfo);
        // The contents are written straight to the temp path; a negative byte count means no
        // record, and the temp file is deleted before throwing so no partial file remains.
        int bytesRead = getService().getPs().getPsSite().getFiles().getFile(site_id, file_name, f.getAbsolutePath());
        if (bytesRead < 0) {
            f.delete();
            throw new Exception("Record not found " + site_id + ":" + file_name);
        }
        if (bytesRead < 0) {
            f.delete();
            throw new Exception("No data " + site_id + ":" + file_name);
        }
        return f;
    }
}
