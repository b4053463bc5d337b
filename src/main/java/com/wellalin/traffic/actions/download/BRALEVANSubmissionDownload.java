/*
 * Offers a ZIP download named "submission" plus the required id parameter; the file content is
 * inherited.
 */
package com.wellalin.traffic.actions.download;

public class BRALEVANSubmissionDownload extends TemplateResultDownload {
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "submission" + getRequest().assertString("id"), false);
    }
    
}
