/*
 * Inherits TemplateResultDownload's file output and only renames it: a zip named submission plus
 * the required id, for example submission42.
 */
package com.wellalin.traffic.actions.download;

public class FHWASubmissionDownload extends  TemplateResultDownload{
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "submission" + getRequest().assertString("id"), false);
    }
}
